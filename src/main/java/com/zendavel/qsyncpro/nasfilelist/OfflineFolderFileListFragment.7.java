package com.zendavel.qsyncpro.nasfilelist;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.view.ActionMode;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.component.FolderInfo;
import com.zendavel.qsyncpro.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsyncpro.controller.LocalFileListController;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.transferstatus.SessionManager;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.lanmetro.base.ui.widget.dialog.QBU_MessageDialog;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Offline file list that works with or without a logged-in server; listing and search run in
 * BackgroundOperationTask and the results are drawn on the UI thread.
 */
public class OfflineFolderFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener {

    /**
     * List position to restore after the next listing; -1 means none and falls back to the top.
     * Static, so it is shared by every instance.
     */
    public static int resumePosition = -1;
    private boolean refreshFlag = false;//using for checking gridView and listView whether has refresh or not
    private boolean mInSearchMode = false;
    private QBW_CommandResultController mErrorHandlingContext = null;
    private int mFileCount = 0;
    private ActionMode mActionMode = null;
    private ListType mListType = ListType.LIST_WITH_LOGIN;
    private QCL_Server mNotLoginServer = null;
    private String mOfflineDestFloderPath = "";
    /**
     * These are compared with mLinkedCurrentFolderPath.size(): depth 0 is the first layer both
     * with and without login, and depth 1 is the second layer without login.
     */
    private static int FIRST_LAYER_WITH_LOGIN = 0;
    private static int FIRST_LAYER_WITHOUT_LOGIN = FIRST_LAYER_WITH_LOGIN;
    private static int SECOND_LAYER_WITHOUT_LOGIN = FIRST_LAYER_WITHOUT_LOGIN + 1;


    private enum ListType {
        LIST_WITH_LOGIN,
        LIST_WITHOUT_LOGIN_L1,
        LIST_WITHOUT_LOGIN_L2
    }


    public interface doBackgroundOperation {
        void invoke();
    }

    /**
     * Runs one named operation from mOperationMap off the UI thread and hands its mTaskFileList to
     * onPostExecute. In silent mode no progress dialog is shown and view setup waits until the
     * result arrives.
     */
    private class BackgroundOperationTask extends AsyncTask<String, Integer, ArrayList<FileItem>> {
        private String mCurrentPath = "";
        private boolean mSilentMode = false;
        private Bundle mBundle = null;
        private boolean mRefreshListOnly = false;
        private HashMap<String, doBackgroundOperation> mOperationMap = new HashMap<>();
        private ArrayList<FileItem> mTaskFileList = null;
        private int mErrorCode = 0;
        private QBW_CommandResultController mCommandResult = new QBW_CommandResultController();


        @Override
        protected void onPreExecute() {
            DebugLog.log("onPreExecute() called");
            super.onPreExecute();
            try {
                // A detached fragment has no views to prepare, so setup is skipped.
                if (mActivity == null || !isAdded()) {
                    return;
                }

                if (!mSilentMode) {
                    initViewComponents();
                    showProgressDialog(true, false, true, null);
                    if (null != mListView) {
                        // Scroll listeners stay off while loading and are attached again in
                        // onPostExecute only after the selection is restored.
                        mListView.setOnScrollListener(null);
                    }
                    if (null != mGridView) {
                        mGridView.setOnScrollListener(null);
                    }
                }
            } catch (Exception e) {
                DebugLog.log(e);
                // Cancelling sends the task to onCancelled instead of onPostExecute, so a
                // half-built view never gets a result.
                this.cancel(true);
            }
            DebugLog.log("onPreExecute() left");
        }

        @Override
        protected ArrayList<FileItem> doInBackground(String... currentOperation) {
            DebugLog.log("doInBackground(String... currentOperation) called");

            if (mActivity == null || !isAdded()) {
                return mTaskFileList;
            }
            try {
                if (null != currentOperation[0]) {
                    // One controller is reused across tasks and reset on each run, so an error
                    // from an earlier run does not carry over.
                    if (null == mErrorHandlingContext) {
                        mErrorHandlingContext = new QBW_CommandResultController();
                    } else {
                        mErrorHandlingContext.reset();
                    }
                    // A session is acquired only with a server and a network; otherwise the
                    // previous session field is left as it was.
                    if (mServer != null && QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                        session = SessionManager.getSingletonObject().acquireSession(mServer, mErrorHandlingContext);
                    }

                    DebugLog.log("currentOperation: " + currentOperation[0]);
                    // An unknown key makes get() return null; the resulting exception is logged
                    // below and the current mTaskFileList is returned.
                    mOperationMap.get(currentOperation[0]).invoke();
                } else {
                    DebugLog.log("Shall not happen! currentOperation[0] is null!");
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }


            if (null != mTaskFileList)
                DebugLog.log("BackgroundOperationTask.this.mTaskFileList.size(): " + mTaskFileList.size());
            return mTaskFileList;
        }

        private void doCancel() {
            DebugLog.log("onCancelled, @onCancelled");
            mCommandResult.cancel();
        }

        @Override
        protected void onCancelled() {
            DebugLog.log("onCancelled() called");
            mCommandResult.cancel();
            if (!mSilentMode) {
                // Lists are cleared only when the cancelled task was loading the folder that is
                // currently shown.
                if (this.mCurrentPath.equals(mOfflineDestFloderPath)) {
                    if (null != mTaskFileList && mTaskFileList.size() > 0) {
                        this.mTaskFileList.clear();

                    }

                    if (null != mFileList) {
                        DebugLog.log("Calling mFileList.clear()");
                        mFileList.clear();
                    }
                    initCancelledNoticeView();
                }
                showProgressDialog(false, true, false, null);
            }
            // Cleared so the next task starts non-silent and can refresh again.
            refreshFlag = false;
            mSilentMode = false;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(ArrayList<FileItem> taskFileList) {
            DebugLog.log("onPostExecute() called");
            super.onPostExecute(taskFileList);
            if (mActivity == null || !isAdded()) {
                return;
            }

            try {
                if (!this.isCancelled()) {
                    String currentPath = CommonResource.getCurrentFolderPath();
                    if (mServer == null) {
                        if (currentPath.length() > 0) {
                            int firstSlashIndex = currentPath.indexOf("/", 1);
                            String rootPath = currentPath.substring(firstSlashIndex);
                        }
                    }

                    CommonResource.setFileList(taskFileList);

                    // Silent mode skipped initViewComponents in onPreExecute, so it runs here.
                    if (mSilentMode) {
                        initViewComponents();
                    }


                    // check if the task result is null

                    if (null == taskFileList) {
                        // A null result means cancelled or failed, while an empty list means the
                        // folder has no files.
                        if (mCommandResult.isCancelled()) {
                            initCancelledNoticeView();
                        } else {
                            initNetworkErrorNoticeView();
                        }
                    } else if (taskFileList.size() <= 0) {
                        initNoFileNoticeView();
                    } else {
                        sortingFile(taskFileList);
                    }

                    mFileCount = taskFileList == null ? 0 : taskFileList.size();//get file Size

                    // update view
                    setFileList(taskFileList, mFileCount, false, mRefreshListOnly);
                    refreshFlag = false;
                    // The menu is left alone while an action mode or a search is active.
                    if (null == mActionMode && !mInSearchMode) {
                        mActivity.invalidateOptionsMenu();
                    }

                    DebugLog.log("resumePosition: " + resumePosition);
                    // The stored position is used only when it is inside the list; otherwise both
                    // views go back to the top.
                    if (resumePosition != -1 && resumePosition < mListView.getCount()) {
                        mListView.setSelection(resumePosition);
                        mGridView.setSelection(resumePosition);
                    } else {
                        mListView.setSelection(0);
                        mGridView.setSelection(0);
                    }
                    //ListView must invoke the add scrollEvent after listView.setSelection(resumePosition). For resume listView position.
                    mListView.setOnScrollListener(scrollEvent);
                    mGridView.setOnScrollListener(scrollEvent);

                    if (this.mErrorCode == 1) {  //permission deny
                        QBU_MessageDialog.show(mActivity, R.string.warning, R.string.str_permission_denied);
                    }


                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs even after an exception, so a non-silent dialog is always dismissed.
                if (!mSilentMode) {
                    showProgressDialog(false, true, false, null);
                }
                if (mInSearchMode) {
                    FrameLayout frameLayout = (FrameLayout) mRootView.findViewById(R.id.search_mask);
                    if (null != frameLayout) {
                        frameLayout.setVisibility(View.GONE);
                        mFileListView.requestFocus();
                    } else {
                        mFileListView.requestFocus();
                    }
                }

                mSilentMode = false;
            }

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }


        private class doListItemsInCurrentPath implements doBackgroundOperation {
            @Override
            public void invoke() {
                // Clears any earlier cancel so this listing is not treated as cancelled.
                mCommandResult.reset();
                // The login server is read again on every listing; null selects the browsing path
                // for a server that is not logged in.
                mServer = SyncFileManager.getInstance(mActivity).getLoginServer();
                if (mServer != null) {
                    mListType = ListType.LIST_WITH_LOGIN;
                    // Deeper than the root, the current path is listed; at the root, the shares
                    // stored for this server are listed.
                    if (mLinkedCurrentFolderPath.size() > FIRST_LAYER_WITH_LOGIN) {
                        mTaskFileList = LocalFileListController.getOfflineFileList(mCurrentPath, mActivity, null, mServer);
                        if (mTaskFileList != null && mTaskFileList.size() > 0) {
                            mFragmentCallback.onShowFab(true);
                        } else {
                            mFragmentCallback.onShowFab(true);
                        }
                    } else {
                        mTaskFileList = LocalFileListController.getOfflineLocalShareRootFolderList(OfflineFolderFileListFragment.this.mActivity, mServer.getUniqueID());
                        mFragmentCallback.onShowFab(true);
                    }
                } else {
                    QCL_Server server = mServer;
                    int linkedCurrentFolderPathSize = mLinkedCurrentFolderPath.size();
                    FileItem fileItem = null;
                    if (mFileList != null && mFileList.size() > 0 && mListItemSelectPos < mFileList.size()) {
                        fileItem = mFileList.get(mListItemSelectPos);
                    }

                    String realPath = "";
                    String ActualName = "";
                    if (linkedCurrentFolderPathSize < FIRST_LAYER_WITHOUT_LOGIN) {
                        return;
                    } else if (linkedCurrentFolderPathSize == FIRST_LAYER_WITHOUT_LOGIN) {
                        mListType = ListType.LIST_WITHOUT_LOGIN_L1;
                        mFragmentCallback.onShowFab(false);
                        realPath = mCurrentPath;
                    } else if (linkedCurrentFolderPathSize == SECOND_LAYER_WITHOUT_LOGIN) {
                        if (fileItem == null) {
                            mNotLoginServer.getUniqueID();
                        } else {
                            // The server comes from the selected item's server id, and the NAS uid
                            // and user id come from its title. For example, "abc$u1" gives nasUid
                            // "abc" and nasUserId "u1".
                            String selectedFileItemServerUid = fileItem.getServerUniqueId();
                            String title = "";
                            if (SyncUtils.isStringNotEmpty(fileItem.getTitle())) {
                                title = fileItem.getTitle();
                                // title is "<NAS uid>$<NAS user id>"
                                String[] split = title.split("\\$");
                                String nasUid = split[0];
                                String nasUserId = split[1];
                                QBW_ServerController serverController = new QBW_ServerController(mActivity);
                                mNotLoginServer = serverController.getServer(selectedFileItemServerUid);
                                mNotLoginServer.setNASUid(nasUid);
                                mNotLoginServer.setNasUserId(nasUserId);
                            }
                        }

                        if (mNotLoginServer != null) {
                            if (QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                                // A throwaway result controller is used, so errors from this
                                // session are not reported. The activity keeps the server so that
                                // deeper layers can read it through getServer().
                                session = SessionManager.getSingletonObject().acquireSession(mNotLoginServer, new QBW_CommandResultController());
                            }
                            ((IServer)mActivity).setServer(mNotLoginServer);
                        }

                        mListType = ListType.LIST_WITHOUT_LOGIN_L2;
                        // The second layer lists that server's root shares and returns before the
                        // file list call below.
                        mTaskFileList = LocalFileListController.getOfflineLocalShareRootFolderList(OfflineFolderFileListFragment.this.mActivity, mNotLoginServer.getUniqueID());
                        return;
                    } else if (linkedCurrentFolderPathSize > SECOND_LAYER_WITHOUT_LOGIN) {
                        mListType = ListType.LIST_WITHOUT_LOGIN_L2;

                        // Deeper layers are named after the last folder in the path.
                        ActualName = mLinkedCurrentFolderPath.getLast().getRealName();
                        boolean isTeam = false;
                        // A QSync team sub-folder anywhere in the path makes the whole path a team
                        // path.
                        for (FolderInfo teamName : mLinkedCurrentFolderPath) {
                            if (teamName.getFolderType().equals(CommonResource.FOLDER_TYPE_QSYNC_TEAM_SUB)) {
                                isTeam = true;
                                break;
                            }
                        }
                        if (isTeam) {
                            // For team paths the first character of the name is dropped and the
                            // full path is kept.
                            ActualName = ActualName.substring(1);
                            realPath = mCurrentPath;
                        } else {
                            // Other paths lose their first segment. For example, "/abc/d/e" has
                            // its second slash at index 4, which gives "/d/e".
                            int firstSlashIndex = mCurrentPath.indexOf("/", 1);
                            realPath = mCurrentPath.substring(firstSlashIndex);
                        }
                    }
                    // The path depth is passed so the controller knows which layer it is listing.
                    int teamsizefortest = mLinkedCurrentFolderPath.size();
                    mTaskFileList = LocalFileListController.getOfflineFileListNotLoginServer(realPath, ((IServer) OfflineFolderFileListFragment.this.mActivity).getServer(), ActualName, mActivity, null
                            , teamsizefortest, mCommandResult);
                }
            }
        }

        private class doListItemsSearch implements doBackgroundOperation {
            @Override
            public void invoke() {
                // Without a bundle nothing is searched and the previous mTaskFileList is returned.
                if (null != mBundle) {
                    String uniqueID = mBundle.getString("BUNDLE_SERVER_UNIQUE_ID");
                    String keyWord = mBundle.getString("BUNDLE_SEARCH_KEY");
                    String currPath = mBundle.getString("BUNDLE_SEARCH_FOLDER");

                    ArrayList<FileItem> result = new ArrayList<>();
                    Cursor cursor = OfflineFileInfoDatabaseManager.getInstance().search(uniqueID, currPath, keyWord);
                    LocalFileListController.parseCursorDateToList(getContext(), cursor, result, currPath, false);

                    // The old list is emptied before it is replaced by the search result.
                    if (null != mTaskFileList) {
                        mTaskFileList.clear();
                    }
                    mTaskFileList = result;
                }
            }
        }

        @Deprecated
        private class doDeletePath implements doBackgroundOperation {
            @Override
            public void invoke() {
                try {
                    if (null != mBundle) {
                        String server_uid = mBundle.getString("deleteServerUid");
                        String deletePath = mBundle.getString("deletePath");
                        String deleteFile = mBundle.getString("deleteFile");

                        // Deletion needs both a path and a file name; after deleting, the current
                        // folder is listed again through the operation map.
                        if (null != deletePath && null != deleteFile) {
                            QCL_Session session = null;
                            session = generateSession(session, server_uid);
                            deleteFile(session, deletePath, deleteFile);

                            ((doBackgroundOperation) mOperationMap.get("doListItemsInCurrentPath")).invoke();

                        }
                    }
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        }
    }

}
