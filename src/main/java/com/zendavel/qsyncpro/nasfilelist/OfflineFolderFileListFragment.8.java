package com.zendavel.qsyncpro.nasfilelist;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.android.gms.cast.CastDevice;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.backgroundtask.BackgroundTaskListActivity;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qsyncpro.common.backgroundtask.impl.BackgroundDeleteTask;
import com.zendavel.qsyncpro.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsyncpro.common.util.CacheParse;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.controller.LocalFileListController;
import com.zendavel.qsyncpro.controller.NasDaemonTaskState;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.SyncProcessHelper;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.zendavel.qsyncpro.transferstatus.TransferExTask;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue;
import com.zendavel.qsyncpro.transferstatus.TransferTaskParam;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class OfflineFolderFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener {

    public interface doBackgroundOperation
    {
        void invoke();
    }


    private FileItem currentFile;
    private String mSelectItemType = "";

    private Handler mCastProgressHandler;
    protected boolean mConnectCastManually = false;
    private boolean mCancelClickItemCastProcess = false;

    /**
     * Operations are looked up by name in mOperationMap. Each reads its input from mBundle and
     * leaves its result in mTaskFileList or mErrorCode.
     */
    private class BackgroundOperationTask extends AsyncTask<String, Integer, ArrayList<FileItem>> {
        private Bundle mBundle = null;
        private ArrayList<FileItem> mTaskFileList = null;
        private int mErrorCode = 0;

        private HashMap<String, doBackgroundOperation> mOperationMap = new HashMap<>();

        final OfflineFolderFileListFragment getFragment()
        {
            return OfflineFolderFileListFragment.this;
        }

        private class doMultipleDeletion implements doBackgroundOperation
        {
            @Override
            public void invoke()
            {
                try {
                    if (mBundle != null) {
                        ArrayList<String> multiDeletePaths = mBundle.getStringArrayList("multiDeletePaths");
                        ArrayList<String> multiDeleteNames = mBundle.getStringArrayList("multiDeleteNames");
                        ArrayList<String> multiDeleteTypes = mBundle.getStringArrayList("itemTypes");
                        mBundle.getString("display_path");

                        NasDaemonTaskState delResult = new NasDaemonTaskState();
                        // The first path is the source for the whole batch, and every name is
                        // deleted relative to it. An empty or missing list throws here. The
                        // exception is caught and logged below, and the list is then not
                        // refreshed.
                        String source = multiDeletePaths.get(0);
                        delResult = ListController.multiDelete( getContext(), session, multiDeletePaths.get(0), multiDeleteNames,
                                multiDeleteNames.size(),serverRequestFailedHandler);
                        // Status 4 sets mErrorCode to 1. Statuses 1 and 6 start background delete
                        // tracking. Any other status only relists.
                        if(delResult.getStatus() == 4)
                        {
                            mErrorCode = 1;
                        } else if (delResult.getStatus() == 1 || delResult.getStatus() == 6) {
                            // The cache entry is keyed by the URL-encoded source under the cache
                            // dir, e.g. "/Public/a b" becomes "<cacheDir>/%2FPublic%2Fa+b".
                            CacheParse.deleteCache( mActivity.getCacheDir() + "/" + URLEncoder.encode(source, "UTF-8") );
                            BackgroundDeleteTask task = new BackgroundDeleteTask.Builder()
                                    .setContext(getContext())
                                    .setSession(session)
                                    .setStartTime(QCL_HelperUtil.getDateTimeNow())
                                    .setPid(delResult.getPid())
                                    .setSource(source)
                                    .setFileList(multiDeleteNames)
                                    .build();
                            // Order matters here: queue the task, register the status listener,
                            // then start polling.
                            BackgroundTaskManager.getInstance().add(task);
                            BackgroundTaskManager.getInstance().setStatusUpdateListener(mDeleteStatusListener, true);
                            BackgroundTaskManager.getInstance().startUpdateStatus();

                            QCL_Server server = session.getServer();
                            // This counts every name, whether folder or file.
                            int folderCount = multiDeleteNames.size();
                            SyncFileManager.getInstance(mActivity).doCancelMultipleOffline(multiDeletePaths, multiDeleteNames, multiDeleteTypes, server, folderCount);
                        }
                        // Relisting runs for every status, including failures. It needs
                        // "doListItemsInCurrentPath" in mOperationMap; if absent, the null result
                        // throws and is only logged.
                        doBackgroundOperation operation = mOperationMap.get("doListItemsInCurrentPath");
                        operation.invoke();

                    }
                }catch(Exception e) {
                    DebugLog.log(e);
                }
            }
        }

        private class doRenamePath implements doBackgroundOperation
        {
            @Override
            public void invoke()
            {
                try {
                    if (mBundle != null) {
                        String renamePath = mBundle.getString("renamePath");
                        String renameOldFile = mBundle.getString("renameOldFile");
                        String renameNewFile = mBundle.getString("renameNewFile");
                        String itemType = mBundle.getString("itemTypes");
                        boolean isFolderType = CommonResource.isFolderType(itemType);
                        QCL_Server server = session.getServer();

                        // All three strings are required. If any is missing, nothing happens at
                        // all: no rename, no relist, no toast.
                        if ((renamePath != null) && (renameOldFile != null) && (renameNewFile != null)) {

                            String renamePathOrigin = "";
                            String renamePathDest = "";
                            if (isFolderType) {
                                // Folder paths also go through formatDir after formatPath; file
                                // paths get formatPath only.
                                renamePathOrigin = SyncUtils.formatDir(SyncUtils.formatPath(renamePath, renameOldFile));
                                renamePathDest = SyncUtils.formatDir(SyncUtils.formatPath(renamePath, renameNewFile));
                            } else {
                                renamePathOrigin = SyncUtils.formatPath(renamePath, renameOldFile);
                                renamePathDest = SyncUtils.formatPath(renamePath, renameNewFile);
                            }
                            String pathToCheck = isFolderType ? renamePathOrigin : renamePath;
                            boolean isHandleRenameAsBackupAction = false;
                            // This is decided before the rename call, so it reflects the path as
                            // it was before the server changed it. Folders are checked by their
                            // own formatted path, files by their parent directory.
                            isHandleRenameAsBackupAction = SyncFileManager.getInstance(mActivity).shouldHandleLocalEventToRemoteFolderSyncDirectory(server, pathToCheck);

                            int status = ListController.rename(session, renamePath, renameOldFile, renameNewFile, serverRequestFailedHandler);
                            if (status == 1) {
                                // When the path falls under a folder-sync directory, the rename is
                                // stored only as an event log with action 11. The offline copy and
                                // the update-center log are left untouched.
                                if (isHandleRenameAsBackupAction) {
                                    qbox_get_sync_log.Data newEventData = new qbox_get_sync_log.Data(isFolderType, 11, renamePathOrigin, renamePathDest, "", TransferTaskParam.SyncType.FOLDER_SYNC);
                                    newEventData.setRemoteLogId();
                                    FolderSyncManager.getInstance(mActivity).insertEventLogToDb("OfflineFolderListFragment.doRenamePath", newEventData, server.getUniqueID());
                                } else {
                                    String renamePathDisplayPath = "";
                                    if (isFolderType) {
                                        renamePathDisplayPath = SyncFileManager.getInstance(mActivity).renameOfflineFolder(renamePath, renameOldFile, renameNewFile, server);
                                    } else {
                                        renamePathDisplayPath = SyncFileManager.getInstance(mActivity).renameOfflineFile(renamePath, renameOldFile, renameNewFile, server);
                                    }
                                    FileItem fi_to = FileItem.newFileItem(isFolderType, renamePathDisplayPath, SyncUtils.formatPath(isFolderType, renamePath, renameNewFile));
                                    fi_to.setServerUniqueId(session.getServer().getUniqueID());
                                    QCL_File targetDir = new QCL_File(mActivity, renamePathDisplayPath);
                                    if (targetDir.exists()) {
                                        long fileSize = targetDir.length();
                                        // Folders are always logged with size "0". Files take the
                                        // local length, and only when the renamed local copy
                                        // exists; otherwise the size stays unset.
                                        fi_to.setSize(isFolderType ? "0" : String.valueOf(fileSize));
                                    }
                                    int logDisplayAction = fi_to.isFolderType() ? FileUpdateCenterFragment.LogDisplayAction.FOLDER_RENAMED.ordinal() : FileUpdateCenterFragment.LogDisplayAction.FILE_RENAMED.ordinal();
                                    TransferExTask.insertLogToFileUpdateCenter(mActivity, TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, fi_to, server, 1, TransferStatusDefineValue.ActionTodo.RENAME, logDisplayAction, TransferTaskParam.SyncType.OFFLINE_BROWSE.ordinal(), null);
                                }
                            }

                            // The relisting and the toast below run only after this three-second
                            // pause on the background thread, so any rename error is shown at
                            // least three seconds after the server call returns.
                            Thread.sleep(3 * 1000);
                            doBackgroundOperation operation = mOperationMap.get("doListItemsInCurrentPath");
                            operation.invoke();
                            final int completed_status = status;
                            mActivity.runOnUiThread(new Runnable()  {
                                @Override
                                public void run () {
                                    // The activity may be destroyed during the pause and
                                    // relisting, so toasts are shown only while it is still alive.
                                    if (mActivity != null && !mActivity.isDestroyed()) {
                                        // Status 1 shows nothing, status 4 shows permission
                                        // denied, and any other status shows the generic rename
                                        // failure.
                                        if (completed_status == 4) {
                                            Toast.makeText(mActivity, getString(R.string.str_permission_denied), Toast.LENGTH_LONG).show();
                                        } else if (completed_status != 1) {
                                            Toast.makeText(mActivity, getString(R.string.qcl_fail_to_rename), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            });
                        }
                    }
                }catch(Exception e) {
                    DebugLog.log(e);
                }
            }
        }

        private class doListItemsInTeamFolderRoot implements doBackgroundOperation
        {
            @Override
            public void invoke()
            {
                // This replaces mTaskFileList outright with the team-folder listing for mServer.
                mTaskFileList = LocalFileListController.getOfflineFileTeamFolderList(getFragment().mActivity, mServer);
            }
        }

    }//private class BackgroundOperationTask extends AsyncTask<String, Integer, ArrayList<FileItem>>

    private class MultiEventThread extends Thread implements IThreadCallback
    {
        private int mAction = 0;
        /**
         * The selection is captured when the thread object is constructed, not when it runs.
         */
        private Hashtable<Integer, Boolean> checkList = getSelectItemPosition();
        private ArrayList<String > name = new ArrayList<String>();
        private ArrayList<String> dirs = new ArrayList<String>();
        private ArrayList<String> typeList = new ArrayList<String>();
        private ArrayList<String> serverUidList = new ArrayList<String>();
        private ArrayList<FileItem> items = new ArrayList<>();
        private String originaCompressFilename;
    }


    @Deprecated
    private class RecursiveDeleteTask extends AsyncTask<Object, Void, Integer> {
        private final static int success = 0, err_deleting_folder = 1,
                err_deleting_child_file = 2, err_deleting_file = 3;
        private File errorFile;

        /**
         * Children are deleted before their parent, and the walk stops at the first nonzero error
         * code. It returns 0 on success, 1 for a folder, 2 for a child file and 3 for a file.
         */
        private int recursiveDelete (File f) {
            if (f.isDirectory()) {
                // listFiles returns null for an unreadable directory or an I/O error. In that case
                // only the folder itself is deleted, which fails if it is not empty.
                if (f.listFiles() != null) {
                    for (File child : f.listFiles())
                        if (child.isDirectory()) {
                            int childErr = recursiveDelete(child);
                            if (childErr > 0)
                                return childErr;
                        } else {
                            // The existence check is on the parent folder. If the parent vanished
                            // during the walk, the remaining children are skipped and success is
                            // returned.
                            if (!f.exists())
                                return 0;
                            if (!child.delete()) {
                                // Delete child files
                                errorFile = child;
                                return err_deleting_child_file;
                            }
                        }
                }
            }
            if (!f.exists()) // In case the folder doesn't exist already
                return success;
            if (!f.delete()) {
                // Delete folder
                errorFile = f;
                // A path that still exists and is not a plain file is reported as a folder error.
                return f.isFile() ? err_deleting_file : err_deleting_folder;
            }
            return success;
        }

        @Override
        protected void onPreExecute() {
            Toast.makeText(mActivity, R.string.deleting_files, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Integer doInBackground(Object... params) {
            // This accepts either a List<File> or a single File. In a list, the first failure
            // stops the run and later entries are left untouched.
            Object param = params[0];
            if (param instanceof List) {
                for (File f : (List<File>) param) {
                    int result = recursiveDelete(f);
                    if (result != success)
                        return result;
                }
                return success;
            } else
                return recursiveDelete((File) param);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // errorFile is set before every nonzero code is returned, so the failure branches can
            // read its path.
            switch (result) {
                case err_deleting_folder:
                    // Failed to delete folder
                    Toast.makeText(mActivity, getString(R.string.error_deleting_folder, errorFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
                    break;
                case err_deleting_child_file:
                    // Failed to delete child file
                    Toast.makeText(mActivity, getString(R.string.error_deleting_child_file, errorFile.getAbsolutePath()), Toast.LENGTH_SHORT).show();
                    break;
                case err_deleting_file:
                    // Failed to delete file
                    Toast.makeText(mActivity, getString(R.string.error_deleting_file, errorFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
                    break;
                case success:
                    // Refresh file list
                    enterRefreshEvent.onClick(null);
                    Toast.makeText(mActivity, R.string.deleteDone, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    @Deprecated
    public class AsyncMultiDeleteTask extends AsyncTask<Void, Void, NasDaemonTaskState> {
        private NasDaemonTaskState mResult = new NasDaemonTaskState();
        private ArrayList<String> mNames;
        private ArrayList<String> mPaths;

        public AsyncMultiDeleteTask (ArrayList<String> mNames, ArrayList<String> mPaths) {
            this.mNames = mNames;
            this.mPaths = mPaths;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // If the dialog cannot be shown, the task is cancelled, and onCancelled hides the
                // dialog again.
                showProgressDialog(true, false, true, null);
            } catch (Exception e) {
                DebugLog.log(e);
                cancel(true);
            }
        }

        @Override
        protected NasDaemonTaskState doInBackground(Void... params) {
            try
            {
                // The first path is the source for all names, and no failure handler is passed.
                mResult = ListController.multiDelete(getContext(), session, mPaths.get(0),
                        mNames, mNames.size(), null);
                if (mResult.getStatus() == 1 || mResult.getStatus() == 6) {
                    BackgroundDeleteTask task = new BackgroundDeleteTask.Builder()
                            .setContext(getContext())
                            .setSession(session)
                            .setStartTime(QCL_HelperUtil.getDateTimeNow())
                            .setPid(mResult.getPid())
                            .setSource(mPaths.get(0))
                            .setFileList(mNames)
                            .setState(mResult)
                            .build();
                    BackgroundTaskManager.getInstance().add(task);

                    CacheParse.deleteCache( mActivity.getCacheDir() + "/" + URLEncoder.encode(mPaths.get(0),"UTF-8"));
                    QCL_Server server = session.getServer();
                    for (String folder: mNames){
                        // For each name, both the offline info and the synced view info under the
                        // first path are removed.
                        SyncProcessHelper.getInstance(mActivity).removeOfflineFileInfo(true, mPaths.get(0), folder, server, true);
                        SyncProcessHelper.getInstance(mActivity).removeSyncedViewInfo(mPaths.get(0), folder, server);
                    }
                } else {
                    // Every status other than 1 or 6 is rewritten to -3, and a task is still
                    // queued. The task list opened afterwards therefore holds an entry for
                    // failures too, unless an exception was thrown.
                    mResult.setStatus(-3);
                    BackgroundDeleteTask task = new BackgroundDeleteTask.Builder()
                            .setContext(getContext())
                            .setSession(session)
                            .setStartTime(QCL_HelperUtil.getDateTimeNow())
                            .setPid(mResult.getPid())
                            .setSource(mPaths.get(0))
                            .setFileList(mNames)
                            .setState(mResult)
                            .build();
                    BackgroundTaskManager.getInstance().add(task);
                }
            }
            catch(Exception e){
                DebugLog.log(e);
            }
            return mResult;
        }

        @Override
        protected void onCancelled() {
            showProgressDialog(false, true, false,  null);
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(NasDaemonTaskState result) {
            super.onPostExecute(result);
            showProgressDialog(false, true, false, null);
            // The background task list opens after every completed run, whether it succeeded or
            // failed.
            Intent intent = new Intent(mActivity, BackgroundTaskListActivity.class);
            startActivity(intent);
        }
    }

    public class BaseChromecastListener extends MediaCastListenerImpl {
        @Override
        public void onRemoteMediaInvoke ()
        {
            DebugLog.log("--> BaseChromecastListener  onRemoteMediaInvoke");
            // A player starts only when the cast device was connected manually, the progress
            // dialog was not cancelled, and an item is still selected. Types other than photo,
            // video or audio start nothing.
            if(mConnectCastManually == true && !mCancelClickItemCastProcess && currentFile != null) {
                mCastProgressHandler.sendEmptyMessage(2);
                if (mSelectItemType.equals(CommonResource.PHOTO_TYPE)) {
                    gotoPhotoPlayer();
                } else if (mSelectItemType.equals(CommonResource.VIDEO_TYPE)) {
                    gotoVideoPlayer(currentFile);
                }else if (mSelectItemType.equals(CommonResource.AUDIO_TYPE)) {
                    gotoAudioPlayer();
                }
            } else {
                // The cancel flag is cleared here so it affects only the one pending cast launch.
                mCancelClickItemCastProcess = false; // when User click Cancel Btn should initial setting.
            }
        }
        @Override
        public void onDeviceConnected(CastDevice castDevice) {
            DebugLog.log("--> BaseChromecastListener  onDeviceConnected");
            mConnectCastManually = true;
        }
        @Override
        public void onDeviceDisconnected() {
            DebugLog.log("--> BaseChromecastListener  onDeviceDisconnected");
            mConnectCastManually = false;
        }
    }

    public class ProgressDlgOnKeyListener implements  DialogInterface.OnKeyListener{
        @Override
        public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
            // Any key press on the dialog counts as a cancel. Returning false leaves the key
            // unconsumed, so the dialog still handles it as usual.
            mCancelClickItemCastProcess = true;
            currentFile = null;
            return false;
        }
    }

    private interface IFileOperation
    {
        void doDisableOffline(ArrayList<FileItem> items);
        void doDisableOfflineMulti(ArrayList<FileItem> items);
        void doDelete();
    }
}//public class OfflineFolderFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener
