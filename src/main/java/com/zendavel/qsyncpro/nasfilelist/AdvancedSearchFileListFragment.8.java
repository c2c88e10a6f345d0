package com.zendavel.qsyncpro.nasfilelist;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import com.zendavel.qsyncpro.Interface.IDrawerSetInfo;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.ConfigDebugToast;
import com.zendavel.qsyncpro.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qsyncpro.common.backgroundtask.impl.BackgroundDeleteTask;
import com.zendavel.qsyncpro.common.component.FolderInfo;
import com.zendavel.qsyncpro.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsyncpro.common.util.CacheParse;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.controller.NasDaemonTaskState;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.operation.OperationTaskInitInfo;
import com.zendavel.qsyncpro.teamfolder.TeamFolderOperationAsyncTask;
import com.zendavel.qsyncpro.teamfolder.TeamFolderOperationTaskDefineValue;
import com.zendavel.qsyncpro.teamfolder.TeamFolderOperationTaskParam;
import com.zendavel.qsyncpro.transferstatus.SessionManager;
import com.lanmetro.base.ui.widget.dialog.QBU_MessageDialog;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import org.talraren.filemanager.util.MimeTypes;

public class AdvancedSearchFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener,
        MultiSelectAdapter.OnFileItemClickListener {

    private LinkedList<FolderInfo> mLinkedCurrentFolderPath = new LinkedList<FolderInfo>();
    private  OperationTaskInitInfo mTaskInitInfo = null;
    private TeamFolderOperationAsyncTask mOperationTask = null;

    private FileItem currentFile; //For streaming
    private MimeTypes mMimeTypes;

    /**
     * Operations return nothing. They report through mTaskFileList and mErrorCode of the enclosing
     * task.
     */
    public interface doBackgroundOperation {
        void invoke();
    }

    @Override
    protected String getFragmentUniqueID() {
        return "AdvancedSearchFileListFragment";
    }


    public void setDefaultBrowseFolder(String mFolder) {
        mDefaultBrowseFolder = mFolder;
    }

    public LinkedList<FolderInfo> getRestoreCurrentFolderPathLinkedList() {
        return mRestoreCurrentFolderPathLinkedList;
    }


    @Override protected int getIdFragmentContentLayout() {
        return R.layout.hd_nas_file_list;
    }

    private static boolean FilterList = false;

    public static void setFilterList(boolean flag) {
        FilterList = flag;
    }

    /**
     * Runs one named operation per execution: listing, delete, rename or multiple deletion. Each
     * task starts with its own command result and error code.
     */
    private class BackgroundOperationTask extends AsyncTask<String, Integer, ArrayList<FileItem>> {

        public static final String PARAM_DELETE_PATH = "deletePath";
        public static final String PARAM_DELETE_FILE = "deleteFile";
        public static final String PARAM_RENAME_PATH = "renamePath";
        public static final String PARAM_RENAME_OLD_FILE = "renameOldFile";
        public static final String PARAM_RENAME_NEW_FILE = "renameNewFile";
        public static final String PARAM_ITEM_TYPES = "itemTypes";
        public static final String PARAM_MULTI_DELETE_NAMES = "multiDeleteNames";
        public static final String PARAM_MULTI_DELETE_PATHS = "multiDeletePaths";

        private String mCurrentPath = "";
        /**
         * In silent mode no progress dialog is shown and the views are initialized only when
         * results arrive.
         */
        private boolean mSilentMode = false;
        private Bundle mBundle = null;

        private HashMap<String, doBackgroundOperation> mOperationMap = new HashMap<String, doBackgroundOperation>();
        private ArrayList<FileItem> mTaskFileList = null;

        private QBW_CommandResultController mCommandResult = new QBW_CommandResultController();
        private int mErrorCode = 0;
        public static final int SUCCESS = 0;
        public static final int PERMISSION_DENIED = 1;

        public BackgroundOperationTask(String currentPath, Bundle bundle) {
            mCommandResult.reset();
            mCurrentPath = currentPath;
            DebugLog.log("0106 BackgroundOperationTask() mCurrentPath:" + mCurrentPath);
            mBundle = bundle;
            mOperationMap.put("doListItemsInCurrentPath", new doListItemsInCurrentPath());
            mOperationMap.put("doDeletePath", new doDeletePath());
            mOperationMap.put("doRenamePath", new doRenamePath());
            mOperationMap.put("doMultipleDeletion", new doMultipleDeletion());
        }

        /**
         * Any failure while preparing the views cancels the task, so onCancelled runs instead of
         * onPostExecute.
         */
        protected void onPreExecute() {
            DebugLog.log("onPreExecute() called");
            super.onPreExecute();
            try {
                if (mSilentMode == false) {
                    initViewComponents();
                    showProgressDialog(true, false, true, null);

                    if (mListView != null) {
                        mListView.setOnScrollListener(scrollEvent);
                    }
                    if (mGridView != null) {
                        mGridView.setOnScrollListener(scrollEvent);
                    }
                }
            } catch (Exception e) {
                DebugLog.log(e);
                cancel(true);
            }
            DebugLog.log("onPreExecute() left");
        }

        @Override
        protected ArrayList<FileItem> doInBackground(String... currentOperation) {
            DebugLog.log("doInBackground(String... currentOperation) called");
            try {
                if (currentOperation[0] != null) {
                    // The controller is reset or created before acquiring the session, so a result
                    // left by an earlier task cannot affect this one.
                    if (mCommandResultController == null) {
                        mCommandResultController = new QBW_CommandResultController();
                    } else {
                        mCommandResultController.reset();
                    }
                    session = SessionManager.getSingletonObject()
                            .acquireSession(((IServer) mActivity).getServer(), mCommandResultController);
                    DebugLog.log("currentOperation: " + currentOperation[0]);
                    // The operation name passed to execute() selects the entry from mOperationMap.
                    // An unknown name gives null, and the exception from invoking it is caught
                    // below, so the task returns whatever mTaskFileList holds, null if no
                    // operation set it.
                    doBackgroundOperation operation = mOperationMap.get(currentOperation[0]);
                    operation.invoke();
                } else {
                    DebugLog.log("Shall not happen! currentOperation[0] is null!");
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }

            if (mTaskFileList != null) {
                DebugLog.log("BackgroundOperationTask.this.mTaskFileList.size(): " + mTaskFileList.size());
            }
            return mTaskFileList;
        }

        protected void onCancelled() {
            DebugLog.log("onCancelled() called");
            {
                if (mSilentMode == false) {
                    // Lists are cleared and the cancelled notice shown only when this task's
                    // folder is still current. The progress dialog is closed in either case, and
                    // refreshFlag is cleared even in silent mode.
                    if (mCurrentPath.equals(CommonResource.getCurrentSearchFolderPath())) {
                        if (mTaskFileList != null) {
                            if (mTaskFileList.size() > 0) {
                                mTaskFileList.clear();
                            }
                        }
                        if (mFileList != null) {
                            DebugLog.log("Calling mFileList.clear()");
                            mFileList.clear();
                        }
                        initCancelledNoticeView();
                    }

                    showProgressDialog(false, true, false, null);
                }
                refreshFlag = false;

                super.onCancelled();
            }
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected void onPostExecute(ArrayList<FileItem> fileList) {
            DebugLog.log("onPostExecute() called");
            super.onPostExecute(fileList);
            // Cancelled tasks change nothing here. onCancelled handles their cleanup.
            if (isCancelled() == false) {
                // Runs for every task that was not cancelled, including one whose folder is no
                // longer current.
                CommonResource.setFileList(fileList);
                if (fileList != null) {
                    DebugLog.log("fileList.size(): " + fileList.size());
                }
                // Results are applied to the views only if the user is still on the folder this
                // task listed, so a late result for a folder already left is not shown.
                // CommonResource.setFileList above runs before this check and is updated either
                // way.
                if (mCurrentPath.equals(CommonResource.getCurrentSearchFolderPath())) {
                    if (mSilentMode) {
                        initViewComponents();
                    } else {
                        setPath();
                    }
                    switch (currentPickMode) {
                        case MODE_MULTI_PICK:
                            mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                            mListView.setLongClickable(false);
                            mListView.setOnItemClickListener(onUpdateItemCheckedStatusEvent);
                            mListView.setOnScrollListener(scrollEvent);

                            mGridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                            mGridView.setLongClickable(false);
                            mGridView.setOnItemClickListener(onUpdateItemCheckedStatusEvent);
                            mGridView.setOnScrollListener(scrollEvent);
                            break;
                        case MODE_SINGLE_PICK:
                            mListView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
                            mListView.setAdapter(mListView.getAdapter());
                            mListView.setLongClickable(true);
                            mListView.setOnItemClickListener(singleEvent);
                            mListView.setOnScrollListener(scrollEvent);

                            mGridView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
                            mGridView.setAdapter(mGridView.getAdapter());
                            mGridView.setLongClickable(true);
                            mGridView.setOnItemClickListener(singleEvent);
                            mGridView.setOnScrollListener(scrollEvent);
                            if (currentPath.equals("/") == false)
                                if (currentPath.equals("") == false) {

                                }
                            break;
                    }
                    // A null list means the request produced nothing. A cancelled command shows
                    // the cancelled notice and anything else shows the network-error notice. An
                    // empty, non-null list shows the no-file notice instead.
                    if (fileList == null) {
                        if (mCommandResult.isCancelled() == true) {
                            initCancelledNoticeView();
                        } else {
                            initNetworkErrorNoticeView();
                        }
                    } else if (fileList.size() > 0) {
                        ((IDrawerSetInfo) mActivity).setServerAccount(session);

                        int taskFileCount = 0;
                        if (mTaskFileList != null) {
                            taskFileCount = mTaskFileList.size();
                        }

                        setFileList(fileList, taskFileCount, false, true);
                    } else {
                        initNoFileNoticeView();
                    }
                    refreshFlag = false;

                    // The file count and options menu are refreshed only when no action mode is
                    // active, so the menu of an ongoing selection is left as it is.
                    if (mActionMode == null) {
                        mFileCount = (fileList == null) ? 0 : fileList.size();
                        mActivity.invalidateOptionsMenu();
                    }
                }

                DebugLog.log("resumePosition: " + resumePosition);
                // resumePosition -1 means there is no position to restore. A stored position that
                // is not below the list view's item count also falls back to 0. The grid takes the
                // same index, bounded only by the list view's count.
                if (resumePosition == -1) // If not resume.
                {
                    mListView.setSelection(0);
                    mGridView.setSelection(0);
                } else if (resumePosition < mListView.getCount()) {
                    mListView.setSelection(resumePosition);
                    mGridView.setSelection(resumePosition);
                } else {
                    mListView.setSelection(0);
                    mGridView.setSelection(0);
                }

                mListView.setOnScrollListener(scrollEvent);
                mGridView.setOnScrollListener(scrollEvent);

                if (mSilentMode == false) {
                    showProgressDialog(false, false, true, null);
                    DebugLog.log("mProgressDialog.dismiss()");
                }

                if (mErrorCode == PERMISSION_DENIED) {
                    QBU_MessageDialog.show(mActivity, R.string.warning, R.string.str_permission_denied);
                }
            }
        }

        private class doListItemsInCurrentPath implements doBackgroundOperation {

            @Override
            public void invoke() {
                int sortingType = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE)
                        .getInt("file_list_sorting_type", 0);
                int sortingDirection = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE)
                        .getInt("file_list_sorting_direction", 0);
                // FilterList is static, so the choice between search and folder listing is shared
                // by every instance of this fragment.
                if (FilterList) {
                    mTaskFileList = ListController
                            .search(session, mActivity, CommonResource.isQsirchAdvancedSearch(),
                                    CommonResource.getAdvancedSearchKeyword(),
                                    CommonResource.getAdvancedSearchLocation(),
                                    CommonResource.getCurrentFolderDisplayPath(),
                                    CommonResource.getAdvancedSearchFileType(),
                                    CommonResource.getAdvancedSearchFileTypeInput(),
                                    CommonResource.getAdvancedSearchFileSizeType(),
                                    CommonResource.getAdvancedSearchFileSize(),
                                    CommonResource.getAdvancedSearchModifydatetype(),
                                    CommonResource.getAdvancedSearchModifydate1(),
                                    CommonResource.getAdvancedSearchModifydate2(),
                                    CommonResource.getAdvancedSearchQwnerType(),
                                    CommonResource.getAdvancedSearchModifydatetype(),
                                    sortingType,
                                    sortingDirection,
                                    mCommandResult);
                } else {
                    // An empty folder-path stack means the browser is at the top level, so share
                    // roots are listed. Otherwise the first showCount entries of mCurrentPath are
                    // requested, starting at offset 0.
                    if (mLinkedCurrentFolderPath.size() > 0) {
                        mTaskFileList = ListController
                                .getFileListInFolder(mActivity, session, mCurrentPath,
                                        CommonResource.getCurrentFolderDisplayPath(), 0, showCount, new long[1],
                                        serverRequestFailedHandler, true, sortingType, sortingDirection, null,
                                        mCommandResult);

                        DebugLog.log("0106 invoke() mCurrentPath:" + mCurrentPath);
                    } else {
                        mTaskFileList = ListController
                                .getShareRootFolderList(session, mActivity, serverRequestFailedHandler,
                                        true);
                    }
                    refreshFlag = false;
                }
            }
        }

        private class doDeletePath implements doBackgroundOperation {

            @Override public void invoke() {
                try {
                    if (mBundle != null) {
                        String deletePath = mBundle.getString(PARAM_DELETE_PATH);
                        String deleteFile = mBundle.getString(PARAM_DELETE_FILE);
                        if (deletePath != null && deleteFile != null) {
                            NasDaemonTaskState state =
                                    ListController.deletePath(session, deletePath, deleteFile,
                                            serverRequestFailedHandler);
                            // Status 4 records PERMISSION_DENIED and returns without relisting, so
                            // mTaskFileList stays null. onPostExecute then shows the network-error
                            // or cancelled notice as well as the permission dialog.
                            if (state.getStatus() == 4) {
                                mErrorCode = PERMISSION_DENIED;
                                return;
                            }
                            // Only statuses 1 and 6 queue a background delete task and relist. Any
                            // other status leaves mTaskFileList null.
                            if (state.getStatus() == 1
                                    || state.getStatus() == 6) {
                                ArrayList<String> list = new ArrayList<String>();
                                list.add(deleteFile);
                                BackgroundDeleteTask task = new BackgroundDeleteTask.Builder()
                                        .setContext(getContext()).setSession(session).setStartTime(QCL_HelperUtil.getDateTimeNow())
                                        .setPid(state.getPid()).setSource(deletePath).setFileList(list)
                                        .setState(state).build();
                                BackgroundTaskManager.getInstance().add(task);

                                //Delete cache
                                CacheParse.deleteCache(mActivity.getCacheDir() + "/" + URLEncoder.encode(deletePath, "UTF-8"));
                                // Resets the task path to the current search folder so the
                                // relisting below, and the path check in onPostExecute, both refer
                                // to the folder now shown.
                                mCurrentPath = CommonResource.getCurrentSearchFolderPath();
                                doBackgroundOperation operation = mOperationMap.get("doListItemsInCurrentPath");
                                operation.invoke();
                            }
                        }
                    }
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }

        }
    }
    
    private void streamAudioWithOtherApps() { // start streaming
        Intent mIntent = null;
        mIntent = new Intent(Intent.ACTION_VIEW);
        // Turns the download URL into a viewer URL for external players, so
        // "...?func=download&..." becomes "...?func=get_viewer&...". A path without
        // "func=download" is used unchanged.
        String mUrl = currentFile.getPath().replace("func=download", "func=get_viewer");
        currentFile.setHttpPath(mUrl);
        Uri uri = QCL_Uri.parse(currentFile.getHttpPath(), getContext(), mIntent);
        ConfigDebugToast.show(mActivity, "http Link: " + currentFile.getHttpPath(),
                Toast.LENGTH_LONG);
        DebugLog.log( "http Link: " + currentFile.getHttpPath() );
        mIntent.setDataAndType(uri, mMimeTypes.getMimeType(currentFile.getName()));
        startActivityForResult(mIntent, 1);
    }

    private void doGetShareFolderInfoOperation(FileItem curItem){
        // A new request is ignored while the previous task is RUNNING. A task that is still
        // PENDING does not block it.
        if (mOperationTask != null){
            if (mOperationTask.getStatus() == AsyncTask.Status.RUNNING){
                return;
            }
        }

        // Search results carry their own search path, which overrides the current folder. The name
        // is appended with no separator, so the base path must end in one; "/Public/" plus "docs"
        // gives "/Public/docs". curItem must be non-null, because its name is read after the
        // check.
        String currentPath = new String(CommonResource.getCurrentFolderPath());
        if (curItem != null){
            if (curItem.getSearchPath() != null && curItem.getSearchPath().length() > 0) {
                currentPath = curItem.getSearchPath();
            }
        }
        currentPath += curItem.getName();

        TeamFolderOperationTaskParam operationTaskParam = new TeamFolderOperationTaskParam.Builder()
                .setFolderPath(currentPath)
                .build();

        mTaskInitInfo = new OperationTaskInitInfo(mActivity, mServer);

        mOperationTask = new TeamFolderOperationAsyncTask(mTaskInitInfo, operationTaskParam, mOperationTaskCallback);
        mOperationTask.execute(TeamFolderOperationTaskDefineValue.ActionCode.GET_SHARE_FOLDER_INFO);
    }

    @Deprecated
    public void onDownloadFolderClicked() {

    }

    @Override
    public void onFileInfoClick(boolean isBackup, int localFileID, FileItem fileItem,
            Drawable thumbnail, QCL_Server tServer, QCL_Session tSession) {
        ((IDrawerSetInfo) mActivity).notifyFileInfoClick(getFragmentUniqueID(), isBackup, localFileID,
                fileItem, thumbnail, tServer, tSession, 3);
    }

    @Override
    public void onFileItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The list view's choice mode decides between the single-pick and multi-pick handlers.
        // onPostExecute sets the grid to the same mode, so the list view stands for both.
        if (mListView.getChoiceMode() == AbsListView.CHOICE_MODE_NONE) {
            singleEvent.onItemClick(adapterView, view, position, id);
        } else {
            onUpdateItemCheckedStatusEvent.onItemClick(null, view, position, id);
        }
    }

    @Override
    public boolean onFileItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {

        // Long-press is handled only in single-pick mode. Otherwise false is returned so the event
        // is not consumed.
        if (mListView.getChoiceMode() == AbsListView.CHOICE_MODE_NONE) {
            return onItemLongClickListener.onItemLongClick(adapterView, view, position, id);
        }
        return false;
    }

    private enum PickMode {
        MODE_SINGLE_PICK, MODE_MULTI_PICK
    }


    private QBW_CommandResultController mCommandResultController = null;
    private int mFileCount = 0;
    private String currentPath = "";
    private boolean refreshFlag = false;
    private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;

    private ActionMode mActionMode = null;
    private String mDefaultBrowseFolder = null;

    private LinkedList<FolderInfo> mRestoreCurrentFolderPathLinkedList = null;
    /**
     * Static, so the page size of 500 and the position to restore are shared by every instance. -1
     * in resumePosition means no position is restored.
     */
    public static int showCount = 500;
    public static int resumePosition = -1;

    private void doStreamingTo(QCL_Server qcl_server, FileItem currentFile) {

    }
}
