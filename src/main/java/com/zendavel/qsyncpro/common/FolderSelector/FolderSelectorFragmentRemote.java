/*
 * Lists folders on a remote server for a folder picker. The root list is built synchronously from
 * sync pairs that are not team folders, with the home Qsync folder shown as /Qsync, and is sorted
 * before display. Each sub-folder or parent click starts a fresh GetFolderListThread that acquires
 * a session, fetches the listing, rebuilds the shared mFolderList and, if it is still the latest
 * thread for its direction, posts updateFolderView and hides the progress dialog. Dismissing that
 * dialog interrupts the thread, which cancels its server request. getCustomProcessFolderUpLayer
 * maps the virtual team-folder paths to their synthetic parents.
 */
package com.zendavel.qsyncpro.common.FolderSelector;

import android.content.DialogInterface;

import com.google.common.collect.ComparisonChain;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.commonType.PairFolderInfo;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.zendavel.qsyncpro.nasfilelist.IThreadCallback;
import com.zendavel.qsyncpro.nasfilelist.TeamFolderManager;
import com.zendavel.qsyncpro.transferstatus.SessionManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Stack;

public class FolderSelectorFragmentRemote extends FolderSelectorFragmentAbs {


    /**
     * Latest thread for upward navigation; volatile because the UI thread writes it while worker
     * threads compare themselves against it to drop stale results.
     */
    private volatile GetFolderListThread mGetParentFolderListThread;
    /**
     * Latest thread for downward navigation, with the same stale-result check.
     */
    private volatile GetFolderListThread mGetSubFolderListThread;

    /**
     * Orders by display dir ascending; ties fall to the Qsync flag, but because the flags are
     * passed in swapped order, an entry not flagged as Qsync sorts before a flagged one.
     */
    private Comparator<FolderInfo> mComparator = new Comparator<FolderInfo>() {
        @Override
        public int compare(FolderInfo obj0, FolderInfo obj1) {
            String name0 = obj0.getDisplayDir();
            String name1 = obj1.getDisplayDir();
            boolean isQsyncFolder0=obj0.isQsyncFolder();
            boolean isQsyncFolder1=obj1.isQsyncFolder();

            return ComparisonChain.start()
                    .compare(name0, name1)
                    .compareTrueFirst(isQsyncFolder1, isQsyncFolder0)
                    .result();

        }
    };


    @Override
    void OnNotifyDataEndReached(int pos) {

    }

    @Override
    String getBreadCrumbRootDisplayText(){
        return "/";
    }

    @Override
    int getLayoutId() {
        return R.layout.folder_selector_layout;
    }

    @Override
    boolean isShowAddFolderIcon(){
        return false;
    }

    @Override
    void onAddFolder(){

    }

    @Override
    void onLongClickListItem(){

    }


    @Override
    void init(){
        if(mFileListView !=null) {
            // Rows are bound by ViewHolderRemoteDir, which picks Qsync and team-folder icons from
            // the real path.
            this.mFileListView.registerCustomViewType(0, 1, R.layout.hd_folder_listview_item, ViewHolderRemoteDir.class);
        }
    }

    @Override
    String getDialogTitle() {
        return mActivity.getString(R.string.selectFolder);
    }

    @Override
    boolean getRootList(String serverUniqueId) {
        // get remote pair folders
        // display pairFolder
        ArrayList<PairFolderInfo> SyncList= FolderSyncPairManager.getInstance(mActivity).getPairFolderInfoList(serverUniqueId);
        for(PairFolderInfo mSync:SyncList){

            if(!mSync.isTeamFolder) {

                // Gives the team-folder-aware display form of the remote path; for the exact home
                // Qsync path it is overwritten just below.
                String displayName=TeamFolderManager.getInstance().getAcceptTeamFolderPathToDisplayPath(mActivity,serverUniqueId,true,mSync.remotePath);
                String realName;

                // The home Qsync folder itself shows as the formatted /Qsync with the short name
                // Qsync, and is flagged at the end of this branch for the comparator.
                if(mSync.remotePath.equals("/home/.Qsync/")){
                    displayName=SyncUtils.formatDir("/Qsync");
                    realName="Qsync";
                }
                else {
                    if(TeamFolderManager.isQsyncPrefix(mSync.remotePath)){
                        // Only the first occurrence is rewritten, so a display name of
                        // /home/.Qsync/Docs/ becomes /Qsync/Docs/.
                        displayName=displayName.replaceFirst("/home/.Qsync/","/Qsync/");
                    }
                    // For all other pairs the shown name is the whole display path, not just the
                    // last segment.
                    realName=displayName;
                }



                FolderInfo folderInfo = new FolderInfo(displayName,realName,mSync.remotePath,mSync.remotePath,"Folder");

                // The flag only feeds the comparator; the row icon is chosen from the real path.
                if(mSync.remotePath.equals("/home/.Qsync/"))folderInfo.setQsyncFolder(true);

                mFolderList.add(folderInfo);
            }
        }

        // Sorted in place; the list must already be cleared, since only this method's entries
        // should be compared.
        Collections.sort(mFolderList,mComparator);
        updateFolderView(true,null,mFolderList);
        return true;
    }

    @Override
    boolean onClickSubFolder(final FolderInfo selectFolderInfo) {
        IThreadCallback mIThreadCallback = new IThreadCallback() {
            @Override
            public void onThreadStart() {
                // Runs on the worker thread from run(); closing the dialog interrupts the
                // sub-folder thread, stopping its loop and cancelling its controller.
                showProgressDialog(true, false, true, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mGetSubFolderListThread != null) {
                            mGetSubFolderListThread.interrupt();
                        }
                    }
                });
            }

            @Override
            public void onThreadCompletedUI() {

                // A thread that has been replaced by a newer request no longer updates the view.
                if (Thread.currentThread() != mGetSubFolderListThread) {
                    return;
                }
                runOnUiThread(new IRunOnUiThreadCallback() {
                    @Override
                    public void run() {
                        updateFolderView(true,selectFolderInfo,mFolderList);
                        // Hides the dialog only after the view has the new list.
                        showProgressDialog(false,false,true,null);
                    }
                });
            }


            @Override
            public void onThreadCompleted(Object resultObject, int errorCode, int errorType) {

            }

            @Override
            public void onCancelled() {

            }
        };

        // A Thread object can start only once, and a live thread is still busy with an earlier
        // folder, so every request gets a new thread.
        if (mGetSubFolderListThread != null && mGetSubFolderListThread.isAlive()) {
            // Interrupting the old thread cancels its request, and the identity check in
            // onThreadCompletedUI keeps its results off the screen.
            mGetSubFolderListThread.interrupt();
        }
        mGetSubFolderListThread = new GetFolderListThread("GetFolderListThread");
        mGetSubFolderListThread.setParam(this.mServerUniqueId,selectFolderInfo, mIThreadCallback);
        // A freshly created thread is always in NEW, so it always starts here.
        if (mGetSubFolderListThread.getState() == Thread.State.NEW || mGetSubFolderListThread.getState() == Thread.State.TERMINATED) {
            mGetSubFolderListThread.start();
        }

        return true;
    }

    @Override
    boolean onCLickParentFolder(final FolderInfo selectFolderInfo) {

        IThreadCallback mIThreadCallback = new IThreadCallback() {
            @Override
            public void onThreadStart() {
                showProgressDialog(true, false, true, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mGetParentFolderListThread != null) {
                            mGetParentFolderListThread.interrupt();
                        }
                    }
                });
            }

            @Override
            public void onThreadCompletedUI() {

                // A thread that has been replaced by a newer request no longer updates the view.
                if (Thread.currentThread() != mGetParentFolderListThread) {
                    return;
                }
                runOnUiThread(new IRunOnUiThreadCallback() {
                    @Override
                    public void run() {
                        updateFolderView(false,selectFolderInfo,mFolderList);
                        showProgressDialog(false,false,true,null);
                    }
                });
            }



            @Override
            public void onThreadCompleted(Object resultObject, int errorCode, int errorType) {

            }

            @Override
            public void onCancelled() {

            }
        };

        Stack<FolderInfo> folderInfoStack = getFolderFileListInterface().getFolderInfoStack();
        // As in the local picker, a one-entry or missing stack means the root, which is rebuilt
        // synchronously; otherwise the parent folder is fetched on a new thread.
        if (folderInfoStack != null && folderInfoStack.size() != 1) {

            if (mGetParentFolderListThread != null && mGetParentFolderListThread.isAlive()) {
                mGetParentFolderListThread.interrupt();
            }
            mGetParentFolderListThread = new GetFolderListThread("getParentFolderList");

            mGetParentFolderListThread.setParam(mServerUniqueId,selectFolderInfo, mIThreadCallback);
            if (mGetParentFolderListThread.getState() == Thread.State.NEW || mGetParentFolderListThread.getState() == Thread.State.TERMINATED) {
                mGetParentFolderListThread.start();
            }

        } else {
            // getRootList only appends, so the list is emptied first.
            mFolderList.clear();
            getRootList(mServerUniqueId);
        }
        return true;
    }

    @Override
    FolderInfo getCustomProcessFolderUpLayer(FolderInfo folderInfo) {
        FolderInfo newParentFolderInfo=null;

        if (folderInfo != null) {
            String realPath = folderInfo.getRealPath();
            if(realPath.startsWith("/.Qtf_TeamFolder")){
                newParentFolderInfo=new FolderInfo("/Qsync/","Qsync","/home/.Qsync/","/home/.Qsync/","Folder");
            }
            else if(TeamFolderManager.isTeamFolderQTFRoot(realPath)){
                String displayName=getString(R.string.accepted_team_folder);
                String displayDir="/Qsync/"+getString(R.string.accepted_team_folder)+"/";
                newParentFolderInfo=new FolderInfo(displayDir,displayName,"/.Qtf_TeamFolder","/.Qtf_TeamFolder","Folder");
            }
            else{
                String newRealPath=getParentFolderDir(realPath);
                String newdisplayDir= getParentFolderDir(folderInfo.getDisplayDir());
                // Mutates and returns the caller's own object rather than a copy, so the caller's
                // FolderInfo now points at the parent.
                folderInfo.setDisplayDir(newdisplayDir);
                folderInfo.setRealPath(newRealPath);
                newParentFolderInfo=folderInfo;
            }

        }
        return newParentFolderInfo;
    }


    /**
     * One-shot worker: set its parameters with setParam before start, because run() dereferences
     * selectFolderInfo unchecked.
     */
    private final class GetFolderListThread extends Thread {
        /**
         * Passed to the listing calls so that interrupt can cancel an in-flight request; the
         * session is acquired with a separate controller, which interrupt does not cancel.
         */
        private QBW_CommandResultController mCtx = new QBW_CommandResultController();
        private IThreadCallback iThreadCallback;
        /**
         * Set by interrupt and checked once per listed item.
         */
        private boolean mCancel;
        private String serverUniqueId;
        private FolderInfo selectFolderInfo;

        public GetFolderListThread(String threadName) {
            super(threadName);
        }

        public void setParam(String serverUniqueId,FolderInfo folderInfo, IThreadCallback iThreadCallback) {

            this.serverUniqueId=serverUniqueId;
            selectFolderInfo=folderInfo;
            this.iThreadCallback = iThreadCallback;
            mCancel = false;
        }

        @Override
        public void run() {
            // Thread.run does nothing here because no Runnable was supplied.
            super.run();
            if(iThreadCallback!=null) {

                iThreadCallback.onThreadStart();
            }

            QBW_ServerController controller=new QBW_ServerController(getContext());
            QCL_Server server=controller.getServer(serverUniqueId);

            QCL_Session session=SessionManager.getSingletonObject().acquireSession(server, new QBW_CommandResultController());
            String realPath=selectFolderInfo.getRealPath();

            ArrayList<FileItem> folderList;

            // The virtual team-folder node lists accepted team folders and stores that list into
            // preferences for the server, instead of a plain directory listing.
            if(selectFolderInfo.getRealPath().equals("/.Qtf_TeamFolder")){
                folderList=TeamFolderManager.getInstance().getAcceptTeamFolderList(mActivity,session,"",mCtx);
                TeamFolderManager.getInstance().updateAcceptTeamFolderPref(mActivity,session.getServer().getUniqueID(),folderList);
            }
            else {
                folderList = ListController.getFolderList(getContext(), session, realPath, null, true, mCtx);
            }

            // Cleared only after the fetch, so the shared list stays intact while the request is
            // in progress.
            mFolderList.clear();

            String displayDir= selectFolderInfo.getDisplayDir();

            // Inside the Qsync home, a virtual accepted-team-folder entry with real path
            // /.Qtf_TeamFolder is added first; clicking it takes the team-folder branch above.
            if(selectFolderInfo.getRealPath().equals("/home/.Qsync/")){

                String displayPath= SyncUtils.formatPath(true,"/Qsync/",getString(R.string.accepted_team_folder));
                String realName=getString(R.string.accepted_team_folder);
                FolderInfo folderInfo=new FolderInfo(displayPath,realName,"/.Qtf_TeamFolder","/.Qtf_TeamFolder","Folder");
                mFolderList.add(folderInfo);
            }

            // A null or empty result leaves only the virtual entry, if any, and the completion
            // callback still runs.
            if(folderList!=null&&folderList.size()>0){
                for(FileItem mFolder:folderList){

                    // Stops adding entries once cancelled; the completion callback below still
                    // fires, but a replaced thread fails the identity check.
                    if (mCancel) {
                        // finish thread
                        break;
                    }
                    String name = mFolder.getName();
                    String displayPath=SyncUtils.formatPath(true,SyncUtils.formatDir(displayDir),name);
                    String realName=mFolder.getName();
                    // Team sub-folders use their target path as the directory itself; any other
                    // item joins its target path and name, so target /Share with name Docs gives
                    // the formatted join of /Share/ and Docs.
                    String targetPath=mFolder.getType().equals(CommonResource.FOLDER_TYPE_QSYNC_TEAM_SUB)?SyncUtils.formatDir(mFolder.getTargetPath()):SyncUtils.formatPath(true,SyncUtils.formatDir(mFolder.getTargetPath()),mFolder.getName());
                    FolderInfo folderInfo = new FolderInfo(displayPath,name,realName,targetPath,"Folder");
                    mFolderList.add(folderInfo);
                }
            }

            // Called on this worker thread, which is why the callback can compare
            // Thread.currentThread against the latest thread field.
            if(iThreadCallback!=null)iThreadCallback.onThreadCompletedUI();

        }


        @Override
        public void interrupt() {
            super.interrupt();
            // The flag stops the item loop and cancelling mCtx aborts the pending listing call;
            // the base interrupt alone would do neither.
            mCancel = true;
            if (mCtx != null) {
                mCtx.cancel();
            }
        }
    }


}
