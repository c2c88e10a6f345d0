package com.zendavel.qsyncpro.nasfilelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonFunctions;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.ConfigDebugToast;
import com.zendavel.qsyncpro.common.DynamicPermissionManager;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.common.backgroundtask.BackgroundTask;
import com.zendavel.qsyncpro.common.backgroundtask.StatusUpdateListener;
import com.zendavel.qsyncpro.common.backgroundtask.impl.BackgroundDeleteTask;
import com.zendavel.qsyncpro.common.component.FolderInfo;
import com.zendavel.qsyncpro.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsyncpro.common.viewholder.ViewHolder;
import com.zendavel.qsyncpro.controller.FileController;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.controller.NasDaemonTaskState;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.globalsettings.GlobalSettingsActivity;
import com.zendavel.qsyncpro.mediaplayer.AudioPlayerActivity;
import com.zendavel.qsyncpro.mediaplayer.MediaPlayerManager;
import com.zendavel.qsyncpro.mediaplayer.PhotoPlayerActivity;
import com.zendavel.qsyncpro.mediaplayer.VideoPlayerActivity;
import com.zendavel.qsyncpro.multimediadevicelist.MultiMediaDeviceActivity;
import com.zendavel.qsyncpro.multizone.OutputDeviceInfo;
import com.zendavel.qsyncpro.operation.OperationTaskInitInfo;
import com.zendavel.qsyncpro.teamfolder.ModifyShareMemberSettingActivity;
import com.zendavel.qsyncpro.teamfolder.ShareToUserSettingActivity;
import com.zendavel.qsyncpro.teamfolder.TeamFolderOperationAsyncTask;
import com.zendavel.qsyncpro.teamfolder.TeamFolderOperationTaskCallback;
import com.zendavel.qsyncpro.teamfolder.TeamFolderOperationTaskDefineValue;
import com.zendavel.qsyncpro.teamfolder.TeamFolderOperationTaskParam;
import com.zendavel.qsyncpro.teamfolder.TeamFolderOperationTaskResult;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.SyncProcessHelper;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.zendavel.qsyncpro.transferstatus.TransferStatusSummaryActivity;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialog.QBU_MessageDialog;
import com.lanmetro.base.ui.widget.dialog.QBU_UtilViewHolder;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderViewListener;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.multizone.QCL_RenderDeviceInfo;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.DebugToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import org.apache.commons.io.FilenameUtils;
import org.talraren.filemanager.util.MimeTypes;

/**
 * Lists the current folder on the server in blocks of 500 rows. A tap opens, streams or downloads
 * the item; a long press or the menu enters multi-select through an action mode. The crumbs of the
 * folder path work as navigation.
 */
public class NasFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener
        , MultiSelectAdapter.OnFileItemClickListener {
    /**
     * These paging values are static, so they are shared by every instance of this fragment.
     * showStart is the offset of the next block, showCount is the block size, and a resumePosition
     * of -1 means there is no scroll position to restore.
     */
    public static int totalItem = 0;
    public static int cacheCount = 0;
    public static int showStart = 0;
    public static int resumePosition = -1;
    public static int showCount = 500;

    InputMethodManager imm;
    private ProgressBar progress;
    private TextView fileName;
    private Button cancelBtn;
    private ImageView fileIcon;

    private FileItem currentFile;
    private Dialog dialog;
    private Thread openThread;

    private MimeTypes mMimeTypes;

    /**
     * Holds one entry per folder level, each starting with "/". It is pushed into CommonResource
     * after every change so both stay in step.
     */
    private LinkedList<FolderInfo> mLinkedCurrentFolderPath = new LinkedList<>();

    //chromecast
    private ArrayList<FileItem> selectMediaItem = new ArrayList<FileItem>();
    private ChromeCastManager mCastManager = null;
    private boolean FilterList;
    private boolean refreshFlag = false;
    private boolean mAtSearchResult = false;
    private String currentPath = "";
    private String filter_key = "";
    private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;
    private boolean mFirstClickInActionMode = false;
    private boolean mMultiSelectFromMenu = false;
    private SwipeRefreshLayout mRefreshListLayout = null;
    private ActionMode mActionMode = null;
    private int mSelectCount = 0;
    private final String SETTING_TYPE_WIFI = "setupWiFiSecurity";
    private final String SETTING_TYPE_ADMIN_PW = "setupAdminPw";
    private boolean stopLoadingThumb = false;
    protected boolean mConnectCastManually = false;
    protected MediaCastListenerImpl mCastListenerImpl = new BaseChromecastListener();
    private boolean mCancelClickItemCastProcess = false;
    private String mSelectItemType = "";
    private boolean mCancelClickItemGetDMCListProcess = false;
    private EjectBroadcast ejectBroadcast = new EjectBroadcast();
    private OperationTaskInitInfo mTaskInitInfo = null;
    private TeamFolderOperationAsyncTask mOperationTask = null;
    private Handler mLoadingHandler = null;
    private Thread multiDownloadInitialThread = null;
    private AsyncTask<String, Integer, ArrayList<FileItem>> mLoadMoreTask = null;
    private boolean isInTeamFolder = false;
    private String mChooseFolder = "";

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate the menu for the CAB
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.cab_nas_file_list_actions, menu);
            mFirstClickInActionMode = true;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // These ids are matched to the menu by position through menu.getItem(i), so their
            // order must equal the item order in cab_nas_file_list_actions. Reordering either one
            // changes the visibility of the wrong items, and a menu with fewer than nine items
            // makes getItem throw.
            final int[] ids = new int[]{
                    R.id.action_select_all,
                    R.id.action_delete,
                    R.id.action_copy,
                    R.id.action_move,
                    R.id.action_compress,
                    R.id.action_offline,
                    R.id.action_cancel_offline,
                    R.id.action_sharelink,
                    R.id.action_streamingto
            };
            Hashtable<Integer, Byte> itemAsOfflineList = getItemAsOfflinePosition();
            boolean isContainsItemNotAsOffline = isContainsItemNotSelected();
            for (int i = 0; i < ids.length; i++) {
                MenuItem item = menu.getItem(i);
                // Every action except select-all is hidden while nothing is selected, and the
                // stored offline marks are dropped at the same time.
                if (ids[i] != R.id.action_select_all) {
                    item.setVisible(mSelectCount > 0);
                    if (mSelectCount == 0) {
                        cleanItemAsOfflinePosition();
                    }
                }

                // Streaming-to is always hidden in this menu, whatever the selection.
                if (ids[i] == R.id.action_streamingto) {
                    item.setVisible(false);
                }
            }
            // Folders are marked with byte 2 by select-all. When a folder is selected, or when the
            // current folder belongs to a folder-sync pair, the offline actions are hidden.
            boolean isFolderSelected = itemAsOfflineList.containsValue((byte) 2);
            FolderSyncPairManager folderSyncPairManager = FolderSyncPairManager.getInstance(getContext());
            if (folderSyncPairManager.isFolderSyncRemoteFolder(mServer.getUniqueID(), CommonResource.getCurrentFolderPath())) {
                menu.findItem(R.id.action_offline).setVisible(false);
                menu.findItem(R.id.action_cancel_offline).setVisible(false);
            } else if (isFolderSelected) {
                menu.findItem(R.id.action_offline).setVisible(false);
                menu.findItem(R.id.action_cancel_offline).setVisible(false);
            }

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Each action is routed through multiEvent with the view whose tag holds the operation
            // type. A missing view makes multiEvent fail inside its own try block, so the failure
            // is only logged.
            switch (item.getItemId()) {
                case R.id.action_select_all:
                    try {
                        multi_allEvent.onClick(null);
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                    break;
                case R.id.action_delete:
                    try {
                        multiEvent.onClick(mRootView.findViewById(R.id.multiDel));
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                    break;
                case R.id.action_copy:
                    try {
                        multiEvent.onClick(mRootView.findViewById(R.id.multiCopy));
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                    break;
                case R.id.action_move:
                    try {
                        multiEvent.onClick(mRootView.findViewById(R.id.multiMove));
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                    break;

                case R.id.action_compress:
                    try {
                        multiEvent.onClick(mRootView.findViewById(R.id.imageView_Compress));
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                    break;
                case R.id.action_offline:
                    try {
                        multiEvent.onClick(mRootView.findViewById(R.id.imageView_Offline));
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                    break;
                case R.id.action_cancel_offline:
                    try {
                        multiEvent.onClick(mRootView.findViewById(R.id.imageView_Cancel_Offline));
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                    break;
                case R.id.action_sharelink:
                    try {
                        multiEvent.onClick(mRootView.findViewById(R.id.imageView_ShareLink));
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                    break;
                case R.id.action_streamingto:
                    try {
                        multiEvent.onClick(mRootView.findViewById(R.id.imageView_StreamingTo));
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                    break;
                default:
                    return false;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // A mode that has already been replaced is ignored, so its teardown does not reset the
            // state of the active mode.
            if (mActionMode != mode) {
                return;
            }
            mFirstClickInActionMode = false;
            mMultiSelectFromMenu = false;
            mFileListView.setActionMode(false);
            // Leaving action mode while in multi-pick drops back to single pick.
            if (currentPickMode == PickMode.MODE_MULTI_PICK) {
                pickModeFromMultiSelectEvent.onClick(null);
            }
            mActionMode = null;
        }
    };

    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            // The swipe spinner is stopped at once; the actual reload is done by
            // enterRefreshEvent.
            mRefreshListLayout.setRefreshing(false);
            enterRefreshEvent.onClick(null);
        }
    };

    private ListController.OnFileListInFolderErrorListener mOnFileListInFolderErrorListener = new ListController.OnFileListInFolderErrorListener() {
        @Override
        public void onFileListInFolderError(Exception exception, String path, QBW_CommandResultController errorResponse) {

        }
    };

    private StatusUpdateListener mDeleteStatusListener = new StatusUpdateListener() {
        @Override
        public void onUpdate(BackgroundTask bgTask) {
            if (bgTask == null) {
                return;
            }
            // Only delete tasks are handled, and their progress is only logged.
            if (!(bgTask instanceof BackgroundDeleteTask)) {
                return;
            }
            BackgroundDeleteTask deleteTask = (BackgroundDeleteTask) bgTask;
            int pid = deleteTask.getPid();
            NasDaemonTaskState state = deleteTask.getState();
            deleteTask.getSession();
            DebugLog.log("DeleteStatusListener, " + String.format("pid:%s, fileName:%s, status:%s, percent:%s", pid, state.getFilename(), state.getStatus(), state.getPercent()));
        }
    };

    private IThreadCallback mThreadCallback = new IThreadCallback() {
        @Override
        public void onThreadStart() {

        }

        @Override
        public void onThreadCompleted(Object resultObj, int action, int resultCode) {

        }

        @Override
        public void onThreadCompletedUI() {

        }

        @Override
        public void onCancelled() {

        }
    };

    AdapterView.OnItemSelectedListener itemListOnItemSelected = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            // Focus moves from the previously focused row to the selected one, so key navigation
            // highlights the right row.
            if (adapterView.getFocusedChild() != null) {
                adapterView.getFocusedChild().setFocusable(false);
            }

            if (view != null) {
                view.setFocusable(true);
                view.requestFocus();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    private View.OnCreateContextMenuListener onCreateContextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        }
    };


    private android.content.DialogInterface.OnClickListener mPositiveBtnClickListener = new android.content.DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            mActivity.finish();
        }
    };
    private android.content.DialogInterface.OnClickListener mNgativeBtnClickListener = new android.content.DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    };

    private View.OnClickListener enterRefreshEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every offline action clears any pending no-network message before posting a new one
            // one second later, so a burst of taps shows a single toast.
            if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                noNetworkHandler.removeMessages(0);
                noNetworkHandler.sendEmptyMessageDelayed(0, 1000);
                refreshFlag = false;
                return;
            }
            // A refresh reloads from the first block of 500 rows. Team folders use mode 3, the
            // root (no folder info) loads without cache, and any other folder uses mode 0.
            refreshFlag = true;
            resumePosition = -1;
            showStart = 0;
            showCount = 500;
            cacheCount = 0;
            FolderInfo folderInfo = CommonResource.getCurrentFolderInfo();
            String folderType = folderInfo != null ? folderInfo.getFolderType() : null;
            if (CommonResource.FOLDER_TYPE_QSYNC_TEAM.equals(folderType)) {
                getFileListThread(3);
            } else if (folderInfo == null) {
                getFileListThreadWithoutCache(1, false);
            } else {
                getFileListThread(0);
            }
            showStartQuickSync(v);
        }
    };

    private View.OnClickListener filterEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                noNetworkHandler.removeMessages(0);
                noNetworkHandler.sendEmptyMessageDelayed(0, 1000);
                return;
            }
            FilterList = true;
            EditText editText = (EditText) mRootView.findViewById(R.id.filter_edit);
            // The filter text is read when the button is pressed and the folder is reloaded with
            // mode 0.
            filter_key = editText.getText().toString();
            getFileListThread(0);
        }
    };

    private View.OnClickListener searchCancelEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EditText editText = (EditText) mRootView.findViewById(R.id.filter_edit);
            editText.setText("");
        }
    };

    private View.OnClickListener advancedSearchCancelEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AdvancedSearchFragment advancedSearchFragment = new AdvancedSearchFragment();
            ((QBU_Toolbar) mActivity).addFragmentToMainContainer(advancedSearchFragment, true);
        }
    };

    private View.OnClickListener moreEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                noNetworkHandler.removeMessages(0);
                noNetworkHandler.sendEmptyMessageDelayed(0, 1000);
                return;
            }
            // Search results are not paged through this path.
            if (mAtSearchResult == true) {
                return;
            }
            refreshFlag = true;
            // The next page starts at the number of rows already loaded. Example: with 500 rows
            // shown, the request starts at offset 500.
            showStart = mFileList.size();
            stopLoadingThumbnail();
            // Only one load-more task runs at a time. Taps or scroll triggers while it is running
            // are dropped.
            if (mLoadMoreTask == null || mLoadMoreTask.getStatus() != AsyncTask.Status.RUNNING) {
                mLoadMoreTask = new BackgroundGetMoreFileTask(CommonResource.getCurrentFolderPath(), showStart);
                mLoadMoreTask.execute();
            }
        }
    };


    private View.OnClickListener enterAddFolderEvent = new View.OnClickListener() {
        EditText et;

        @Override
        public void onClick(View v) {
            if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                noNetworkHandler.removeMessages(0);
                noNetworkHandler.sendEmptyMessageDelayed(0, 1000);
                return;
            }
            AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
            // A null view counts as allowed (tag 1). Otherwise the tag must parse as an int, and 0
            // means the folder does not allow changes.
            int tag = v == null ? 1 : Integer.parseInt(v.getTag().toString());
            if (tag != 0) {
                et = new EditText(mActivity);
                et.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                et.setText(R.string.new_folder);
                et.setSelectAllOnFocus(true);
                et.setSingleLine(true);
                alert.setTitle(R.string.new_a_folder)
                        .setMessage(R.string.folder_name)
                        .setView(et)
                        .setPositiveButton(android.R.string.ok,
                                (dialog, whichButton) -> {
                                    try {
                                        // The leading character is checked before the rest of the
                                        // name, so the user sees the more specific warning first.
                                        if (!CommonFunctions.validateFileNameStartWith(et.getText().toString())) {
                                            QBU_MessageDialog.show(mActivity, R.string.warning, R.string.qcl_cannot_support_beginning_char);
                                        } else if (!CommonFunctions.validateFileName(et.getText().toString())) {
                                            QBU_MessageDialog.show(mActivity, R.string.warning, R.string.str_folder_name_is_empty);
                                        } else {
                                            refreshFlag = true;
                                            Bundle params = new Bundle();
                                            params.putString("addFolder", CommonFunctions.getRefinedFileName(et.getText().toString()));
                                            new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), params).execute("doAddFolderInCurrentPath");
                                        }
                                    } catch (Exception e) {
                                        DebugLog.log(e);
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                (dialog, whichButton) -> {
                                }).show();
                et.requestFocus();
                // The keyboard is requested after a short delay, once the dialog window is
                // showing.
                et.postDelayed(() -> {
                    InputMethodManager imm = (InputMethodManager) mActivity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(et, 0);
                }, 200);
            } else {
                alert.setTitle(R.string.warning)
                        .setMessage(R.string.cant_change)
                        .setPositiveButton(android.R.string.ok,
                                (dialog, whichButton) -> {
                                }).show();
            }
            // need to auto hide menu
            ShowHideUpperMene(View.GONE);
        }
    };


    private View.OnClickListener enterUploadEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                noNetworkHandler.removeMessages(0);
                noNetworkHandler.sendEmptyMessageDelayed(0, 1000);
                return;
            }

            // A null view counts as allowed; tag 0 blocks uploads here.
            int tag = v == null ? 1 : Integer.parseInt(v.getTag().toString());
            if (tag != 0) {
                showUploadOptionMenu();
                // store the upload folder for photo auto upload
                mActivity.getSharedPreferences("qsync_preferences", 0)
                        .edit()
                        .putString("PreferencesPhotoUploadForderPath", CommonResource.getCurrentFolderPath())
                        .commit();

            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
                alert.setTitle(R.string.warning)
                        .setMessage(R.string.cant_upload)
                        .setPositiveButton(android.R.string.ok,
                                (dialog, whichButton) -> {
                                }).show();

            }

            // need to auto hide menu
            ShowHideUpperMene(View.GONE);
        }
    };

    public View.OnClickListener enterTransferStatusEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                noNetworkHandler.removeMessages(0);
                noNetworkHandler.sendEmptyMessageDelayed(0, 1000);
                return;
            }
            Intent intent = new Intent();
            intent.setClass(mActivity, TransferStatusSummaryActivity.class);
            startActivity(intent);

            // need to auto hide menu
            ShowHideUpperMene(View.GONE);
        }
    };

    private View.OnClickListener enterMoreMenuEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateUpperMenuStatus();
        }
    };

    private View.OnClickListener enterAirPlayEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showAirplayOptionMenu();

            // need to auto hide menu
            ShowHideUpperMene(View.GONE);
        }
    };

    private View.OnClickListener enterDLNAEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            ArrayList<FileItem> tmpFileList = new ArrayList<FileItem>();
            QCL_Server server = ((IServer) mActivity).getServer();
            // need to auto hide menu
            ShowHideUpperMene(View.GONE);
            Intent intent = new Intent(mActivity, MultiMediaDeviceActivity.class);
            Bundle b = new Bundle();
            b.putString("MultiMediaDeviceType", "DLNA");
            // The device list starts with an empty file list, so no files are preselected.
            MultiMediaDeviceActivity.setFileList(tmpFileList);
            intent.putExtras(b);
            intent.putExtra("server", server);
            startActivity(intent);
        }
    };

    private View.OnClickListener enterDownloadFolderEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    public View.OnClickListener enterSettingEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            QCL_Server server = ((IServer) mActivity).getServer();
            Intent intent = new Intent();
            // CLEAR_TOP reuses an existing settings screen instead of stacking another one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(mActivity, GlobalSettingsActivity.class);
            intent.putExtra("server", server);
            startActivity(intent);
            ShowHideUpperMene(View.GONE);
        }
    };

    private View.OnClickListener multi_allEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each call flips between selecting every row and clearing the selection.
            mIsSelectAll = !mIsSelectAll;
            if (mIsSelectAll) {
                int countOfList = mFileList.size();
                ArrayList<String> selectedFiles = new ArrayList<>();
                for (int listPos = 0; listPos < countOfList; listPos++) {
                    setSelectItemPosition(listPos);
                    FileItem fileInfo = mFileList.get(listPos);
                    if (CommonResource.isFolderType(fileInfo.getType())) {
                        setItemAsOfflinePosition(listPos, (byte) 2, false);
                    }
                    // The offline lookup key is the concatenation of the server unique id, NAS
                    // uid, NAS user id, target path and name, with no separators.
                    String path = fileInfo.getServerUniqueId() + mServer.getNASUid() + mServer.getNasUserId() + fileInfo.getTargetPath() + fileInfo.getName();
                    selectedFiles.add(path);
                }
                querySelectedOfflineItem(selectedFiles, mServer, currentPath);
            } else {
                cleanSelectItemPosition();
            }

            if (mFileListView != null) {
                mFileListView.selectAll(mIsSelectAll);
            }
            int selectCount = getSelectItemCount();
            selectCountChanged(selectCount);
        }
    };

    private View.OnClickListener pickModeFromMultiSelectEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            pickModeClickProcess(true, false);

        }
    };
    private QBU_FolderViewListener.OnItemLongClickListener mOnItemLongClickListener = new QBU_FolderViewListener.OnItemLongClickListener() {
        @Override

        public void onItemLongClick(int index, Object object) {
            // Long press does nothing at the root (path of length 0 or 1) and inside a team
            // folder.
            if (currentPath != null && currentPath.length() > 1) {
                FolderInfo folderInfo = CommonResource.getCurrentFolderInfo();
                if (folderInfo != null && CommonResource.FOLDER_TYPE_QSYNC_TEAM.equals(folderInfo.getFolderType())) {
                    return;
                }

                // Only a non-null item that is not a team folder is passed with true as the second
                // argument.
                if (object == null) {
                    pickModeClickProcess(false, false);
                } else {
                    FileItem info = (FileItem) object;
                    if (CommonResource.FOLDER_TYPE_QSYNC_TEAM.equals(info.getType())) {
                        pickModeClickProcess(false, false);
                    } else {
                        pickModeClickProcess(false, true);
                    }
                }
            }
        }
    };

    @Deprecated
    private View.OnClickListener backEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // A missing view or input manager ends in finishing the activity.
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(
                            ((EditText) mRootView.findViewById(R.id.filter_edit)).getWindowToken(), 0);
                }
                mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            } catch (NullPointerException e) {
                mActivity.finish();
            }
        }
    };

    private View.OnClickListener homeEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The keyboard is hidden before the activity finishes.
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(((EditText) mRootView.findViewById(R.id.filter_edit)).getWindowToken(), 0);
            }

            mActivity.finish();
            stopLoadingThumbnail();
        }
    };

    private View.OnClickListener searchEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                RelativeLayout subLayout = (RelativeLayout) mRootView.findViewById(R.id.filterLayout);
                if (subLayout.getVisibility() == View.VISIBLE) {
                    setFilterLayoutEnable(false);
                } else {
                    setFilterLayoutEnable(true);
                }
            } catch (NullPointerException e) {
                mActivity.finish();
            }
        }
    };

    private View.OnClickListener multiEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                    noNetworkHandler.removeMessages(0);
                    noNetworkHandler.sendEmptyMessageDelayed(0, 1000);
                    return;
                }
                // Tag 4 toggles the upper menu instead of starting an operation.
                int type = (Integer) v.getTag();
                if (type == 4) {
                    updateUpperMenuStatus();
                    return;
                }
                type = (Integer) v.getTag();
                // run() is called directly, so the operation runs on the caller's thread before
                // onClick returns.
                new MultiEventThread(type).run();
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    };

    private Handler mMultiDownloadInitializeFinishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Once the multi-download setup reports back, its thread reference is dropped and
                // the list returns to single pick.
                multiDownloadInitialThread = null;
            } catch (Exception e) {
                DebugLog.log(e);
            }
            resetToSinglePickMode();
        }
    };

    AdapterView.OnItemClickListener onUpdateItemCheckedStatusEvent = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

            if (arg1 != null) {
                ViewHolder holder = (ViewHolder) arg1.getTag();
                holder.cBox.toggle();
            }
            OfflineFileInfoDatabaseManager dbManager = OfflineFileInfoDatabaseManager.getInstance();
            FileItem item = mFileList.get(position);
            boolean isFileInOfflineList = false;
            // Without a server, the offline lookup runs with null ids.
            if (mServer != null) {
                isFileInOfflineList = dbManager.queryFileExist(mServer.getUniqueID(), mServer.getNASUid(), mServer.getNasUserId(), item.getTargetPath(), item.getName());
            } else {
                isFileInOfflineList = dbManager.queryFileExist(null, null, null, item.getTargetPath(), item.getName());
            }
            // The caller encodes the checked state in the id argument: a value above 0 marks the
            // row (byte 1), anything else unmarks it (byte 0). The mark also records whether the
            // file is already in the offline database.
            setItemAsOfflinePosition(position, (arg3 > 0) ? ((byte) 1) : ((byte) 0), isFileInOfflineList);
            if (arg3 > 0) {
                setSelectItemPosition(position);
            } else {
                removeSelectItemPosition(position);
            }
            int selectCount = getSelectItemCount();
            selectCountChanged(selectCount);
        }// onItemClick


    };

    AdapterView.OnItemClickListener singleEvent = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            int ItemCheckID = 0;
            cancelOfflineRefresh();
            ShowHideUpperMene(View.GONE);
            LayoutInflater li = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = li.inflate(R.layout.hd_reading_progressbar, null);
            dialog = new Dialog(mActivity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(v);

            fileIcon = (ImageView) dialog.findViewById(R.id.read_file_icon);
            fileName = (TextView) dialog.findViewById(R.id.read_file_name);
            progress = (ProgressBar) dialog.findViewById(R.id.read_file_progress);
            cancelBtn = (Button) dialog.findViewById(R.id.read_btn_cancel);
            // A new progress dialog is built on every tap, even for folders that never show it.
            // Cancel stops the download, interrupts the open thread and deletes the partial temp
            // file for currentFile.
            progress.setMax(100);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadFlag = false;
                    ListController.isloading = false;
                    File target = FileController.getTempDirectoryFile(currentFile.getName());
                    if (null != openThread) {
                        openThread.interrupt();
                    }
                    openThread = null;
                    target.delete();
                    dialog.dismiss();
                }
            });

            // ItemCheckID is always 0 here, so listPosition equals position.
            int listPosition = position + ItemCheckID;

            if (mFileList != null) {
                if (listPosition >= mFileList.size()) {
                    return;
                }

                FileItem currentItem = mFileList.get(listPosition);
                String type = currentItem.getType();

                // display folder
                if (currentItem != null) {
                    // Sync, team and share-root folders each have their own entry routine, and
                    // this handler stops once that routine has been called.
                    if (type.equals(CommonResource.FOLDER_TYPE_QSYNC)) {
                        enteringQsyncFolder(currentItem);
                        return;
                    } else if (type.equals(CommonResource.FOLDER_TYPE_QSYNC_TEAM)) {
                        enteringTeamFolder(currentItem);
                        return;
                    } else if (type.equals(CommonResource.FOLDER_TYPE_SHARE_FOLDER)) {
                        enteringRootFolder(currentItem);
                        return;
                    } else {
                        if (!currentItem.isFolderType()) {
                            boolean hasReadPermission = DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);
                            // When storage permission is missing, this tap only triggers the
                            // request and returns. If the permission is granted, the same position
                            // is clicked again; hasReadPermission was captured as false, so the
                            // retry happens exactly once.
                            DynamicPermissionManager.getInstance().checkAllStoragePermission(mActivity, 200, new QBU_DynamicPermissionCallback() {
                                @Override
                                public void onPermissionsGranted() {
                                    // The re-click passes null views and id 0, which this handler
                                    // never reads.
                                    if (hasReadPermission == false) {
                                        singleEvent.onItemClick(null, null, position, 0);
                                        SyncFileManager.getInstance(mActivity).prepareFileObserverThread("NasFileListFragment@4");
                                    }
                                }

                                @Override
                                public void onPermissionsDenied(ArrayList<Integer> arrayList) {
                                    Toast.makeText(mActivity, getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_LONG).show();
                                }
                            });
                            if (hasReadPermission == false) {
                                return;
                            }
                        }
                        // Every file that reaches this point becomes currentFile. The thread is
                        // only created here; it runs later through startOpenThread(). It runs only
                        // while downloadFlag is true. It sends message 1 when a local offline copy
                        // exists and 0 when the file was downloaded. dismissDialog relies on that
                        // value.
                        currentFile = currentItem;
                        openThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                QCL_Server server = mServer;
                                if (downloadFlag == true) {
                                    updateProgress();
                                    int isOfflineFile = OfflineFileInfoDatabaseManager.getInstance().queryFileExist(server.getUniqueID(), server.getNASUid(), server.getNasUserId(), currentFile.getTargetPath(), currentFile.getName()) ? 1 : 0;
                                    if (isOfflineFile == 1) {
                                        FileItem lcoalfileInfo = SyncProcessHelper.getInstance(mActivity).getOfflineFileInfo(currentFile.getTargetPath(), currentFile.getName(), mServer);
                                        downloadFile = new File(lcoalfileInfo.getDownloadDestPath(), lcoalfileInfo.getName());
                                    } else {
                                        downloadFile = ListController.downloadFilefromServer(mActivity, session, currentFile);
                                    }
                                    if (downloadFile != null) {
                                        dismissDialog.sendEmptyMessage(isOfflineFile);
                                    } else {
                                        ListController.isloading = false;
                                        if (null != openThread) {
                                            openThread.interrupt();
                                        }
                                        dialog.dismiss();
                                    }

                                } else {
                                    ListController.isloading = false;
                                    if (null != openThread) {
                                        openThread.interrupt();
                                    }
                                    dialog.dismiss();
                                }
                            }
                        });
                    }
                }
                // In content-pick mode, media and documents are not played. They are downloaded
                // and handed back to the caller by dismissDialog. Free space and the size limit
                // are checked first.
                if (SystemConfig.ACTION_GET_CONTENT == 1) {
                    if (type.equals(CommonResource.AUDIO_TYPE) || type.equals(CommonResource.PHOTO_TYPE) || type.equals(CommonResource.VIDEO_TYPE) || type.equals(CommonResource.DOCUMENT_TYPE)) {
                        if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                            noNetworkHandler.removeMessages(0);
                            noNetworkHandler.sendEmptyMessageDelayed(0, 1000);
                            return;
                        }
                        if (!CommonResource.hasAvailableSize(mActivity, currentFile.getName(), currentFile.getSize())) {
                            return;
                        }
                        if (CommonResource.isFileSizeOverLimitation(mActivity, currentFile)) {
                            return;
                        }
                        startOpenThread();
                        return;
                    }
                }

                if (CommonResource.isFolderType(type)) {
                    // Items from search results carry their full search path, so the folder stack
                    // is rebuilt from it before the item is pushed. Example: "/a/b" becomes ["/a",
                    // "/b"]; the empty segment before the leading slash is skipped.
                    if (currentItem.getSearchPath() != null && currentItem.getSearchPath().length() > 0) {
                        mLinkedCurrentFolderPath.clear();
                        String[] searchPathAry = currentItem.getSearchPath().split("/");
                        for (int i = 0; i < searchPathAry.length; i++) {
                            if (searchPathAry[i].length() > 0) {

                                mLinkedCurrentFolderPath.add(new FolderInfo("/" + searchPathAry[i]));
                            }
                        }
                    }
                    // Items inside team folders are pushed with the parent path resolved through
                    // TeamFolderManager. Sub-folder items also store their title and type, so the
                    // later lookup can load them with mode 4.
                    if (currentItem.getTargetPath().contains("/.Qtf_TeamFolder")) {
                        String folderPath = SyncUtils.formatDir(currentItem.getTargetPath());
                        folderPath = TeamFolderManager.getValidCurrentPath(folderPath);
                        folderPath = FilenameUtils.getFullPathNoEndSeparator(folderPath);
                        if (currentItem.getType().equals(CommonResource.FOLDER_TYPE_QSYNC_TEAM_SUB)) {
                            mLinkedCurrentFolderPath.add(new FolderInfo("/" + folderPath, "/" + currentItem.getTitle(), CommonResource.FOLDER_TYPE_QSYNC_TEAM_SUB));
                        } else {
                            mLinkedCurrentFolderPath.add(new FolderInfo("/" + currentItem.getName()));
                        }
                    } else {
                        mLinkedCurrentFolderPath.add(new FolderInfo("/" + currentItem.getName()));
                    }

                    // Opening a folder always restarts paging at the first block of 500 rows and
                    // drops any saved scroll position.
                    CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
                    showStart = 0;
                    showCount = 500;
                    resumePosition = -1;
                    if (CommonResource.isFolderTypeOnList(type)) {
                        getFileListThread(0);
                    } else if (type.equals(CommonResource.FOLDER_TYPE_QSYNC_TEAM_SUB)) {
                        getFileListThread(4);
                    }
                } else if (type.equals(CommonResource.AUDIO_TYPE) && (Build.VERSION.SDK_INT > 10 || !session.getSSL().equals("https://"))) {
                    if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                        noNetworkHandler.removeMessages(0);
                        noNetworkHandler.sendEmptyMessageDelayed(0, 1000);
                        return;
                    }
                    if (CommonResource.checkFileSupportStreaming(currentItem)) {
                        // When casting has to be connected by hand and is not connected yet, the
                        // item is remembered and playback waits for the cast-process dialog.
                        if (mConnectCastManually) {
                            if (!mCastManager.isApplicationConnected()) {
                                currentFile = currentItem;
                                showWaitCastProcessDlg(CommonResource.AUDIO_TYPE);
                                return;
                            }
                        }
                        checkAudioNotificationIsEnable();
                    } else {
                        streamingAudioWithOtherApps();
                    }
                } else if (type.equals(CommonResource.PHOTO_TYPE)) {
                    if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                        noNetworkHandler.removeMessages(0);
                        noNetworkHandler.sendEmptyMessageDelayed(0, 1000);
                        return;
                    }
                    ArrayList<FileItem> photoList = ListController.getPhotoList(mFileList);
                    PhotoPlayerActivity.setPhotoList(photoList, currentItem);
                    String activityUID = "";
                    QCL_Server server = ((IServer) mActivity).getServer();
                    if (server != null) {
                        activityUID = server.getUniqueID();
                    } else if (session != null && session.getServer() != null) {
                        activityUID = session.getServer().getUniqueID();
                    }
                    if (mPhotoPlayerManager != null) {
                        mPhotoPlayerManager.playbackSongList(photoList, currentFile, mCastManager.isApplicationConnected(), activityUID, 1);
                    }

                    if (mConnectCastManually) {
                        if (!mCastManager.isApplicationConnected()) {
                            showWaitCastProcessDlg(CommonResource.PHOTO_TYPE);
                            return;
                        }
                    }
                    gotoPhotoPlayer();
                } else if (type.equals(CommonResource.VIDEO_TYPE)) {
                    if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                        noNetworkHandler.removeMessages(0);
                        noNetworkHandler.sendEmptyMessageDelayed(0, 1000);
                        return;
                    }
                    // Firmware older than 3.8.0 is not streamed. The user is offered
                    // download-and-open instead.
                    if (!QCL_FirmwareParserUtil.validNASFWversion("3.8.0", session.getFirmwareVersion())) {
                        showConfirmDownloadAndOpenDialog();
                        return;
                    }
                    // The viewer URL is derived from the download URL. Example:
                    // "...?func=download&..." becomes "...?func=get_viewer&...".
                    String videoReplaceHttpPath = currentItem.getPath().replace("func=download", "func=get_viewer");
                    currentItem.setHttpPath(videoReplaceHttpPath);
                    VideoPlayerActivity.setVideoFile(currentItem, session);
                    if (CommonResource.checkFileSupportStreaming(currentItem)) {
                        try {
                            Intent intent = new Intent();
                            String transcodeHttpPath = CommonResource.getTranscodingFilePath(currentItem, SystemConfig.VIDEO_QUALITY_RULE);

                            Uri mFileUri = Uri.parse(transcodeHttpPath);
                            // currentFile is the same object as currentItem at this point, because
                            // it was assigned above for every non-folder item.
                            currentFile.setHttpPath(transcodeHttpPath);

                            if (mConnectCastManually) {
                                if (!mCastManager.isApplicationConnected()) {
                                    currentFile = currentItem;
                                    showWaitCastProcessDlg(CommonResource.VIDEO_TYPE);
                                    return;
                                }
                            }

                            CommonResource.startOnlineVideoStreamingProcess(mActivity, session, currentFile);
                        } catch (Exception e) {
                            DebugLog.log(e);
                            if (e.getMessage().contains("No Activity found to handle Intent")) {
                                Toast.makeText(mActivity, getString(R.string.str_please_check_you_have_appropriate_video_player), Toast.LENGTH_LONG).show();
                            }
                            DebugLog.logE("error: " + e.getMessage());
                        }
                    } else {
                        startOpenThread();
                    }
                } else {
                    if (currentItem.getType().equals(CommonResource.DOCUMENT_TYPE)) {
                        if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                            noNetworkHandler.removeMessages(0);
                            noNetworkHandler.sendEmptyMessageDelayed(0, 1000);
                            return;
                        }
                        startOpenThread();
                    } else {

                        if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                            noNetworkHandler.removeMessages(0);
                            noNetworkHandler.sendEmptyMessageDelayed(0, 1000);
                            return;
                        }
                        // Generic files are downloaded before opening, so free space and the size
                        // limit are checked. Documents skip both checks.
                        if (!CommonResource.hasAvailableSize(mActivity, currentFile.getName(), currentFile.getSize())) {
                            return;
                        }
                        if (CommonResource.isFileSizeOverLimitation(mActivity, currentFile)) {
                            return;
                        }
                        startOpenThread();
                    }
                }
            }
        }// onItemClick

    };

    private final int ACTIVITY_RESULT_VCARD = 200;
    private QCL_File contactsImportFile = null;
    /**
     * The bundle carries "result". On success it also carries "filePath"; on failure it carries
     * "code" and "message". Returning false lets the Handler's own handleMessage run afterwards.
     */
    Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            if (msg != null) {
                final Bundle bundle = msg.getData();
                final boolean result = bundle.getBoolean("result");
                if (result) {
                    final String filePath = bundle.getString("filePath");

                    if (contactsImportFile != null) {
                        contactsImportFile = null;
                    }

                    contactsImportFile = new QCL_File(mActivity, filePath);
                    // An empty export means there is nothing to import. The file is deleted and
                    // only a notice is shown.
                    if (contactsImportFile.length() == 0) { // test whether
                        // the file need
                        // to be import
                        // or not
                        contactsImportFile.delete();

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.no_need_to_import_contact);
                        builder.setPositiveButton(R.string.ok, null);
                        builder.setCancelable(false);
                        builder.show();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(QCL_Uri.parse("file://" + filePath, getContext(), intent), "text/x-vcard");
                        // The file is opened as text/x-vcard, and its result comes back under
                        // ACTIVITY_RESULT_VCARD.
                        startActivityForResult(intent, ACTIVITY_RESULT_VCARD);
                    }

                } else {
                    final int code = bundle.getInt("code");
                    final String message = bundle.getString("message");
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Error code " + code + "\n" + message);
                    builder.setPositiveButton(R.string.ok, null);
                    builder.setCancelable(false);
                    builder.show();
                }
            }
            return false;
        }
    };

    /**
     * Read by the open thread: the download runs only while this is true. Cancel and dismissDialog
     * set it back to false.
     */
    boolean downloadFlag = false;

    File downloadFile = null;

    private Handler dismissDialog = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            downloadFlag = false;
            ListController.isloading = false;
            // In pick mode the file's URI is returned as the activity result and the activity
            // finishes. Otherwise the file is opened with ACTION_VIEW, using the MIME type derived
            // from its name.
            if (SystemConfig.ACTION_GET_CONTENT == 1) {
                Intent resultIntent = new Intent();
                Bundle bundle = new Bundle();
                resultIntent.putExtras(bundle);
                if (downloadFile != null) {
                    resultIntent.setData(QCL_Uri.fromFile(downloadFile, getContext(), resultIntent));
                }
                mActivity.setResult(Activity.RESULT_OK, resultIntent);
                if (null != openThread) {
                    openThread.interrupt();
                }

                progress.setProgress(100);
                dialog.dismiss();
                mActivity.finish();

            } else {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri fileUri = QCL_Uri.fromFile(downloadFile, getContext(), intent);
                String type = mMimeTypes.getMimeType(downloadFile.getName());
                intent.setDataAndType(fileUri, type);
                try {
                    startActivity(intent);
                    // A message value of 0 means the file was just downloaded rather than taken
                    // from the offline copy. Only then is a document also registered with
                    // openWithOtherAPP.
                    if (msg.what == 0) {
                        if (currentFile.getType().equals(CommonResource.DOCUMENT_TYPE)) {
                            UploadDocumentTypeFile.getInstance().openWithOtherAPP(mActivity, downloadFile, type);
                        }
                    }
                } catch (ActivityNotFoundException e) {
                    // If no installed app handles the MIME type, the user gets a toast and the
                    // dialog is still dismissed below.
                    Toast.makeText(mActivity, R.string.application_not_available, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
                if (null != openThread) {
                    openThread.interrupt();
                }

                progress.setProgress(100);
                dialog.dismiss();

            }
        }
    };

    public Handler noNetworkHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
        }
    };

    public Handler serverRequestFailedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mActivity == null) {
                return;
            }

            // Exceptions without a message are ignored. When present, the server "response" string
            // is appended to the text shown and logged.
            Exception e = (Exception) msg.obj;
            if (e != null && e.getMessage() != null) {
                try {
                    String errorMsg = mActivity.getString(R.string.error_generic) + e.getMessage();
                    Bundle data = msg.getData();
                    if (data != null) {
                        String response = data.getString("response");
                        if (response != null) {
                            errorMsg += " response: " + response;
                        }
                    }
                    ConfigDebugToast.show(mActivity, errorMsg, Toast.LENGTH_LONG);
                    DebugLog.log(errorMsg);

                } catch (Exception exp) {
                    DebugLog.log("Exception: " + exp.toString());
                }
            }
        }
    };

    public Handler pathExistsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(mActivity, mActivity.getString(R.string.str_file_exists), Toast.LENGTH_LONG).show();
        }
    };

    public Handler mQuotaLimitExceededHandler = new Handler() {

        public void handleMessage(Message msg) {
            Toast.makeText(mActivity, getString(R.string.quota_limit_exceeded), Toast.LENGTH_LONG).show();
        }
    };

    public Handler mReadDeleableHandler = new Handler() {

        public void handleMessage(Message msg) {
            Toast.makeText(mActivity, getString(R.string.you_do_not_have_the_correct_permission_storage_full), Toast.LENGTH_LONG).show();
        }
    };

    private Handler progressHandler = new Handler();

    private Runnable update_progress = new Runnable() {
        public void run() {
            updateProgress();
        }
    };

    private View.OnClickListener pathEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String path;
            int handleID = v.getId();
            // Tapping the root crumb empties the stack and is then handled like the first crumb.
            // "/".split("/") yields an empty array, so nothing further is removed.
            if (handleID != R.id.RootPath) {
                path = CommonResource.getCurrentFolderDisplayPath();
            } else {
                handleID = R.id.CurrentPath;
                mLinkedCurrentFolderPath.clear();
                path = "";
            }
            path = SyncUtils.ReplaceQsync(path);
            if (path == null || path.length() <= 0) {
                path = "/";
            }
            String[] pathArray = path.split("/");

            if (currentPickMode != null) {
                resetToSinglePickMode();
            }

            resumePosition = -1;
            int[] id = {
                    R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4
            };
            int index;
            for (index = 0; index < 4; index++) {
                if (handleID == id[index]) {
                    break;
                }
            }
            if (index >= 4) {
                return;
            }

            // The crumbs show at most the last four levels, and CurrentPath4 is the current one.
            // Example: a display path of "/a/b" splits into ["", "a", "b"]. Tapping CurrentPath
            // pops both entries and goes to the root. Tapping CurrentPath2 keeps "/a". Tapping
            // CurrentPath3 returns early because it is already the current folder.
            try {
                if (4 >= pathArray.length) {
                    index = index + 1;
                    if (index == pathArray.length) {
                        return;
                    }
                    for (int i = index; i < pathArray.length; i++) {
                        mLinkedCurrentFolderPath.removeLast();
                    }

                } else {
                    // For deeper paths this removes 3 - index entries. Example: at "/a/b/c/d/e",
                    // tapping CurrentPath2 (index 1) removes two entries and lands on "/a/b/c".
                    // Running out of entries is tolerated.
                    try {
                        for (int i = 4; i > index + 1; i--) {
                            mLinkedCurrentFolderPath.removeLast();
                        }
                    } catch (NoSuchElementException e) {

                    }
                }
            } catch (Exception e) {

            }
            CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
            showStart = 0;
            showCount = 500;
            cacheCount = 0;
            resumePosition = -1;
            if (mLinkedCurrentFolderPath.size() > 0) {
                FolderInfo folderInfo = CommonResource.getCurrentFolderInfo();
                String folderType = folderInfo != null ? folderInfo.getFolderType() : null;
                if (CommonResource.FOLDER_TYPE_QSYNC_TEAM.equals(folderType)) {
                    getFileListThread(3);
                } else {
                    getFileListThread(0);
                }
            } else {
                getFileListThread(0);
            }
        }
    };

    private int currentFirstVisibleItem = 0;
    private int currentVisibleItemCount = 0;
    private int currentTotalItemCount = 0;

    private AbsListView.OnScrollListener scrollEvent = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            currentFirstVisibleItem = firstVisibleItem;
            currentVisibleItemCount = visibleItemCount;
            currentTotalItemCount = totalItemCount;
            if (firstVisibleItem > 0) {
                // The saved position is one past the first visible row. -1 means the list is at
                // the top and there is nothing to restore.
                resumePosition = firstVisibleItem + 1;
            } else {
                resumePosition = -1;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE) {
                // Loading more starts when scrolling stops with the last row visible and the
                // server reported more items than the list holds.
                if (((currentFirstVisibleItem + currentVisibleItemCount) >= currentTotalItemCount)) {
                    if (totalItem > 0 && totalItem > currentTotalItemCount) {
                        moreEvent.onClick(null);
                    }
                }
            }
        }
    };
    private AbsListView.OnScrollListener scrollEventGetPos = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (firstVisibleItem > 0) {
                resumePosition = firstVisibleItem + 1;
            } else {
                resumePosition = -1;
            }
        }
    };


    public Handler showDMClistHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                // arg1 is 1 for a multi-selection and 0 for the single currentFile. obj holds the
                // media type as "photo", "video" or "audio".
                final int multi_flag = msg.arg1;
                final String mediatype;
                mediatype = msg.obj.toString();
                String menuTitle = getActivity().getResources().getString(R.string.streaming_to);
                // With no render devices, currentFile is cleared so nothing remains queued for
                // streaming.
                if (mRenderDeviceList.size() == 0) {
                    currentFile = null;
                    QBU_DialogManagerV2.showMessageDialog(getActivity(), menuTitle, mActivity.getResources().getString(R.string.no_support_device));
                } else {
                    ArrayList<HashMap<String, Object>> checkItems = new ArrayList<HashMap<String, Object>>();
                    for (int i = 0; i < mRenderDeviceList.size(); i++) {
                        String avName = mRenderDeviceList.get(i).getDeviceName();
                        HashMap<String, Object> hashItem = new HashMap<String, Object>();
                        hashItem.put("item_master_info", avName);
                        checkItems.add(hashItem);
                    }
                    QBU_DialogManagerV2.showMultiItemDialog(getActivity(), menuTitle, checkItems, false, false, null, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            QBU_DialogMgr.getInstance().closeDialog();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            QBU_UtilViewHolder utilViewHolder = (QBU_UtilViewHolder) view.getTag();
                            // If the row has no holder tag, the first device is used.
                            int index = 0;
                            if (utilViewHolder != null)
                                index = utilViewHolder.position;
                            QBU_DialogMgr.getInstance().closeDialog();
                            QCL_RenderDeviceInfo renderDeviceInfo = (QCL_RenderDeviceInfo) mRenderDeviceList.get(index);
                            OutputDeviceInfo tmp = new OutputDeviceInfo();
                            tmp.setRenderDeviceID(renderDeviceInfo.getDeviceID());
                            tmp.setRenderDeviceName(renderDeviceInfo.getDeviceName());
                            String outputDeviceName = renderDeviceInfo.getBaseDeviceType();
                            tmp.setRenderDeviceType(outputDeviceName);
                            int deviceType = 0;
                            // The base device type string chooses the output mode passed to
                            // switchOutputMode. Unmatched types keep 0.
                            if (outputDeviceName.equalsIgnoreCase("Nas dlna device")) {
                                deviceType = 2;
                            } else if (outputDeviceName.equalsIgnoreCase("Nas Airplay device")) {
                                deviceType = 3;
                            } else if (outputDeviceName.equalsIgnoreCase("Nas chromecast device")) {
                                deviceType = 6;
                            }
                            if (multi_flag == 1) {
                                resetToSinglePickMode();
                            }
                            ArrayList<FileItem> multiMediaListItems = new ArrayList<FileItem>();
                            if (multi_flag == 0) {
                                selectMediaItem.clear();
                                selectMediaItem.add(currentFile);
                            }
                            multiMediaListItems.addAll(selectMediaItem);
                            MediaPlayerManager mediaPlayerManager = null;
                            if (mediatype.equals("photo")) {
                                mediaPlayerManager = mPhotoPlayerManager;
                            } else if (mediatype.equals("video")) {
                                mediaPlayerManager = mVideoPlayerManager;
                            } else if (mediatype.equals("audio")) {
                                mediaPlayerManager = mAudioPlayerManager;
                            }
                            // The player is stopped, its queue is cleared and its output is
                            // switched before the new items are queued and the first one plays.
                            // Afterwards the player screen opens in DMC view mode.
                            if (mediaPlayerManager != null) {
                                mediaPlayerManager.stop();
                                mediaPlayerManager.setCurrentPlaybackFileType(0);
                                mediaPlayerManager.clearNowPlayingList();
                                mMultiZoneManager.setOutputDeviceInfo(tmp);
                                mediaPlayerManager.switchOutputMode(deviceType, tmp, -1);
                                mediaPlayerManager.addToNowPlayingList(null, multiMediaListItems, null, false);
                                mediaPlayerManager.play((FileItem) multiMediaListItems.get(0), 0);
                            }
                            QCL_Server server = ((IServer) mActivity).getServer();
                            if (mediatype.equals("photo")) {
                                Intent intent = new Intent();
                                intent.putExtra("server", server);
                                intent.putExtra("session", session);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putExtra("dmcviewmode", true);
                                intent.setClass(mActivity, PhotoPlayerActivity.class);
                                startActivity(intent);
                            } else if (mediatype.equals("video")) {
                                Intent intent = new Intent();
                                intent.putExtra("server", server);
                                intent.putExtra("session", session);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putExtra("dmcviewmode", true);
                                intent.setClass(mActivity, VideoPlayerActivity.class);
                                startActivity(intent);
                            } else if (mediatype.equals("audio")) {
                                Intent intent = new Intent();
                                intent.setClass(mActivity, AudioPlayerActivity.class);
                                intent.putExtra("server", server);
                                intent.putExtra("session", session);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putExtra("issameaudio", false);
                                intent.putExtra("dmcviewmode", true);

                                startActivity(intent);
                            }

                        }
                    });

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Request codes used when starting the video players and transcode settings for a result.
     */
    private final int REQUEST_STREAMING_VIDEO_PLAYER = 0;
    private final int REQUEST_STREAMING_EXTERNAL_PLAYER = 1;
    private final int REQUEST_DOWNLOAD_FILE_VIDEO_PLAYER = 2;
    private final int REQUEST_VIDEO_TRANSCODE_SETTINGS = 3;

    /**
     * Both team-folder callbacks post 1 to mLoadingHandler when preparing, and 2 on completion or
     * cancel. mLoadingHandler must be non-null before either task runs.
     */
    public NasFileListFragment() {
        mOperationTaskIsShareFolderCanBeSharedCallback = new TeamFolderOperationTaskCallback() {
            @Override
            public void onPreparing() {
                mLoadingHandler.sendEmptyMessage(1);
            }

            @Override
            public void onCompleted(TeamFolderOperationTaskResult result) {
                mLoadingHandler.sendEmptyMessage(2);
                int errorCode = result.getTeamFolderInfo().getResponseStatus();
                String folderPath = result.getTeamFolderInfo().getFolderPath();
                // If the share check succeeds with status 0 or -6, the folder's share info is
                // fetched and handled by mOperationTaskCallback. Statuses -12, -13 and -14 get
                // their own messages; any other status gets the generic failure text.
                if (result.getActionResult() == 0) {
                    if (errorCode == -6 || errorCode == 0) {

                        TeamFolderOperationTaskParam params = new TeamFolderOperationTaskParam.Builder()
                                .setFolderPath(folderPath)
                                .build();
                        mOperationTask = new TeamFolderOperationAsyncTask(mTaskInitInfo, params, mOperationTaskCallback);
                        mOperationTask.execute(TeamFolderOperationTaskDefineValue.ActionCode.GET_SHARE_FOLDER_INFO);
                    } else {
                        switch (errorCode) {
                            case -12:
                                String strShareResult = mActivity.getString(R.string.share_team_folder_not_an_accept_team_folder, folderPath);
                                QCL_HelperUtil.toastMessage(mActivity, strShareResult, Toast.LENGTH_SHORT);
                                break;
                            case -13:
                                strShareResult = mActivity.getString(R.string.share_team_folder_whose_parent_folder_shared, folderPath);
                                QCL_HelperUtil.toastMessage(mActivity, strShareResult, Toast.LENGTH_SHORT);
                                break;
                            case -14:
                                strShareResult = mActivity.getString(R.string.share_team_folder_whose_sub_folder_shared, folderPath);
                                QCL_HelperUtil.toastMessage(mActivity, strShareResult, Toast.LENGTH_SHORT);
                                break;
                            default:
                                strShareResult = mActivity.getString(R.string.updating_team_folder_failed, folderPath);
                                QCL_HelperUtil.toastMessage(mActivity, strShareResult, Toast.LENGTH_SHORT);
                                break;
                        }
                    }
                } else if (result.getActionResult() == -17) {
                    String strShareResult = mActivity.getString(R.string.share_folder_not_existed, folderPath);
                    QCL_HelperUtil.toastMessage(mActivity, strShareResult, Toast.LENGTH_SHORT);
                }

            }

            @Override
            public void onCancelled() {
                mLoadingHandler.sendEmptyMessage(2);
            }
        };

        mOperationTaskCallback = new TeamFolderOperationTaskCallback() {
            @Override
            public void onPreparing() {
                mLoadingHandler.sendEmptyMessage(1);
            }

            @Override
            public void onCompleted(TeamFolderOperationTaskResult result) {
                mLoadingHandler.sendEmptyMessage(2);
                String folderPath = result.getTeamFolderInfo().getFolderPath();
                if (result.getActionResult() == 0) {
                    String shareId = result.getTeamFolderInfo().getShareFolderInfo().getShare_id();
                    DebugToast.show(mActivity, "(debug) shareId:" + shareId, Toast.LENGTH_LONG);
                    // A missing share id (null, empty or "---") opens the share-to-user setup. An
                    // existing share opens member editing only when its qbox type is 4; other
                    // types do nothing.
                    if (shareId == null || shareId.equals("") || shareId.equals("---")) {
                        Intent intent = new Intent();
                        Bundle b = new Bundle();
                        b.putString("share_folder_path", folderPath);
                        intent.putExtras(b);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setClass(mActivity, ShareToUserSettingActivity.class);
                        intent.putExtra("server", mServer);
                        startActivity(intent);
                    } else {
                        int result_type = result.getTeamFolderInfo().getShareFolderInfo().getQbox_type();
                        if (result_type == 4) {
                            Intent intent = new Intent();
                            Bundle b = new Bundle();
                            b.putString("share_folder_path", folderPath);
                            b.putString("share_id", shareId);
                            intent.putExtras(b);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.setClass(mActivity, ModifyShareMemberSettingActivity.class);
                            intent.putExtra("server", mServer);
                            startActivity(intent);
                        }
                    }
                } else if (result.getActionResult() == -17) {
                    String strShareResult = mActivity.getString(R.string.share_folder_not_existed, folderPath);
                    QCL_HelperUtil.toastMessage(mActivity, strShareResult, Toast.LENGTH_SHORT);
                }

            }

            @Override
            public void onCancelled() {
                mLoadingHandler.sendEmptyMessage(2);
            }
        };
    }

}
