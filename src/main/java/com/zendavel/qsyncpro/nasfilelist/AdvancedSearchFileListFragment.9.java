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
import com.zendavel.qsyncpro.controller.NasDaemonTaskState;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.SyncProcessHelper;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.zendavel.qsyncpro.transferstatus.TransferExTask;
import com.zendavel.qsyncpro.transferstatus.TransferManager;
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
import java.util.List;

/**
 * File list shown for advanced search results: rename and multi-delete run in the background, and
 * tapping media while casting opens the matching player.
 */
public class AdvancedSearchFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener {
    private FileItem currentFile;
    protected boolean mConnectCastManually = false;
    private boolean mCancelClickItemCastProcess = false;
    private String mSelectItemType = "";


    /**
     * Runs one named operation from the bundle off the UI thread, then relists the current search
     * folder.
     */
    private class BackgroundOperationTask extends AsyncTask<String, Integer, ArrayList<FileItem>> {
        private String mCurrentPath = "";
        private Bundle mBundle = null;
        private HashMap<String, doBackgroundOperation> mOperationMap = new HashMap<>();
        private int mErrorCode = 0;

        @Override
        protected ArrayList<FileItem> doInBackground(String... params) {
            // Dispatches on the bundle's "operation" name and runs the operation registered under
            // that same name in mOperationMap. An unknown name runs nothing. The result is always
            // null, so callers rely only on side effects and on the relist each operation
            // triggers.
            if(mBundle.getString("operation").equals("doListItemsInCurrentPath")) {
                mCurrentPath = CommonResource.getCurrentSearchFolderPath();
                this.mOperationMap.get("doListItemsInCurrentPath").invoke();
            } else if(mBundle.getString("operation").equals("doRenamePath")) {
                mCurrentPath = mBundle.getString("renamePath");
                this.mOperationMap.get("doRenamePath").invoke();
            } else if(mBundle.getString("operation").equals("doMultipleDeletion")){
                mCurrentPath = CommonResource.getCurrentSearchFolderPath();
                this.mOperationMap.get("doMultipleDeletion").invoke();
            }

            return null;
        }

        /**
         * Renames an item on the NAS, then records the change either as a folder sync event or as
         * an offline rename logged to the file update center.
         */
        private class doRenamePath implements doBackgroundOperation {

            @Override
            public void invoke() {
                try{
                    if(mBundle != null) {
                        String renamePath = mBundle.getString("renamePath");
                        String oldFile = mBundle.getString("renameOldFile");
                        String newFile = mBundle.getString("renameNewFile");
                        boolean isFolderType = CommonResource.isFolderType(mBundle.getString("itemTypes"));
                        final QCL_Server server = session.getServer();
                        String filePath = "";
                        String filePathTo = "";
                        if(renamePath != null  &&  oldFile != null  && newFile != null){
                            if(isFolderType){
                                // Folder paths go through formatDir so the sync check and the log
                                // see them in directory form.
                                filePath = SyncUtils.formatDir(SyncUtils.formatPath(renamePath, oldFile));
                                filePathTo = SyncUtils.formatDir(SyncUtils.formatPath(renamePath, newFile));
                            } else {
                                filePath = SyncUtils.formatPath(renamePath, oldFile);
                                filePathTo = SyncUtils.formatPath(renamePath, newFile);
                            }
                            // Checked before the rename, while the old path still exists. Folders
                            // are matched by their own formatted path, and files by their parent
                            // folder.
                            boolean isRemoteFolderSyncDir = SyncFileManager.getInstance(mActivity).shouldHandleLocalEventToRemoteFolderSyncDirectory(server, isFolderType?filePath:renamePath);
                            final int status = ListController.rename(session, renamePath, oldFile, newFile, serverRequestFailedHandler);
                            if(status == 1) {
                                if(isRemoteFolderSyncDir) {
                                    qbox_get_sync_log.Data requestData = new qbox_get_sync_log.Data(isFolderType, 11, filePath, filePathTo, "", TransferTaskParam.SyncType.FOLDER_SYNC);
                                    requestData.setRemoteLogId();
                                    FolderSyncManager.getInstance(mActivity).insertEventLogToDb("Adv.Search.doRenamePath", requestData, server.getUniqueID());
                                } else {
                                    String itemPath = "";
                                    if(isFolderType) {
                                        itemPath = SyncFileManager.getInstance(mActivity).renameOfflineFolder(renamePath, oldFile, newFile, server);
                                    } else {
                                        itemPath = SyncFileManager.getInstance(mActivity).renameOfflineFile(renamePath, oldFile, newFile, server);
                                    }
                                    final TransferStatusDefineValue.TypeCode typeCode = TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD;
                                    FileItem fileItem = FileItem.newFileItem(isFolderType, itemPath, SyncUtils.formatPath(isFolderType, renamePath, newFile));
                                    fileItem.setServerUniqueId(session.getServer().getUniqueID());
                                    QCL_File file = new QCL_File(mActivity, itemPath);
                                    // A size is set only when a local copy exists at the renamed
                                    // path, and folders always report "0".
                                    if(file.exists()) {
                                        final long itemSize = file.length();
                                        String fileSize;
                                        if (isFolderType) {
                                            fileSize = "0";
                                        } else {
                                            fileSize = String.valueOf(itemSize);
                                        }
                                        fileItem.setSize(fileSize);
                                    }
                                    int operationType;
                                    if(fileItem.isFolderType()){
                                        operationType = FileUpdateCenterFragment.LogDisplayAction.FOLDER_RENAMED.ordinal();
                                    }else{
                                        operationType = FileUpdateCenterFragment.LogDisplayAction.FILE_RENAMED.ordinal();
                                    }
                                    TransferExTask.insertLogToFileUpdateCenter(mActivity, typeCode, fileItem, server, 2, TransferStatusDefineValue.ActionTodo.RENAME,
                                            operationType, TransferTaskParam.SyncType.OFFLINE_BROWSE.ordinal(), null);
                                }
                            }
                            // Runs on the background thread and also after a failed rename, so the
                            // list is always refreshed about 3 seconds later.
                            Thread.sleep(3000);
                            mOperationMap.get("doListItemsInCurrentPath").invoke();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The activity may have been destroyed during the sleep and
                                    // relist, so the toast is skipped then.
                                    if(mActivity == null || mActivity.isDestroyed())
                                        return;
                                    // Status 1 is success, 4 is permission denied, and any other
                                    // value shows a generic rename failure.
                                    if( status == 4) {
                                        Toast.makeText(mActivity, getString(R.string.str_permission_denied), Toast.LENGTH_LONG).show();
                                    } else if (status !=1) {
                                        Toast.makeText(mActivity, getString(R.string.qcl_fail_to_rename), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });

                        }
                    }
                }catch(Exception e){
                    DebugLog.log(e);
                }
            }
        }

        /**
         * Starts a server-side delete of the selected items, registers it as a background task,
         * then clears the matching folder sync or offline records.
         */
        private class doMultipleDeletion implements doBackgroundOperation {

            @Override
            public void invoke() {

                try{
                    if(mBundle != null) {
                        ArrayList<String> filePaths = mBundle.getStringArrayList("multiDeletePaths");
                        ArrayList<String> fileList = mBundle.getStringArrayList("multiDeleteNames");
                        final int listSize = fileList.size();
                        final ArrayList<String> itemTypes = mBundle.getStringArrayList("itemTypes");
                        // Only the first path is used: every name in fileList is deleted relative
                        // to that one folder, so all selected items must share it.
                        final String filePath = filePaths.get(0);
                        NasDaemonTaskState result = new NasDaemonTaskState();
                        result = ListController.multiDelete(getContext(), session, filePaths.get(0), fileList, listSize, serverRequestFailedHandler);

                        // Status 4 is recorded as error code 1. Statuses 1 and 6 both count as the
                        // deletion having started, and any other status skips the local cleanup.
                        if(result.getStatus() == 4){
                            mErrorCode = 1;
                        } else if(result.getStatus() == 1 || result.getStatus() == 6) {
                            {
                                // The cache entry is keyed by the URL-encoded folder path.
                                // Encoding turns '/' into %2F, so the key is a single file name
                                // directly under the cache directory.
                                CacheParse.deleteCache(mActivity.getCacheDir()+"/"+URLEncoder.encode(filePath, "UTF-8"));
                                BackgroundDeleteTask.Builder builder = new BackgroundDeleteTask.Builder();
                                BackgroundDeleteTask backgroundDeleteTask = builder.setContext(getContext())
                                        .setSession(session)
                                        .setStartTime(QCL_HelperUtil.getDateTimeNow())
                                        .setPid(result.getPid())
                                        .setSource(filePath)
                                        .setFileList(fileList)
                                        .setState(result)
                                        .build();

                                // Registering the task lets its progress be followed from the
                                // background task list.
                                BackgroundTaskManager.getInstance().add(backgroundDeleteTask);

                                        final QCL_Server server = session.getServer();

                                // Folder sync...
                                final boolean isRemoteFolderSyncDir = FolderSyncPairManager.getInstance(getContext()).isFolderSyncRemoteFolder(server.getUniqueID(), filePath);
                                if(isRemoteFolderSyncDir) {
                                    final SyncFileManager syncFileManager = SyncFileManager.getInstance(mActivity);
                                    final TransferManager transferManager = TransferManager.getInstance();
                                    for(int i=0; i < fileList.size(); i++) {
                                        final int index = i;
                                        final String fileName = fileList.get(index);
                                        SyncProcessHelper.getInstance(mActivity).removeOfflineFileInfo(true, filePath, fileName, server, false);
                                        SyncProcessHelper.getInstance(mActivity).removeSyncedViewInfo(filePath, fileName, server);
                                        final FileItem fileItem = new FileItem();
                                        // itemTypes is read in parallel with fileList, so both
                                        // lists must have the same length and order.
                                        String itemType = itemTypes.get(index);
                                        String itemPath;
                                        // Folders carry their full directory path as target with
                                        // an empty name. Files carry the parent folder as target
                                        // plus their own name.
                                        if(CommonResource.isFolderType(itemType)) {
                                            itemPath = SyncUtils.formatDir(SyncUtils.formatPath(filePath, fileName));
                                            fileItem.setTargetPath(itemPath);
                                            fileItem.setName("");
                                        } else {
                                            itemPath = SyncUtils.formatPath(filePath, fileName);
                                            fileItem.setTargetPath(filePath);
                                            fileItem.setName(fileName);
                                        }
                                        fileItem.setType(itemType);
                                        fileItem.setSize("0");
                                        fileItem.setTime(String.valueOf(System.currentTimeMillis()));

                                        DebugLog.log("[SYNC] - doMultipleDeletion@search, path:" + itemPath + fileName);
                                        syncFileManager.uploadFileToRemoteFolderSyncDirectory("doMultipleDeletion_AdvSearch",transferManager, server, itemPath, fileItem, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, TransferStatusDefineValue.ActionTodo.DELETE_AT_LOCAL);
                                    }
                                } else {
                                    // Outside a folder sync pair, the offline copies of every
                                    // selected item are cancelled in one call.
                                    final int localFileNumber = listSize;
                                    SyncFileManager.getInstance(mActivity).doCancelMultipleOffline(filePaths, fileList, itemTypes, server, localFileNumber);
                                }
                            }
                        }

                        // The relist runs whatever the server status was, including permission
                        // errors.
                        mCurrentPath = CommonResource.getCurrentSearchFolderPath();
                        mOperationMap.get("doListItemsInCurrentPath").invoke();
                    }
                }catch (Exception e){
                    DebugLog.log(e);
                }

            }
        }
    }

    public interface doBackgroundOperation {
        void invoke();
    }


    public class ProgressDlgOnKeyListener implements DialogInterface.OnKeyListener{
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Any key on the progress dialog abandons the pending cast navigation. Returning false
            // lets the dialog still handle the key itself, e.g. back dismisses it.
            mCancelClickItemCastProcess = true;
            currentFile = null;
            return false;
        }
    }

    /**
     * Never consumes keys, so the loading dialog keeps its default key handling.
     */
    private class LoadingHandlerKeyBackListener implements DialogInterface.OnKeyListener{
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            return false;
        }
    }

    private Handler  mCastProgressHandler;

    public class BaseChromecastListener extends MediaCastListenerImpl {

        @Override
        public void onRemoteMediaInvoke() {
            DebugLog.log("--> " + "BaseChromecastListener " + " onRemoteMediaInvoke");
            // Navigation happens only if the device was connected by the user, the wait was not
            // cancelled and a file is still selected. Otherwise the cancel flag is cleared so the
            // next attempt is not blocked.
            if(mConnectCastManually == true && !mCancelClickItemCastProcess && currentFile != null) {

                if(mCastProgressHandler != null) {
                    mCastProgressHandler.sendEmptyMessage(2);
                }

                // The default empty type matches none of these, so no player opens.
                if(mSelectItemType.equals(CommonResource.PHOTO_TYPE)) {
                    gotoPhotoPlayer();
                } else if(mSelectItemType.equals(CommonResource.VIDEO_TYPE)) {
                    gotoVideoPlayer();
                } else if(mSelectItemType.equals(CommonResource.AUDIO_TYPE)) {
                    gotoAudioPlayer();
                }
                return;
            }
            mCancelClickItemCastProcess = false;
        }

        @Override
        public void onDeviceConnected(CastDevice device) {
            DebugLog.log("--> " + "BaseChromecastListener " + " onDeviceConnected");
            mConnectCastManually = true;
            if(mMultiZoneManager != null){
                // The output device menu is hidden while a cast device is connected and shown
                // again on disconnect.
                mMultiZoneManager.setCanShowDeviceOutputMenu(false);
            }
            updateActionbarIcon();
        }

        @Override
        public void onDeviceDisconnected() {
            DebugLog.log("--> " + "BaseChromecastListener " + " onDeviceDisconnected");
            mConnectCastManually = false;
            if(mMultiZoneManager != null) {
                mMultiZoneManager.setCanShowDeviceOutputMenu(true);
            }
            updateActionbarIcon();
        }
    }

    private class RecursiveDeleteTask extends AsyncTask<Object, Void, Integer> {

        /**
         * Result codes of a delete run; any value other than success names which kind of item
         * failed.
         */
        private static final int success = 0;
        private static final int err_deleting_folder = 1;
        private static final int err_deleting_child_file = 2;
        private static final int err_deleting_file = 3;

        private File errorFile;

        @Override
        protected void onPreExecute() {
            Toast.makeText(mActivity, R.string.deleting_files, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Integer doInBackground(Object... objects) {
            // Accepts either a List of files or a single File. With a list, deletion stops at the
            // first item that fails and returns its error code.
            if (objects[0] instanceof List) {
                @SuppressWarnings("unchecked")
                List<File> folders = (List<File>) objects[0];
                for (File mFile : folders) {
                    int result = recursiveDelete(mFile);
                    if (result != success)
                        return result;
                }
                return success;
            } else {
                return recursiveDelete((File) objects[0]);
            }
        }

        private int recursiveDelete(File file) {
            // listFiles() returns null when the folder cannot be read; then only the folder itself
            // is deleted, which fails if it still has contents.
            if (file.isDirectory() && file.listFiles() != null) {
                for (File f : file.listFiles()) {
                    // recursive delete contents of folder
                    if (f.isDirectory()) {
                        int result = recursiveDelete(f);
                        // Any non-zero code is an error, because success is 0; the first failure
                        // deep in the tree is passed straight up.
                        if (result  > 0) {
                            return result;
                        }
                    } else {
                        boolean isDeleted = f.delete();
                        if (!isDeleted) {
                            errorFile = f;
                            return err_deleting_child_file;
                        }
                    }
                }
            }
            // Children are deleted first because File.delete() does not remove a non-empty
            // directory.
            boolean isDeleted = file.delete();
            if (!isDeleted) {
                errorFile = file;
                // After a failed delete, an existing regular file reports a file error. Anything
                // else, including a path that no longer exists, reports a folder error.
                if (file.isFile()) {
                    return err_deleting_file;
                }
                return err_deleting_folder;

            }
            return success;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // errorFile is set on every non-success path, so the error toasts can read it.
            switch (integer) {
                case success:
                    // The list is refreshed only when everything was deleted.
                    enterRefreshEvent.onClick(null);
                    Toast.makeText(mActivity, R.string.deleteDone, Toast.LENGTH_SHORT).show();
                    break;
                case err_deleting_folder:
                    Toast.makeText(mActivity, getString(R.string.error_deleting_folder, errorFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
                    break;
                case err_deleting_child_file:
                    Toast.makeText(mActivity, getString(R.string.error_deleting_child_file, errorFile.getAbsolutePath()), Toast.LENGTH_SHORT).show();
                    break;
                case err_deleting_file:
                    Toast.makeText(mActivity, getString(R.string.error_deleting_file, errorFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    public class AsyncMultiDeleteTask extends AsyncTask<Void, Void, NasDaemonTaskState> {

        private ArrayList<String> mNames;
        private ArrayList<String> mPaths;
        private NasDaemonTaskState mResult = new NasDaemonTaskState();

        /**
         * paths must hold at least one entry, and only the first is used as the source folder for
         * every name.
         */
        public AsyncMultiDeleteTask(ArrayList<String> names, ArrayList<String> paths) {
            super();
            mNames = names;
            mPaths = paths;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                showProgressDialog(true, false, true, null);
            } catch (Exception e) {
                DebugLog.log(e);
                // If the dialog cannot be shown the task is cancelled. onCancelled then runs
                // instead of onPostExecute, so the task list is not opened.
                this.cancel(true);
            }
        }

        @Override
        protected NasDaemonTaskState doInBackground(Void... voids) {
            try {
                // All names are deleted relative to the first path only, and no failure handler is
                // passed.
                mResult = ListController.multiDelete(getContext(), session, mPaths.get(0),
                        mNames, mNames.size(), null);
                int taskStatus = mResult.getStatus();
                // Statuses 1 and 6 both mean the server accepted the deletion. Only then is the
                // folder's cached listing dropped.
                if (taskStatus == 1 ||
                        taskStatus == 6) {
                    BackgroundDeleteTask.Builder builder = new BackgroundDeleteTask.Builder();
                    BackgroundDeleteTask backgroundDeleteTask = builder.setContext(getContext())
                            .setSession(session)
                            .setStartTime(QCL_HelperUtil.getDateTimeNow())
                            .setPid(mResult.getPid())
                            .setSource(mPaths.get(0))
                            .setFileList(mNames)
                            .setState(mResult)
                            .build();
                    BackgroundTaskManager.getInstance().add(backgroundDeleteTask);
                    CacheParse.deleteCache(mActivity.getCacheDir()+"/"+ URLEncoder.encode(mPaths.get(0), "UTF-8"));
                } else {
                    // Any other status is rewritten to -3 and still registered, so the failure
                    // shows up in the background task list.
                    mResult.setStatus(-3);
                    BackgroundDeleteTask.Builder builder = new BackgroundDeleteTask.Builder();
                    BackgroundDeleteTask backgroundDeleteTask = builder.setContext(getContext())
                            .setSession(session)
                            .setStartTime(QCL_HelperUtil.getDateTimeNow())
                            .setPid(mResult.getPid())
                            .setSource(mPaths.get(0))
                            .setFileList(mNames)
                            .setState(mResult)
                            .build();
                    BackgroundTaskManager.getInstance().add(backgroundDeleteTask);
                }


            } catch (Exception e) {
                // On an exception mResult keeps its last value, which is either the fresh default
                // or the server's reply.
                DebugLog.log(e);
            }
            return mResult;
        }

        @Override
        protected void onCancelled() {
            DebugLog.log("onCancelled() called");
            showProgressDialog(false, false, true, null);
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(NasDaemonTaskState nasDaemonTaskState) {
            super.onPostExecute(nasDaemonTaskState);
            showProgressDialog(false, false, true, null);
            // The background task list opens after every completed run, whether the deletion
            // succeeded or not.
            Intent activityIntent = new Intent(mActivity, BackgroundTaskListActivity.class);
            AdvancedSearchFileListFragment.this.startActivity(activityIntent);
            return;
        }
    }

}
