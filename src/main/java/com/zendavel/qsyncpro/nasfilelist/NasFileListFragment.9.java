package com.zendavel.qsyncpro.nasfilelist;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import com.zendavel.qsyncpro.Interface.IDrawerSetInfo;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.backgroundtask.BackgroundTaskListActivity;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.component.FolderInfo;
import com.zendavel.qsyncpro.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.transferstatus.SessionManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.lanmetro.base.ui.widget.dialog.QBU_MessageDialog;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class NasFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener
        , MultiSelectAdapter.OnFileItemClickListener {

    /**
     * Passed as the count argument to ListController.getFileListInFolder, after a 0. It is static,
     * so every fragment instance shares one value.
     */
    static public int showCount = 500;
    private boolean FilterList;
    private LinkedList<FolderInfo> mLinkedCurrentFolderPath = new LinkedList<FolderInfo>();
    private LinkedList<String> mQgetDownloadFolderPath = new LinkedList<String>();
    private boolean refreshFlag = false;
    private boolean mAtSearchResult = false;
    private String currentPath = "";
    private String filter_key = "";
    /**
     * Volatile because doInBackground reads this on the worker thread while onPostExecute clears
     * it on the UI thread.
     */
    private volatile boolean mConfirmAddServer = false;
    private boolean mInSearchMode = false;

    public BackgroundOperationTask mBackgroundTask = null;
    private boolean mDoRootList = true;

    private int mFileCount = 0;
    private boolean isInTeamFolder;
    private ActionMode mActionMode = null;
    private ListController.OnFileListInFolderErrorListener mOnFileListInFolderErrorListener;
    private IThreadCallback mThreadCallback;
    public Handler noNetworkHandler;
    public Handler serverRequestFailedHandler;

    public interface doBackgroundOperation {
        void invoke();
    }

    private class EjectBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getExtras().getString("storage");
        }
    }

    private enum PickMode {
        MODE_SINGLE_PICK,
        MODE_MULTI_PICK;
    }

    /**
     * Runs the named operation off the UI thread and returns mTaskFileList. onPostExecute then
     * applies it only if the fragment is still attached.
     */
    private class BackgroundOperationTask extends AsyncTask<String, Integer, ArrayList<FileItem>> {
        public static final int SUCCESS = 0;
        public static final int PERMISSION_DENIED = 1;

        public static final int OP_STANDARD = 0;
        public static final int OP_ROOT_LIST = 1;
        public static final int OP_FIRST_FOLDER = 2;
        public static final int OP_TEAM_FOLDER_ROOT_LIST = 3;
        public static final int OP_TEAM_FOLDER_SUB_LIST = 4;

        public static final String PARAM_DISPLAY_PATH = "display_path";
        public static final String PARAM_ITEM_TYPES = "itemTypes";
        public static final String PARAM_ADD_FOLDER = "addFolder";
        public static final String PARAM_MULTI_DELETE_PATHS = "multiDeletePaths";
        public static final String PARAM_MULTI_DELETE_NAMES = "multiDeleteNames";
        public static final String PARAM_DELETE_FILE = "deleteFile";
        public static final String PARAM_DELETE_PATH = "deletePath";
        public static final String PARAM_RENAME_OLD_FILE = "renameOldFile";
        public static final String PARAM_RENAME_NEW_FILE = "renameNewFile";
        public static final String PARAM_RENAME_PATH = "renamePath";

        private String mCurrentPath = "";
        private String mInvokeOperation = "";
        private boolean mSilentMode = false;
        private Bundle mBundle = null;
        private HashMap<String, doBackgroundOperation> mOperationMap = new HashMap<String, NasFileListFragment.doBackgroundOperation>();

        private boolean mDoListInBackground = false;

        private ArrayList<FileItem> mTaskFileList = null;
        private int mErrorCode = SUCCESS;
        private boolean mFoundNas = false;
        private String mCreateNewFolderNameTemp = "";
        private boolean mListDataFromCache = false;
        private boolean mNeedRefreshTransIcon = false;
        private boolean mRefreshListOnly = false;
        private int mOPType = OP_STANDARD;
        private QBW_CommandResultController mCommandResult = new QBW_CommandResultController();

        /**
         * Each key must match the operation name given to execute(). An unknown name makes get()
         * return null, and the resulting exception is caught and logged in doInBackground.
         * Thumbnail loading stops as soon as a task is built, before it runs.
         */
        public BackgroundOperationTask(String currentPath, Bundle bundle) {
            mCommandResult.reset();
            mCurrentPath = currentPath;
            mBundle = bundle;
            mOperationMap.put("doListItemsInCurrentPathNoCache", new doListItemsInCurrentPathNoCache());
            mOperationMap.put("doListItemsInCurrentPath", new doListItemsInCurrentPath());
            mOperationMap.put("doListItemsInTeamFolderRoot", new doListItemsInTeamFolderRoot());
            mOperationMap.put("doAddFolderInCurrentPath", new doAddFolderInCurrentPath());
            mOperationMap.put("doDeletePath", new doDeletePath());
            mOperationMap.put("doRenamePath", new doRenamePath());
            mOperationMap.put("doMultipleDeletion", new doMultipleDeletion());
            stopLoadingThumbnail();
        }

        /**
         * OPType decides whether cancelling closes the activity, whether the server name is set,
         * and which error dialog appears.
         */
        public BackgroundOperationTask(String currentPath, Bundle bundle, int OPType, boolean refreshListOnly) {
            this(currentPath, bundle);
            mOPType = OPType;
            mRefreshListOnly = refreshListOnly;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mActivity == null || !isAdded()) {
                return;
            }
            try {
                if (!mSilentMode) {
                    // A failure to show the progress dialog cancels the task rather than running
                    // it without one.
                    showProgressDialog(true, false, true, null);
                }
            } catch (Exception ex) {
                DebugLog.log(ex);
                this.cancel(true);
            }
        }

        @Override
        protected ArrayList<FileItem> doInBackground(String... params) {
            if (mActivity == null || !isAdded()) {
                return mTaskFileList;
            }
            // Recorded so onPostExecute can react to "doMultipleDeletion" after the work finishes.
            mInvokeOperation = params[0];
            try {
                if (params[0] != null) {
                    if (mCommandResultController == null) {
                        mCommandResultController = new QBW_CommandResultController();
                    } else {
                        mCommandResultController.reset();
                    }

                    // A session is only acquired with network available. Otherwise session keeps
                    // its earlier value, and the listing operation checks the network itself and
                    // returns early.
                    if(QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                        session = SessionManager.getSingletonObject().acquireSession(((IServer) mActivity).getServer(), mCommandResultController);
                    }

                    mOperationMap.get(params[0]).invoke();

                    // A server counts as already saved when host matches ignoring case and
                    // username, port and SSL match exactly. mFoundNas suppresses the add-server
                    // prompt.
                    if (mConfirmAddServer) {
                        // check whether the current server is already in the saved server list
                        QBW_ServerController serverCtrl = new QBW_ServerController(mActivity);
                        ArrayList<QCL_Server> serverList = serverCtrl.getServerList();
                        QCL_Server newServer = ((IServer) mActivity).getServer();
                        Iterator<QCL_Server> iterator = serverList.iterator();

                        while (iterator.hasNext()) {
                            QCL_Server dbServer = iterator.next();
                            if (dbServer.getHost().compareToIgnoreCase(newServer.getHost()) == 0 &&
                                    dbServer.getUsername().compareTo(newServer.getUsername()) == 0 &&
                                    dbServer.getPort().compareTo(newServer.getPort()) == 0 &&
                                    dbServer.getSSL().compareTo(newServer.getSSL()) == 0) {
                                mFoundNas = true;
                                break;
                            }
                        }
                    }

                }
            } catch (Exception ex) {
                // Any failure, including an unmapped operation name, leaves mTaskFileList as it
                // was when the exception was thrown.
                DebugLog.log(ex);
            }
            return mTaskFileList;
        }

        private void doCancel() {
            DebugLog.log("onCancelled, @onCancelled");
            // Cancels the controller handed to the ListController calls, not the task itself.
            mCommandResult.cancel();
        }

        @Override
        protected void onCancelled() {
            try {
                if (!mSilentMode) {
                    // Only clears the view if this task's path is still the current folder, so a
                    // stale cancelled task cannot wipe a newer listing.
                    if (mCurrentPath.equals(CommonResource.getCurrentFolderPath())) {
                        if (mTaskFileList != null && mTaskFileList.size() > 0)
                            mTaskFileList.clear();
                        if (mFileList != null) {
                            mFileList.clear();
                        }
                        initCancelledNoticeView();
                    }
                    showProgressDialog(false, true, true, null);
                }
            } catch (Exception ex) {
                DebugLog.log("Exception: " + ex.toString());
            }
            // Reset on both the cancel path and the normal completion path.
            refreshFlag = false;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(ArrayList<FileItem> result) {
            super.onPostExecute(result);
            if (mActivity == null || !isAdded()) {
                return;
            }

            //Set root list to drawer left menu
            if (CommonResource.getCurrentFolderPathLinkedList().size() == 0) {
                if (result != null) {
                    ((IDrawerSetInfo) mActivity).setDrawerRemoteSyncFolder(result, true);
                    ((FolderSyncActivity) mActivity).setRemoteRootfileList(result);
                }
            }
            else if (CommonResource.getCurrentFolderPathLinkedList().size() == 1) {
                // One level deep: highlight the drawer entry with that display name.
                String displayName = CommonResource.getCurrentFolderPathLinkedList().get(0).getDisplayName();
                if (displayName != null)
                    ((IDrawerSetInfo) mActivity).selectMenuItem(displayName, null);
            }
            String currentFolderPath = CommonResource.getCurrentFolderPath();
            //Add team folder entry
            Boolean useQsyncCluster = SyncUtils.isUseQsyncClustor(mServer.getQsyncVersion());
            if (result != null) {
                // The team folder entry goes at index 0, only inside the Qsync home folder, when
                // the cluster is in use and no filter is pending. result is the same list object
                // as mTaskFileList, so this also changes that list.
                if (useQsyncCluster && currentFolderPath.equals(SyncUtils.formatDir("/home/.Qsync")) && !FilterList) {
                    result.add(0, new FileItem(".Qtf_TeamFolder", "", "", "/home/.Qsync", "", true, CommonResource.FOLDER_TYPE_QSYNC_TEAM));
                }
            }

            try {
                if (isCancelled()) {
                    // A cancelled root or first-folder listing closes the activity. Other
                    // cancelled operations just return.
                    if (mOPType == OP_ROOT_LIST || mOPType == OP_FIRST_FOLDER) {
                        mActivity.finish();
                    }

                    return;
                }
                CommonResource.setFileList(result);

                // Results for a path the user has left are dropped. Team folder listings are
                // applied regardless, because their task path can carry the team folder segment.
                if (mCurrentPath.equals(CommonResource.getCurrentFolderPath()) || isInTeamFolder) {
                    initViewComponents();
                    // A null result means failure. User cancellation and network error get
                    // different notices.
                    if (result == null) {
                        if (mCommandResult.isCancelled())
                            initCancelledNoticeView();
                        else
                            initNetworkErrorNoticeView();
                    } else if (result.size() > 0) {
                        ((IDrawerSetInfo) mActivity).setServerAccount(session);
                        if (mOPType == OP_ROOT_LIST) {
                            ((IDrawerSetInfo) mActivity).setServerName(mServer.getInternalModelName());
                        }
                        if ((!(mOPType == OP_ROOT_LIST)) && (!(mCurrentPath.equals("/"))) && (mCurrentPath.equals("")))
                            ;
                        else {
                        }
                        int addTransFileNum = 0;
                        if (mTaskFileList != null) {
                            // mTaskFileList is the list doInBackground returned, so this is
                            // result's size; 12 items gives 12.
                            addTransFileNum = mTaskFileList.size();
                        }

                        setFileList(result, addTransFileNum, mNeedRefreshTransIcon, mListDataFromCache, mRefreshListOnly);
                        getItemPositionInFileList(result, CommonResource.FOLDER_TYPE, mCreateNewFolderNameTemp);
                    } else {
                        initNoFileNoticeView();
                        startQuickSync(this.getClass(), false, mAtSearchResult, currentPath, result, true, ((IServer) mActivity).getServer(),
                                session, mRefreshListOnly, mNeedRefreshTransIcon, mListDataFromCache, mThreadCallback);
                    }

                    refreshFlag = false;
                    // While an action mode is open, the count and menu stay unchanged so the
                    // current selection is not disturbed.
                    if (mActionMode == null)
                        mFileCount = (result == null) ? 0 : result.size();
                    if (mActionMode == null && !mInSearchMode)
                        mActivity.invalidateOptionsMenu();
                }

                // After showing this listing, a fresh no-cache listing follows. Any other running
                // task is cancelled first so the two do not race.
                if (mDoListInBackground) {
                    if (mBackgroundTask != null) {
                        mBackgroundTask.cancel(true);
                        mBackgroundTask = null;
                    }
                    getFileListThreadWithoutCache(mOPType, true);
                }

                if (!mSilentMode) {
                    showProgressDialog(false, true, true, null);
                    // The add-server prompt is offered once. The flag is cleared even when the
                    // server was already saved.
                    if (mConfirmAddServer) {
                        mConfirmAddServer = false;
                        if (!mFoundNas)
                            showConfirmAddServerDialog();
                    }
                }

                if (mOPType == OP_ROOT_LIST) {
                    // For the root listing, a null result or a denied permission both get a
                    // dialog. For other operations, only a denied permission does.
                    if (mErrorCode == PERMISSION_DENIED || null == result) {
                        QBU_MessageDialog.show(mActivity, R.string.warning,
                                mErrorCode != PERMISSION_DENIED ? R.string.str_there_was_an_error_loading_the_current_folder : R.string.str_permission_denied, R.string.ok, new QBU_MessageDialog.onClickPositiveButtonListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        //nothing to do here
                                    }
                                });
                    }
                } else if (mErrorCode == PERMISSION_DENIED) {
                    QBU_MessageDialog.show(mActivity, R.string.warning, R.string.str_permission_denied);
                }

                // A pending download folder path replaces the navigation stack segment by segment
                // and is then listed. The path list is cleared first, so this happens only once.
                if (mQgetDownloadFolderPath != null && mQgetDownloadFolderPath.size() > 0) {
                    mDoRootList = false;
                    mLinkedCurrentFolderPath.clear();
                    for (int x = 0; x < mQgetDownloadFolderPath.size(); x++) {
                        FolderInfo folderInfo = new FolderInfo(mQgetDownloadFolderPath.get(x));
                        mLinkedCurrentFolderPath.add(folderInfo);
                    }
                    mQgetDownloadFolderPath.clear();
                    CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
                    getFileListThread(0);
                }

                // After a multiple deletion, the background task list opens unless the permission
                // was denied.
                if (mInvokeOperation.equals("doMultipleDeletion")) {
                    if (mErrorCode == PERMISSION_DENIED) {
                        Toast.makeText(mActivity, R.string.qcl_folder_permission_denied, Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(mActivity, BackgroundTaskListActivity.class);
                        startActivity(intent);
                    }
                }
            } catch (Exception ex) {
                DebugLog.log("Exception: " + ex.toString());
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Lists the current folder, search results or share roots straight from the server.
         */
        private class doListItemsInCurrentPathNoCache implements doBackgroundOperation {

            @Override
            public void invoke() {
                mCommandResult.reset();
                if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                    // Removing then re-posting message 0 with a 1000 ms delay collapses repeated
                    // calls into one no-network notice. mTaskFileList keeps its earlier value.
                    noNetworkHandler.removeMessages(0);
                    noNetworkHandler.sendEmptyMessageDelayed(0, 1000);
                    return;
                }

                String targetPath = mCurrentPath;
                if (mOPType == OP_TEAM_FOLDER_SUB_LIST) {
                    //remove the team folder segment from the path
                    targetPath = mCurrentPath.replace("/.Qtf_TeamFolder", "");
                }

                // A search is one-shot. The filter is cleared so the next listing is a plain one,
                // and no background refresh follows.
                if (FilterList) {
                    int sortType = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("file_list_sorting_type", 0);
                    int ascending = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("file_list_sorting_direction", 0);
                    mTaskFileList = ListController.search(session, mActivity, CommonResource.getCurrentFolderPath(), CommonResource.getCurrentFolderDisplayPath(),
                            filter_key, sortType, ascending, mCommandResult);
                    FilterList = false;
                    filter_key = "";
                    mAtSearchResult = true;
                    mDoListInBackground = false;
                } else {
                    mAtSearchResult = false;
                    // A non-empty folder stack lists that folder. An empty one lists the share
                    // roots and records them as the search path list.
                    if (mLinkedCurrentFolderPath.size() > 0) {
                        int sortType = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("file_list_sorting_type", 0);
                        int ascending = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("file_list_sorting_direction", 0);
                        mTaskFileList = ListController.getFileListInFolder(mActivity,
                                session,
                                targetPath,
                                CommonResource.getCurrentFolderDisplayPath(),
                                0,
                                showCount,
                                new long[1],
                                serverRequestFailedHandler,
                                true,
                                sortType,
                                ascending,
                                mOnFileListInFolderErrorListener,
                                mCommandResult
                        );
                    } else {
                        mTaskFileList = ListController.getShareRootFolderList(session, mActivity, serverRequestFailedHandler, true);
                        CommonResource.setSearchPathList(mTaskFileList);
                    }
                }
                // Set on every path that reaches here, including search and root listings.
                mNeedRefreshTransIcon = true;
            }

        }
    }
}
