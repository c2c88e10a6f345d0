/*
 * Lists folders on the device for a folder picker and hands each list to the base class's
 * updateFolderView. The root list holds the local paths of sync pairs that are not team folders,
 * with the internal-storage root replaced by a localized label. Going into a folder, or back up a
 * level, reads that folder's subdirectories from disk on a background thread and posts the new
 * list to the UI thread. Both directions rebuild the shared mFolderList in place. Going up from
 * the bottom of the folder stack rebuilds the root list.
 */
package com.zendavel.qsyncpro.common.FolderSelector;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.commonType.PairFolderInfo;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_SAFFunc;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;

public class FolderSelectorFragmentLocal extends FolderSelectorFragmentAbs {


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
    FolderInfo getCustomProcessFolderUpLayer(FolderInfo selectFolderInfo){
        return null;
    }

    @Override
    void init(){
        if(mFileListView !=null) {
            // Rows are bound by ViewHolderLocalDir; the null check skips registration while the
            // list view does not yet exist.
            this.mFileListView.registerCustomViewType(0, 1, R.layout.hd_folder_listview_item, ViewHolderLocalDir.class);
        }
    }

    @Override
    String getDialogTitle() {
        return mActivity.getString(R.string.selectFolder);
    }

    @Override
    boolean getRootList(String serverUniqueId) {

        // get local pair folders

        ArrayList<PairFolderInfo> SyncList = FolderSyncPairManager.getInstance(mActivity).getPairFolderInfoLocalList(serverUniqueId);
        String realRootPath=QCL_SAFFunc.getInternalStorageRoot();

        for (PairFolderInfo mSync : SyncList) {

            if (!mSync.isTeamFolder) {
                // String.replace swaps every occurrence of the root path, not just a leading one:
                // with root R, the path R/DCIM is shown as the internal-storage label followed by
                // /DCIM.
                String displayName= mSync.localPath.replace(realRootPath,mActivity.getString(R.string.internal_storage));

                // The label form fills the first two fields and the raw local path fills the next
                // two, so clicking the entry lists the real directory.
                FolderInfo folderInfo = new FolderInfo(displayName,displayName,mSync.localPath,mSync.localPath,"Folder");
                mFolderList.add(folderInfo);
            }
        }

        updateFolderView(true,null,mFolderList);
        return true;
    }

    @Override
    boolean onClickSubFolder(final FolderInfo selectFolderInfo) {

        // Disk listing runs off the UI thread; only the final view update is posted back.
        new Thread(new Runnable() {
            @Override
            public void run() {

                String realPath = selectFolderInfo.getRealPath();

                QCL_File f = new QCL_File(mActivity,realPath);
                // Cleared before refilling so only the clicked folder's children are shown.
                mFolderList.clear();
                String displayDir= selectFolderInfo.getDisplayDir();
                // A missing folder, or one whose listFiles returns null, yields an empty list, but
                // the view is still updated.
                if (f.exists()) {
                    File[] files =f.listFiles();
                    if(files!=null) {

                        for (File file : files) {
                            if (file.isDirectory()) {
                                // The child's display path joins the parent's display dir and the
                                // file name, so the label prefix from the root list carries down
                                // every level.
                                String displayPath=SyncUtils.formatPath(true,displayDir,file.getName());
                                // Real path is the file's absolute path normalized by formatDir,
                                // ready for the next click.
                                FolderInfo folder = new FolderInfo(displayPath,file.getName(),file.getName(),SyncUtils.formatDir(file.getPath()),"Folder");
                                mFolderList.add(folder);
                            }
                        }
                    }
                }

                runOnUiThread(new IRunOnUiThreadCallback() {
                    @Override
                    public void run() {
                        // Passing true here marks forward navigation; the parent handler passes
                        // false.
                        updateFolderView(true,selectFolderInfo,mFolderList);
                    }
                });

            }
        }).start();
        return false;
    }

    @Override
    boolean onCLickParentFolder(final FolderInfo selectFolderInfo) {

        // Cleared up front because both branches below refill the list.
        mFolderList.clear();
        Stack<FolderInfo> folderInfoStack = getFolderFileListInterface().getFolderInfoStack();

        // A stack of exactly one entry, or no stack at all, means the root is showing, so the root
        // list is rebuilt; any other size, including zero, lists the given folder from disk.
        if(folderInfoStack!=null&&folderInfoStack.size()!=1) {
            // not rootFolder
            new Thread(new Runnable() {
                @Override
                public void run() {

                    String realPath=selectFolderInfo.getRealPath();

                    QCL_File f=new QCL_File(mActivity,realPath);

                    String displayDir=selectFolderInfo.getDisplayDir();

                    if(f.exists()){

                        File[] files =f.listFiles();

                        if(files!=null) {
                            for (File file : files) {
                                if (file.isDirectory()) {
                                    String displayPath = SyncUtils.formatPath(true, displayDir, file.getName());
                                    FolderInfo folder = new FolderInfo(displayPath,file.getName(),file.getName(),SyncUtils.formatDir(file.getPath()),"Folder");
                                    mFolderList.add(folder);
                                }
                            }
                        }
                    }

                    runOnUiThread(new IRunOnUiThreadCallback() {
                        @Override
                        public void run() {
                            // Same listing as onClickSubFolder, but with false to mark navigation
                            // upward.
                            updateFolderView(false,selectFolderInfo,mFolderList);
                        }
                    });

                }
            }).start();
        }
        else{
            // root folder
            getRootList(mServerUniqueId);
        }

        return false;
    }
}
