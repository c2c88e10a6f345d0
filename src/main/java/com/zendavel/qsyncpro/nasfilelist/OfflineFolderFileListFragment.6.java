package com.zendavel.qsyncpro.nasfilelist;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;
import com.zendavel.qsyncpro.Interface.IDrawerSetInfo;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.DynamicPermissionManager;
import com.zendavel.qsyncpro.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qsyncpro.common.backgroundtask.impl.BackgroundDeleteTask;
import com.zendavel.qsyncpro.common.component.FolderInfo;
import com.zendavel.qsyncpro.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsyncpro.common.util.CacheParse;
import com.zendavel.qsyncpro.controller.AuthController;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.controller.NasDaemonTaskState;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.SyncProcessHelper;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.zendavel.qsyncpro.transferstatus.TransferManager;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class OfflineFolderFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener,
        MultiSelectAdapter.OnFileItemClickListener {
    /**
     * These static values are shared by every instance and are changed from the navigation methods
     * below.
     */
    public static int showStart = 0;
    public static int showCount = 500;
    private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;
    private String mDownloadFolderPath = null;
    private String mDefaultBrowseFolder = null;
    private QCL_Server mNotLoginServer = null;
    private IFileOperation mIFileOperation = new IFileOperation() {
        @Override
        public void doDisableOffline(ArrayList<FileItem> selectFileItem) {
            doOfflineBrowsingOff(selectFileItem);
        }

        @Override
        public void doDelete() {
        }

        @Override
        public void doDisableOfflineMulti(ArrayList<FileItem> selectFileItem) {
        }
    };

    /**
     * -1 is the reset value written when paging restarts.
     */
    public static int resumePosition = -1;

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.hd_nas_file_list;
    }

    @Override
    protected String getFragmentUniqueID() {
        return "OfflineFolderFileListFragment";
    }

    private enum ListType {
        LIST_WITH_LOGIN,
        LIST_WITHOUT_LOGIN_L1,
        LIST_WITHOUT_LOGIN_L2,
    }

    private enum PickMode {
        MODE_SINGLE_PICK,
        MODE_MULTI_PICK
    }

    public void onViewPageSwitch() {

    }

    @Override
    protected void doFileDetailCommand(boolean isFileINFO, final int position, int command) {
        super.doFileDetailCommand(isFileINFO, position, command);
        // In advanced search mode, only the base class handles the command.
        if (CommonResource.isInAdvancedSearchMode()) {
            return;
        }
        // A stale position from an older list is ignored rather than indexed.
        if (mFileList != null && position < mFileList.size()) {
            final FileItem fileItem = mFileList.get(position);
            switch (command) {
                case 0:
                    singleEvent.onItemClick(null, null, position, 0);
                    break;

                case 2: {
                    QCL_File file = new QCL_File(mActivity, fileItem.getDownloadDestPath(), fileItem.getName());
                    FileOperateManager.getInstance(mActivity).LocalShareFile(mActivity, file);
                }
                break;
                case 5:
                    // Rename, copy, move and delete need the NAS, so each one is refused with a
                    // toast when offline. Open and local share are not gated.
                    if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                        Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                        return;
                    }
                    showRenameFileDialog(fileItem.getTargetPath(), fileItem);
                    break;
                case 6:
                    if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                        Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                        return;
                    }
                    doCopyFile(mServer, fileItem.getTargetPath(), fileItem);
                    break;
                case 7:
                    if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                        Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                        return;
                    }
                    doMoveFile(mServer, fileItem.getTargetPath(), fileItem);
                    break;
                case 8:
                    if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                        Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                        return;
                    }
                    showDeleteFileDialog(fileItem.getTargetPath(), fileItem);
                    break;
                case 20: {
                    ArrayList<String> offlineList = new ArrayList<>();
                    String queueFilePath;
                    if (FileDetailsController.isOfflineBrowsingFile(mActivity, fileItem, mServer)) {
                        if (CommonResource.isFolderType(fileItem.getType())) {
                            // Folders are normalised with formatDir, while files are a plain
                            // concatenation. No separator is inserted, so the target path must
                            // already end with one, for example "/Public/" + "a.txt" gives
                            // "/Public/a.txt".
                            queueFilePath = SyncUtils.formatDir(fileItem.getTargetPath() + fileItem.getName());
                        } else {
                            queueFilePath = fileItem.getTargetPath() + fileItem.getName();
                        }
                        offlineList.add(queueFilePath);
                    }
                    // The list holds at most this one item. Empty means the item is not offline,
                    // so the user is told instead of being asked to confirm.
                    if (offlineList.size() == 0) {
                        ShowSimpleDialog(mActivity, getString(R.string.aboutNote), getString(R.string.all_selected_item_was_not_offline));
                        return;
                    }
                    final QCL_Server finalRemoveOfflineServer;
                    // Without a current server, the item's own server unique id is used to look
                    // one up. That lookup can return null.
                    if (mServer != null) {
                        finalRemoveOfflineServer = mServer;
                    } else {
                        QBW_ServerController sc = new QBW_ServerController(mActivity);
                        finalRemoveOfflineServer = sc.getServer(fileItem.getServerUniqueId());
                    }
                    final ArrayList<String> removeOfflineList = offlineList;

                    // Cancelling is confirmed first. Only the positive button has a listener, so
                    // "No" just closes the dialog.
                    QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.notification_cancel_Title),
                            getString(R.string.cancel_offline_message),
                            false,
                            "",
                            null,
                            R.string.str_yes,
                            R.string.str_no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doOfflineBrowsingByFolderFileMix(removeOfflineList, true, finalRemoveOfflineServer, new IThreadComplete() {
                                        @Override
                                        public void onCompleted(Object object) {
                                            // This runs on the completion thread. The refresh goes
                                            // out first, and the toast is posted to the UI thread
                                            // and skipped if the activity is gone.
                                            mIOnListItemListener.onListRefresh(true);
                                            if (mActivity != null) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (mActivity != null && !mActivity.isDestroyed())
                                                            Toast.makeText(mActivity, mActivity.getString(R.string.cancel_offline_file_success), Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }

                                        }
                                    });
                                }
                            },
                            null);
                    break;
                }
                case 18: {
                    boolean checkPermission = DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);
                    DynamicPermissionManager.getInstance().checkAllStoragePermission(mActivity, 200, new QBU_DynamicPermissionCallback() {
                        @Override
                        public void onPermissionsGranted() {
                            // The permission state is captured before the request. If it was
                            // missing, this callback runs the whole command again once access is
                            // granted. The nested run sees the permission as present, so its own
                            // callback does nothing and it goes on to disable offline.
                            if (!checkPermission) {
                                doFileDetailCommand(isFileINFO, position, command);
                                SyncFileManager.getInstance(mActivity).prepareFileObserverThread("OfflineFolderFileListFragment@2");
                            }
                        }
                        @Override
                        public void onPermissionsDenied(ArrayList<Integer> deniedPermissions) {
                            Toast.makeText(mActivity,getResources().getString(R.string.str_collection_no_permission),Toast.LENGTH_LONG).show();
                        }
                    });
                    // Without storage permission, stop here. The granted callback above resumes
                    // the command, so falling through would disable offline before access exists.
                    if(!checkPermission)
                        return;

                    ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
                    fileItems.add(fileItem);
                    mIFileOperation.doDisableOffline(fileItems);
                    break;
                }

                default:
                    break;

            }
        }
    }


    private void ShowSimpleDialog(Context context, String title, String message) {
        QBU_DialogManagerV2.showMessageDialog(context, title, message, 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }

    @Deprecated
    public void onDownloadFolderClicked() {
        if (currentPickMode != null) {
            resetToSinglePickMode();
        }
        mLinkedCurrentFolderPath.clear();
        mLinkedCurrentFolderPath.add(new FolderInfo(mDownloadFolderPath));
        setCurrentFolderPath(mLinkedCurrentFolderPath);
    }

    @Override
    public void onFileInfoClick(boolean isInSearchMode, int position, FileItem mDisplayFileItem, Drawable rightDrawable, QCL_Server mServer, QCL_Session mSession) {
        if(mActivity instanceof IDrawerSetInfo){
            ((IDrawerSetInfo)mActivity).notifyFileInfoClick(getFragmentUniqueID(), isInSearchMode, position, mDisplayFileItem, rightDrawable, mServer, mSession, 2);
        }
    }

    public void setDefaultBrowseFolder(String defaultBrowseFolder) {
        mDefaultBrowseFolder = defaultBrowseFolder;
    }

    @Override
    public void onFileItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With no choice mode, a tap opens the item. In multi-select mode, a tap only toggles its
        // checked state.
        if (mListView.getChoiceMode() == ListView.CHOICE_MODE_NONE) {
            singleEvent.onItemClick(parent, view, position, id);
        } else {
            onUpdateItemCheckedStatusEvent.onItemClick(null, view, position, id);
        }
    }

    @Override
    public boolean onFileItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Long press is handled only in single mode. Returning false in multi-select lets the list
        // treat it as unhandled.
        if (mListView.getChoiceMode() == ListView.CHOICE_MODE_NONE) {
            return onItemLongClickListener.onItemLongClick(parent, view, position, id);
        } else {
            return false;
        }
    }

    private void doOfflineBrowsingOff(ArrayList<FileItem> selectFileItem) {
        // TransferManager is created lazily here, because the offline calls below depend on it.
        if (TransferManager.getInstance() == null) {
            TransferManager.initialize(mActivity, mServer);
        }
        // Only the first item decides the server and whether the dialog is shown at all. The same
        // existence flag is then applied to every selected item.
        if (selectFileItem != null && selectFileItem.size() >= 1) {
            FileItem fileItem = selectFileItem.get(0);
            QCL_Server selServer;
            // A logged-in session uses the fragment's server. Otherwise the stored not-logged-in
            // server is used, which may still be null.
            if (SyncFileManager.getInstance(mActivity).isLoginServer()) {
                selServer = mServer;
            } else {
                selServer = mNotLoginServer;
            }
            final boolean isOfflineFileExist = FileDetailsController.isOfflineBrowsingFile(getContext(), fileItem, selServer);
            if (isOfflineFileExist) {
                final QCL_Server finalSelServer = selServer;
                QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.notification_cancel_Title),
                        getString(R.string.cancel_offline_message),
                        false,
                        "",
                        null,
                        R.string.str_yes,
                        R.string.str_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                for (FileItem item : selectFileItem) {
                                    doOfflineBrowsing(isOfflineFileExist, "OfflineFolderFileListFragment", finalSelServer, item.getTargetPath(), item);
                                }
                                // After the loop, the current folder is reloaded from offset 0.
                                getFileListThread(CommonResource.getCurrentFolderPath(), 0, false, true);
                            }
                        },
                        null);
            }
        }
    }

    private void enteringTeamFolder(FileItem fileItem) {
        // The team folder entry pairs the real path with a display path under the accepted team
        // folder label.
        mLinkedCurrentFolderPath.add(new FolderInfo("/" + fileItem.getName(), "/" + getString(R.string.accepted_team_folder), CommonResource.FOLDER_TYPE_QSYNC_TEAM));
        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
        getFileListThread(3);
    }

    private void enteringQsyncFolder(FileItem fileItem) {
        mLinkedCurrentFolderPath.add(new FolderInfo("/home/.Qsync", "/Qsync", CommonResource.FOLDER_TYPE_QSYNC));
        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
        // Paging and the saved scroll position are reset only when entering the Qsync folder. The
        // team and root entries keep the current paging values.
        showStart = 0;
        showCount = 500;
        resumePosition = -1;
        getFileListThread(0);
    }

    private void enteringRootFolder(FileItem fileItem) {
        mLinkedCurrentFolderPath.add(new FolderInfo("/" + fileItem.getFolderPath()));
        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
        getFileListThread(1);
    }

    public interface doBackgroundOperation {
        void invoke();
    }

    private class BackgroundOperationTask extends AsyncTask<String, Integer, ArrayList<FileItem>> {
        private String mCurrentPath = "";
        private boolean mSilentMode = false;
        private Bundle mBundle = null;
        private boolean mRefreshListOnly = false;
        private HashMap<String, doBackgroundOperation> mOperationMap = new HashMap<>();
        private ArrayList<FileItem> mTaskFileList = null;

        public static final int SUCCESS = 0;
        public static final int PERMISSION_DENIED = 1;
        private int mErrorCode = SUCCESS;

        public static final int OP_STANDARD = 0;
        public static final int OP_ROOT_LIST = 1;
        public static final int OP_FIRST_FOLDER = 2;
        public static final int OP_TEAM_FOLDER_ROOT_LIST = 3;
        public static final int OP_TEAM_FOLDER_SUB_LIST = 4;
        private int mOPType = OP_STANDARD;

        private QBW_CommandResultController mCommandResult = new QBW_CommandResultController();

        public static final String PARAM_ITEM_TYPES = "itemTypes";
        public static final String PARAM_DELETE_SERVERUID = "deleteServerUid";
        public static final String PARAM_DELETE_PATH = "deletePath";
        public static final String PARAM_DELETE_FILE = "deleteFile";
        public static final String PARAM_MULTI_DELETE_SERVERUID = "multiDeleteServerUid";
        public static final String PARAM_MULTI_DELETE_PATHS = "multiDeletePaths";
        public static final String PARAM_MULTI_DELETE_NAMES = "multiDeleteNames";
        public static final String PARAM_RENAME_PATH = "renamePath";
        public static final String PARAM_RENAME_OLD_FILE = "renameOldFile";
        public static final String PARAM_RENAME_NEW_FILE = "renameNewFile";
        public static final String PARAM_DISPLAY_PATH = "display_path";

        public BackgroundOperationTask(String currentPath, Bundle bundle, int opType, boolean refreshListOnly) {
            // The result holder is reset before the task keeps its arguments, so no error code
            // from an earlier use carries over.
            mCommandResult.reset();
            mCurrentPath = currentPath;
            mBundle = bundle;
            mOPType = opType;
            mRefreshListOnly = refreshListOnly;

            // These keys are the only names under which operations can be looked up. A key that is
            // not registered here yields null from the map.
            mOperationMap.put("doListItemsInCurrentPath", new doListItemsInCurrentPath());
            mOperationMap.put("doListItemsSearch", new doListItemsSearch());
            mOperationMap.put("doDeletePath", new doDeletePath());
            mOperationMap.put("doRenamePath", new doRenamePath());
            mOperationMap.put("doMultipleDeletion", new doMultipleDeletion());
        }

        @Deprecated
        private class doDeletePath implements doBackgroundOperation {
            @Override
            public void invoke() {
                try {
                    if (mBundle != null) {
                        String deleteServerUid = mBundle.getString(PARAM_DELETE_SERVERUID);
                        String deletePath = mBundle.getString(PARAM_DELETE_PATH);
                        String deleteFile = mBundle.getString(PARAM_DELETE_FILE);
                        // Both path and file name are required. A missing one skips the delete and
                        // the reload.
                        if (deletePath != null && deleteFile != null) {
                            QCL_Session session = generateSession(null, deleteServerUid);
                            deleteFile(session, deletePath, deleteFile);
                            ((doBackgroundOperation) mOperationMap.get("doListItemsInCurrentPath")).invoke();
                        }
                    }
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        }

        private void deleteFile(QCL_Session session, String deletePath, String filename) {
            try {
                String path = "";
                NasDaemonTaskState state = new NasDaemonTaskState();
                path = deletePath + filename;
                state = ListController.deletePath(session, deletePath, filename, serverRequestFailedHandler);

                // Only status 1 or 6 counts as accepted by the NAS. Any other status leaves the
                // cache, the background task queue and the offline and synced records untouched.
                if (state.getStatus() == 1 || state.getStatus() == 6) {
                    DebugLog.log(String.format("[SYNC] - OfflineFolder, deleteFile, path:%s", path));
                    // The listing cache is keyed by the URL-encoded parent path, so '/' becomes
                    // %2F. For example, "/Public/docs/" maps to cacheDir + "/%2FPublic%2Fdocs%2F".
                    // It must be cleared so the next listing is not served stale.
                    CacheParse.deleteCache(mActivity.getCacheDir() + "/" + URLEncoder.encode(deletePath, "UTF-8"));
                    ArrayList<String> fileList = new ArrayList<>();
                    fileList.add(filename);
                    BackgroundDeleteTask task = new BackgroundDeleteTask.Builder()
                            .setContext(getContext())
                            .setSession(session)
                            .setStartTime(QCL_HelperUtil.getDateTimeNow())
                            .setPid(state.getPid())
                            .setSource(deletePath)
                            .setFileList(fileList)
                            .setState(state)
                            .build();
                    BackgroundTaskManager.getInstance().add(task);
                    QCL_Server server = session.getServer();
                    SyncProcessHelper.getInstance(mActivity).removeOfflineFileInfo(true, deletePath, filename, server, true);
                    SyncProcessHelper.getInstance(mActivity).removeSyncedViewInfo(deletePath, filename, server);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        private void deleteFileMulti(QCL_Session session, String deletePath, ArrayList<String> filename) {
            try {
                String path = "";
                NasDaemonTaskState state = new NasDaemonTaskState();
                // The count passed equals the list size, so the request covers every name in the
                // list.
                state = ListController.multiDelete(getContext(), session, deletePath, filename, filename.size(), serverRequestFailedHandler);
                // The same acceptance rule as the single delete applies. The whole batch is
                // treated as one request, so either every name has its records cleared or none
                // does.
                if (state.getStatus() == 1 || state.getStatus() == 6) {
                    CacheParse.deleteCache(mActivity.getCacheDir() + "/" + URLEncoder.encode(deletePath, "UTF-8"));
                    BackgroundDeleteTask task = new BackgroundDeleteTask.Builder()
                            .setContext(getContext())
                            .setSession(session)
                            .setStartTime(QCL_HelperUtil.getDateTimeNow())
                            .setPid(state.getPid())
                            .setSource(deletePath)
                            .setFileList(filename)
                            .setState(state)
                            .build();
                    BackgroundTaskManager.getInstance().add(task);
                    QCL_Server server = session.getServer();
                    // Offline and synced records are removed per name, but only after the NAS
                    // accepted the batch as a whole.
                    for (String sourceFilename : filename) {
                        path = deletePath + sourceFilename;
                        DebugLog.log(String.format("[SYNC] - OfflineFolder, deleteFileMulti, path:%s", path));
                        SyncProcessHelper.getInstance(mActivity).removeOfflineFileInfo(true, deletePath, sourceFilename, server, true);
                        SyncProcessHelper.getInstance(mActivity).removeSyncedViewInfo(deletePath, sourceFilename, server);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        private QCL_Session generateSession(QCL_Session sourceSession, String serverUid) {
            // The given session is reused only if it belongs to the requested server. Otherwise a
            // new one is acquired.
            if (sourceSession != null && sourceSession.getServer() != null && serverUid.equals(sourceSession.getServer().getUniqueID())) {//reuse the given session when it already belongs to this server
                return sourceSession;
            } else {
                QCL_Session newSession = null;
                // An empty unique id returns null straight away, without a server lookup.
                if (serverUid.equals("")) return newSession;
                QBW_ServerController sc = new QBW_ServerController(mActivity);
                QCL_Server server = sc.getServer(serverUid);

                // The session manager singleton is initialised on first use with redirect support,
                // so this works even if nothing set it up earlier.
                if (!QBW_SessionManager.getSingletonObject().isInited()) {
                    QBW_SessionManagerConfiguration smc = new QBW_SessionManagerConfiguration.Builder(mActivity)
                            .setAuthenticationAPI(new AuthController(mActivity))
                            .seLoginStatusListener(null)
                            .setSupportRedirect(true)
                            .build();
                    QBW_SessionManager.getSingletonObject().init(smc);
                }

                QBW_CommandResultController cc = new QBW_CommandResultController();
                // With no matching server or no network, no session is requested and the check
                // below returns null.
                if (server != null && QCL_NetworkCheck.networkIsAvailable(getActivity()))
                    newSession = QBW_SessionManager.acquireSingletonObject().acquireSession(server, true, cc);
                // A session with an empty sid is treated the same as no session. The error code
                // from the controller is logged for diagnosis.
                if (newSession == null || newSession.getSid().isEmpty()) {
                    DebugLog.log("get session fail, errorCode:" + cc.getErrorCode());
                    return null;
                }
                return newSession;
            }
        }
    }
}
