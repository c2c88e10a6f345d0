package com.zendavel.qsyncpro.nasfilelist;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.common.backgroundtask.StatusUpdateListener;
import com.zendavel.qsyncpro.common.component.FolderInfo;
import com.zendavel.qsyncpro.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.mediaplayer.component.AudioPlayerService;
import com.zendavel.qsyncpro.operation.OperationTaskInitInfo;
import com.zendavel.qsyncpro.teamfolder.TeamFolderOperationAsyncTask;
import com.zendavel.qsyncpro.teamfolder.TeamFolderOperationTaskCallback;
import com.zendavel.qsyncpro.transferstatus.TransferManager;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderViewListener;
import com.lanmetro.common.library.sdcard.QCL_File;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import org.talraren.filemanager.util.MimeTypes;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.os.Build;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonFunctions;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.ConfigDebugToast;
import com.zendavel.qsyncpro.common.DynamicPermissionManager;
import com.zendavel.qsyncpro.common.backgroundtask.BackgroundTask;
import com.zendavel.qsyncpro.common.backgroundtask.impl.BackgroundDeleteTask;
import com.zendavel.qsyncpro.common.viewholder.ViewHolder;
import com.zendavel.qsyncpro.controller.FileController;
import com.zendavel.qsyncpro.controller.NasDaemonTaskState;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;
import com.zendavel.qsyncpro.globalsettings.GlobalSettingsActivity;
import com.zendavel.qsyncpro.mediaplayer.AudioPlayerActivity;
import com.zendavel.qsyncpro.mediaplayer.MediaPlayerManager;
import com.zendavel.qsyncpro.mediaplayer.PhotoPlayerActivity;
import com.zendavel.qsyncpro.mediaplayer.VideoPlayerActivity;
import com.zendavel.qsyncpro.multimediadevicelist.MultiMediaDeviceActivity;
import com.zendavel.qsyncpro.multizone.OutputDeviceInfo;
import com.zendavel.qsyncpro.teamfolder.ModifyShareMemberSettingActivity;
import com.zendavel.qsyncpro.teamfolder.ShareToUserSettingActivity;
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
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.multizone.QCL_RenderDeviceInfo;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.DebugToast;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import org.apache.commons.io.FilenameUtils;
import android.content.SharedPreferences;
import android.widget.GridView;
import android.widget.ListView;
import com.zendavel.qsyncpro.Interface.IDrawerSetInfo;
import com.zendavel.qsyncpro.QsyncApplication;
import de.greenrobot.event.EventBus;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import android.widget.ArrayAdapter;
import com.zendavel.qsyncpro.controller.FileUploadController;
import com.zendavel.qsyncpro.uploadfile.component.CameraConfigurationManager;
import android.content.res.XmlResourceParser;
import android.util.Log;
import com.zendavel.qsyncpro.common.component.SearchViewExt;
import com.zendavel.qsyncpro.common.util.MultiIconUtil;
import com.zendavel.qsyncpro.globalsettings.ChooseFolderWithPermission;
import com.zendavel.qsyncpro.transferstatus.TransferStatusCenterActivity;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue;
import java.io.IOException;
import org.talraren.filemanager.util.MimeTypeParser;
import org.xmlpull.v1.XmlPullParserException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.WindowManager;
import com.zendavel.qsyncpro.common.util.CacheParse;
import com.zendavel.qsyncpro.filedetail.FileDetailDownloadFile;
import com.zendavel.qsyncpro.sharelinksetting.ShareLinkSettingExActivity;
import com.zendavel.qsyncpro.transferstatus.TransferTaskParam;
import com.zendavel.qsyncpro.unzipsettings.UnzipSettingsActivity;
import com.zendavel.qsyncpro.uploadfile.UploadFolderSelectorActivity;
import com.zendavel.qsyncpro.zipsettings.ZipSettingsActivity;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import com.zendavel.qsyncpro.common.backgroundtask.impl.BackgroundVideoTranscodeTask;
import com.zendavel.qsyncpro.common.util.NotificationUtil;
import com.zendavel.qsyncpro.commonModule.CommonDrawerActivity;
import com.zendavel.qsyncpro.multizone.MultiZoneUtil;
import com.zendavel.qsyncpro.videotranscodesettings.VideoTranscodeSettingsActivity;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_MessageEvent;
import com.zendavel.qsyncpro.backgroundtask.BackgroundTaskListActivity;
import com.zendavel.qsyncpro.transferstatus.SessionManager;
import java.util.Iterator;
import com.zendavel.qsyncpro.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qsyncpro.controller.AuthController;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsyncpro.transferstatus.TransferExTask;
import com.google.android.gms.cast.CastDevice;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;

/**
 * Of the adapter listener methods implemented here, only onFileInfoClick does work, by forwarding
 * to the CommonDrawerActivity host. onFileItemClick does nothing and onFileItemLongClick returns
 * false, because item taps and long presses reach this fragment through the callbacks that init()
 * registers on the folder view.
 */
public class NasFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener
{
    /**
     * Registered by registerEjectBroadcastEvent in onResume and removed by
     * unregisterEjectBroadcastEvent in onPause. Both run on a worker thread and act only when the
     * session is an isToGoBox admin session.
     */
    private EjectBroadcast ejectBroadcast = new EjectBroadcast();

    /**
     * Receiver for the "eject_storage" broadcast action, registered through the IntentFilter built
     * in registerEjectBroadcastEvent.
     */
    private class EjectBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentStorage;
            Bundle intentBundle = intent.getExtras();
            intentStorage = intentBundle.getString("storage");
        }
    }


    /**
     * Selection state of the list. In MODE_SINGLE_PICK a tap opens the item through singleEvent.
     * MODE_MULTI_PICK shows the ActionMode, and taps then go to the callback registered with
     * setOnItemClickInMultipleModeCallbackListener. pickModeClickProcess flips between the two
     * states and resetToSinglePickMode forces the single one.
     */
    private enum PickMode
    {
        MODE_SINGLE_PICK,
        MODE_MULTI_PICK,
    }

    private static String Tag = "[NasFileListFragment] --->";
    private static final int CHILD_TAG = 1;
    private static final int ROOT_TAG = 0;
    /**
     * Start index of the next page request. It is static, so every instance shares it. moreEvent
     * sets it to the number of loaded items, for example 500 after one full page, and each
     * navigation or refresh resets it to 0.
     */
    public static int showStart = 0; //Flag of Start load file index
    /**
     * Page size handed to ListController.getFileListInFolder as the count argument. It is static
     * and shared. Navigation and refresh paths write the literal 500 back into it, which is the
     * same figure as DEFAULT_SHOW_ITEM_COUNT.
     */
    public static int showCount = 500; //support display count
    /**
     * Static counter exposed through setCacheCount and getCacheCount. A refresh and a breadcrumb
     * navigation both reset it to 0.
     */
    public static int cacheCount = 0;
    private static final int DEFAULT_SHOW_ITEM_COUNT = 500;
    private static final int DEFAULT_SHOW_MORE_ITEM_COUNT = 500;

    public static final String INTENT_KEY_CURRENT_FOLDER_PATH	= "current_folder_path";

    /**
     * Last progress percentage that updateProgress read from ListController.getProgress and pushed
     * into the dialog's progress bar.
     */
    int temp;
    /**
     * Header text showing the folder and file counts. When the server reports more items than are
     * loaded, updateFileListLayout turns it into a focusable "more" link bound to moreEvent.
     */
    private TextView mNumberofFiles = null;
    private ViewGroup listViewLayout = null;
    private RelativeLayout noticeTextViewLayout = null;
    /**
     * Path levels such as "/Public" and "/photos" taken from a BROWSE_FOLDER intent in init(). The
     * first listing is always of the root. BackgroundOperationTask.onPostExecute then copies these
     * levels into mLinkedCurrentFolderPath, clears this list and lists that folder, so the replay
     * happens only once.
     */
    private LinkedList<String> mQgetDownloadFolderPath = new LinkedList<String>();
    //chromecast
    private ArrayList<FileItem> selectMediaItem = new ArrayList<FileItem>();
    /**
     * Cast manager obtained from QsyncApplication in onCreate. Whether its application is
     * connected decides if a media tap must first wait in showWaitCastProcessDlg.
     */
    private ChromeCastManager mCastManager = null;
    /**
     * Static scroll position to restore. The scroll listeners store firstVisibleItem + 1 once the
     * list is scrolled past the top (first visible row 10 gives 11) and -1 at the top. Navigation
     * resets it to -1.
     */
    public static int resumePosition = -1;
    /**
     * Set by ProgressDlgOnKeyListener when a key is pressed on the cast wait dialog.
     * BaseChromecastListener.onRemoteMediaInvoke then skips the pending open and clears the flag
     * for the next attempt.
     */
    private boolean mCancelClickItemCastProcess = false;
    /**
     * Progress dialog that singleEvent builds anew on each tap and that startOpenThread shows.
     * fileName, fileIcon, cancelBtn and progress are views inside it and are reassigned together
     * with it.
     */
    private Dialog dialog;
    private TextView fileName;
    /**
     * Item being opened, streamed or cast. singleEvent sets it just before building openThread.
     * The cast key listener, an empty device list and a cancelled device fetch reset it to null.
     * gotoPhotoPlayer and gotoAudioPlayer return at once while it is null.
     */
    private FileItem currentFile;
    private ImageView fileIcon;
    private Button cancelBtn;
    private ProgressBar progress;
    /**
     * Set by GetDMCListProgressDlgOnKeyListener. The device-list worker in showDMCListDlg checks
     * it after the fetch; if it is set, the worker clears it, forgets currentFile and drops the
     * result instead of showing the chooser.
     */
    private boolean mCancelClickItemGetDMCListProcess = false;
    private static boolean mRememberSelect = false;
    /**
     * Waiting-dialog handler for the cast wait. showWaitCastProcessDlg sends message 1 when the
     * wait starts, and BaseChromecastListener sends 2 once the cast application is reached.
     */
    private Handler mCastProgressHandler;
    /**
     * Waiting-dialog handler for the render device fetch. Message 1 starts the wait, and the
     * worker in showDMCListDlg sends 2 after the device list has been fetched and the fetch was
     * not cancelled.
     */
    private Handler mGetDMCListProgressHandler;
    /**
     * Extension-to-MIME table that getMimeTypes parses from R.xml.mimetypes during init(). It
     * types the ACTION_VIEW intents for downloaded and streamed files by file name.
     */
    private MimeTypes mMimeTypes;
    private static final int MODE_DELETE_FILE = 0;
    private static final int MODE_COPY_FILE = 1;
    private static final int MODE_MOVE_FILE = 2;
    private static final int MODE_RENAME_FILE = 3;
    private static final int MODE_MULTICOPY_FILE = 4;
    private static final int MODE_MULTIMOVE_FILE = 5;
    private static final int MODE_DOWNLOAD_FILE = 6;
    private static final int MODE_ZIP_FILE = 7;
    private static final int MODE_UNZIP_FILE = 8;
    private static final int MODE_SHARE_LINK_ITEM = 9;
    private static final int MODE_TOGOBOX_SETTINGS = 10;

    private static final int MENU_BACK_TO_SERVER    = 0;
    private static final int MENU_BACK_TO_LOCALFOLDER = 1;
    private static final int MENU_BACK_TO_SETTING = 2;

    /**
     * Action codes that setMultiButton stores as view tags and that MultiEventThread switches on.
     * Both the tags and the switch use the literal numbers, so a change here has to be repeated in
     * both places.
     */
    private static final int MULTI_DEL = 0;
    private static final int MULTI_COPY = 2;
    private static final int MULTI_MOVE = 1;
    private static final int MULTI_MORE = 4;
    private static final int MULTI_DOWNLOAD = 3;
    private static final int MULTI_COMPRESS = 5;
    private static final int MULTI_OFFLINE = 6;
    private static final int MULTI_CANCEL_OFFLINE = 7;
    private static final int MULTI_SHARE_LINK = 8;
    private static final int MULTI_STREAMING_TO = 9;
    /**
     * Download-and-open worker that singleEvent builds for each file tap. Only startOpenThread
     * starts it, after the storage permission check. The cancel button and the failure paths
     * interrupt it, and the cancel button also drops the reference.
     */
    private Thread openThread;
    /**
     * Target URI for the camera capture intents. It is static, so every instance sees the same
     * value. onActivityResult reads it back for request codes 1 (photo) and 2 (video) to find the
     * captured file.
     */
    public static Uri outputFileUri;
    /**
     * Set in init(). backEvent, homeEvent, pickModeClickProcess, setFilterLayoutEnable and the
     * filter key listener dereference it, so none of them may run before init().
     */
    InputMethodManager imm;
    
    /**
     * True while a user-requested list load is pending. When it is set, doListItemsInCurrentPath
     * follows a cached listing with a silent uncached reload. onPostExecute, onCancelled and
     * parseDataFromNas reset it.
     */
    private boolean refreshFlag = false;

    /**
     * True when the shown list came from ListController.search. moreEvent does not page search
     * results. onBackKeyPressed reads the previous value to reload the searched folder instead of
     * going up one level.
     */
    private boolean mAtSearchResult = false;

    /**
     * Upper menu visibility as a View constant; the initial 8 is View.GONE. updateUpperMenuStatus
     * toggles it between VISIBLE and GONE, and ShowHideUpperMene only stores the value.
     */
    private int showUpperMenu = 8;

    /**
     * Snapshot of the current path taken by initViewComponents. It is "/" when
     * mLinkedCurrentFolderPath has no levels and CommonResource.getCurrentFolderPath() otherwise.
     * Long press, menu preparation and back handling compare it with "/" to detect the root.
     */
    private String currentPath = "";
    
    /**
     * One-shot search request. filterEvent, the filter enter key and the search view set
     * filter_key together with FilterList. The listing operation that runs the search clears both,
     * so the next listing is an ordinary folder listing again.
     */
    private String filter_key = "";

    private boolean FilterList = false;
   
    /**
     * True while an open download is under way. openThread downloads only when it is set,
     * updateProgress reschedules itself every 300 ms while it is set, and the cancel button and
     * dismissDialog clear it.
     */
    boolean downloadFlag = false;
    private Handler progressHandler = new Handler();
    /**
     * Last scroll window reported by scrollEvent.onScroll. onScrollStateChanged combines the three
     * values to detect that the last row is on screen.
     */
    private int currentFirstVisibleItem = 0;
    private int currentVisibleItemCount = 0;
    private int currentTotalItemCount = 0;

    /**
     * Created in onCreate for mServer. It queues single and multi-select downloads, and
     * onActivityResult passes it the camera uploads. Each use checks it for null.
     */
    private TransferManager mTransferManager = null;
    /**
     * Total item count reported for the current folder, set through setTotal. When it exceeds the
     * loaded count, the header shows "loaded/total, more" and scrolling to the end calls
     * moreEvent.
     */
    public static int totalItem = 0;
    /**
     * Set when a BROWSE_FOLDER intent carries a folder path. It is volatile because doInBackground
     * reads it on a worker thread to look the server up in the saved list. onPostExecute clears it
     * and offers to add the server when no saved entry matched.
     */
    private volatile boolean mConfirmAddServer = false;
    private AudioPlayerService mAudioPlayerService = null;
    /**
     * Search-mode state. enterSearchMode sets it and exitSearchMode clears it.
     * mCurrentPathStartInSearchMode keeps the folder where the search began, for
     * isKeepInSearchMode.
     */
    private boolean mInSearchMode = false;
    private String mSearchKey = "";
    private String mCurrentPathStartInSearchMode = "";
    /**
     * The list starts in single pick; pickModeClickProcess toggles this value and
     * resetToSinglePickMode forces it back.
     */
    private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;
	private boolean mFirstClickInActionMode = false;
    /**
     * Set when the edit menu item enters selection mode, and cleared in onDestroyActionMode.
     */
    private boolean mMultiSelectFromMenu = false;

    //Get the Device Screen Resolution and form the constant for scale for UI Components
    public double  mScaleH =  SystemConfig.WINDOW_HEIGHT/800.;
    /**
     * Width scale against a 480-pixel reference. The trailing dot makes 480. a double, so the
     * division keeps its fraction, as with mScaleH against 800. A width of 1080 gives 2.25.
     */
    public double mScaleW =  SystemConfig.WINDOW_WIDTH/480.;
    /**
     * Set by the camera permission callbacks in showUploadOptionMenu when a front or back camera
     * exists. It decides whether the capture intent starts or a no-camera warning is shown.
     */
    public boolean mHasCamera = false;

    /**
     * Tracked listing task. getFileListThread cancels the previous one before starting another, so
     * only the newest listing updates the view. Tasks for adding, renaming and deleting are not
     * stored here. onDestroy cancels it.
     */
    public BackgroundOperationTask mBackgroundTask = null;

    /**
     * Set after operations that change the folder, such as rename, delete, move, zip and uploads.
     * onResume then reloads the folder silently without cache and clears the flag.
     */
    private boolean mNeedRefresh = false;
    /**
     * Intent passed in the "Intent" argument. init() reads its action without a null check, so the
     * fragment must be created with that argument.
     */
    private Intent mIntent = null;
    /**
     * The "DoRootList" argument. When it is true, the first load lists the share roots (type 1)
     * instead of the current path (type 0).
     */
    private boolean mDoRootList = true;
    /**
     * Root path last passed to showPath. init() resets it to null when handling a BROWSE_FOLDER
     * intent.
     */
    private String mRootPath = null;
    private SwipeRefreshLayout mRefreshListLayout = null;
    /**
     * Makes the view setup in init() run only once, on the first onStart, after init(ViewGroup)
     * has stored mRootView.
     */
    private boolean mInit = false;
    /**
     * Item count used for menu visibility and for the select-all state in selectCountChanged.
     * onPostExecute updates it only while no ActionMode is open, so the selection count is
     * compared against a stable total.
     */
    private int mFileCount = 0;
    /**
     * Open contextual action bar, non-null only in multi-pick mode. onDestroyActionMode ignores
     * callbacks from any other mode and clears this field last.
     */
    private ActionMode mActionMode = null;
    /**
     * Selection count last passed to selectCountChanged. onPrepareActionMode shows the action
     * items only while it is above 0.
     */
    private int mSelectCount = 0;
    private String mChooseFolder = "";
    /**
     * Context and server for the team-folder tasks, created in onCreate. Every
     * TeamFolderOperationAsyncTask in this class is built with it, so it must exist before any
     * share or unshare starts.
     */
    private OperationTaskInitInfo mTaskInitInfo = null;
    /**
     * Last team-folder task. doUnshareAndDeleteFolder, doIsShareFolderCanBeShared and
     * doGetShareFolderInfoOperation return at once while it is RUNNING, so only one such task runs
     * at a time.
     */
    private TeamFolderOperationAsyncTask mOperationTask = null;
    private boolean isInTeamFolder = false;

    /**
     * Waiting-dialog handler built in onCreate. The team-folder callbacks send 1 in onPreparing
     * and 2 when the task completes or is cancelled.
     */
    private Handler mLoadingHandler = null;
    /**
     * Multi-download worker. MultiEventThread action 3 starts it only when it is not alive.
     * mMultiDownloadInitializeFinishHandler nulls it after a run, so the next download builds a
     * new Thread, since a Java Thread can be started only once.
     */
    private Thread multiDownloadInitialThread = null;

    /**
     * Load-more task. moreEvent starts a new one only when none is RUNNING, so a scroll and a
     * header tap cannot fetch the same page twice.
     */
    private AsyncTask<String, Integer, ArrayList<FileItem>> mLoadMoreTask = null;

    private final String SETTING_TYPE_WIFI = "setupWiFiSecurity";
    private final String SETTING_TYPE_ADMIN_PW = "setupAdminPw";
    /**
     * Set by stopLoadingThumbnail, and only for isToGoBox sessions.
     */
    private boolean stopLoadingThumb = false;
    /**
     * True after the cast listener reports a connected device and false after a disconnect.
     * onResume also clears it when the cast application is not connected. While it is true and the
     * application is not yet connected, media taps wait in showWaitCastProcessDlg.
     */
    protected boolean mConnectCastManually = false;
    /**
     * Registered with the cast manager in onResume and removed again in onPause.
     */
    protected MediaCastListenerImpl mCastListenerImpl = new BaseChromecastListener();
    /**
     * Media type recorded by showWaitCastProcessDlg, so that BaseChromecastListener knows which
     * player to open once casting is ready.
     */
    private String mSelectItemType = "";
    /**
     * Contextual action bar for multi-pick mode. Each item forwards to multiEvent with one of the
     * hidden bottom buttons, so setMultiButton must have tagged those views before the bar is
     * used.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate the menu for the CAB
            MenuInflater inflater = mode.getMenuInflater();
            // The item order of this menu must match the ids array in onPrepareActionMode, which
            // reads items by position.
            inflater.inflate(R.menu.cab_nas_file_list_actions, menu);
            mFirstClickInActionMode = true;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Listed in the same order as the items of cab_nas_file_list_actions. The loop below
            // fetches menu.getItem(i) by position but decides what to do from ids[i], so the two
            // orders must agree.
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
            // Per-row offline marks kept by the base class. Select-all writes 2 for folder rows,
            // so a value of 2 below means that a folder is part of the selection.
            Hashtable<Integer, Byte> itemAsOfflineList = getItemAsOfflinePosition();
            for (int i = 0; i < ids.length; i++) {
                MenuItem item = menu.getItem(i);
                if (ids[i] != R.id.action_select_all) {
                    // Every action except select-all is shown only when at least one row is
                    // selected. With nothing selected, the offline marks are cleared as well.
                    item.setVisible(mSelectCount > 0);
                    if (mSelectCount == 0) {
                        cleanItemAsOfflinePosition();
                    }
                }

                // Streaming-to stays hidden whatever the selection is.
                if (ids[i] == R.id.action_streamingto) {
                    item.setVisible(false);
                }
            }
            boolean isFolderSelected = itemAsOfflineList.containsValue((byte) 2);
            FolderSyncPairManager folderSyncPairManager = FolderSyncPairManager.getInstance(getContext());
            // Offline and cancel-offline are hidden when the folder being shown is the remote side
            // of a folder-sync pair, or when a folder is among the selected rows.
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
            // Each case calls multiEvent with the bottom button whose tag carries the
            // MultiEventThread action: delete 0, move 1, copy 2, compress 5, offline 6, cancel
            // offline 7, share link 8, streaming 9. Select-all toggles through multi_allEvent
            // instead. Exceptions are logged, and returning true marks the click as handled.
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
            // A stale mode, one already replaced by a newer ActionMode, must not reset the
            // selection state of the current one.
            if (mActionMode != mode) {
                return;
            }
            mFirstClickInActionMode = false;
            mMultiSelectFromMenu = false;
            mFileListView.setActionMode(false);
            // When the bar closes while the list is still in multi-pick mode, the pick-mode toggle
            // returns it to single pick. mActionMode is cleared only after that call.
            if (currentPickMode == PickMode.MODE_MULTI_PICK) {
                pickModeFromMultiSelectEvent.onClick(null);
            }
            mActionMode = null;
        }
    };
    /**
     * Pull-to-refresh. The spinner stops at once, and the reload runs through enterRefreshEvent
     * with its own progress dialog.
     */
    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            mRefreshListLayout.setRefreshing(false);
            enterRefreshEvent.onClick(null);
        }
    };
    private ListController.OnFileListInFolderErrorListener mOnFileListInFolderErrorListener = new ListController.OnFileListInFolderErrorListener() {
        @Override
        public void onFileListInFolderError(Exception exception, String path, QBW_CommandResultController errorResponse) {

        }
    };
    /**
     * Registered on BackgroundTaskManager by doMultipleDeletion. It logs the pid, file name,
     * status and percent of each delete task update and ignores null updates and other task types.
     */
    private StatusUpdateListener mDeleteStatusListener = new StatusUpdateListener() {
        @Override
        public void onUpdate(BackgroundTask bgTask) {
            if (bgTask == null) {
                return;
            }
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
    /**
     * Passed to startQuickSync. Each of its four callbacks does nothing here.
     */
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
    /**
     * Moves keyboard focus with the selection. The previously focused child is made non-focusable,
     * and the newly selected row is made focusable and focused.
     */
    AdapterView.OnItemSelectedListener itemListOnItemSelected = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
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
    /**
     * Dialog button listener that finishes the host activity.
     */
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
    /**
     * Reloads the current folder from its first page. The loader depends on the folder type: the
     * team folder root lists accepted team folders (type 3); no folder info means the share root,
     * which is listed without cache and with a progress dialog (type 1); anything else uses the
     * cached standard listing (type 0).
     */
    private View.OnClickListener enterRefreshEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                // Removing a pending message 0 before posting another coalesces repeated taps into
                // one no-network toast, shown a second later. The other handlers in this class
                // follow the same pattern.
                noNetworkHandler.removeMessages(0);
                noNetworkHandler.sendEmptyMessageDelayed(0, 1000);
                refreshFlag = false;
                return;
            }
            // Resetting the paging counters, the scroll restore and the cache count makes the
            // reload start again at the first 500 items.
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
    /**
     * Filter button. The text of filter_edit becomes a one-shot search, which the cached listing
     * operation runs instead of a folder listing.
     */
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
            filter_key = editText.getText().toString();
            getFileListThread(0);
        }
    };
    /**
     * Clears the filter text only; the list is not reloaded.
     */
    private View.OnClickListener searchCancelEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EditText editText = (EditText) mRootView.findViewById(R.id.filter_edit);
            editText.setText("");
        }
    };
    /**
     * Pushes a new AdvancedSearchFragment into the main container of the host, which must be a
     * QBU_Toolbar activity. The advanced-search menu item calls it with a null view.
     */
    private View.OnClickListener advancedSearchCancelEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AdvancedSearchFragment advancedSearchFragment = new AdvancedSearchFragment();
            ((QBU_Toolbar) mActivity).addFragmentToMainContainer(advancedSearchFragment, true);
        }
    };
    /**
     * Loads the next page of the current folder. Search results are not paged, thumbnail loading
     * is stopped, and a new BackgroundGetMoreFileTask starts only when none is running.
     */
    private View.OnClickListener moreEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                noNetworkHandler.removeMessages(0);
                noNetworkHandler.sendEmptyMessageDelayed(0, 1000);
                return;
            }
            if (mAtSearchResult == true) {
                return;
            }
            refreshFlag = true;
            // The next page starts after the items already loaded. With 500 rows shown, the
            // request asks for items from index 500 onwards.
            showStart = mFileList.size();
            stopLoadingThumbnail();
            if (mLoadMoreTask == null || mLoadMoreTask.getStatus() != AsyncTask.Status.RUNNING) {
                mLoadMoreTask = new BackgroundGetMoreFileTask(CommonResource.getCurrentFolderPath(), showStart);
                mLoadMoreTask.execute();
            }
        }
    };
    /**
     * Shows the new-folder dialog. A view tag of 0 means folders cannot be created here and shows
     * a warning; a null view, as sent from the menu, counts as allowed. The EditText is a field so
     * that the OK lambda can read it.
     */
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
            // A view passed here must carry a numeric tag, because parseInt runs on its string
            // form.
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
                                        // The name is checked first for a disallowed leading
                                        // character and then for overall validity. Only a name
                                        // passing both checks is refined and sent as "addFolder"
                                        // to doAddFolderInCurrentPath, which also relists the
                                        // folder.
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
                // Focus is requested now and the soft keyboard 200 ms later, after the dialog has
                // been shown.
                et.requestFocus();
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
    /**
     * Opens the upload source menu, using the same tag convention as enterAddFolderEvent. The
     * folder is saved with commit(), which writes synchronously before the menu is hidden.
     */
    private View.OnClickListener enterUploadEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                noNetworkHandler.removeMessages(0);
                noNetworkHandler.sendEmptyMessageDelayed(0, 1000);
                return;
            }

            int tag = v == null ? 1 : Integer.parseInt(v.getTag().toString());
            if (tag != 0) {
                showUploadOptionMenu();
                // store the upload folder for photo auto upload
                mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE)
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
    /**
     * Opens TransferStatusSummaryActivity after a network check, then hides the upper menu.
     */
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
    /**
     * Toggles the upper menu state through updateUpperMenuStatus.
     */
    private View.OnClickListener enterMoreMenuEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateUpperMenuStatus();
        }
    };
    /**
     * Shows the device option menu built in showAirplayOptionMenu and hides the upper menu.
     */
    private View.OnClickListener enterAirPlayEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showAirplayOptionMenu();

            // need to auto hide menu
            ShowHideUpperMene(View.GONE);
        }
    };
    /**
     * Opens the media device activity with the "DLNA" type and an empty file list, which gives
     * device control without preselected files. The activity takes the list from the static
     * setter, so setFileList must run before startActivity.
     */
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
    /**
     * Opens GlobalSettingsActivity for the current server. FLAG_ACTIVITY_CLEAR_TOP reuses an
     * existing instance in the task and drops the activities above it.
     */
    public View.OnClickListener enterSettingEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            QCL_Server server = ((IServer) mActivity).getServer();
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(mActivity, GlobalSettingsActivity.class);
            intent.putExtra("server", server);
            startActivity(intent);
            ShowHideUpperMene(View.GONE);
        }
    };
    /**
     * Toggles select-all. Selecting marks every row, marks each folder row with offline value 2,
     * and asks querySelectedOfflineItem about each row's offline key; deselecting clears the
     * selection table. The list view and the ActionMode title are then updated from the resulting
     * count.
     */
    private View.OnClickListener multi_allEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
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
                    // The offline lookup key concatenates the server unique id, NAS uid, NAS user
                    // id, target path and name without separators. Ids "S1", "U" and "u" with
                    // "/Public/" and "a.txt" give "S1Uu/Public/a.txt".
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
    /**
     * Flips the pick mode. onDestroyActionMode uses it to leave multi-pick mode when the bar
     * closes.
     */
    private View.OnClickListener pickModeFromMultiSelectEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            pickModeClickProcess(true, false);

        }
    };
    /**
     * A long press starts selection, or ends it in multi-pick mode, since pickModeClickProcess
     * toggles. It is ignored at the root, where currentPath is "/" or empty, and inside the team
     * folder root. A null object, as sent by the edit menu, or a team folder row starts with
     * nothing selected; any other row starts with a count of 1.
     */
    private QBU_FolderViewListener.OnItemLongClickListener mOnItemLongClickListener = new QBU_FolderViewListener.OnItemLongClickListener() {
        @Override

        public void onItemLongClick(int index, Object object) {
            if (currentPath != null && currentPath.length() > 1) {
                FolderInfo folderInfo = CommonResource.getCurrentFolderInfo();
                if (folderInfo != null && CommonResource.FOLDER_TYPE_QSYNC_TEAM.equals(folderInfo.getFolderType())) {
                    return;
                }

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
    /**
     * Deprecated back button handler. It hides the filter keyboard and forwards a back key to the
     * activity. If a view or the input manager is missing, the resulting NullPointerException
     * finishes the activity instead.
     */
    @Deprecated
    private View.OnClickListener backEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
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
    /**
     * Hides the filter keyboard if it is showing, finishes the activity, then stops thumbnail
     * loading.
     */
    private View.OnClickListener homeEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(((EditText) mRootView.findViewById(R.id.filter_edit)).getWindowToken(), 0);
            }

            mActivity.finish();
            stopLoadingThumbnail();
        }
    };
    /**
     * Toggles the filter bar; setFilterLayoutEnable also shows or hides the soft keyboard. A
     * missing layout makes the activity finish.
     */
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
    /**
     * Dispatcher for the bottom-bar buttons and ActionMode items. Tag 4, the more button, toggles
     * the upper menu; any other tag is passed on as a MultiEventThread action.
     */
    private View.OnClickListener multiEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                    noNetworkHandler.removeMessages(0);
                    noNetworkHandler.sendEmptyMessageDelayed(0, 1000);
                    return;
                }
                int type = (Integer) v.getTag();
                if (type == 4) {
                    updateUpperMenuStatus();
                    return;
                }
                type = (Integer) v.getTag();
                // Calling run() instead of start() executes the selection gathering on the calling
                // UI thread. The thread's UI steps still post through runOnUiThread.
                new MultiEventThread(type).run();
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    };
    /**
     * MultiDownloadTaskThread posts here after every selected download is queued. The thread
     * reference is dropped so that the next download builds a new Thread, the loading dialog is
     * dismissed, and the list returns to single pick.
     */
    private Handler mMultiDownloadInitializeFinishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                multiDownloadInitialThread = null;
            } catch (Exception e) {
                DebugLog.log(e);
            }
            CommonResource.dismissLoadingProgressDialog();
            resetToSinglePickMode();
        }
    };
    /**
     * Tap handler for multi-pick mode. The caller passes the new checked state in the id argument,
     * where a value above 0 means selected. The row's checkbox is toggled, its offline mark is set
     * to 1 or 0 together with whether the offline database knows the file, and the selection table
     * and ActionMode title are updated.
     */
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
            if (mServer != null) {
                isFileInOfflineList = dbManager.queryFileExist(mServer.getUniqueID(), mServer.getNASUid(), mServer.getNasUserId(), item.getTargetPath(), item.getName());
            } else {
                isFileInOfflineList = dbManager.queryFileExist(null, null, null, item.getTargetPath(), item.getName());
            }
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
    /**
     * Single-pick tap handler. Special root entries (FOLDER_TYPE_QSYNC, team folder and share
     * folder) navigate at once. Folders rebuild the path and list it. Audio, photo and video go to
     * the players, to casting or to external apps. Documents and other files are downloaded on
     * openThread and opened. In get-content mode, media and documents are downloaded and returned
     * to the caller instead.
     */
    AdapterView.OnItemClickListener singleEvent = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            // ItemCheckID stays 0, so listPosition equals position. The bounds check below guards
            // against a position taken from a list that has since shrunk.
            int ItemCheckID = 0;
            cancelOfflineRefresh();
            ShowHideUpperMene(View.GONE);
            LayoutInflater li = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = li.inflate(R.layout.hd_reading_progressbar, null);
            // A fresh progress dialog is built for each tap. startOpenThread shows it, and
            // dismissDialog or the cancel button closes it.
            dialog = new Dialog(mActivity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(v);

            fileIcon = (ImageView) dialog.findViewById(R.id.read_file_icon);
            fileName = (TextView) dialog.findViewById(R.id.read_file_name);
            progress = (ProgressBar) dialog.findViewById(R.id.read_file_progress);
            cancelBtn = (Button) dialog.findViewById(R.id.read_btn_cancel);
            progress.setMax(100);
            // Cancel stops the open. Both loading flags are cleared, the worker is interrupted and
            // forgotten, and the partial temp file named after currentFile is deleted.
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

            int listPosition = position + ItemCheckID;

            if (mFileList != null) {
                if (listPosition >= mFileList.size()) {
                    return;
                }

                FileItem currentItem = mFileList.get(listPosition);
                String type = currentItem.getType();

                // display folder
                if (currentItem != null) {
                    // Special root entries return right after navigating, so they never reach the
                    // open worker below.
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
                        // Files need storage permission. If it was missing, the grant callback
                        // re-enters singleEvent with the same position and starts the file
                        // observer, and this call returns so that only the re-entry continues. If
                        // the permission was already held, the callback body does nothing and the
                        // tap proceeds.
                        if (!currentItem.isFolderType()) {
                            boolean hasReadPermission = DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);
                            DynamicPermissionManager.getInstance().checkAllStoragePermission(mActivity, 200, new QBU_DynamicPermissionCallback() {
                                @Override
                                public void onPermissionsGranted() {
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
                        currentFile = currentItem;
                        // The worker is built now but started later by startOpenThread. It uses
                        // the local copy when the offline database lists the file and otherwise
                        // downloads the file through ListController. It then sends 1 (offline
                        // copy) or 0 (fresh download) to dismissDialog.
                        openThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                QCL_Server server = mServer;
                                if (downloadFlag == true) {
                                    // Starts the progress loop, which updateProgress keeps alive
                                    // through progressHandler while downloadFlag is set.
                                    updateProgress();
                                    int isOfflineFile = OfflineFileInfoDatabaseManager.getInstance().queryFileExist(server.getUniqueID(), server.getNASUid(), server.getNasUserId(), currentFile.getTargetPath(), currentFile.getName()) ? 1 : 0;
                                    if (isOfflineFile == 1) {
                                        FileItem lcoalfileInfo = SyncProcessHelper.getInstance(mActivity).getOfflineFileInfo(currentFile.getTargetPath(), currentFile.getName(), mServer);
                                        downloadFile = new File(lcoalfileInfo.getDownloadDestPath(), lcoalfileInfo.getName());
                                    } else {
                                        downloadFile = ListController.downloadFilefromServer(mActivity, session, currentFile);
                                    }
                                    // A null file means the download failed. The flags are cleared
                                    // and the dialog closed without opening anything.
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
                // In get-content mode (ACTION_GET_CONTENT equal to 1), media and documents are not
                // played. They are downloaded and returned to the caller by dismissDialog, after
                // checks for network, free space and the size limit.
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
                    // Search results carry the folder they were found in. Its segments first
                    // replace the whole path, so "/Public/docs" becomes the levels "/Public" and
                    // "/docs" before the tapped folder is appended.
                    if (currentItem.getSearchPath() != null && currentItem.getSearchPath().length() > 0) {
                        mLinkedCurrentFolderPath.clear();
                        String[] searchPathAry = currentItem.getSearchPath().split("/");
                        for (int i = 0; i < searchPathAry.length; i++) {
                            if (searchPathAry[i].length() > 0) {

                                mLinkedCurrentFolderPath.add(new FolderInfo("/" + searchPathAry[i]));
                            }
                        }
                    }
                    // Inside a team folder, the parent path is formatted, validated by
                    // TeamFolderManager and stripped of its trailing separator. Team sub folders
                    // use that parent as the real path and the item title as the display name.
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

                    CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
                    showStart = 0;
                    showCount = 500;
                    resumePosition = -1;
                    // Folder types shown on the list load with the standard operation (type 0).
                    // Team sub folders load with type 4, which is OP_TEAM_FOLDER_SUB_LIST in
                    // BackgroundOperationTask.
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
                    // All photos of the list form the viewer playlist, with the tapped photo as
                    // current. The photo player manager starts it with the cast connection state
                    // and the unique id of the host's server, or of the session's server when the
                    // host has none.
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
                        mPhotoPlayerManager.setSession(session);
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
                    // Firmware older than 3.8.0 does not take the streaming path here, so the user
                    // is offered to download and open the video instead.
                    if (!QCL_FirmwareParserUtil.validNASFWversion("3.8.0", session.getFirmwareVersion())) {
                        showConfirmDownloadAndOpenDialog();
                        return;
                    }
                    // The viewer URL differs from the download URL only in the function:
                    // "...func=download..." becomes "...func=get_viewer...".
                    String videoReplaceHttpPath = currentItem.getPath().replace("func=download", "func=get_viewer");
                    currentItem.setHttpPath(videoReplaceHttpPath);
                    VideoPlayerActivity.setVideoFile(currentItem, session);
                    if (CommonResource.checkFileSupportStreaming(currentItem)) {
                        try {
                            Intent intent = new Intent();
                            // Streamable videos get a transcoding URL chosen by
                            // SystemConfig.VIDEO_QUALITY_RULE. currentFile is the same item at
                            // this point, so it carries that URL into the streaming process.
                            String transcodeHttpPath = CommonResource.getTranscodingFilePath(currentItem, SystemConfig.VIDEO_QUALITY_RULE);

                            Uri mFileUri = Uri.parse(transcodeHttpPath);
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
                            // A missing video player shows up as an exception whose message names
                            // the unhandled intent. Only that case is reported to the user; every
                            // exception is logged.
                            if (e.getMessage().contains("No Activity found to handle Intent")) {
                                Toast.makeText(mActivity, getString(R.string.str_please_check_you_have_appropriate_video_player), Toast.LENGTH_LONG).show();
                            }
                            DebugLog.logE("error: " + e.getMessage());
                        }
                    } else {
                        startOpenThread();
                    }
                } else {
                    // Documents skip the free space and size limit checks that other files pass
                    // before the download.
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
    /**
     * Request code for the contacts viewer started by callback. onActivityResult deletes the
     * exported file when the viewer returns.
     */
    private final int ACTIVITY_RESULT_VCARD = 200;
    /**
     * Exported vCard file, kept between the export result and the viewer result so that it can be
     * deleted afterwards.
     */
    private QCL_File contactsImportFile = null;
    /**
     * Handles the result of a contact export. On success an empty file is deleted and the user is
     * told there is nothing to import; otherwise the file is opened as text/x-vcard. On failure
     * the code and message from the bundle are shown. Returning false leaves the message
     * unconsumed, so the Handler's own handleMessage still runs.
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
     * Written by openThread and read by dismissDialog on the main thread. It holds the local
     * offline copy or the downloaded file of currentFile.
     */
    File downloadFile = null;
    /**
     * Runs on the main thread once openThread has a file; msg.what is 1 for an offline copy and 0
     * for a fresh download. In get-content mode the file URI is returned as the activity result
     * and the activity finishes. Otherwise the file is viewed with the MIME type of its name, and
     * a missing viewer app shows a toast.
     */
    private Handler dismissDialog = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            downloadFlag = false;
            ListController.isloading = false;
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
                    // Only freshly downloaded documents (what 0) are also passed, with their MIME
                    // type, to UploadDocumentTypeFile.openWithOtherAPP.
                    if (msg.what == 0) {
                        if (currentFile.getType().equals(CommonResource.DOCUMENT_TYPE)) {
                            UploadDocumentTypeFile.getInstance().openWithOtherAPP(mActivity, downloadFile, type);
                        }
                    }
                } catch (ActivityNotFoundException e) {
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
    /**
     * Shows the no-network toast. Callers post message 0 with a one-second delay after removing
     * any pending one.
     */
    public Handler noNetworkHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Receives request failures from ListController. msg.obj is the Exception, and an optional
     * "response" string in the data is appended, giving "<generic error><message> response:
     * <response>" in a debug-config toast and in the log. Failures whose exception has no message
     * are dropped.
     */
    public Handler serverRequestFailedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mActivity == null) {
                return;
            }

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
    /**
     * Toast for an add-folder request whose name already exists in the folder.
     */
    public Handler pathExistsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(mActivity, mActivity.getString(R.string.str_file_exists), Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Toast for an add-folder result that reports the quota limit.
     */
    public Handler mQuotaLimitExceededHandler = new Handler() {

        public void handleMessage(Message msg) {
            Toast.makeText(mActivity, getString(R.string.quota_limit_exceeded), Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Toast for an add-folder result that reports missing permission or full storage.
     */
    public Handler mReadDeleableHandler = new Handler() {

        public void handleMessage(Message msg) {
            Toast.makeText(mActivity, getString(R.string.you_do_not_have_the_correct_permission_storage_full), Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Runnable that updateProgress posts through progressHandler every 300 ms.
     */
    private Runnable update_progress = new Runnable() {
        public void run() {
            updateProgress();
        }
    };
    /**
     * Breadcrumb click handler. Up to four breadcrumb views show the last four levels of the
     * display path, and the clicked index decides how many trailing levels are dropped; RootPath
     * clears the path. With "/Public/a/b" the views CurrentPath2 to CurrentPath4 read Public, a
     * and b. A click on CurrentPath2 keeps only "/Public", and a click on CurrentPath4 returns
     * because it is already the current folder.
     */
    private View.OnClickListener pathEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String path;
            int handleID = v.getId();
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
            // Splitting keeps the leading empty segment, so "/Public/a/b" gives four elements and
            // "/" gives none.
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

            try {
                // For short paths, breadcrumbs map one to one onto path levels, and every level
                // after the clicked one is removed. An index equal to the array length means the
                // current folder was clicked.
                if (4 >= pathArray.length) {
                    index = index + 1;
                    if (index == pathArray.length) {
                        return;
                    }
                    for (int i = index; i < pathArray.length; i++) {
                        mLinkedCurrentFolderPath.removeLast();
                    }

                } else {
                    // Long paths show only their last four levels, so the number to remove depends
                    // only on the clicked view: CurrentPath removes three, CurrentPath4 none. With
                    // "/a/b/c/d/e", clicking CurrentPath (showing b) leaves "/a/b"; a path with
                    // fewer levels ends the loop early through NoSuchElementException.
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
            // The reload uses the team folder root loader when the new current folder is that
            // root, and the standard loader otherwise. An emptied path lists the root with type 0.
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
    /**
     * Records the resume position and, when scrolling stops with the last row on screen and the
     * server reported more items than the adapter holds, fetches the next page.
     */
    private AbsListView.OnScrollListener scrollEvent = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            currentFirstVisibleItem = firstVisibleItem;
            currentVisibleItemCount = visibleItemCount;
            currentTotalItemCount = totalItemCount;
            if (firstVisibleItem > 0) {
                resumePosition = firstVisibleItem + 1;
            } else {
                resumePosition = -1;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE) {
                // Rows 480 to 499 visible out of 500, with totalItem 1200, give 480 + 20 >= 500,
                // so moreEvent is called.
                if (((currentFirstVisibleItem + currentVisibleItemCount) >= currentTotalItemCount)) {
                    if (totalItem > 0 && totalItem > currentTotalItemCount) {
                        moreEvent.onClick(null);
                    }
                }
            }
        }
    };
    /**
     * Scroll listener that only records the resume position.
     */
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
    /**
     * Shows the render device chooser prepared by showDMCListDlg. arg1 is 1 for a multi-selection
     * stream, and obj is the media type "photo", "video" or "audio". Picking a device maps its
     * base type through the MultiZoneUtil DEVICE_TYPE_ constants to the matching
     * MediaPlayerManager OUTPUT_ value (OUTPUT_LOCAL when none matches), restarts the matching
     * player on that output and opens its player activity in controller view mode.
     */
    public Handler showDMClistHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                final int multi_flag = msg.arg1;
                final String mediatype;
                mediatype = msg.obj.toString();
                String menuTitle = getActivity().getResources().getString(R.string.streaming_to);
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
                            int index = 0;
                            if (utilViewHolder != null)
                                index = utilViewHolder.position;
                            QBU_DialogMgr.getInstance().closeDialog();
                            QCL_RenderDeviceInfo renderDeviceInfo = mRenderDeviceList.get(index);
                            OutputDeviceInfo tmp = new OutputDeviceInfo();
                            tmp.setRenderDeviceID(renderDeviceInfo.getDeviceID());
                            tmp.setRenderDeviceName(renderDeviceInfo.getDeviceName());
                            String outputDeviceName = renderDeviceInfo.getBaseDeviceType();
                            tmp.setRenderDeviceType(outputDeviceName);
                            int deviceType = MediaPlayerManager.OUTPUT_LOCAL;
                            if (outputDeviceName.equalsIgnoreCase(MultiZoneUtil.DEVICE_TYPE_DLNA)) {
                                deviceType = MediaPlayerManager.OUTPUT_DLNA;
                            } else if (outputDeviceName.equalsIgnoreCase(MultiZoneUtil.DEVICE_TYPE_AIRPLAY)) {
                                deviceType = MediaPlayerManager.OUTPUT_AIRPLAY;
                            } else if (outputDeviceName.equalsIgnoreCase(MultiZoneUtil.DEVICE_TYPE_CHROMECAST)) {
                                deviceType = MediaPlayerManager.OUTPUT_NAS_CHROMECAST;
                            }
                            if (multi_flag == 1) {
                                resetToSinglePickMode();
                            }
                            ArrayList<FileItem> multiMediaListItems = new ArrayList<FileItem>();
                            // A single-item stream replaces the selection with currentFile. A
                            // multi-selection stream keeps the items gathered by MultiEventThread
                            // and returns the list to single pick.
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
                            // Order matters. Playback stops and the queue is cleared before the
                            // output is switched; then the new list is queued and its first item
                            // is played from position 0.
                            if (mediaPlayerManager != null) {
                                mediaPlayerManager.stop();
                                mediaPlayerManager.setCurrentPlaybackFileType(0);
                                mediaPlayerManager.clearNowPlayingList();
                                mMultiZoneManager.setOutputDeviceInfo(tmp);
                                mediaPlayerManager.switchOutputMode(deviceType, tmp, -1);
                                mediaPlayerManager.addToNowPlayingList(null, multiMediaListItems, null, false);
                                mediaPlayerManager.play(multiMediaListItems.get(0), 0);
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
    private final int REQUEST_STREAMING_VIDEO_PLAYER = 0;
    private final int REQUEST_STREAMING_EXTERNAL_PLAYER = 1;
    private final int REQUEST_DOWNLOAD_FILE_VIDEO_PLAYER = 2;
    private final int REQUEST_VIDEO_TRANSCODE_SETTINGS = 3;
    private TeamFolderOperationTaskCallback mOperationTaskIsShareFolderCanBeSharedCallback;
    private TeamFolderOperationTaskCallback mOperationTaskCallback;

    /**
     * Builds the two team-folder callbacks. The share-check callback chains into a
     * GET_SHARE_FOLDER_INFO task that uses mOperationTaskCallback, which opens the share screens.
     * Both drive mLoadingHandler and use mTaskInitInfo, so onCreate must have run before either is
     * used.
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
                if (result.getActionResult() == 0) {
                    // Response status 0 or -6 lets sharing proceed. Each of the other listed
                    // statuses picks its own toast, and any unlisted status gets the generic
                    // failure toast.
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
                    // A null, empty or "---" share id means the folder is not shared yet, so the
                    // share setup screen opens. A shared folder of qbox type 4 opens member
                    // editing, and other types do nothing.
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


    /**
     * Reads the arguments (the "DoRootList" lookup assumes they are present) and caches the host
     * activity and its server; the host must implement IServer. It creates one MediaPlayerManager
     * per media kind, and builds the transfer manager, team-folder task info and loading handler
     * that later steps rely on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        mIntent = arguments == null ? null : (Intent) arguments.getParcelable("Intent");
        mDoRootList = arguments.getBoolean("DoRootList");

        mActivity = getActivity();
        if( mActivity instanceof IServer ) {
            mServer = ((IServer) mActivity).getServer();
        }
        loadViewType();
        mCastManager = QsyncApplication.getCastManager(mActivity);
        mAudioPlayerManager = MediaPlayerManager.initialize(mActivity,((IServer)mActivity).getServer(),null,"audio");
        mVideoPlayerManager = MediaPlayerManager.initialize(mActivity,((IServer)mActivity).getServer(),null,"video");
        mPhotoPlayerManager = MediaPlayerManager.initialize(mActivity,((IServer)mActivity).getServer(),null,"photo");

        this.setHasOptionsMenu(true);

        checkInitialPage();

        if( EventBus.getDefault() == null ) {
            EventBus.getDefault().register(this);
        }

        mTransferManager = TransferManager.initialize(mActivity, mServer);

        mTaskInitInfo = new OperationTaskInitInfo(mActivity, mServer);

        // Waiting dialog for the team-folder tasks. Its key listener lets every key event through.
        mLoadingHandler = QBU_DialogManagerV2.getWaitingDialogHandler(mActivity, mActivity.getResources().getString(R.string.loading), false, new LoadingHandlerKeyBackListener());
    }

    @Override
    public String getActionBarTitleString()
    {
        return getString(R.string.my_nas);
    }

    /**
     * First setup step, called with the inflated root. It stores mRootView, which init() reads on
     * the first onStart, and attaches the pull-to-refresh listener.
     */
    @Override
    protected boolean init(ViewGroup rootView) {
        mRootView = rootView;
        mRefreshListLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.refresh_swipe_refresh_layout);
        mRefreshListLayout.setOnRefreshListener(mOnRefreshListListener);
        return true;
    }

    /**
     * Detaches this fragment's list item listener from SyncFileManager; onResume attaches it again
     * under the same id.
     */
    @Override
    protected void deinit() {
        SyncFileManager.getInstance(mActivity).setOnNasFileListItemListener(getFragmentUniqueID(), null);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!mInit)
        {
            init();
        }
    }

    /**
     * One-time view setup. It wires the folder view callbacks, filter controls and MIME table,
     * then handles a BROWSE_FOLDER intent and starts the first listing. A BROWSE_FOLDER intent
     * with extras builds a server from them and always begins with an uncached root list.
     * Otherwise DoRootList chooses between the root (type 1) and the current path (type 0).
     */
    private void init()
    {
        mInit = true;
        /*
         * Initialize UI Components
         */
        mListView = (ListView) mRootView.findViewById(R.id.MediaCenterListView);
        mListView.setVisibility(View.GONE);
        mGridView = (GridView) mRootView.findViewById(R.id.MediaCenterGridView);
        initFolderView(mRootView);
        // Tap, long press, multi-mode tap and end-of-data callbacks all route to this fragment's
        // listeners.
        if (mFileListView != null) {
            setDetailInfoType(FileDetailsController.TYPE_NAS_FILE_LIST);
            setOnItemClickCallbackListener(singleEvent);
            setOnItemLongClickCallbackListener(mOnItemLongClickListener);
            setOnItemClickInMultipleModeCallbackListener(onUpdateItemCheckedStatusEvent);
            setOnDataEndReachedCallbackListener(moreEvent);
            mFileListView.setOnCreateContextMenuListener(onCreateContextMenuListener);
        }
        displayFilesByViewType();


        mNumberofFiles = (TextView)mRootView.findViewById(R.id.FileNumbers);

        listViewLayout = (ViewGroup)mRootView.findViewById(R.id.MediaCenterListLayout);
        noticeTextViewLayout = (RelativeLayout)mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
        Button btn = (Button) mRootView.findViewById(R.id.filter_button);
        btn.setOnClickListener(filterEvent);
        btn = (Button) mRootView.findViewById(R.id.button_SearchCancel);
        btn.setOnClickListener(searchCancelEvent);

        EditText filterEdit = (EditText) mRootView.findViewById(R.id.filter_edit);
        filterEdit.setOnKeyListener(new android.view.View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Enter in the filter field runs the same one-shot search as the filter button,
                // after checking for network and that the text is a valid name. Returning true
                // consumes the key; every other key passes through.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    if( QCL_NetworkCheck.networkIsAvailable(getActivity()) == false ){
                        noNetworkHandler.removeMessages(0);
                        noNetworkHandler.sendEmptyMessageDelayed(0, 1000);
                        return false;
                    }
                    if (imm.isActive())
                    {
                        imm.showSoftInput(((EditText) mRootView.findViewById(R.id.filter_edit)), InputMethodManager.SHOW_IMPLICIT);
                    }

                    filter_key = ((EditText) mRootView.findViewById(R.id.filter_edit)).getText().toString();
                    if (!CommonFunctions.validateFileName(filter_key))
                    {
                        QBU_MessageDialog.show(mActivity, R.string.warning, R.string.str_folder_name_is_empty);
                        return false;
                    }
                    FilterList = true;
                    getFileListThread(0);
                    return true;
                }
                else
                {
                    return false;
                }
            }
        });
        showSingleSelectMode();

        if (mCommandResultController == null)
        {
            mCommandResultController = new QBW_CommandResultController();
        }
        getMimeTypes();

        imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // initial list
        boolean addServer = false;
        resumePosition = -1;
        Intent intent = mIntent;
        String action = intent.getAction();
        if ((action != null) && (action.compareTo("com.zendavel.common.intent.action.BROWSE_FOLDER") == 0))
        {
            Bundle bundle = intent.getExtras();
            if (bundle != null)
            {
                String serverId = bundle.getString("server_id");
                String serverName = bundle.getString("server_name");
                String hostName = bundle.getString("server_host");
                String serverPort = bundle.getString("server_port");
                String userName = bundle.getString("username");
                String password = bundle.getString("password");
                String SslStatus = bundle.getString("use_ssl");
                String path = bundle.getString("nas_folder_path");

                QCL_Server qclServer = new QCL_Server();
                qclServer.setID(serverId);
                qclServer.setUniqueID(serverId);
                qclServer.setName(serverName);
                qclServer.setHost(hostName);
                qclServer.setPort(serverPort);
                qclServer.setUsername(userName);
                qclServer.setPassword(password);
                qclServer.setSSL(SslStatus);

                // Only a non-empty folder path switches the drawer to the intent's server and
                // queues path levels. "/Public/photos/" yields "/Public" and "/photos", because
                // empty segments are skipped.
                if (path != null && path.length() > 0)
                {
                    // set Intent Server
                    ((IDrawerSetInfo) mActivity).setServer(qclServer);
                    mServer = qclServer;

                    // Set Intent Path
                    mQgetDownloadFolderPath.clear();
                    String[] line01 = path.split("/");
                    String temp ="";
                    for(int i=0; i<line01.length; i++) {
                        if(line01[i].length() > 0) {
                            temp = "/";
                            temp += line01[i];
                            mQgetDownloadFolderPath.add(temp);
                        }
                    }
                    mConfirmAddServer = true;
                }
                mDoRootList = false;
                addServer = true;
            }
        }

        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
        initViewComponents();
        // Without an intent server, the first listing follows DoRootList. With one, the root is
        // listed first without cache, and the queued path is replayed in onPostExecute.
        if (addServer == false)
        {
            if (mDoRootList)
            {
                getFileListThread(1);
            }
            else
            {
                getFileListThread(0);
            }
        }else {
            mRootPath = null;
            mDoRootList = true;
            mLinkedCurrentFolderPath.clear();
            CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
            getFileListThreadWithoutCache(1, false);
        }
    }

    /**
     * Stops thumbnail loading, removes the eject receiver and detaches the cast listener that
     * onResume attached.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        DebugLog.log("onPause");

        stopLoadingThumbnail();
        unregisterEjectBroadcastEvent();

        if (mCastManager != null)
        {
            mCastManager.removeCastListener(mCastListenerImpl);
        }
    }

    /**
     * Re-attaches the list item and cast listeners and republishes the current list to
     * CommonResource. When mNeedRefresh is set, it reloads silently without cache, using the
     * loader that matches the folder. A NullPointerException sends the user back to login. The
     * early no-network return also skips registering the eject receiver.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        DebugLog.log("onResume");

        try
        {
            SyncFileManager.getInstance(mActivity).setOnNasFileListItemListener(getFragmentUniqueID(), mIOnListItemListener);

            if (mFileList != null && mFileList.size() > 0) {
                CommonResource.setFileList(mFileList);
            }

            if( mCastManager != null ) {
                mCastManager.setCastListener(mCastListenerImpl);
                if( !mCastManager.isApplicationConnected() ) {
                    mConnectCastManually = false;
                }
            }
            if( QCL_NetworkCheck.networkIsAvailable(getActivity()) == false ){
                noNetworkHandler.removeMessages(0);
                noNetworkHandler.sendEmptyMessageDelayed(0, 1000);
                return;
            }
            if( mNeedRefresh ) {
                showStart = 0;
                showCount = 500;
                cacheCount = 0;
                resumePosition = -1;
                String currentPath = CommonResource.getCurrentFolderPath();
                // 0: normal folder, 3: team folder root, 4: inside a team folder
                int folderType = 0;
                if( TeamFolderManager.isTeamFolderRoot(currentPath) ) {
                    folderType = 3;
                }
                else if( TeamFolderManager.isTeamFolderSub(currentPath) ){
                    folderType = 4;
                }
                getFileListThreadWithoutCache(folderType, true);
                mNeedRefresh = false;
            }
            UploadDocumentTypeFile.getInstance().handleUploadDocumentTypeFile(mActivity, ((IServer)mActivity).getServer());

        }catch (NullPointerException e){
            DebugLog.log(e);
            CommonFunctions.backToLogin(mActivity, ((IServer)mActivity).getServer());
        }catch (Exception e){
            DebugLog.log(e);
        }
        registerEjectBroadcastEvent();
    }

    /**
     * Cancels the listing task and removes pending messages from the no-network, request-failure,
     * path-exists, quota and device-chooser handlers, so none of them fires after destruction. An
     * open ActionMode is finished.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        DebugLog.log("onDestroy");

        if( mBackgroundTask != null ){
            mBackgroundTask.cancel(true);
            mBackgroundTask = null;
        }
        cancelOfflineRefresh();

        if( serverRequestFailedHandler != null ){
            serverRequestFailedHandler.removeCallbacksAndMessages(null);
        }

        if( noNetworkHandler != null ){
            noNetworkHandler.removeCallbacksAndMessages(null);
        }

        if( pathExistsHandler != null ){
            pathExistsHandler.removeCallbacksAndMessages(null);
        }

        if( mQuotaLimitExceededHandler != null ){
            mQuotaLimitExceededHandler.removeCallbacksAndMessages(null);
        }

        if( showDMClistHandler != null ){
            showDMClistHandler.removeCallbacksAndMessages(null);
        }

        if( mActionMode != null ) {
            mActionMode.finish();
        }
    }

    /**
     * Inflates the action bar menu, then adds the cast route button and the search view before the
     * base class finishes.
     */
    @Override
    public void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_nas_file_list_actions, menu);
        prepareSearchViewMenuItem(menu);
        super.doCreateOptionsMenu(menu, inflater);
    }

    /**
     * Reloads the current path without cache and with a progress dialog. isNotify becomes the
     * task's refresh-list-only flag.
     */
    @Override
    protected void onListNotifyChanged(boolean isNotify) {
        if( QCL_NetworkCheck.networkIsAvailable(mActivity) == false ){
            noNetworkHandler.removeMessages(0);
            noNetworkHandler.sendEmptyMessageDelayed(0, 1000);
            return;
        }
        getFileListThread(CommonResource.getCurrentFolderPath(), 0, false, false, isNotify);
    }
    @Override
    protected void onListNotifyDataSetChanged() {
        if (mListView != null) {
            mFileListView.notifyDataSetChanged();
        }
    }

    /**
     * Chooses which action bar items are visible. Inside a folder, most items need a non-empty
     * list, sorting needs more than one item, resync is hidden and add-folder is shown; the team
     * folder root hides most of them. At the root only sync, view, sync-again and refresh remain.
     * The two device-menu items are hidden whenever an activity is attached.
     */
    @Override
    public void doPrepareOptionsMenu(Menu menu) {
        if(mActivity == null){
            return;
        }
        if (((IDrawerSetInfo) mActivity).isDrawersOpen()) {
            ((IDrawerSetInfo) mActivity).hideAllMenuItems(menu);
        } else if (mActionMode == null) {
            if (currentPath != null && currentPath.length() > 0 && !currentPath.equals("/")) {
                int[] toggleViewMenuItems = { R.id.action_media_route,  R.id.action_search,
                        R.id.action_view, R.id.action_edit, R.id.action_add_folder,
                        R.id.action_sorting,
                        R.id.action_advance_search,R.id.action_resync};
                int length = toggleViewMenuItems.length;

                boolean isFileListAvailable = mFileList != null && mFileCount > 0;
                SharedPreferences sharedPreferences = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);

                for (int i = 0; i < length; i++) {
                    MenuItem item = menu.findItem(toggleViewMenuItems[i]);
                    if (item != null) {
                        if (toggleViewMenuItems[i] == R.id.action_sorting) {
                            item.setVisible(mFileCount > 1);
                        }
                        else if (toggleViewMenuItems[i] == R.id.action_advance_search) {
                            // Advanced search is hidden for firmware before 4.0.0 or for an
                            // isToGoBox session. Without a session, it keeps its current
                            // visibility.
                            if (null != session &&
                                    (!QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())
                                    || session.isToGoBox())) {
                                item.setVisible(false);
                            }
                        }
                        else if(toggleViewMenuItems[i] == R.id.action_resync){
                            item.setVisible(false);
                        }
                        else if(toggleViewMenuItems[i] == R.id.action_add_folder){
                            item.setVisible(true);
                        }
                        else {
                            item.setVisible(isFileListAvailable);
                            if (toggleViewMenuItems[i] == R.id.action_view) {
                                // List mode shows the module icon and grid mode the list icon.
                                int resID = mListViewType ? R.drawable.qbu_ic_actionbar_view_module : R.drawable.qbu_ic_actionbar_view_list;
                                item.setIcon(resID);
                            }
                        }
                    }
                }

                FolderInfo currentFolderInfo = CommonResource.getCurrentFolderInfo();
                String folderType = null;
                if(currentFolderInfo != null){
                    folderType = currentFolderInfo.getFolderType();
                }
                if(CommonResource.FOLDER_TYPE_QSYNC_TEAM.equals(folderType)){
                    menu.findItem(R.id.action_sorting).setVisible(false);
                    menu.findItem(R.id.action_add_folder).setVisible(false);
                    menu.findItem(R.id.action_edit).setVisible(false);
                    menu.findItem(R.id.action_search).setVisible(false);
                    menu.findItem(R.id.action_advance_search).setVisible(false);
                    menu.findItem(R.id.action_media_route).setVisible(false);
                }
            } else {
                ((IDrawerSetInfo) mActivity).hideAllMenuItems(menu);
                // At the root, the sync, view and sync-again items depend on a non-empty list, and
                // refresh is always shown.
                int[] viewMenuItems = { R.id.action_sync, R.id.action_view, R.id.action_sync_again};
                boolean isCurrentListAvailable = mFileList != null && mFileCount > 0;
                for (int i = 0; i < viewMenuItems.length; i++) {
                    MenuItem item = menu.findItem(viewMenuItems[i]);
                    if (item != null) {
                        item.setVisible(isCurrentListAvailable);
                        if (viewMenuItems[i] == R.id.action_view) {
                            int resID = mListViewType ? R.drawable.qbu_ic_actionbar_view_module : R.drawable.qbu_ic_actionbar_view_list;
                            item.setIcon(resID);
                        }
                    }
                }
                menu.findItem(R.id.action_refresh).setVisible(true);

                if (mMultiZoneManager.isCanShowDeviceOutputMenu()) {
                    if (menu.findItem(R.id.action_select_output_device) != null) {
                        menu.findItem(R.id.action_select_output_device).setVisible(false);
                    }
                }else if (menu.findItem(R.id.action_select_output_device) != null) {
                    menu.findItem(R.id.action_select_output_device).setVisible(false);
                }
            }
        }
        int menuIds[] ={R.id.action_airplay, R.id.action_dlna};
        for(int i =0 ; i < menuIds.length ; ++i)
        {
            MenuItem menuItem = menu.findItem(menuIds[i]);
            if(menuItem != null)
            {
                menuItem.setVisible(false);
            }
        }
        setSyncMenuIcon(menu);
        super.doPrepareOptionsMenu(menu);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        DebugLog.log("onLowMemory");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        DebugLog.log("onSaveInstanceState");
    }

    /**
     * Key listener for the loading dialog built in onCreate.
     */
    private class LoadingHandlerKeyBackListener implements DialogInterface.OnKeyListener {

        // Key events are never consumed here.
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            return false;
        }
    }


    /**
     * Drawer folder selection. Type 4 opens the "/home/.Qsync" level, type 5 the folder given by
     * the item's original path, and null clears to the root; other types are ignored. Selection
     * mode is reset and the folder is listed from its first page.
     */
    public void onFolderClicked(ItemFolderListAdapter.ItemFolderData itemFolderData) {
        if(itemFolderData!=null) {
            // Only folder types 4 and 5 change the current path; others are ignored
            switch (itemFolderData.mType) {
                case 4:
                    mLinkedCurrentFolderPath.clear();
                    mLinkedCurrentFolderPath.add(new FolderInfo("/home/.Qsync"));
                    break;
                case 5:
                    mLinkedCurrentFolderPath.clear();
                    String[] folderNode = itemFolderData.mFileItem.getOriginalPath().split("/");
                    if (itemFolderData.mFileItem != null && itemFolderData.mFileItem.getOriginalPath() != null && !itemFolderData.mFileItem.getOriginalPath().isEmpty()
                            && itemFolderData.mFileItem.getOriginalPath().startsWith(QCL_BoxServerUtil.TAS_DEFAULT_PRE_LOCAL_PATH)) {
                        String originalpath = itemFolderData.mFileItem.getOriginalPath();
                        // For a path that starts with the TAS local prefix, everything before the
                        // first slash at or after index 7 is cut: for a path shaped like
                        // "/prefix1/Public/x", the slash at index 8 is found and "/Public/x" is
                        // kept.
                        int end = itemFolderData.mFileItem.getOriginalPath().indexOf("/", 7);
                        originalpath = itemFolderData.mFileItem.getOriginalPath().substring(end);
                        folderNode = originalpath.split("/");
                    }
                    for (int i = 0; i < folderNode.length; i++) {
                        if (folderNode[i].length() > 0) {
                            mLinkedCurrentFolderPath.add(new FolderInfo("/" + folderNode[i]));
                        }
                    }

                    break;
                default:
                    return;
            }
        }else{
            mLinkedCurrentFolderPath.clear();
        }

        if (currentPickMode != PickMode.MODE_SINGLE_PICK) {
            resetToSinglePickMode();
        }

        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
        showStart = 0;
        showCount = 500;
        resumePosition = -1;
        NasFileListFragment.this.getFileListThread(0);
    }

    /**
     * Rebuilds the current-path snapshot and refreshes the list layout, bottom button tags, filter
     * state and breadcrumbs. It runs before the first listing and after each listing result for
     * the current folder.
     */
    private void initViewComponents() {
        String temp = "";

        for (FolderInfo node : mLinkedCurrentFolderPath) {
            temp = temp + node.getRealName();
        }
        if(temp.equals(""))
            currentPath = "/";
        else
            currentPath = CommonResource.getCurrentFolderPath();

        initListView();
        setMultiButton();
        setEnable();
        setPath();
    }

    /**
     * Cached listing of the current folder. The int becomes the task's operation type: 0 standard,
     * 1 root, 3 team folder root, 4 team sub folder.
     */
    private void getFileListThread(int sortOrder){
        getFileListThread(CommonResource.getCurrentFolderPath(), sortOrder, true, false, false);
    }

    /**
     * Uncached listing. silentMode suppresses the progress dialog, as onResume and the background
     * reload need.
     */
    private void getFileListThreadWithoutCache(int sortOrder, boolean silentMode) {
        getFileListThread(CommonResource.getCurrentFolderPath(), sortOrder, false, silentMode, false);
    }

    /**
     * Cancels any tracked listing task before starting the new one, so an older result cannot
     * overwrite the list. Type 3 runs the team folder root operation whatever isUseCache says;
     * other types run the cached or uncached operation. Type 0 also sets refreshFlag, so a cached
     * listing is followed by a fresh one.
     */
    private void getFileListThread(String searchPath, int sortOrder, boolean isUseCache, boolean silentMode, boolean isNeedAddExtendFolder) {
        if (mBackgroundTask != null) {
            mBackgroundTask.cancel(true);
            mBackgroundTask = null;
            cancelOfflineRefresh();
        }

        mBackgroundTask = new BackgroundOperationTask(searchPath, null, sortOrder, isNeedAddExtendFolder);
        mBackgroundTask.mSilentMode = silentMode;
        if (sortOrder == 3) {
            mBackgroundTask.execute("doListItemsInTeamFolderRoot");
        } else {
            if (sortOrder == 0) {
                refreshFlag = true;
            }

            if (isUseCache)
                mBackgroundTask.execute("doListItemsInCurrentPath");
            else
                mBackgroundTask.execute("doListItemsInCurrentPathNoCache");
        }
    }

    /**
     * Offers to save the server that came with a BROWSE_FOLDER intent. On confirm its modified
     * time is updated and it is added through QBW_ServerController; failures are only logged.
     */
    private void showConfirmAddServerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.appName);
        builder.setMessage(R.string.str_confirm_add_nas);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    QBW_ServerController serverController = new QBW_ServerController(mActivity);
                    QCL_Server server = ((IServer) mActivity).getServer();
                    server.updateModifiedTime();
                    serverController.newServer(server);
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.show();
    }

    /**
     * Used for video on firmware below 3.8.0. Confirming downloads and opens the file through
     * startOpenThread.
     */
    private void showConfirmDownloadAndOpenDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.appName);
        builder.setMessage(R.string.str_confirm_video_download);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    startOpenThread();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.show();
    }

    /**
     * At the root the filter bar is hidden. In both cases the filter cursor is made visible and
     * checkFunctionEnable runs; exceptions are logged.
     */
    private void setEnable() {
        try {
            if (mLinkedCurrentFolderPath.size() > 0) {
                getResources();
            }

            else {
                getResources();
                setFilterLayoutEnable(false);
            }
            EditText filter_edit = (EditText) mRootView.findViewById(R.id.filter_edit);
            filter_edit.setCursorVisible(true);

            checkFunctionEnable();
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Tags the bottom action buttons with the MultiEventThread action numbers. multiEvent reads
     * these tags, so this must run before any button or ActionMode item is used.
     */
    private void setMultiButton() {
        ImageView multi_delete = (ImageView) mRootView.findViewById(R.id.multiDel);
        ImageView multi_copy = (ImageView) mRootView.findViewById(R.id.multiCopy);
        ImageView multi_move = (ImageView) mRootView.findViewById(R.id.multiMove);
        ImageView multi_download = (ImageView) mRootView.findViewById(R.id.multiDownload);

        ImageView imageView_sort_edit_more_button = (ImageView) mRootView.findViewById(R.id.imageView_EditMoreButton);
        ImageView imageView_compress = (ImageView) mRootView.findViewById(R.id.imageView_Compress);
        ImageView imageView_offline = (ImageView) mRootView.findViewById(R.id.imageView_Offline);
        ImageView imageView_cancel_offline = (ImageView) mRootView.findViewById(R.id.imageView_Cancel_Offline);
        ImageView imageView_sharelink = (ImageView) mRootView.findViewById(R.id.imageView_ShareLink);
        ImageView imageView_streamingto = (ImageView) mRootView.findViewById(R.id.imageView_StreamingTo);

        multi_delete.setTag(0);
        multi_copy.setTag(2);
        multi_move.setTag(1);
        multi_download.setTag(3);
        imageView_sort_edit_more_button.setTag(4);
        imageView_compress.setTag(5);
        imageView_offline.setTag(6);
        imageView_cancel_offline.setTag(7);
        imageView_sharelink.setTag(8);
        imageView_streamingto.setTag(9);
    }

    /**
     * Shows the list area and hides the notice area.
     */
    private void initListView() {
        if (listViewLayout != null)
            listViewLayout.setVisibility(View.VISIBLE);
        if (noticeTextViewLayout != null)
            noticeTextViewLayout.setVisibility(View.GONE);
    }

    /**
     * Replaces the list with the "no files or folders" notice.
     */
    private void initNoFileNoticeView() {
        listViewLayout = mRootView.findViewById(R.id.MediaCenterListLayout);
        noticeTextViewLayout = mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);

        if (mFileList != null) {
            mFileList.size();
        }

        TextView textView = (TextView) mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
        textView.setText(R.string.no_files_or_folders);

        if (listViewLayout != null)
            listViewLayout.setVisibility(View.GONE);
        if (noticeTextViewLayout != null)
            noticeTextViewLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the list with the folder-loading error notice, which is shown when a listing
     * returns null without having been cancelled.
     */
    private void initNetworkErrorNoticeView() {
        if (mFileList != null) {
            mFileList.size();
        }

        TextView textView = (TextView) mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
        textView.setText(R.string.str_there_was_an_error_loading_the_current_folder);

        if (listViewLayout != null)
            listViewLayout.setVisibility(View.GONE);
        if (noticeTextViewLayout != null)
            noticeTextViewLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the cancel text instead of the list. The list is made INVISIBLE, so it keeps its
     * space, unlike with the other notices.
     */
    private void initCancelledNoticeView() {
        if (mFileList != null) {
            mFileList.size();
        }

        TextView textView = (TextView) mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
        textView.setText(R.string.cancel);

        listViewLayout.setVisibility(View.INVISIBLE);
        noticeTextViewLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Linear search for a row of the given type and name within the leading run of rows of that
     * type. For [folder A, folder B, file c] with the folder type, "B" gives 1 and "c" gives -1. A
     * miss is logged.
     */
    private int getItemPositionInFileList(ArrayList<FileItem> list, String type, String title) {
        int index = 0;
        boolean found = false;
        for (FileItem item : list) {
            if (type == null && item == null) {
                index = -1;
                break;
            }
            // The search stops at the first item of another type
            if (!item.getType().equals(type)) {
                index = -1;
                break;
            }
            if (item.getName() != null && item.getName().equals(title)) {
                found = true;
                break;
            }
            index++;
        }
        if (!found)
            index = -1;
        if (index == -1)
            DebugLog.log(" - getItemPositionInFileList : " + title + " not found);");
        return index;
    }

    /**
     * Stores the new list and updates the header counts. Only when sortOrder is above 0 does it
     * rebuild the folder view and start the offline refresh; callers pass an item count there, so
     * a count of 0 leaves the view as it is. An empty list changes only mFileList.
     */
    private void setFileList(ArrayList<FileItem> fileList, int sortOrder, boolean isUseCache, boolean silentMode, boolean isNeedAddExtendFolder) {
        mFileList = fileList;
        try {

            if (mFileList != null && mFileList.size() > 0) {
                int folders = 0;
                int files = 0;
                for (FileItem file : mFileList) {
                    if (CommonResource.isFolderType(file.getType())) {
                        folders++;
                    } else {
                        files++;
                    }
                }
                updateFileListLayout(folders, files);

                if(sortOrder>0) {
                    updateFolderView();
                    OfflineItemRefresh(isUseCache, silentMode, isNeedAddExtendFolder);
                }
            }
        } catch (Exception e) {
            DebugLog.log("Exception: " + e.toString());
        }
    }

    /**
     * Builds the header on the UI thread. One folder and three files read "1 folder, 3 files", and
     * a kind with zero items is left out. When totalItem exceeds the loaded rows, the header
     * shows, for example, "500/1200, more" and becomes a focusable link to moreEvent.
     */
    private void updateFileListLayout(final  int folderNumber, final int fileNumber){
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if(mActivity != null && !mActivity.isDestroyed()) {
                    String filenumber = "";
                    if (folderNumber > 0) {
                        filenumber += folderNumber;
                        if (folderNumber > 1) {
                            filenumber += " " + mActivity.getResources().getString(R.string.folders);
                        } else {
                            filenumber += " " + mActivity.getResources().getString(R.string.folder);
                        }
                        if (fileNumber > 0) {
                            filenumber += ", ";
                            filenumber += fileNumber;
                            if (fileNumber > 1) {
                                filenumber += " " + mActivity.getResources().getString(R.string.files);
                            } else {
                                filenumber += " " + mActivity.getResources().getString(R.string.file);
                            }
                        }
                    } else {
                        if (fileNumber > 0) {
                            filenumber += fileNumber;
                            if (fileNumber > 1) {
                                filenumber += " " + mActivity.getResources().getString(R.string.files);
                            } else {
                                filenumber += " " + mActivity.getResources().getString(R.string.file);
                            }
                        }
                    }
                    if (totalItem <= mFileList.size()) {
                        mNumberofFiles.setText(filenumber);
                        mNumberofFiles.setOnClickListener(null);
                        mNumberofFiles.setFocusable(false);
                    } else {
                        mNumberofFiles.setText(String.valueOf(folderNumber + fileNumber) + "/" + String.valueOf(totalItem) + ", " + getString(R.string.menu_more));
                        mNumberofFiles.setOnClickListener(moreEvent);
                        mNumberofFiles.setFocusable(true);
                    }
                    mNumberofFiles.setPadding(0, 10, 0, 0);
                }
            }});
    }

    /**
     * Refills the folder view on the UI thread from mFileList, keeping each row's selection from
     * the selection table, then applies list (1) or grid (0) display mode. The flag named isRoot
     * is true whenever the path has at least one level.
     */
    private void updateFolderView(){
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if(mActivity != null && !mActivity.isDestroyed()) {
                    boolean isRoot;
                    if (CommonResource.getCurrentFolderPathLinkedList().size() > 0) {
                        isRoot = true;
                    } else {
                        isRoot = false;
                    }

                    if (mFileList != null) {
                        mFileListView.dropItemList();
                        int index = 0;
                        for (FileItem file : mFileList) {
                            String type = file.getType();
                            int selectItem = 0;
                            if (getSelectItemPosition(index) != null)
                                selectItem = 1;
                            int isAdd = 0;
                            int hashCode = SystemConfig.getNasFileHashCode(file);
                            // Labels depend on type. FOLDER_TYPE_QSYNC rows get a fixed label, the
                            // team folder entry the accepted team folder string, team sub folders
                            // their title, and share folders their folder path. Other types are
                            // added with 1 as the first argument.
                            if (CommonResource.isFolderTypeOnList(type)) {
                                mFileListView.addItem(isAdd, file.getName(), true, isRoot, file, selectItem > 0, hashCode);
                            } else if (type.equals(CommonResource.FOLDER_TYPE_QSYNC_TEAM_SUB)) {
                                mFileListView.addItem(isAdd, file.getTitle(), false, false, file, selectItem > 0, hashCode);
                            } else if (type.equals(CommonResource.FOLDER_TYPE_QSYNC)) {
                                mFileListView.addItem(isAdd, "Qsync", true, false, false, file, selectItem > 0, hashCode);
                            } else if (type.equals(CommonResource.FOLDER_TYPE_QSYNC_TEAM)) {
                                mFileListView.addItem(isAdd, getString(R.string.accepted_team_folder), false, false, false, file, selectItem > 0, hashCode);
                            } else if (type.equals(CommonResource.FOLDER_TYPE_SHARE_FOLDER)) {
                                mFileListView.addItem(isAdd, file.getFolderPath(), true, isRoot, file, selectItem > 0, hashCode);
                            } else {
                                mFileListView.addItem(1, file.getName(), true, true, file, selectItem > 0, hashCode);
                            }
                            index++;
                        }
                        mFileListView.notifyDataSetChanged();
                    }
                    mFileListView.setDisPlayMode(mListViewType ? 1 : 0);
                }
            }});
    }

    /**
     * Starts the base-class quick sync for the shown list, with the current server and session and
     * the threadless callback.
     */
    private  void OfflineItemRefresh(boolean isUseCache, boolean silentMode, boolean isNeedAddExtendFolder){
        startQuickSync(this.getClass(), true, mAtSearchResult, currentPath, mFileList, true, ((IServer) mActivity).getServer(), session, isNeedAddExtendFolder, isUseCache, silentMode, mThreadCallback);
    }

    /**
     * Maps context menu ids to detail commands for the pressed row: 0 delete (8), 1 copy (6), 2
     * move (7), 3 rename (5), 6 download (3), 7 zip (14), 8 unzip (15), 9 share link (1). Other
     * ids return false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int fileIndex = info.position;
        FileItem fileItem = mFileList.get(fileIndex);
        String fileType = fileItem.getType();
        boolean folderType = CommonResource.isFolderType(fileType);

        // Maps the context menu item id to a file command
        switch (item.getItemId()) {
            case 0:
                doFileDetailCommand(folderType, fileIndex, 8);
                return true;
            case 1:
                doFileDetailCommand(folderType, fileIndex, 6);
                return true;
            case 2:
                doFileDetailCommand(folderType, fileIndex, 7);
                return true;
            case 3:
                doFileDetailCommand(folderType, fileIndex, 5);
                return true;
            case 6:
                doFileDetailCommand(folderType, fileIndex, 3);
                return true;
            case 7:
                doFileDetailCommand(folderType, fileIndex, 14);
                return true;
            case 8:
                doFileDetailCommand(folderType, fileIndex, 15);
                return true;
            case 9:
                doFileDetailCommand(folderType, fileIndex, 1);
                return true;
        }

        return false;
    }

    /**
     * Handles action bar items. Id 2 opens global settings, sync and refresh reload, edit enters
     * selection with nothing preselected unless an ActionMode is already open, and view toggles
     * between list and grid. The superclass result is returned for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        QCL_Server server = ((IServer) mActivity).getServer();

        switch (item.getItemId()) {
            case 2: {
                Intent intent = new Intent();
                intent.setClass(mActivity, GlobalSettingsActivity.class);
                intent.putExtra("server", server);
                startActivity(intent);
                break;
            }
            case R.id.action_sync_again:
            {
                QCL_Server myCloudNasServer = ((IServer)mActivity).getServer();
                FolderSyncPairManager.getInstance(getContext()).startFolderSyncFullScan(myCloudNasServer.getUniqueID(), null);
                break;
            }
            case R.id.action_advance_search: {
                advancedSearchCancelEvent.onClick(null);
                break;
            }
            case R.id.action_sync:
            case R.id.action_refresh: {
                enterRefreshEvent.onClick(null);
                break;
            }
            case R.id.action_airplay: {
                enterAirPlayEvent.onClick(null);
                break;
            }
            case R.id.action_dlna: {
                enterDLNAEvent.onClick(null);
                break;
            }
            case R.id.action_edit: {
                if (mActionMode != null) {
                    break;
                }
                mMultiSelectFromMenu = true;
                View v = new View(mActivity);
                v.setTag(Integer.valueOf(R.id.action_edit));
                // A null object makes the long press start multi-pick mode with no row selected.
                mOnItemLongClickListener.onItemLongClick(0, null);
                break;
            }

            case R.id.action_add_folder: {
                enterAddFolderEvent.onClick(null);
                break;
            }
            case R.id.action_upload: {
                enterUploadEvent.onClick(null);
                break;
            }
            case R.id.action_view: {
                viewTypeChanged(!mListViewType);
                break;
            }
            case R.id.action_sorting:
                showSortingOptionMenu();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean processBackPressed() {
        return  onBackKeyPressed(KeyEvent.KEYCODE_BACK);
    }




    /**
     * Back handling; returns true when the key is consumed. It first leaves search mode and
     * reloads, otherwise leaves multi-pick mode, otherwise goes up one level. The value of
     * mAtSearchResult before this call decides whether the path is popped: after a search, the
     * searched folder is reloaded instead. At the root it returns false so the activity handles
     * back.
     */
    public boolean onBackKeyPressed(int id) {
        boolean needToProcess = mAtSearchResult;
        mAtSearchResult = false;
        if (id == KeyEvent.KEYCODE_BACK) {
            if (isInSearchMode()) {
                exitSearchMode();
                // exitSearchMode has just emptied mSearchKey, so this stores an empty search key
                // for the server.
                setStoredSearchKey(mSearchKey, mServer.getUniqueID());
                View v = new View(mActivity);
                v.setTag(Boolean.valueOf(false));
                enterRefreshEvent.onClick(v);
                return true;
            } else {
                if (currentPickMode == PickMode.MODE_MULTI_PICK) {
                    resetToSinglePickMode();
                    startLoadingThumbnail();
                    return true;
                }

                //reset the flag to default
                showStart = 0;
                showCount = 500;
                cacheCount = 0;
                resumePosition = -1;

                if (!currentPath.equals("/") && !currentPath.equals("")) {
                    resetToSinglePickMode();
                }
            }

            if (mLinkedCurrentFolderPath.size() > 0) {
                FolderInfo currentFolderInfo = CommonResource.getCurrentFolderInfo();

                if (currentFolderInfo != null) {
                    String fileType = currentFolderInfo.getFolderType();
                    refreshFlag = true;
                    // From the FOLDER_TYPE_QSYNC folder, back goes straight to the root list; from
                    // a team sub folder, to the team folder root; otherwise up one level with the
                    // standard loader.
                    if (CommonResource.FOLDER_TYPE_QSYNC.equals(fileType)) {
                        mLinkedCurrentFolderPath.clear();
                        getFileListThread(1);
                    } else if (CommonResource.FOLDER_TYPE_QSYNC_TEAM_SUB.equals(fileType)) {
                        if (!needToProcess)
                            mLinkedCurrentFolderPath.removeLast();
                        getFileListThread(3);
                    } else {
                        if (!needToProcess)
                            mLinkedCurrentFolderPath.removeLast();
                        getFileListThread(0);
                    }
                    CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
                }
                return true;
            } else {
                cancelOfflineRefresh();
            }
        }

        return false;
    }



    /**
     * Persists a changed sort type and direction in "qsync_preferences", which every listing
     * operation reads, then reloads. An unchanged choice does nothing.
     */
    @Override
    protected void sortingTypeChanged(int oldSortType, int oldSortDirection, int newSortType, int newSortDriection) {
        if (oldSortType == newSortType && oldSortDirection == newSortDriection)
            return;
        SharedPreferences sp = mActivity.getSharedPreferences("qsync_preferences", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("file_list_sorting_type", newSortType);
        editor.putInt("file_list_sorting_direction", newSortDriection);
        editor.commit();
        View v = new View(mActivity);
        v.setTag(Boolean.valueOf(false));
        enterRefreshEvent.onClick(v);
    }

    /**
     * Upload source menu: gallery (request 3), camera photo (request 1), camera video (request 2)
     * and file picker (request 3). The camera options check permission request codes 200 and 130
     * first. When storage permission was not held before, the rest of the handler is skipped and
     * the grant callback starts the file observer.
     */
    private void showUploadOptionMenu() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, android.R.layout.select_dialog_item);
        adapter.add(getResources().getString(R.string.select_dialog_upload_photo));
        adapter.add(getResources().getString(R.string.select_dialog_upload_camera));
        adapter.add(getResources().getString(R.string.select_dialog_upload_video_camera));
        adapter.add(getResources().getString(R.string.str_from_the_sd_card));

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                QCL_Server SelServer = ((IServer) mActivity).getServer();
                ArrayList<Integer> permissionCodes = new ArrayList<Integer>(){{
                    add(200);
                    add(130);
                }};
                switch (which) {
                    case 0:
                        // The gallery needs mounted external storage; without it a warning is
                        // shown.
                        if (CommonResource.isExternalStorageExist()) {
                            Intent intent = new Intent();
                            intent.setClass(mActivity, UploadPhotoGalleryActivity.class);
                            intent.putExtra("server", SelServer);
                            startActivityForResult(intent, 3);
                        } else {
                            new AlertDialog.Builder(mActivity)
                                    .setCancelable(false)
                                    .setTitle(R.string.warning)
                                    .setMessage(R.string.noExternalStorageMounted)
                                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create().show();
                        }
                        break;
                    case 1:
                        boolean isGranted = DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);
                        DynamicPermissionManager.getInstance().checkPermission(
                                NasFileListFragment.this,
                                permissionCodes,
                                new QBU_DynamicPermissionCallback(){
                                    @Override
                                    public void onPermissionsGranted() {
                                        try {
                                            // The camera is probed only after permission is
                                            // granted. A probe failure shows a toast and leaves
                                            // mHasCamera as it was.
                                            mHasCamera = (CameraConfigurationManager.checkFrontFacingCameraExist() || CameraConfigurationManager.checkBackFacingCameraExist());
                                        } catch (Exception ex) {
                                            DebugLog.log(ex);
                                            Toast.makeText(mActivity, R.string.connectCameraFail, Toast.LENGTH_SHORT).show();
                                        }
                                        if (mHasCamera) {
                                            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                                            // The capture is written to a file prepared for the
                                            // session. onActivityResult request 1 uploads it to
                                            // the current folder.
                                            outputFileUri = QCL_Uri.fromFile(FileUploadController.getCameraUploadFile(session, mActivity), mActivity, cameraIntent);
                                            cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, outputFileUri);
                                            startActivityForResult(cameraIntent, 1);
                                        } else {
                                            new AlertDialog.Builder(mActivity)
                                                    .setCancelable(false)
                                                    .setTitle(R.string.warning)
                                                    .setMessage(R.string.no_camera_device)
                                                    .setPositiveButton(mActivity.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    }).create().show();
                                        }
                                        if(!isGranted){
                                            SyncFileManager.getInstance(mActivity).prepareFileObserverThread("NasFileListFragment@1");
                                        }
                                    }
                                    @Override
                                    public void onPermissionsDenied(ArrayList<Integer> deniedList) {
                                        Toast.makeText( mActivity, getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_LONG ).show();
                                    }
                                });

                        if(!isGranted){
                            return;
                        }
                        break;
                    case 2:
                        boolean isGranted2 = DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);
                        DynamicPermissionManager.getInstance().checkPermission(
                                NasFileListFragment.this,
                                permissionCodes,
                                new QBU_DynamicPermissionCallback(){
                                    @Override
                                    public void onPermissionsGranted() {
                                        try {
                                            mHasCamera = (CameraConfigurationManager.checkFrontFacingCameraExist() || CameraConfigurationManager.checkBackFacingCameraExist());
                                        } catch (Exception ex) {
                                            DebugLog.log(ex);
                                            Toast.makeText(mActivity, R.string.connectCameraFail, Toast.LENGTH_SHORT).show();
                                        }

                                        if (mHasCamera) {
                                            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
                                            outputFileUri = QCL_Uri.fromFile(FileUploadController.getVideoCameraUploadFile(session, mActivity), mActivity, cameraIntent);
                                            cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, outputFileUri);
                                            startActivityForResult(cameraIntent, 2);
                                        } else {
                                            new AlertDialog.Builder(mActivity)
                                                    .setCancelable(false)
                                                    .setTitle(R.string.warning)
                                                    .setMessage(R.string.no_camera_device)
                                                    .setPositiveButton(mActivity.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    }).create().show();
                                        }
                                        if(!isGranted2){
                                            SyncFileManager.getInstance(mActivity).prepareFileObserverThread("NasFileListFragment@2");
                                        }
                                    }

                                    @Override
                                    public void onPermissionsDenied(ArrayList<Integer> deniedList) {
                                        Toast.makeText( mActivity, getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_LONG ).show();
                                    }
                                });

                        if(!isGranted2){
                            return;
                        }
                        break;
                    case 3:
                        boolean isGrantedgallery = DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);
                        DynamicPermissionManager.getInstance().checkAllStoragePermission(
                                mActivity,
                                200,
                                new QBU_DynamicPermissionCallback(){
                                    @Override
                                    public void onPermissionsGranted() {
                                        Intent intent = new Intent();
                                        intent.setClass(mActivity, UploadFilesActivity.class);
                                        intent.putExtra("MODE", 1);
                                        intent.putExtra("server", SelServer);
                                        startActivityForResult(intent, 3);
                                        if(!isGrantedgallery){
                                            SyncFileManager.getInstance(mActivity).prepareFileObserverThread("NasFileListFragment@3");
                                        }
                                    }

                                    @Override
                                    public void onPermissionsDenied(ArrayList<Integer> deniedList) {
                                        Toast.makeText( mActivity, getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_LONG ).show();
                                    }
                                });
                        if(!isGrantedgallery){
                            return;
                        }
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Device option menu. The photo, audio and video items send the matching media of the list to
     * the device activity, the control item sends an empty list, and the web item opens a page on
     * the server. A media kind with no files shows a warning instead.
     */
    private void showAirplayOptionMenu() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, android.R.layout.select_dialog_item);
        adapter.add(getResources().getString(R.string.str_dialog_photo_file));
        adapter.add(getResources().getString(R.string.str_dialog_audio_file));
        adapter.add(getResources().getString(R.string.str_dialog_video_file));
        adapter.add(getResources().getString(R.string.str_dialog_airplay_control));
        adapter.add(getResources().getString(R.string.str_dialog_airplay_web));

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(getString(R.string.str_dialog_title_airplay));
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ArrayList<FileItem> fileList;
                QCL_Server SelServer = ((IServer) mActivity).getServer();
                Intent intent = new Intent(mActivity, MultiMediaDeviceActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("MultiMediaDeviceType", "Airplay");
                intent.putExtras(bundle);
                intent.putExtra("server", SelServer);
                if (which != 0) {
                    switch (which) {
                        case 3:
                            MultiMediaDeviceActivity.setFileList(new ArrayList<FileItem>());
                            startActivity(intent);
                            break;
                        case 4:
                            // The session's SSL value is the scheme prefix, so the scheme, host
                            // and page path concatenate into the URL.
                            Uri uri = Uri.parse(session.getSSL() + session.getServerHost() + "/airplay/web/pc/login.pc.php");
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(i);
                            break;
                        case 1:
                            fileList = ListController.getMediaFileList(mFileList, CommonResource.AUDIO_TYPE);
                            if (fileList.size() > 0) {
                                MultiMediaDeviceActivity.setFileList(fileList);
                                startActivity(intent);
                            } else {
                                new AlertDialog.Builder(mActivity)
                                        .setCancelable(false)
                                        .setTitle(R.string.warning)
                                        .setMessage(R.string.str_no_file_to_play)
                                        .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create().show();
                            }

                            break;
                        case 2:
                            fileList = ListController.getMediaFileList(mFileList, CommonResource.VIDEO_TYPE);
                            if (fileList.size() > 0) {
                                MultiMediaDeviceActivity.setFileList(fileList);
                                startActivity(intent);
                            } else {
                                new AlertDialog.Builder(mActivity)
                                        .setCancelable(false)
                                        .setTitle(R.string.warning)
                                        .setMessage(R.string.str_no_file_to_play)
                                        .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create().show();
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    fileList = ListController.getMediaFileList(mFileList, CommonResource.PHOTO_TYPE);
                    if (fileList.size() > 0) {
                        MultiMediaDeviceActivity.setFileList(fileList);
                        startActivity(intent);
                    } else {
                        new AlertDialog.Builder(mActivity)
                                .setCancelable(false)
                                .setTitle(R.string.warning)
                                .setMessage(R.string.str_no_file_to_play)
                                .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                    }
                }
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Same as showAirplayOptionMenu without the web item, using the "DLNA" device type.
     */
    private void showDLNAOptionMenu() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, android.R.layout.select_dialog_item);
        adapter.add(getResources().getString(R.string.str_dialog_photo_file));
        adapter.add(getResources().getString(R.string.str_dialog_audio_file));
        adapter.add(getResources().getString(R.string.str_dialog_video_file));
        adapter.add(getResources().getString(R.string.str_dialog_dlna_control));

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(getString(R.string.str_dialog_title_dlna));
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ArrayList<FileItem> fileList;
                QCL_Server SelServer = ((IServer) mActivity).getServer();
                Intent intent = new Intent(mActivity, MultiMediaDeviceActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("MultiMediaDeviceType", "DLNA");
                intent.putExtras(bundle);
                intent.putExtra("server", SelServer);
                if (which != 0) {
                    switch (which) {
                        case 3:
                            MultiMediaDeviceActivity.setFileList(new ArrayList<FileItem>());
                            startActivity(intent);
                            break;
                        case 1:
                            fileList = ListController.getMediaFileList(mFileList, CommonResource.AUDIO_TYPE);
                            if (fileList.size() > 0) {
                                MultiMediaDeviceActivity.setFileList(fileList);
                                startActivity(intent);
                            } else {
                                new AlertDialog.Builder(mActivity)
                                        .setCancelable(false)
                                        .setTitle(R.string.warning)
                                        .setMessage(R.string.str_no_file_to_play)
                                        .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create().show();
                            }

                            break;
                        case 2:
                            fileList = ListController.getMediaFileList(mFileList, CommonResource.VIDEO_TYPE);
                            if (fileList.size() > 0) {
                                MultiMediaDeviceActivity.setFileList(fileList);
                                startActivity(intent);
                            } else {
                                new AlertDialog.Builder(mActivity)
                                        .setCancelable(false)
                                        .setTitle(R.string.warning)
                                        .setMessage(R.string.str_no_file_to_play)
                                        .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create().show();
                            }

                            break;
                        default:
                            break;
                    }
                } else {
                    fileList = ListController.getMediaFileList(mFileList, CommonResource.PHOTO_TYPE);
                    if (fileList.size() > 0) {
                        MultiMediaDeviceActivity.setFileList(fileList);
                        startActivity(intent);
                    } else {
                        new AlertDialog.Builder(mActivity)
                                .setCancelable(false)
                                .setTitle(R.string.warning)
                                .setMessage(R.string.str_no_file_to_play)
                                .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                    }
                }
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Resolves mActivity if needed and returns when no activity is attached; the host must
     * implement IServer.
     */
    private void checkInitialPage() {
        if (mActivity == null)
            mActivity = getActivity();

        if (mActivity == null)
            return;

        QCL_Server server = ((IServer)mActivity).getServer();
        if(server != null && server != null) {
            if(server.isQGenie()) {
                server.isGuestLogin();
            }
        }
    }

    /**
     * Only records the requested state in showUpperMenu; no view is changed here.
     */
    public void ShowHideUpperMene(int status)
    {
        showUpperMenu = status;
    }

    /**
     * Enters multi-pick mode. Pull-to-refresh is disabled so a pull cannot reload under a
     * selection, the list switches to action mode, and the filter bar is hidden. The ActionMode
     * starts with a count of 1 when the pressed row is preselected and 0 otherwise.
     */
    private void showMultiSelectMode(boolean isLongPress) {
        mRefreshListLayout.setEnabled(false);
        if(mFileListView != null){
            mFileListView.setActionMode(true);
        }
        setFilterLayoutEnable(false);
        RelativeLayout filterLayout = (RelativeLayout)mRootView.findViewById(R.id.filterLayout);
        filterLayout.setVisibility(View.GONE);
        ShowHideUpperMene(View.GONE);

        mActionMode = ((QBU_Toolbar)mActivity).startSupportActionMode(mActionModeCallback);
        selectCountChanged(isLongPress? 1 : 0);
    }

    /**
     * Leaves multi-pick mode. An open ActionMode is refreshed, untitled and finished. The
     * selection and offline tables are cleared and pull-to-refresh is enabled even when no mode
     * was open.
     */
    private void showSingleSelectMode() {
        mRefreshListLayout.setEnabled(true);
        if (mActionMode != null) {
            mIsSelectAll = false;
            mActionMode.invalidate();
            mActionMode.setTitle(null);
            mFileListView.setActionMode(false);
            mActionMode.finish();
        }
        cleanSelectItemPosition();
        cleanItemAsOfflinePosition();
        try{
            ShowHideUpperMene(View.GONE);
        }catch (Exception e){
           DebugLog.log(e);
        }
    }

    /**
     * Toggles between single and multi pick and hides the filter keyboard. An empty list leaves
     * the mode unchanged. Thumbnail loading stops in multi-pick mode and restarts in single pick.
     */
    private void pickModeClickProcess(boolean isLongPress, boolean isSelected) {
        if (mFileList == null || mFileList.size() < 1)
            return;

        switch (currentPickMode) {
            case MODE_SINGLE_PICK:
                currentPickMode = PickMode.MODE_MULTI_PICK;
                showMultiSelectMode(isSelected);
                stopLoadingThumbnail();
                break;
            case MODE_MULTI_PICK:
                currentPickMode = PickMode.MODE_SINGLE_PICK;
                showSingleSelectMode();
                startLoadingThumbnail();
                break;
            default:
                break;
        }
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(((EditText) mRootView.findViewById(R.id.filter_edit)).getWindowToken(), 0);
        }
    }

    /**
     * Forces single pick. Like the toggle, it changes nothing while the list is empty.
     */
    private void resetToSinglePickMode() {
        if (mFileList == null || mFileList.size() < 1)
            return;
        currentPickMode = PickMode.MODE_SINGLE_PICK;
        showSingleSelectMode();
    }

    /**
     * Shows or hides the filter bar, and requests or hides the keyboard for filter_edit when the
     * input method is active.
     */
    private void setFilterLayoutEnable(boolean isEnable) {
        if(isEnable == false){
            RelativeLayout filterLayout = (RelativeLayout)mRootView.findViewById(R.id.filterLayout);
            filterLayout.setVisibility(View.GONE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(((EditText) mRootView.findViewById(R.id.filter_edit)).getWindowToken(), 0);
            }
        }else{
            RelativeLayout filterLayout = (RelativeLayout)mRootView.findViewById(R.id.filterLayout);
            filterLayout.setVisibility(View.VISIBLE);

            if (imm.isActive()) {
                imm.showSoftInput((EditText)mRootView.findViewById(R.id.filter_edit), InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * Message dialog whose OK listener does nothing.
     */
    private void ShowSimpleDialog(Context context, String mTitle, String mContent)
    {
        QBU_DialogManagerV2.showMessageDialog(context, mTitle, mContent, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    /**
     * Flips showUpperMenu between View.VISIBLE (0) and View.GONE (8) and stores it again through
     * ShowHideUpperMene.
     */
    private void updateUpperMenuStatus(){
        if(showUpperMenu == View.VISIBLE){
            showUpperMenu = View.GONE;
        }
        else{
            showUpperMenu = View.VISIBLE;
        }
        ShowHideUpperMene(showUpperMenu);
    }

    /**
     * After the storage permission check, fills the progress dialog from currentFile, shows it,
     * raises both loading flags and starts openThread. A Java Thread can be started only once, so
     * singleEvent must build a new openThread before each call. A denied permission only shows a
     * toast.
     */
    private void startOpenThread(){
        SyncUtils.checkStoragePermission(mActivity, new QBU_DynamicPermissionCallback() {
            @Override
            public void onPermissionsGranted() {
                fileIcon.setImageResource(MultiIconUtil.iconfilter(currentFile));
                fileName.setText(currentFile.getName());
                progress.setProgress(0);
                dialog.show();
                downloadFlag = true;
                ListController.isloading = true;
                if(openThread != null) {
                    openThread.start();
                }
            }

            @Override
            public void onPermissionsDenied(ArrayList<Integer> permissions) {
                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Copies the download progress from ListController into the dialog and reposts itself after
     * 300 ms while downloadFlag is set. Clearing the flag ends the loop.
     */
    private void updateProgress(){
        temp = ListController.getProgress();
        progress.setProgress(temp);
        if(downloadFlag){
            progressHandler.postDelayed(update_progress,300);
        }
    }
    /**
     * Parses the MIME table. A parse or read failure is rethrown as a RuntimeException, so init()
     * stops instead of continuing without MIME types.
     */
    private void getMimeTypes() {
        MimeTypeParser mtp = new MimeTypeParser();

        XmlResourceParser in = getResources().getXml(R.xml.mimetypes);
        try {
            mMimeTypes = mtp.fromXmlResource(in);
        } catch (XmlPullParserException e) {
            Log.e("", "PreselectedChannelsActivity: XmlPullParserException", e);
            throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
        } catch (IOException e) {
            Log.e("", "PreselectedChannelsActivity: IOException", e);
            throw new RuntimeException("PreselectedChannelsActivity: IOException");
        }
    }
    /**
     * Called by the listing code with the server-reported or cached item total; see totalItem.
     */
    public static void setTotal(int total){
        totalItem = total;
    }
    public static void setCacheCount(int count){
        cacheCount = count;
    }
    public static int getCacheCount(){
        return cacheCount;
    }
    /**
     * Fills the four breadcrumb views from the display path, showing the team folder segment by
     * its display name. For up to three levels the first view is hidden in favour of RootPath:
     * "/Public/a" shows RootPath, Public and a, and the last view is not focusable. Deeper paths
     * show their last four levels and hide RootPath, so "/a/b/c/d/e" shows b, c, d and e.
     */
    private void setPath() {
        int[] pathIds = {R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};
        String path = SyncUtils.ReplaceQsync(CommonResource.getCurrentFolderDisplayPath());
        if (path.contains("/.Qtf_TeamFolder"))
            path = path.replace("/.Qtf_TeamFolder", "/" + getString(R.string.accepted_team_folder));
        if (path == null || path.length() <= 0)
            path = "/";
        String[] list = path.split("/");

        for (int i = 0; i < pathIds.length; ++i) {
            TextView pathText = (TextView) mRootView.findViewById(pathIds[i]);
            if ((i == 0 || (list.length > 0 && i < list.length))) {
                pathText.setVisibility(View.VISIBLE);

                if (i < (list.length -1))
                    pathText.setFocusable(true);
                else
                    pathText.setFocusable(false);

                if (pathIds.length < list.length) {
                    pathText.setText(list[list.length - pathIds.length + i]);
                    if (i == 0) {
                        pathText.setVisibility(View.VISIBLE);
                        mRootView.findViewById(R.id.RootPath).setVisibility(View.GONE);
                        mRootView.findViewById(R.id.RootPath).setFocusable(false);
                    }

                    if (i < (pathIds.length-1))
                        pathText.setFocusable(true);
                    else
                        pathText.setFocusable(false);
                } else if (i == 0) {
                    pathText.setText("/");
                    pathText.setVisibility(View.GONE);
                    pathText.setFocusable(false);
                    mRootView.findViewById(R.id.RootPath).setVisibility(View.VISIBLE);
                    mRootView.findViewById(R.id.RootPath).setFocusable(true);
                    mRootView.findViewById(R.id.RootPath).setOnClickListener(pathEvent);
                } else {
                    pathText.setText(list[i]);
                }
                pathText.setOnClickListener(pathEvent);
            } else {
                pathText.setVisibility(View.INVISIBLE);
                pathText.setFocusable(false);
            }
        }
    }
    /**
     * Routes activity results. Requests 1 and 2 upload the captured photo or video to the current
     * folder and open the transfer center. Request 3 refreshes after a successful gallery, picker
     * or transcode screen, and request 4 always refreshes after move, zip or unzip. Request 100
     * completes a document folder choice, 200 deletes the exported contacts file, and 20501 opens
     * the audio player.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ChooseFolderWithPermission.shouldSetDocumentFolderPermission(mActivity, requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    // A capture counts only if its file exists. The upload type returned by
                    // SyncFileManager decides the transfer center tab: a sync upload goes to the
                    // offline upload tab and anything else to the upload tab.
                    if (new QCL_File(mActivity, QCL_Uri.getPath(outputFileUri)).exists() && mTransferManager != null) {
                        IServer iserver = (IServer) mActivity;
                        QCL_Server server = iserver.getServer();
                        // take picture one by one(single)
                        String dstPath = CommonResource.getCurrentFolderDisplayPath();
                        FileItem fileItem = SyncUtils
                                .genBasicFileItem(mActivity, null, false, CommonResource.getCurrentFolderPath(), QCL_Uri.getPath(outputFileUri), dstPath);
                        TransferStatusDefineValue.TypeCode typeCode = SyncFileManager.getInstance(
                                mActivity).uploadFileToRemoteFolderSyncDirectory("REQ_TAKE_VIDEO", mTransferManager, server,
                                fileItem.getPath(), fileItem, TransferStatusDefineValue.TypeCode.TYPE_UPLOAD, TransferStatusDefineValue.ActionTodo.UPLOAD);
                        mNeedRefresh = true;
                        int centerType;
                        if (typeCode == TransferStatusDefineValue.TypeCode.TYPE_UPLOAD) {
                            centerType = TransferStatusCenterActivity.CENTER_TYPE_UPLOAD;
                        } else if (typeCode == TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD) {
                            centerType = TransferStatusCenterActivity.CENTER_TYPE_OFFLINE_UPLOAD;
                        } else {
                            centerType = TransferStatusCenterActivity.CENTER_TYPE_UPLOAD;
                        }

                        Intent intent = new Intent();
                        intent.setClass(mActivity, TransferStatusCenterActivity.class);
                        intent.putExtra(TransferStatusCenterActivity.INTENT_CENTER_TYPE, centerType);
                        intent.putExtra("server", server);
                        startActivity(intent);
                    } else {
                        Toast.makeText(mActivity, R.string.uploading_fail, Toast.LENGTH_LONG).show();
                    }
                } else if (resultCode != 0) {
                    Toast.makeText(mActivity, R.string.uploading_fail, Toast.LENGTH_LONG).show();
                }
                break;
            case 3:
                if (resultCode == Activity.RESULT_OK)
                    mNeedRefresh = true;
                break;
            case 4:
                mNeedRefresh = true;
                break;
            case 100:
                ChooseFolderWithPermission.doRequestCodeChooseDocumentFolder(mActivity, mChooseFolder, mServer, requestCode, resultCode, data);
                break;
            case 200:
                if(contactsImportFile != null){
                    if(contactsImportFile.exists()){
                        contactsImportFile.delete();
                    }
                }
                break;
            case 20501:
                gotoAudioPlayer();
                break;
            default:
                break;
        }
    }


    /**
     * Hands currentFile to an external player through its viewer URL and the MIME type of its
     * name. Does nothing while currentFile is null.
     */
    private void streamingAudioWithOtherApps() {
        if(currentFile != null) {
            Intent intent = new Intent("android.intent.action.VIEW");
            String replace_text = currentFile.getPath().replace("func=download","func=get_viewer");
            currentFile.setHttpPath(replace_text);
            Uri uri = QCL_Uri.parse(currentFile.getHttpPath(),getContext(), intent);
            ConfigDebugToast.show(mActivity, "http Link: " + currentFile.getHttpPath(), Toast.LENGTH_LONG);
            intent.setDataAndType(uri, mMimeTypes.getMimeType(currentFile.getName()) );

            startActivity(intent);
        }
    }

    private void checkFunctionEnable() {
        if(session!=null && session.isToGoBox())
        {
            QCL_Server server = session.getServer();
            if(server!=null && !server.isCharging()) {
                server.getBattery();
            }
        }
    }


    /**
     * Adds the cast route button and builds the search view. A valid submitted query enters search
     * mode, stores the key for the server and runs the one-shot search; an invalid one shows a
     * warning. Collapsing the view reloads the folder.
     */
    private void prepareSearchViewMenuItem(Menu searchMenu) {
        if (mCastManager != null)
            mCastManager.addMediaRouterButton(searchMenu, R.id.action_media_route);

        SearchViewExt searchViewExt = new SearchViewExt(mActivity, searchMenu, mRootView, new SearchViewExt.ISearchViewCallback() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                    noNetworkHandler.removeMessages(0);
                    noNetworkHandler.sendEmptyMessageDelayed(0, 1000);
                    return false;
                } else {
                    if (CommonFunctions.validateFileName(query) == false)
                        QBU_MessageDialog.show(mActivity, R.string.warning, R.string.str_folder_name_is_empty);
                    else {
                        FilterList = true;
                        filter_key = query;

                        enterSearchMode(query);
                        setStoredSearchKey(query, mServer.getUniqueID());
                        getFileListThread(0);
                    }
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }

            @Override
            public void OnExitSearchMode() {
                exitSearchMode();
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                getFileListThread(0);
                return true;
            }

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

            }
        });
        searchViewExt.initActionView();
    }

    /**
     * Shows the search label with the key and remembers the folder where the search began.
     */
    private void enterSearchMode(String searchKey) {
        mSearchKey = searchKey;
        mInSearchMode = true;
        TextView searchKeywordTextView = (TextView)mRootView.findViewById(R.id.SearchKeyword);
        searchKeywordTextView.setVisibility(View.VISIBLE);
        if (mSearchKey != null) {
            String searchMsg = getString(R.string.search) + " : " + mSearchKey;
            if (searchKeywordTextView != null)
                searchKeywordTextView.setText(searchMsg);
            mCurrentPathStartInSearchMode = CommonResource.getCurrentFolderPath();
        }
    }

    private void exitSearchMode() {
        mSearchKey = "";
        mInSearchMode = false;
        TextView searchKeywordTextView = (TextView)mRootView.findViewById(R.id.SearchKeyword);
        searchKeywordTextView.setVisibility(View.GONE);
    }

    private boolean isInSearchMode() {
        return mInSearchMode;
    }

    /**
     * True only for folders strictly below the one where the search began. Starting at "/Public/"
     * and now in "/Public/a/" gives true; the same folder gives false, and an empty recorded start
     * gives false.
     */
    private boolean isKeepInSearchMode() {
        String CurrentPath = CommonResource.getCurrentFolderPath();
        return !mCurrentPathStartInSearchMode.isEmpty() && !CurrentPath.equals(mCurrentPathStartInSearchMode)
                && CurrentPath.startsWith(mCurrentPathStartInSearchMode);
    }

    /**
     * Search keys are stored per server, in a preferences file named by its unique id under
     * "offline_folder_searchkey"; the result is "" when none is stored.
     */
    private String getStoredSearchKey(String uniqueID) {
        SharedPreferences history_folders = mActivity.getSharedPreferences(uniqueID, Context.MODE_PRIVATE);
        return history_folders.getString("offline_folder_searchkey", "");
    }

    private void setStoredSearchKey(String searchkey, String uniqueID) {
        SharedPreferences history_folders = mActivity.getSharedPreferences(uniqueID, Context.MODE_PRIVATE);
        history_folders.edit().putString("offline_folder_searchkey", searchkey).commit();
    }

    /**
     * Sets the ActionMode title to the count (no title at 0), re-runs onPrepareActionMode, and
     * sets select-all when the count equals mFileCount, for example 5 of 5. Ignored outside
     * selection mode.
     */
    private void selectCountChanged(int count) {
        if (mActionMode == null)
            return;
        mSelectCount = count;
        mActionMode.setTitle(count <= 0 ? null : String.valueOf(count));
        mActionMode.invalidate();
        mIsSelectAll = (mSelectCount == mFileCount) ? true : false;
    }

    /**
     * Runs a file detail command after the base class does, unless advanced search is active.
     * Command 0 opens the row as if tapped. Commands 1 to 20 need network and a valid row, and use
     * the row's search path, or its target path when it has none, as the working folder.
     */
    @Override
    protected void doFileDetailCommand(final boolean folderType, final int fileIndex, final int fileCommand)
    {
        super.doFileDetailCommand(folderType, fileIndex, fileCommand);
        if(CommonResource.isInAdvancedSearchMode()){
            return;
        }
        switch (fileCommand)
        {
            case 0:
                // open the item as if it had been tapped
                singleEvent.onItemClick(null, null, fileIndex, 0);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                if(QCL_NetworkCheck.networkIsAvailable(getActivity()) == false)
                {
                    noNetworkHandler.removeMessages(0);
                    noNetworkHandler.sendEmptyMessageDelayed(0, 1000);
                    return;
                }
                FileItem finalServerFile = (mFileList!=null && fileIndex < mFileList.size()) ? mFileList.get(fileIndex) : null;
                if(finalServerFile == null)
                    return;
                // A non-empty search path wins, so search results act in the folder where they
                // were found.
                String finalPath = (finalServerFile.getSearchPath()!=null && !finalServerFile.getSearchPath().equals("")) ?
                        finalServerFile.getSearchPath() :
                        finalServerFile.getTargetPath();
                refreshFlag = true;
                final QCL_Server finalSelServer = ((IServer)mActivity).getServer();
                switch (fileCommand)
                {
                    case 1:
                    {
                        doShareLink(finalSelServer, finalPath, finalServerFile, fileIndex);
                        break;
                    }
                    case 2:
                    {
                        FileOperateManager.getInstance(mActivity).RemoteShareFile(mActivity, finalServerFile, session);
                        break;
                    }
                    case 3:
                        doDownloadFile(finalSelServer, finalPath, finalServerFile);
                        break;
                    case 4:
                        doOpenInFile(finalSelServer, finalServerFile);
                        break;
                    case 5:
                        doRenameFile(finalPath, finalServerFile);
                        break;
                    case 6:
                        doCopyFile(finalSelServer, finalPath, finalServerFile);
                        break;
                    case 7:
                        doMoveFile(finalSelServer, finalPath, finalServerFile);
                        break;
                    case 8:
                        doDeleteFile(finalPath, finalServerFile);
                        break;
                    case 9:
                        doStreamIn(finalServerFile);
                        break;
                    case 10:
                        doAddToTranscodeQueue(finalSelServer, finalPath, finalServerFile);
                        break;
                    case 11:
                        doRemoveFromTranscodeQueue(finalPath, finalServerFile);
                        break;
                    case 12:
                        doFromNASToAirPlay(finalSelServer, finalServerFile);
                        break;
                    case 13:
                        doFromNASToDLNA(finalSelServer, finalServerFile);
                        break;
                    case 14:
                        doZipFile(finalSelServer, finalPath, finalServerFile);
                        break;
                    case 15:
                    {
                        String displayPath = SyncUtils.ReplaceQsync(CommonResource.getCurrentFolderDisplayPath());
                        if(displayPath.contains("/.Qtf_TeamFolder")){
                            displayPath = displayPath.replace("/.Qtf_TeamFolder", "/"+getString(R.string.accepted_team_folder));
                        }

                        doUnZipFile(finalSelServer, finalPath, displayPath, finalServerFile);
                        break;
                    }
                    case 16:
                        doStreamingTo(finalSelServer, finalServerFile);
                        break;
                    case 17:
                        FileOperateManager.getInstance(mActivity).RemoteShareNow(mActivity, finalPath, finalServerFile, session);
                        break;
                    case 18:
                        // Offline browsing needs storage permission. When it was missing, the
                        // grant callback repeats this command and starts the file observer, and
                        // this call returns.
                        boolean hasStoragePermission = DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);
                        DynamicPermissionManager.getInstance().checkAllStoragePermission(mActivity,
                                200,
                                new QBU_DynamicPermissionCallback() {
                                    @Override
                                    public void onPermissionsGranted() {
                                        if (!hasStoragePermission) {
                                            doFileDetailCommand(folderType, fileIndex, fileCommand);
                                            SyncFileManager.getInstance(mActivity).prepareFileObserverThread("NasFileListFragment@5");
                                        }
                                    }
                                    @Override
                                    public void onPermissionsDenied(ArrayList<Integer> deniedRequestCodeList) {
                                        Toast.makeText(mActivity, getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_LONG).show();

                                    }
                                });
                        if (!hasStoragePermission)
                            return;
                        // An item already set for offline browsing is offered for cancellation.
                        // Otherwise its download folder is prepared and offline browsing is
                        // started.
                        if (FileDetailsController.isOfflineBrowsingFile(getContext(), finalServerFile, finalSelServer))
                        {
                            QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.notification_cancel_Title), getString(R.string.cancel_offline_message),
                                    false, "", null, R.string.str_yes, R.string.str_no,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            doOfflineBrowsing(true, "NasFileListFragment1", finalSelServer, finalPath, finalServerFile);
                                        }
                                    }, null);
                        }
                        else
                        {
                            CommonResource.getDownloadDestFolderPath(getContext(), finalServerFile.getTargetPath(), finalSelServer.getUniqueID(), true);
                            doOfflineBrowsing(false, "NasFileListFragment2",finalSelServer, finalPath, finalServerFile);
                        }
                        break;
                    case 19:
                        doShareTeamFolder(finalSelServer, finalPath, finalServerFile);
                        break;
                    case 20:
                        // The folder itself becomes the item, with its own path as target path and
                        // an empty name, so the offline check and the folder operation look at the
                        // folder's own path.
                        String remotePath = SyncUtils.formatDir(SyncUtils.formatPath(finalPath, finalServerFile.getName()));
                        FileItem fileItem = new FileItem(finalServerFile);
                        fileItem.setTargetPath(remotePath);
                        fileItem.setName("");
                        final boolean isOfflineFileExist = FileDetailsController.isOfflineBrowsingFile(getContext(),fileItem, finalSelServer);
                        if (isOfflineFileExist) {
                            QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.notification_cancel_Title), getString(R.string.cancel_offline_message), false, "", null, R.string.str_yes, R.string.str_no,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            doOfflineBrowsingByFolder(remotePath, isOfflineFileExist,finalSelServer, new IThreadComplete() {
                                                @Override
                                                public void onCompleted(Object values) {
                                                    mIOnListItemListener.onListRefresh(true);
                                                    if (mActivity != null) {
                                                        mActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (mActivity != null && !mActivity.isDestroyed()) {
                                                                    Toast.makeText(mActivity, mActivity.getString(R.string.cancel_offline_file_success), Toast.LENGTH_LONG).show();
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        }
                                    }, null);
                        } else {
                            doOfflineBrowsingByFolder(remotePath, isOfflineFileExist,finalSelServer, new IThreadComplete() {

                                @Override
                                public void onCompleted(Object values) {
                                    // A positive count from the folder operation shows the
                                    // folder-is-empty toast.
                                    if ((Integer) values > 0 && mActivity != null) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mActivity != null && !mActivity.isDestroyed()) {
                                                    Toast.makeText(mActivity, getString(R.string.folder_is_empty_do_not_set_offline), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                        break;

                }
                break;
        }

    }

    /**
     * A share link needs an admin session or firmware 4.1.0 or later; otherwise an admin-only
     * toast is shown. The row's thumbnail bitmap is passed to the share screen when the row's
     * image view holds one.
     */
    private void doShareLink(QCL_Server server, String finalPath, FileItem finalServerFile, int fileIndex) {
        if ( session.isAdmin() || QCL_FirmwareParserUtil.validNASFWversion("4.1.0",session.getFirmwareVersion()))
        {
            Intent intent = ShareLinkSettingExActivity.createIntent(mActivity, server, finalPath, finalServerFile);

            int position = fileIndex;
            // Child views are indexed from the first visible row: row 12 with row 10 first visible
            // is child 2.
            position -= mFileListView.getFirstVisibleItemPosition();
            ImageView itemIV = (ImageView) mFileListView.getChildAt(position).findViewById(R.id.qbu_base_item_graph);
            if (itemIV != null) {
                Bitmap tempBitmap = ((BitmapDrawable) itemIV.getDrawable()).getBitmap();
                if (tempBitmap != null) {
                    ShareLinkSettingExActivity.setFileImageBitmap(tempBitmap);
                }
            }
            startActivity(intent);
        } else {
            Toast.makeText(mActivity, R.string.only_admin, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Confirms, then deletes. A team shared folder is first unshared through
     * doUnshareAndDeleteFolder. Anything else runs doMultipleDeletion with one-element lists and
     * the display path, and requests a refresh on resume.
     */
    private void doDeleteFile(String delDir, final FileItem serverFile)
    {
        QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.confrimDelete),
        getString(R.string.really_delete, serverFile.getName()),
                false, "", null,
                R.string.str_yes, R.string.str_no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (serverFile.getType().equals(CommonResource.FOLDER_TYPE_TEAM_SHARED) ){
                                doUnshareAndDeleteFolder(delDir, serverFile);
                            } else {
                                refreshFlag = true;
                                mNeedRefresh = true;
                                ArrayList<String> tempSelectedFileNames = new ArrayList<String>();
                                tempSelectedFileNames.add(serverFile.getName());

                                ArrayList<String> tempSelectedPath = new ArrayList<String>();
                                tempSelectedPath.add(delDir);
                                ArrayList<String> selectedFileTypes=new ArrayList<String>();
                                selectedFileTypes.add(serverFile.getType());

                                Bundle params = new Bundle();
                                params.putStringArrayList("multiDeletePaths", tempSelectedPath);
                                params.putStringArrayList("multiDeleteNames", tempSelectedFileNames);
                                params.putStringArrayList("itemTypes", selectedFileTypes);
                                params.putString("display_path",CommonResource.getCurrentExtractFolderPath());
                                new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), params).execute("doMultipleDeletion");

                            }

                        }catch(Exception e) {
                            DebugLog.log(e);
                        }
                    }
                }, null);
    }


    /**
     * Opens the folder selector for a copy (function 1). Multi-select copy uses function 4.
     */
    private void doCopyFile(QCL_Server server, String finalPath, final FileItem finalServerFile)
    {
        Intent intent = new Intent();
        intent.setClass(mActivity, UploadFolderSelectorActivity.class);
        intent.putExtra("server", server);
        intent.putExtra("function", 1).putExtra("filename", finalServerFile.getName()).putExtra("filepath", finalPath).putExtra("fileType", finalServerFile.getType());
        startActivity(intent);
    }

    /**
     * Move uses function 2 and request 4, so the list refreshes on return. Multi-select move uses
     * function 5.
     */
    private void doMoveFile(QCL_Server server, String finalPath, final FileItem finalServerFile)
    {
        Intent intent = new Intent();
        intent.setClass(mActivity, UploadFolderSelectorActivity.class);
        intent.putExtra("server", server);
        intent.putExtra("function", 2).putExtra("filename", finalServerFile.getName()).putExtra("filepath", finalPath).putExtra("fileType", finalServerFile.getType());

        startActivityForResult(intent, 4);
    }

    /**
     * Rename dialog prefilled with the current name. An invalid name shows a warning, and the
     * AlertDialog still closes because its buttons dismiss it after the click. A valid name clears
     * the folder's cached listing and runs doRenamePath.
     */
    private void doRenameFile(final String renamePath, final FileItem serverFile)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        final EditText et = new EditText(mActivity);
        et.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        et.setSingleLine();
        et.setText(serverFile.getName());
        builder.setTitle(R.string.rename).setView(et).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {

                    if(CommonFunctions.validateFileNameStartWith(et.getText().toString()) == false)
                    {
                        QBU_MessageDialog.show(mActivity, R.string.warning, R.string.qcl_cannot_support_beginning_char);
                        return;
                    }

                    if(CommonFunctions.validateFileName(et.getText().toString()) == false)
                    {
                        QBU_MessageDialog.show(mActivity, R.string.warning, R.string.str_folder_name_is_empty);
                        return;
                    }

                    // The cache entry is the URL-encoded folder path under the cache directory. An
                    // encoding failure is logged and the rename still goes ahead.
                    CacheParse.deleteCache(mActivity.getCacheDir()+"/"+ URLEncoder.encode(renamePath,"UTF-8"));
                } catch (UnsupportedEncodingException e) {
					DebugLog.log(e);
                }
                refreshFlag = true;
                mNeedRefresh = true;
                Bundle params = new Bundle();
                params.putString("renamePath", renamePath);
                params.putString("renameOldFile", serverFile.getName());
                params.putString("renameNewFile", CommonFunctions.getRefinedFileName(et.getText().toString()));
                params.putString("itemTypes", serverFile.getType());
                params.putString("display_path",CommonResource.getCurrentExtractFolderPath());
                new NasFileListFragment.BackgroundOperationTask(CommonResource.getCurrentFolderPath(), params).execute("doRenamePath");
                dialog.dismiss();
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Do nothing.
            }
        });

        final AlertDialog mRenameDialog = builder.create();
        // Keeps the keyboard visible while the field has focus, and requests it 200 ms after the
        // dialog is shown.
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    mRenameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        mRenameDialog.show();
        et.requestFocus();
        et.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(et, 0);
            }
        }, 200);
    }

    /**
     * Queues a download unless CommonResource.checkFile reports true. An empty working folder
     * falls back to the current folder, or to the item's search path when it has one. The local
     * destination is derived from that folder and the session server's id.
     */
    private void doDownloadFile(QCL_Server server, String finalPath, FileItem finalServerFile)
    {
        boolean isFileInSafe = CommonResource.checkFile(mActivity, finalServerFile);
        if(isFileInSafe){
            return;
        }
        String display_path = CommonResource.getCurrentFolderDisplayPath();
        String target_path = finalPath;
        if(target_path == null || target_path.equals("")){
            target_path = new String(CommonResource.getCurrentFolderPath());
            if(finalServerFile.getSearchPath()!=null && finalServerFile.getSearchPath().length()>0){
                target_path = finalServerFile.getSearchPath();
            }
        }
        finalServerFile.setTargetPathAndDisplayPath(target_path, display_path);
        String dest_path = CommonResource.getDownloadDestFolderPath(mActivity, target_path, session.getServer().getUniqueID(), false);
        finalServerFile.setDownloadDestPath(dest_path);
        if (mTransferManager!= null) {
            mTransferManager.addTransferItem(TransferStatusDefineValue.TypeCode.TYPE_DOWNLOAD,
                    new TransferTaskParam("doDownloadFile",
                            TransferStatusDefineValue.ActionTodo.DOWNLOAD,
                            server, finalServerFile,
                            finalServerFile.getTargetPath(),
                            TransferTaskParam.SyncType.NOT_SYNC));
        }
    }

    /**
     * Opens zip settings for one item, with request 4 so the folder refreshes on return.
     */
    private void doZipFile(QCL_Server server, String finalPath, final FileItem finalServerFile)
    {
        if ((finalServerFile != null)){
            String contentItem = finalServerFile.getName();
            if(contentItem != null){
                ArrayList<String> contentItemList = new ArrayList<String>();
                contentItemList.add(contentItem);
                String zipFileName = contentItem;
                // The archive name drops only the last extension: "report.tar.gz" gives
                // "report.tar", and a name without a dot is kept as it is.
                if(contentItem.contains(".")) {
                    zipFileName = zipFileName.substring(0,zipFileName.lastIndexOf("."));
                }

                Intent intent = new Intent();
                intent.setClass(mActivity, ZipSettingsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("zip_file_path",finalPath);
                bundle.putString("zip_file_name", zipFileName);
                bundle.putStringArrayList("zip_content_item_list", contentItemList);
                intent.putExtras(bundle);
                intent.putExtra("server", server);

                startActivityForResult(intent, 4);
            }
        }
    }

    /**
     * Opens unzip settings for one item, with request 4 so the folder refreshes on return.
     */
    private void doUnZipFile(QCL_Server server, String finalPath, String displayPath, final FileItem finalServerFile)
    {

        if ((finalServerFile != null)){
            String contentItem = finalServerFile.getName();
            ArrayList<String> contentItemList = new ArrayList<String>();
            contentItemList.add(contentItem);//add the only file need to be unzip to list

            Intent intent = new Intent();
            intent.setClass(mActivity, UnzipSettingsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("unzip_file_dest_path",finalPath);
            bundle.putString("unzip_file_dest_path_for_display",displayPath);
            bundle.putString("unzip_file_full_path_name",finalPath+"/"+finalServerFile.getName());
            String unzip_file_dest_path = finalPath;
            // The destination and full path are first built from the working folder, then
            // overwritten with the search path when the item has one: "/Docs" and "a.zip" give
            // "/Docs/a.zip".
            if(finalServerFile.getSearchPath()!=null && finalServerFile.getSearchPath().length()>0){
                unzip_file_dest_path = finalServerFile.getSearchPath();
            }
            bundle.putString("unzip_file_dest_path",unzip_file_dest_path);
            bundle.putString("unzip_file_full_path_name",unzip_file_dest_path+"/"+finalServerFile.getName());
            bundle.putStringArrayList("unzip_content_item_list", contentItemList);
            intent.putExtras(bundle);
            intent.putExtra("server", server);

            startActivityForResult(intent, 4);
        }
    }

    /**
     * Downloads the item through FileDetailDownloadFile with mode 4.
     */
    private void doOpenInFile(final QCL_Server server, final FileItem serverFile)
    {
        new FileDetailDownloadFile(mActivity).startDownloadFile(session, serverFile, 4);
    }

    private void doStreamIn(final FileItem serverFile)
    {
        String fileType = serverFile.getType();

        if (fileType.equals(CommonResource.AUDIO_TYPE) && (Build.VERSION.SDK_INT > 10 || session.getSSL().equals("https://") == false))
            streamAudioWithOtherApps();
        else if (fileType.equals(CommonResource.VIDEO_TYPE) && serverFile.getPath().contains("http://")){
            try {
                CommonResource.startOnlineVideoStreamingProcess(mActivity, session, serverFile);
            } catch (Exception e) {
                DebugLog.log(e);
                if (e.getMessage().contains("No Activity found to handle Intent")){
                    Toast.makeText(mActivity, getString(R.string.str_please_check_you_have_appropriate_video_player), Toast.LENGTH_LONG).show();
                }
                DebugLog.logE("error: " + e.getMessage());
            }
        }
    }

	/**
	 * Key listener of the cast wait dialog. Any key marks the pending cast open as cancelled and
	 * forgets currentFile, without consuming the key.
	 */
	public class ProgressDlgOnKeyListener implements DialogInterface.OnKeyListener{
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// cancel the item casting process
			mCancelClickItemCastProcess = true;
			currentFile = null;
			return false;
		}
	}
	/**
	 * Key listener of the device-list wait. Any key marks the fetch as cancelled, without
	 * consuming the key.
	 */
	public class GetDMCListProgressDlgOnKeyListener implements DialogInterface.OnKeyListener{
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			mCancelClickItemGetDMCListProcess = true;
			return false;
		}
	}

    /**
     * Firmware 4.0.2 or later gets the transcode settings screen, and request 3 refreshes on
     * success. Older firmware hands the file directly to a background transcode task with argument
     * 3.
     */
    private void doAddToTranscodeQueue(QCL_Server server, String fileListerUrl, FileItem curfile) {
        if (session != null && QCL_FirmwareParserUtil.validNASFWversion("4.0.2", session.getFirmwareVersion())) {//firmware version >= "4.0.2"
            Intent intent = VideoTranscodeSettingsActivity.createIntent(mActivity, server, session, fileListerUrl, curfile);
            startActivityForResult(intent, 3);
        } else {
            new BackgroundVideoTranscodeTask(mActivity, session, 3, fileListerUrl, curfile.getName()).execute();
        }
    }

    /**
     * Hands the file to a background transcode task with argument 5.
     */
    private void doRemoveFromTranscodeQueue(String fileListerUrl, FileItem curfile) {

        new BackgroundVideoTranscodeTask(mActivity, session, 5, fileListerUrl, curfile.getName()).execute();
    }

    /**
     * Sends one file to the device activity. The static list is set before the activity starts,
     * because the activity reads it from there.
     */
    private void doFromNASToAirPlay(QCL_Server server, FileItem curfile) {
        ArrayList<FileItem> airplayFileList = new ArrayList<FileItem>();
        airplayFileList.add(curfile);
        Bundle bundle =new Bundle();
        Intent intent = new Intent(mActivity, MultiMediaDeviceActivity.class);
        bundle =new Bundle();
        bundle.putString("MultiMediaDeviceType", "Airplay");
        intent.putExtras(bundle);
        intent.putExtra("server",server);
        MultiMediaDeviceActivity.setFileList(airplayFileList);
        startActivity(intent);
    }

    private void doFromNASToDLNA(QCL_Server server, FileItem curfile) {
        ArrayList<FileItem> DLNAFileList = new ArrayList<FileItem>();
        DLNAFileList.add(curfile);
        Bundle bundle =new Bundle();
        Intent intent = new Intent(mActivity, MultiMediaDeviceActivity.class);
        bundle =new Bundle();
        bundle.putString("MultiMediaDeviceType", "DLNA");
        intent.putExtras(bundle);
        intent.putExtra("server",server);
        MultiMediaDeviceActivity.setFileList(DLNAFileList);
        startActivity(intent);
    }

    /**
     * Chooses the stream kind from the item type, treating anything that is neither audio nor
     * photo as video, and opens the device chooser for that single item.
     */
    private void doStreamingTo(QCL_Server server, FileItem curfile) {
        int index = 0;

        String streamingDevice = null;
        String type = curfile.getType();
        if (type.equals(CommonResource.AUDIO_TYPE)) {
            streamingDevice = "audio";
        }
        else if (type.equals(CommonResource.PHOTO_TYPE)) {
            streamingDevice = "photo";
        }
        else {
            streamingDevice = "video";
        }
        selectMediaItem.clear();
        selectMediaItem.add(curfile);
        MultiZoneUtil.showDMCListDlg(mActivity, session, ((IServer)mActivity).getServer(), streamingDevice, false, selectMediaItem, index);
    }

    /**
     * Key under which SyncFileManager stores this fragment's list listener. onResume and deinit
     * must use the same value.
     */
    @Override
    protected String getFragmentUniqueID() {
        return "NasFileListFragment";
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.hd_nas_file_list;
    }

    public void requestDefaultFocus() {
    }

    /**
     * Forwards file info clicks to the host, which must be a CommonDrawerActivity, tagged with
     * this fragment's id.
     */
    @Override
    public void onFileInfoClick(boolean isShowing, int position, FileItem fileItem, Drawable dialog, QCL_Server server, QCL_Session session) {
            ((CommonDrawerActivity)mActivity).notifyFileInfoClick(getFragmentUniqueID(), isShowing, position, fileItem, dialog, server, session, 3);
    }

    @Override
    public boolean onFileItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    @Override
    public void onFileItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * EventBus callback, found by its method name. A message with what equal to 6 returns the list
     * to single pick.
     */
    public void onEvent(QCL_MessageEvent messageEvent) {
        if (messageEvent.message != null) {
            int what = messageEvent.message.what;

            if (what == 6) {
                resetToSinglePickMode();
            }
        }
    }

    /**
     * Stops thumbnail loading only for isToGoBox sessions, by setting stopLoadingThumb.
     */
    private void stopLoadingThumbnail() {
        if ((session != null) && (session.isToGoBox())) {
            stopLoadingThumb = true;
        }
    }

    private void startLoadingThumbnail() {
    }

    /**
     * Registers the eject receiver from a worker thread, and only for an isToGoBox admin session.
     */
    private void registerEjectBroadcastEvent(){
        (new Thread(new Runnable() {
            @Override
            public void run() {
                if((session != null) && session.isToGoBox() && session.isAdmin()) {
                    IntentFilter intentfilter = new IntentFilter();
                    intentfilter.addAction("eject_storage");
                    getActivity().registerReceiver(ejectBroadcast, intentfilter);
                }
            }
        })).start();
    }

    /**
     * Unregisters the eject receiver from a worker thread. The exception thrown for a receiver
     * that was never registered is caught and printed.
     */
    private void unregisterEjectBroadcastEvent(){
        (new Thread(new Runnable() {
            @Override
            public void run() {
                if((session != null) && session.isToGoBox() && session.isAdmin()) {
                    try {
                        getActivity().unregisterReceiver(ejectBroadcast);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        })).start();
    }

    /**
     * Opens the photo player for the playlist set by singleEvent. Needs currentFile.
     */
    private void gotoPhotoPlayer(){
        if(currentFile == null)
            return;

        Intent intent = new Intent();
        intent.putExtra("server", ((IServer)mActivity).getServer());
        intent.putExtra("session",session);
        intent.setClass(mActivity, PhotoPlayerActivity.class);
        startActivity(intent);
    }

    /**
     * Below API 33 (TIRAMISU) the player opens at once only when media notification control is
     * enabled, and the listener given to checkNotificationMediaControlEnable also opens it. From
     * API 33 on, it opens directly.
     */
    private void checkAudioNotificationIsEnable(){
        QCL_Server server = ((IServer)mActivity).getServer();
        String serverAddress = server.getUniqueID();

        boolean isEnable = NotificationUtil.checkNotificationMediaControlEnable(mActivity, serverAddress, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                gotoAudioPlayer();
            }
        });

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (isEnable) {
                gotoAudioPlayer();
            }
        }else{
            gotoAudioPlayer();
        }
    }

    /**
     * If the audio manager is already playing currentFile, the running player is brought to the
     * front. Otherwise the list's audio files become the playlist, playback starts with the cast
     * state and the server id, and a new player opens.
     */
    private void gotoAudioPlayer(){
        if(currentFile == null)
            return;

        QCL_Server server = ((IServer)mActivity).getServer();
        String serverAddress = "";
        if (server != null)
            serverAddress = server.getUniqueID();
        else if (session != null && session.getServer() != null)
            serverAddress = session.getServer().getUniqueID();
        if(mAudioPlayerManager!=null && mAudioPlayerManager.iSamesAudio(currentFile)){
            Intent audioIntent = new Intent(mActivity, AudioPlayerActivity.class);
            audioIntent.putExtra("server", server);
            audioIntent.putExtra("session", session);
            audioIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            audioIntent.putExtra("issameaudio",true);
            startActivity(audioIntent);
        }
        else {
            ArrayList<FileItem> audioList = ListController.getAudioList(mFileList);
            AudioPlayerActivity.setAudioList(audioList, currentFile);
            if(mAudioPlayerManager != null)
                mAudioPlayerManager.playbackSongList(audioList, currentFile, mCastManager.isApplicationConnected(), serverAddress, 3);
            Intent audioIntent = new Intent();
            audioIntent.setClass(mActivity, AudioPlayerActivity.class);
            audioIntent.putExtra("server", server);
            audioIntent.putExtra("session", session);
            audioIntent.putExtra("issameaudio",false);
            startActivity(audioIntent);
        }
    }

    /**
     * Opens currentFile in an external app through its viewer URL, started for result with request
     * code 1.
     */
    private void streamAudioWithOtherApps(){
        Intent intent = new Intent(Intent.ACTION_VIEW);

        String httpLink = currentFile.getPath();
        String keyword = "func=download";

        //Replace keyword in the path
        httpLink = httpLink.replace(keyword,"func=get_viewer");
        currentFile.setHttpPath(httpLink);
        Uri uri = QCL_Uri.parse(currentFile.getHttpPath(), getContext(), intent);

        ConfigDebugToast.show(mActivity,"http Link: "+ currentFile.getHttpPath(), Toast.LENGTH_LONG);
        intent.setDataAndType(uri, mMimeTypes.getMimeType(currentFile.getName()));
        startActivityForResult(intent, 1);
    }

    /**
     * Remembers the media type and shows a waiting dialog until
     * BaseChromecastListener.onRemoteMediaInvoke opens the player.
     */
    private void showWaitCastProcessDlg(String selectType) {
        mSelectItemType = selectType;
        mCancelClickItemCastProcess = false;
        String header = mActivity.getResources().getString(R.string.connecting);
        mCastProgressHandler = QBU_DialogManagerV2.getWaitingDialogHandler(getActivity(), header, false, new ProgressDlgOnKeyListener());
        mCastProgressHandler.sendEmptyMessage(1);
    }

    /**
     * Fetches render devices of the given type on a worker thread behind a waiting dialog. A
     * missing session forgets currentFile and stops. Otherwise the devices are stored in
     * mRenderDeviceList, and showDMClistHandler receives the type and the multi-select flag.
     */
    private void showDMCListDlg(String deviceType, boolean isMultiSelect) {
        mCancelClickItemGetDMCListProcess = false;
        String header = mActivity.getResources().getString(R.string.connecting);
        mGetDMCListProgressHandler = QBU_DialogManagerV2.getWaitingDialogHandler(getActivity(), header, false, new GetDMCListProgressDlgOnKeyListener());
        mGetDMCListProgressHandler.sendEmptyMessage(1);
        final String finalType = deviceType;
        final boolean finalIsMultiSelect = isMultiSelect;
        (new Thread(new Runnable() {
            @Override
            public void run() {
                if(session == null)
                {
                    currentFile = null;
                    return;
                }
                mRenderDeviceList.clear();
                ArrayList<QCL_RenderDeviceInfo> dmcList = ListController.getDmcRenderlist(session, finalType);

                // A cancel pressed during the fetch wins over its result.
                if (mCancelClickItemGetDMCListProcess) {
                    mCancelClickItemGetDMCListProcess = false;
                    currentFile = null;
                    return;
                }

                if(mGetDMCListProgressHandler != null)
                    mGetDMCListProgressHandler.sendEmptyMessage(2);

                if (dmcList.size()>0)
                    mRenderDeviceList.addAll(dmcList);

                Message msg = Message.obtain();
                if (msg == null)
                    return;
                msg.arg1 = finalIsMultiSelect?1:0;
                msg.obj = finalType;
                showDMClistHandler.sendMessage(msg);

            }})).start();
    }

    /**
     * Unshares a team folder, whose path is the target path plus the name, and on success deletes
     * it with doMultipleDeletion. Action result -17 shows a failure toast. Ignored while another
     * team-folder task is running.
     */
    private void doUnshareAndDeleteFolder(final String delDir, final FileItem fileItem) {
        if (mOperationTask != null && mOperationTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        String currentPatch = fileItem.getTargetPath();
        String folderPath = currentPatch+fileItem.getName();
        TeamFolderOperationTaskParam param = new TeamFolderOperationTaskParam.Builder()
                .setFolderPath(folderPath)
                .build();

        mOperationTask = new TeamFolderOperationAsyncTask(mTaskInitInfo, param,  new TeamFolderOperationTaskCallback() {
            @Override
            public void onPreparing() {
                mLoadingHandler.sendEmptyMessage(1);
            }

            @Override
            public void onCompleted(TeamFolderOperationTaskResult result) {
                mLoadingHandler.sendEmptyMessage(2);
                String sharedFolderPath = result.getTeamFolderInfo().getFolderPath();
                if (result.getActionResult() == 0) {
                    try {
                        refreshFlag = true;
                        mNeedRefresh = true;
                        ArrayList<String> filenames = new ArrayList<String>();
                        filenames.add(fileItem.getName());
                        ArrayList<String> paths = new ArrayList<String>();
                        paths.add(delDir);
                        ArrayList<String> types = new ArrayList<String>();
                        types.add(fileItem.getType());

                        Bundle args = new Bundle();
                        args.putStringArrayList("multiDeletePaths", paths);
                        args.putStringArrayList("multiDeleteNames", filenames);
                        args.putStringArrayList("itemTypes", types);
                        args.putString("display_path", CommonResource.getCurrentExtractFolderPath());
                        (new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), args)).execute("doMultipleDeletion");
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                } else if (result.getActionResult() == -17) {
                    String message = String.format(mActivity.getString(R.string.failed_to_unshare_the_folder), sharedFolderPath);
                    QCL_HelperUtil.toastMessage(mActivity, message, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onCancelled() {
                mLoadingHandler.sendEmptyMessage(2);
            }
        });

        mOperationTask.execute(TeamFolderOperationTaskDefineValue.ActionCode.UNSHARE_TEAM_FOLDER_BY_DIR);
    }

    /**
     * Servers whose sync version uses the cluster first check whether the folder may be shared.
     * Other servers fetch the share info directly.
     */
    private void doShareTeamFolder(final QCL_Server server, String fileListerUrl, FileItem curfile) {
        if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion())) {
            doIsShareFolderCanBeShared(curfile);
        }else{
            doGetShareFolderInfoOperation(curfile);
        }
    }
    /**
     * The folder path is the working folder concatenated with the name, with no separator added,
     * so the folder string must end with one: "/Share/" and "Team" give "/Share/Team".
     */
    private void doIsShareFolderCanBeShared(FileItem curfile){
        if (mOperationTask != null && mOperationTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        String currentPatch = new String(CommonResource.getCurrentFolderPath());

        if (curfile != null && curfile.getSearchPath() != null && curfile.getSearchPath().length() > 0) {
            currentPatch = curfile.getSearchPath();
        }
        String folderPath = currentPatch+curfile.getName();
        TeamFolderOperationTaskParam param = new TeamFolderOperationTaskParam.Builder()
                .setFolderPath(folderPath)
                .build();

        mOperationTask = new TeamFolderOperationAsyncTask(mTaskInitInfo, param, mOperationTaskIsShareFolderCanBeSharedCallback);
        mOperationTask.execute(TeamFolderOperationTaskDefineValue.ActionCode.IS_SHARE_FOLDER_CAN_SHARE);
    }

    /**
     * Same path rule as doIsShareFolderCanBeShared; the result goes to mOperationTaskCallback.
     */
    private void doGetShareFolderInfoOperation(FileItem curfile) {
        if (mOperationTask != null && mOperationTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        String currentPatch = new String(CommonResource.getCurrentFolderPath());

        if (curfile != null && curfile.getSearchPath() != null && curfile.getSearchPath().length() > 0) {
            currentPatch = curfile.getSearchPath();
        }
        String folderPath = currentPatch+curfile.getName();
        TeamFolderOperationTaskParam param = new TeamFolderOperationTaskParam.Builder()
                .setFolderPath(folderPath)
                .build();

        mOperationTask = new TeamFolderOperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(TeamFolderOperationTaskDefineValue.ActionCode.GET_SHARE_FOLDER_INFO);
    }

    /**
     * Rebuilds the path from a root path string. A ".Qsync" segment becomes the FOLDER_TYPE_QSYNC
     * level and "home" is dropped, so "/home/.Qsync/proj" gives that level followed by "/proj".
     * Paths of length one or less clear to the root. The folder is listed only while an activity
     * is attached.
     */
    void showPath(String pathInfo) {
        mRootPath = pathInfo;

        if (mRootPath!=null && mRootPath.length()>1) {
            String[] rootPathDevide = mRootPath.split("/");
            mLinkedCurrentFolderPath.clear();
            for(int i = 1; i< rootPathDevide.length ;i++) {
                if(rootPathDevide[i].equals(".Qsync")) {
                    mLinkedCurrentFolderPath.add(new FolderInfo("/home/.Qsync", "/Qsync", CommonResource.FOLDER_TYPE_QSYNC));
                } else if (rootPathDevide[i].equals("home")) {
                    // "home" is not shown as a path level
                } else {
                    mLinkedCurrentFolderPath.add(new FolderInfo("/" + rootPathDevide[i]));
                }
            }
        } else {
            mLinkedCurrentFolderPath.clear();
        }

        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
        if(mActivity == null)
            return;

        getFileListThread(0);
    }

    /**
     * Adds the team folder root level with its display name and lists it with the team folder
     * loader.
     */
    private void enteringTeamFolder(FileItem curfile) {
        mLinkedCurrentFolderPath.add(new FolderInfo("/"+curfile.getName(), "/"+getString(R.string.accepted_team_folder), CommonResource.FOLDER_TYPE_QSYNC_TEAM));
        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);

        getFileListThread(3);
    }

    /**
     * Adds the "/home/.Qsync" level, resets paging and lists it with the standard loader.
     */
    private void enteringQsyncFolder(FileItem curfile) {
        mLinkedCurrentFolderPath.add(new FolderInfo("/home/.Qsync", "/Qsync", CommonResource.FOLDER_TYPE_QSYNC));
        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);

        showStart = 0;
        showCount = 500;
        resumePosition = -1;
        getFileListThread(0);

    }

    /**
     * Adds a share folder level from the item's folder path and lists it with the root loader
     * (type 1).
     */
    private void enteringRootFolder(FileItem curfile) {
        mLinkedCurrentFolderPath.add(new FolderInfo("/"+curfile.getFolderPath()));
        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);

        getFileListThread(1);
    }

    /**
     * Command object that BackgroundOperationTask runs by name from its operation map.
     */
    public interface doBackgroundOperation {
        void invoke();
    }

    /**
     * Runs one named operation in doInBackground: the session is acquired when online, then the
     * operation from mOperationMap fills mTaskFileList and the result flags. onPostExecute applies
     * the result to the drawer, the list and the dialogs, updating the view only when the folder
     * is still current.
     */
    private class BackgroundOperationTask extends AsyncTask<String, Integer, ArrayList<FileItem>> {
        public static final int SUCCESS = 0;
        public static final int PERMISSION_DENIED = 1;

        /**
         * Operation types; the int given to getFileListThread ends up in mOPType.
         */
        public static final int OP_STANDARD = 0;
        public static final int OP_ROOT_LIST = 1;
        public static final int OP_FIRST_FOLDER = 2;
        public static final int OP_TEAM_FOLDER_ROOT_LIST = 3;
        public static final int OP_TEAM_FOLDER_SUB_LIST = 4;

        /**
         * Bundle keys. Callers write the same strings as literals.
         */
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

        /**
         * Set when a cached listing was shown and a refresh was requested. onPostExecute then
         * starts a silent uncached reload of the same type.
         */
        private boolean mDoListInBackground = false;

        private ArrayList<FileItem> mTaskFileList = null;
        /**
         * Becomes PERMISSION_DENIED after an add folder or a multiple deletion that the server
         * refused.
         */
        private int mErrorCode = SUCCESS;
        /**
         * Whether the intent's server matched a saved server. It is checked only when
         * mConfirmAddServer is set.
         */
        private boolean mFoundNas = false;
        /**
         * Name of the folder just created, used for the position lookup in onPostExecute.
         */
        private String mCreateNewFolderNameTemp = "";
        private boolean mListDataFromCache = false;
        private boolean mNeedRefreshTransIcon = false;
        private boolean mRefreshListOnly = false;
        private int mOPType = OP_STANDARD;
        /**
         * Cancellation and result holder passed to the ListController calls. A cancelled one turns
         * a null result into the cancelled notice.
         */
        private QBW_CommandResultController mCommandResult = new QBW_CommandResultController();

        /**
         * Every task registers all operations, so any name can run on any instance. An unknown
         * name fails in doInBackground and is only logged.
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

        public BackgroundOperationTask(String currentPath, Bundle bundle, int OPType, boolean refreshListOnly) {
            this(currentPath, bundle);
            mOPType = OPType;
            mRefreshListOnly = refreshListOnly;
        }

        /**
         * Shows the progress dialog unless silent. If showing it throws, the task cancels itself.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mActivity == null || !isAdded()) {
                return;
            }
            try {
                if (!mSilentMode) {
                    showProgressDialog(true, false, true, null);
                }
            } catch (Exception ex) {
                DebugLog.log(ex);
                this.cancel(true);
            }
        }

        /**
         * Returns whatever the operation left in mTaskFileList, which is null when it set none.
         */
        @Override
        protected ArrayList<FileItem> doInBackground(String... params) {
            if (mActivity == null || !isAdded()) {
                return mTaskFileList;
            }
            mInvokeOperation = params[0];
            try {
                if (params[0] != null) {
                    if (mCommandResultController == null) {
                        mCommandResultController = new QBW_CommandResultController();
                    } else {
                        mCommandResultController.reset();
                    }

                    // Without network, the previously acquired session object stays in use.
                    if(QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                        session = SessionManager.getSingletonObject().acquireSession(((IServer) mActivity).getServer(), mCommandResultController);
                    }

                    mOperationMap.get(params[0]).invoke();

                    if (mConfirmAddServer) {
                        // check whether the current server is already in the saved server list
                        QBW_ServerController serverCtrl = new QBW_ServerController(mActivity);
                        ArrayList<QCL_Server> serverList = serverCtrl.getServerList();
                        QCL_Server newServer = ((IServer) mActivity).getServer();
                        Iterator<QCL_Server> iterator = serverList.iterator();

                        while (iterator.hasNext()) {
                            QCL_Server dbServer = iterator.next();
                            // The host is compared case-insensitively and the user name, port and
                            // SSL exactly; one match is enough.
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
                DebugLog.log(ex);
            }
            return mTaskFileList;
        }

        private void doCancel() {
            DebugLog.log("onCancelled, @onCancelled");
            mCommandResult.cancel();
        }

        /**
         * When not silent and still in the same folder, both lists are emptied and the cancelled
         * notice is shown. refreshFlag is cleared in every case.
         */
        @Override
        protected void onCancelled() {
            try {
                if (!mSilentMode) {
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
                    if (mActivity instanceof FolderSyncActivity) ((FolderSyncActivity) mActivity).setRemoteRootfileList(result);
                }
            }
            else if (CommonResource.getCurrentFolderPathLinkedList().size() == 1) {
                String displayName = CommonResource.getCurrentFolderPathLinkedList().get(0).getDisplayName();
                if (displayName != null)
                    ((IDrawerSetInfo) mActivity).selectMenuItem(displayName, null);
            }
            String currentFolderPath = CommonResource.getCurrentFolderPath();
            //Add team folder entry
            Boolean useQsyncCluster = SyncUtils.isUseQsyncClustor(mServer.getQsyncVersion());
            if (result != null) {
                if (useQsyncCluster && currentFolderPath.equals(SyncUtils.formatDir("/home/.Qsync")) && !FilterList) {
                    result.add(0, new FileItem(".Qtf_TeamFolder", "", "", "/home/.Qsync", "", true, CommonResource.FOLDER_TYPE_QSYNC_TEAM));
                }
            }

            try {
                if (isCancelled()) {
                    if (mOPType == OP_ROOT_LIST || mOPType == OP_FIRST_FOLDER) {
                        mActivity.finish();
                    }

                    return;
                }
                CommonResource.setFileList(result);

                // A result for a folder the user has already left only updates CommonResource, not
                // the view, unless isInTeamFolder is set.
                if (mCurrentPath.equals(CommonResource.getCurrentFolderPath()) || isInTeamFolder) {
                    initViewComponents();
                    // A null result is either a cancellation or an error, told apart through
                    // mCommandResult.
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
                            addTransFileNum = mTaskFileList.size();
                        }

                        // Positional arguments: the task list size fills sortOrder,
                        // mNeedRefreshTransIcon fills isUseCache, mListDataFromCache fills
                        // silentMode, and mRefreshListOnly fills isNeedAddExtendFolder.
                        setFileList(result, addTransFileNum, mNeedRefreshTransIcon, mListDataFromCache, mRefreshListOnly);
                        getItemPositionInFileList(result, CommonResource.FOLDER_TYPE, mCreateNewFolderNameTemp);
                    } else {
                        initNoFileNoticeView();
                        startQuickSync(this.getClass(), false, mAtSearchResult, currentPath, result, true, ((IServer) mActivity).getServer(),
                                session, mRefreshListOnly, mNeedRefreshTransIcon, mListDataFromCache, mThreadCallback);
                    }

                    refreshFlag = false;
                    // mFileCount changes only outside selection mode, and the menu is rebuilt only
                    // outside both selection and search mode.
                    if (mActionMode == null)
                        mFileCount = (result == null) ? 0 : result.size();
                    if (mActionMode == null && !mInSearchMode)
                        mActivity.invalidateOptionsMenu();
                }

                // The cached list is now on screen; a silent uncached load of the same type
                // replaces it.
                if (mDoListInBackground) {
                    if (mBackgroundTask != null) {
                        mBackgroundTask.cancel(true);
                        mBackgroundTask = null;
                    }
                    getFileListThreadWithoutCache(mOPType, true);
                }

                if (!mSilentMode) {
                    showProgressDialog(false, true, true, null);
                    // The add-server question is asked once, after the first non-silent listing,
                    // and only if no saved server matched.
                    if (mConfirmAddServer) {
                        mConfirmAddServer = false;
                        if (!mFoundNas)
                            showConfirmAddServerDialog();
                    }
                }

                // A failure of the root list shows a dialog. Elsewhere only a permission denial is
                // reported.
                if (mOPType == OP_ROOT_LIST) {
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

                // Replays the folder from a BROWSE_FOLDER intent once, after the root list.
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

                // After a delete, the background task list opens to show its progress, unless
                // permission was denied.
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
         * Lists without reading the cache. A pending search runs instead of the listing, a folder
         * loads its first page, and the root loads the share folder list, which is also kept as
         * the search path list.
         */
        private class doListItemsInCurrentPathNoCache implements doBackgroundOperation {

            @Override
            public void invoke() {
                mCommandResult.reset();
                if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                    noNetworkHandler.removeMessages(0);
                    noNetworkHandler.sendEmptyMessageDelayed(0, 1000);
                    return;
                }

                String targetPath = mCurrentPath;
                // "/home/.Qsync/.Qtf_TeamFolder/x/" becomes "/home/.Qsync/x/".
                if (mOPType == OP_TEAM_FOLDER_SUB_LIST) {
                    //remove the team folder segment from the path
                    targetPath = mCurrentPath.replace("/.Qtf_TeamFolder", "");
                }

                // The search uses the stored sort settings and clears the one-shot request, so the
                // next call lists normally.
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
                mNeedRefreshTransIcon = true;
            }

        }

		/**
		 * Lists from the cache first. Online, a pending search wins. An empty cache or an empty
		 * cached list loads from the server, while a usable cache is shown and, when refreshFlag
		 * is set, followed by a background reload. Offline, the cache is used, or null is returned
		 * when there is none.
		 */
		private class doListItemsInCurrentPath implements doBackgroundOperation 
		{
			@Override
			public void invoke()
			{
				mCommandResult.reset();
				QCL_Server server = ((IServer)mActivity).getServer();
				String cachedData = "";
				// The root is cached under "root", and every other folder under its path.
				if(mCurrentPath.equals("/") || mCurrentPath.equals(""))
				{
					cachedData = FileController.read(server, "root", mActivity);
				}
				else
				{
					cachedData = FileController.read(server, mCurrentPath, mActivity);
				}
				String currentPath = mCurrentPath;
				SharedPreferences sharedPreference = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
				int sortingType = sharedPreference.getInt("file_list_sorting_type", 0);
				int sortingDirection = sharedPreference.getInt("file_list_sorting_direction", 0);
				if(QCL_NetworkCheck.networkIsAvailable(getActivity())){
					if (FilterList)
					{
						mTaskFileList = ListController.search(session, mActivity, CommonResource.getCurrentFolderPath(), CommonResource.getCurrentFolderDisplayPath(), filter_key, sortingType, sortingDirection, mCommandResult);
						FilterList = false;
						filter_key = "";
						mAtSearchResult = true;
						mDoListInBackground = false;
					}
					else
					{
						mAtSearchResult = false;
						if(cachedData.toString().equals(""))
						{	
							parseDataFromNas(currentPath, sortingType, sortingDirection);
						}
						else
						{
							parseListDataFromCache(cachedData, currentPath, sharedPreference);
							if(mTaskFileList != null && mTaskFileList.size() == 0)
								parseDataFromNas(currentPath, sortingType, sortingDirection);
							else if(refreshFlag)
							{
								mDoListInBackground = true;	
							}
								
						}
					}
				}else{
					mAtSearchResult = false;
					noNetworkHandler.removeMessages(0);
					noNetworkHandler.sendEmptyMessageDelayed(0,1000);
					
					
					if(cachedData.toString().equals(""))
					{	
						mTaskFileList=null;
						
					}
					else
					{
						parseListDataFromCache(cachedData, currentPath, sharedPreference);
						
					}
				}
				
				// Transfer icons are refreshed now only when no background reload follows.
				mNeedRefreshTransIcon = mDoListInBackground ? false : true;
			}
			
			/**
			 * Parses cached JSON. The root goes through the root parser plus the paired syncing
			 * folders, and other folders through CacheParse, honouring "show_hidden_files".
			 * totalItem becomes the cached count. For an isToGoBox root with a sync sid, the sid
			 * is verified.
			 */
			private void parseListDataFromCache(String cacheData, String currentPath, SharedPreferences sharedPreference)
			{
				int isShowHiddenFile = 0;
				if (sharedPreference.getBoolean("show_hidden_files", false)) {
					isShowHiddenFile = 1;
				}
				
				if(mLinkedCurrentFolderPath.size() == 0){
					ArrayList<FileItem> mFileList = ListController.JSONParser.parseFileListRoot(cacheData);
					mTaskFileList = ListController.getPairedSyncingFolderList(mActivity, mServer, mFileList, true);	
				}  else {
					mTaskFileList = CacheParse.parse(cacheData, isShowHiddenFile, currentPath, CommonResource.getCurrentFolderDisplayPath(), session);
				}
				int size = mTaskFileList != null ? mTaskFileList.size() : 0;
				NasFileListFragment.setTotal(size);
				mListDataFromCache = true;
				
				if((currentPath.equals("/") || currentPath.equals("")) && session.isToGoBox())
				{
					if(session.getQsyncSid() != null && session.getQsyncSid().length() > 0)
					{
						AuthController authController = new AuthController(mActivity);
						authController.verifyQsyncSid(session, new QBW_CommandResultController());
					}
				}
			}
			
			/**
			 * Loads from the server: the first page for a folder, or the share list at the root.
			 * It clears the cache, background-reload and refresh flags.
			 */
			private void parseDataFromNas(String currentPath, int sortingType, int sortingDirection)
			{
				if (mLinkedCurrentFolderPath.size() > 0) 
				{
					mTaskFileList = ListController.getFileListInFolder(mActivity, session, currentPath, CommonResource.getCurrentFolderDisplayPath(), 0, showCount, new long[1], serverRequestFailedHandler, true, sortingType, sortingDirection, mOnFileListInFolderErrorListener, mCommandResult);
				}
				else
				{
					mTaskFileList = ListController.getShareRootFolderList(session, mActivity, serverRequestFailedHandler, true);
				}
				mListDataFromCache = false;  //get data from session
				mDoListInBackground = false;
				refreshFlag = false;
			}
		}

		/**
		 * With network and a valid session, lists the accepted team folders and stores them in
		 * preferences for the server. Without network the result is null and a toast is posted.
		 */
		private class doListItemsInTeamFolderRoot implements doBackgroundOperation 
		{
			@Override
			public void invoke()
			{
				if(QCL_NetworkCheck.networkIsAvailable(getActivity()))
				{
					if(refreshFlag || "".equals(""))
					{
						if(session != null && session.isValid())
						{
								String path = CommonResource.getCurrentFolderPath();
								mTaskFileList = TeamFolderManager.getInstance().getAcceptTeamFolderList(getActivity(), session, path, mCommandResult);
								TeamFolderManager.getInstance().updateAcceptTeamFolderPref(getActivity(), session.getServer().getUniqueID(), mTaskFileList);
								
						}
						if (mTaskFileList != null)
						{
							NasFileListFragment.setTotal(mTaskFileList.size());
						}	
					}
				}
				else
				{
					mTaskFileList=null;
					noNetworkHandler.removeMessages(0);
					noNetworkHandler.sendEmptyMessageDelayed(0, 1000);
				}
			}
		}

		/**
		 * Creates the folder named by "addFolder" in the current folder, then relists the folder
		 * with the cached operation. Result 4 sets PERMISSION_DENIED, and 9 and 46 post their
		 * toasts. Result 1 records the new folder as a local mkdir when it lies in a folder-sync
		 * remote directory.
		 */
		private class doAddFolderInCurrentPath implements doBackgroundOperation 
		{
			@Override
			public void invoke() 
			{
				if (mBundle != null) 
				{
					String name = mBundle.getString("addFolder");
					String dName =  mBundle.getString("display_path");
					mCreateNewFolderNameTemp = name;
					if (name != null && !name.equals(""))
					{
						String path = CommonResource.getCurrentFolderPath();
						int result = ListController.addFolder(session, path, name, serverRequestFailedHandler);
						// 2 and 33 are reported as an already existing path
						if (result == 2 || result == 33) 
							pathExistsHandler.sendEmptyMessage(0);
						else if(result == 4) 
							mErrorCode = 1;
						else if(result == 9)
							mQuotaLimitExceededHandler.sendEmptyMessage(0);
						else if(result == 46)
							mReadDeleableHandler.sendEmptyMessage(0);
						else if (result == 1 || result == 2)
						{
							QCL_Server qcl_server = null;
							if (session != null)
								qcl_server = session.getServer();
							TransferManager localTransferManager = TransferManager.getInstance();

							// The folder is described by its own path with an empty name, size "0"
							// and the current time.
							FileItem fileItem = new FileItem();
							fileItem.setType(CommonResource.FOLDER_TYPE);
							fileItem.setServerUniqueId(qcl_server.getUniqueID());
							String targetPath = SyncUtils.formatDir(SyncUtils.formatPath(path, name));
							fileItem.setTargetPathAndDisplayPath(targetPath, dName);
							fileItem.setSize("0");
							fileItem.setName("");
							fileItem.setTime(String.valueOf(System.currentTimeMillis()));
							if( SyncFileManager.getInstance(mActivity).shouldHandleLocalEventToRemoteFolderSyncDirectory(qcl_server, fileItem.getTargetPath()) ) {
								SyncFileManager.getInstance(mActivity).uploadFileToRemoteFolderSyncDirectory("addFolder", localTransferManager, qcl_server, path, fileItem, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, TransferStatusDefineValue.ActionTodo.MKDIR_AT_LOCAL);
							}
						}
						mOperationMap.get("doListItemsInCurrentPath").invoke();
					}
				} 
			}  //doAddFolderInCurrentPath
		}

		/**
		 * Deprecated single-item delete. On status 1 or 6 it registers a background delete task,
		 * drops the folder cache and the offline and synced-view records, then relists.
		 */
		@Deprecated
		private class doDeletePath implements doBackgroundOperation {
			@Override
			public void invoke() 
			{
				try 
				{
					if (mBundle != null) 
					{
						String path = mBundle.getString("deletePath");
						String name = mBundle.getString("deleteFile");
				
						if (path != null && name != null) 
						{
							NasDaemonTaskState state = ListController.deletePath(session, path, name, serverRequestFailedHandler);
							if (state.getStatus() == 1 || state.getStatus() == 6) 
							{
								ArrayList<String> deletePathList = new ArrayList<String>();
								deletePathList.add(name);
								BackgroundDeleteTask deleteTask = new BackgroundDeleteTask.Builder()
									.setContext(getContext())
									.setSession(session)
									.setStartTime(QCL_HelperUtil.getDateTimeNow())
									.setPid(state.getPid())
									.setSource(path)
									.setFileList(deletePathList)
									.setState(state)
									.build();
								BackgroundTaskManager.getInstance().add(deleteTask);
								String path_tmp = mActivity.getCacheDir() + "/" + URLEncoder.encode(path, "UTF-8");
								CacheParse.deleteCache(path_tmp);
								QCL_Server server = session.getServer();
								boolean isFolder = true;
								SyncProcessHelper.getInstance(mActivity).removeOfflineFileInfo(isFolder, path, name, server, true);
								SyncProcessHelper.getInstance(mActivity).removeSyncedViewInfo(path, name, server);
								mOperationMap.get("doListItemsInCurrentPath").invoke();
							}
						}
					}
				} 
				catch (Exception e)
				{
					DebugLog.log(e);
				}
			}
		}

		private class doRenamePath implements doBackgroundOperation 
		{
			@Override
			public void invoke()
			{
				try 
				{
					if (mBundle != null) 
					{
						String path = mBundle.getString("renamePath");
						String oldFileName = mBundle.getString("renameOldFile");
						String newFileName = mBundle.getString("renameNewFile");
						String itemTypes = mBundle.getString("itemTypes");
						boolean isFolder = CommonResource.isFolderType(itemTypes);
						QCL_Server server = session.getServer();
						if (path != null && oldFileName != null && newFileName != null)
						{
							String oldFileAbsolutePath = "";
							String newFileAbsolutePath = "";								
							if(isFolder){ //is folder
								oldFileAbsolutePath = SyncUtils.formatDir(SyncUtils.formatPath(path, oldFileName));
								newFileAbsolutePath = SyncUtils.formatDir(SyncUtils.formatPath(path, newFileName));
							}else{
								oldFileAbsolutePath = SyncUtils.formatPath(path, oldFileName);
								newFileAbsolutePath = SyncUtils.formatPath(path, newFileName);
							};
							String shouldWorkingPath = isFolder ? oldFileAbsolutePath : path;	
							boolean isShouldUseOfflineHandler = SyncFileManager.getInstance(mActivity).shouldHandleLocalEventToRemoteFolderSyncDirectory(server, shouldWorkingPath);		
							int result = ListController.rename(session, path, oldFileName, newFileName, serverRequestFailedHandler);
							if( result == 1 && isShouldUseOfflineHandler){
								qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(isFolder, 11, oldFileAbsolutePath, newFileAbsolutePath, "", TransferTaskParam.SyncType.FOLDER_SYNC);
								data.setRemoteLogId();
								FolderSyncManager.getInstance(mActivity).insertEventLogToDb("NasFileList.doRenamePath", data, server.getUniqueID());
							}
							else{							
								if(result == 1){									
									String oldFileDisplayName = "";
									if(isFolder){										
										oldFileDisplayName = SyncFileManager.getInstance(mActivity).renameOfflineFolder(path, oldFileName, newFileName, server);
									}else{										
										oldFileDisplayName = SyncFileManager.getInstance(mActivity).renameOfflineFile(path, oldFileName, newFileName, server);												
									}
									FileItem fileItem = FileItem.newFileItem(isFolder, oldFileDisplayName, SyncUtils.formatPath(isFolder, path, newFileName));
									fileItem.setServerUniqueId(session.getServer().getUniqueID());
									
									QCL_File file = new QCL_File(mActivity, oldFileDisplayName);
									
									if( file.exists()){
										long size = file.length();
										fileItem.setSize(isFolder? "0" :String.valueOf(size));
									}
									
									if(!oldFileDisplayName.isEmpty()){																			
										FileUpdateCenterFragment.LogDisplayAction fileAction = fileItem.isFolderType() ? FileUpdateCenterFragment.LogDisplayAction.FOLDER_RENAMED : FileUpdateCenterFragment.LogDisplayAction.FILE_RENAMED;																		                                      
										TransferExTask.insertLogToFileUpdateCenter(mActivity, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, fileItem, server, 2, 
											TransferStatusDefineValue.ActionTodo.RENAME, fileAction.ordinal(), TransferTaskParam.SyncType.OFFLINE_BROWSE.ordinal(), null);
									}										
								}
							}
							
							Thread.sleep(3000);
							mOperationMap.get("doListItemsInCurrentPath").invoke();
							final int status = result;
							mActivity.runOnUiThread(new Runnable() {
										@Override
										public void run()
										{
											if (mActivity == null || mActivity.isDestroyed())
												return;
											if (status == 4) 
												Toast.makeText(mActivity, getString(R.string.str_permission_denied), Toast.LENGTH_LONG).show();
											else if(status != 1)
												Toast.makeText(mActivity, getString(R.string.qcl_fail_to_rename), Toast.LENGTH_LONG).show();
										}
									});
									
						}
					}

				} 
				catch (Exception e)
				{
					DebugLog.log(e);
				}
			}
		}

		private class doMultipleDeletion implements doBackgroundOperation{
			@Override
			public void invoke() {
				try {			
					if(mBundle != null){
						ArrayList<String> multiDeletePaths = mBundle.getStringArrayList("multiDeletePaths");
						ArrayList<String> multiDeleteNames = mBundle.getStringArrayList("multiDeleteNames");
						ArrayList<String> itemTypes = mBundle.getStringArrayList("itemTypes");
						String displayPath = mBundle.getString("display_path");
						
						String targetPath = multiDeletePaths.get(0);
						
						NasDaemonTaskState taskState = new NasDaemonTaskState();
						taskState = ListController.multiDelete(getContext(), session,multiDeletePaths.get(0),multiDeleteNames,multiDeleteNames.size(),serverRequestFailedHandler);
						
						if(taskState.getStatus() ==4)
							mErrorCode=1;
						else{
							if(taskState.getStatus()==1 || taskState.getStatus()==6){
								
								CacheParse.deleteCache(mActivity.getCacheDir() + "/" + URLEncoder.encode(targetPath, "UTF-8"));
								BackgroundDeleteTask task = new BackgroundDeleteTask.Builder()
										.setContext(getContext())
										.setSession(session)
										.setStartTime(QCL_HelperUtil.getDateTimeNow())
										.setPid(taskState.getPid())
										.setSource(targetPath)
										.setFileList(multiDeleteNames)
										.build();
								BackgroundTaskManager.getInstance().add(task);
								BackgroundTaskManager.getInstance().setStatusUpdateListener(mDeleteStatusListener, true);
								BackgroundTaskManager.getInstance().startUpdateStatus();

								FolderSyncPairManager folderSyncManager = FolderSyncPairManager.getInstance(getContext());
								boolean isFolderSyncRemoteFolder = false;
								QCL_Server qs = session.getServer();

								SyncFileManager syncFileManager = SyncFileManager.getInstance(mActivity);
								TransferManager transferManager = TransferManager.getInstance();
								int folderSyncFiles = multiDeleteNames.size();

								isFolderSyncRemoteFolder = folderSyncManager.isFolderSyncRemoteFolder(qs.getUniqueID(), targetPath);
								if(isFolderSyncRemoteFolder) {
									for(int i=0; i<folderSyncFiles; i++) {
										String pathToSearch = targetPath;
										String sourceToSearch = multiDeleteNames.get(i);

										SyncProcessHelper.getInstance(mActivity).removeOfflineFileInfo(false, pathToSearch, sourceToSearch, qs, false);
										SyncProcessHelper.getInstance(mActivity).removeSyncedViewInfo(pathToSearch, sourceToSearch, qs);

										FileItem file = new FileItem();
										file.setServerUniqueId(qs.getUniqueID());

										String tempPath = "";
										String itemType = itemTypes.get(i);
										if(CommonResource.isFolderType(itemType)) { // folder
											tempPath = SyncUtils.formatPath(targetPath, sourceToSearch);
											tempPath = SyncUtils.formatDir(tempPath);

											file.setTargetPathAndDisplayPath(tempPath, displayPath);
											file.setName("");
										} else { // file
											tempPath = SyncUtils.formatPath(targetPath, sourceToSearch);

											file.setTargetPathAndDisplayPath(targetPath, displayPath);
											file.setName(sourceToSearch);
										}

										file.setType(itemType);
										file.setSize("0");
										file.setTime(String.valueOf(System.currentTimeMillis()));

										DebugLog.log("[SYNC] - doMultipleDeletion, path:" + tempPath + sourceToSearch);
										syncFileManager.uploadFileToRemoteFolderSyncDirectory("doMultipleDeletion_NasFileList", transferManager, qs, tempPath, file, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, TransferStatusDefineValue.ActionTodo.DELETE_AT_LOCAL);
									}
								} else {
									SyncFileManager fileManager = SyncFileManager.getInstance(mActivity);
									fileManager.doCancelMultipleOffline(multiDeletePaths, multiDeleteNames, itemTypes, qs, folderSyncFiles);
								}
							}
						}
						mOperationMap.get("doListItemsInCurrentPath").invoke();	
					}
				} catch (Exception e) {
					DebugLog.log(e);
				}
			}
		}
    }

    private static String downloadServiceFolderModePath = "";
    
    @Deprecated
    public class AsyncMultiDeleteTask extends AsyncTask<Void, Void, NasDaemonTaskState> {
        private NasDaemonTaskState mResult = new NasDaemonTaskState();
        private ArrayList<String> mNames;
        private ArrayList<String> mPaths;
        
        public AsyncMultiDeleteTask(ArrayList<String> names, ArrayList<String> paths){
            mNames = names;
            mPaths = paths;
        }
        
    	@Override
    	protected void onPreExecute(){
    		super.onPreExecute();
    		try {
    			showProgressDialog(true, false, true, null);
    		} catch (Exception e) {
    			DebugLog.log(e);
    			this.cancel(true);
    		}
    	}

        @Override
        protected NasDaemonTaskState doInBackground(Void... arg0) {
            try {
            	mResult = ListController.multiDelete(getContext(), session,mPaths.get(0),mNames,mNames.size(),null);
            	if(mResult.getStatus() == 1 || mResult.getStatus() == 6){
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
            		
            		CacheParse.deleteCache(mActivity.getCacheDir() + "/" + URLEncoder.encode(mPaths.get(0), "UTF-8"));
                    
                    QCL_Server qs = mServer;
                    for(String filename : mNames) {
                    	SyncProcessHelper syncProcessHelper = SyncProcessHelper.getInstance(mActivity);
                    	syncProcessHelper.removeOfflineFileInfo(true, mPaths.get(0), filename, qs, true);
                    	syncProcessHelper.removeSyncedViewInfo(mPaths.get(0), filename, qs);
                    }
            	}else{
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
            	
            } catch (Exception e1) {
                DebugLog.log(e1);
            }
            return mResult;
        }

        @Override
        protected void onCancelled() {
			showProgressDialog(false, true, false, null);
			super.onCancelled();
        }
        
        @Override
        protected void onPostExecute(NasDaemonTaskState nasDaemonTaskState) {
            super.onPostExecute(nasDaemonTaskState);
			showProgressDialog(false, true, false, null);
    		Intent intent = new Intent(mActivity, BackgroundTaskListActivity.class);
    		startActivity(intent);
        }
    }

    // Multi select clients' operation sub thread
    //---Code for multiple check items---
	private class MultiEventThread extends Thread implements IThreadCallback {
        private String originaCompressFilename;
        private int mAction = 0;
        private Hashtable<Integer, Boolean> checkList = getSelectItemPosition();
        private ArrayList<String> name = new ArrayList<String>();
        private ArrayList<String> paths = new ArrayList<String>();
        private ArrayList<String> typeList = new ArrayList<String>();
        private ArrayList<FileItem> items = new ArrayList<FileItem>();
        public MultiEventThread( int action ){
            mAction = action;
        }
        public void run() {
            super.run();
            onThreadStart();
            String originalName = "";
            long totalSize = 0;
            for( Integer key : checkList.keySet() ){
                try{
                    if( checkList.get(key) ){
                        name.add(mFileList.get(key).getName());
                        typeList.add(mFileList.get(key).getType());
                        items.add(mFileList.get(key));
                        if( originalName.equals("") ){
                            originalName = mFileList.get(key).getName();
                        }
                        if( mFileList.get(key).getSearchPath() == null || mFileList.get(key).getSearchPath().equals("")){
                            paths.add(CommonResource.getCurrentFolderPath());
                        } else {
                            paths.add(mFileList.get(key).getSearchPath());
                        }

                        totalSize += Long.valueOf(mFileList.get(key).getSize());
                        // Action 3 stops when free space is short or a file exceeds the size limit
                        if( mAction == 3 ) {
                            if(!CommonResource.hasAvailableSize(mActivity, "", totalSize)
                                    ||CommonResource.isFileSizeOverLimitation(mActivity,mFileList.get(key))){
                                onThreadCompletedUI();
                                return;
                            }
                        }
                    }
                }catch(Exception e){
                    DebugLog.log(e);
                }
            }

            originaCompressFilename = originalName;
            onThreadCompleted(null, mAction, 0);
        }
        public void onThreadStart(){
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if(mActivity == null||mActivity.isDestroyed()){
                        return;
                    }
                    CommonResource.showLoadingProgressDialog( mActivity, false,false );
                }
            });
        }
        public void onThreadCompletedUI(){
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if(mActivity == null||mActivity.isDestroyed()){
                        return;
                    }
                    CommonResource.dismissLoadingProgressDialog();
                }
            });
        }
        public void onCancelled(){
        }
        public void onThreadCompleted(Object result, int action, int status) {
            mActivity.runOnUiThread( mUiRunnable );
        }

        private Runnable mUiRunnable = new Runnable() {
            @Override
            public void run() {
                onThreadCompletedUI();

                QCL_Server SelServer = ((IServer) mActivity).getServer();
                if (name.size() > 0) {
                    DebugLog.log(String.format("[SYNC] - On NasFileList Menu Operation, action:%s", mAction));
                    switch (mAction) {
                        case 0: {
                            if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                                noNetworkHandler.removeMessages(0);
                                noNetworkHandler.sendEmptyMessageDelayed(0, 1000);
                                return;
                            }
                            String DeleteInfo = String.valueOf(paths.size());
                            QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.confrimDelete), getString(R.string.really_delete_multiselect, DeleteInfo), false, "", null, R.string.str_yes, R.string.str_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        refreshFlag = true;
                                        Bundle b = new Bundle();
                                        b.putStringArrayList("multiDeletePaths", paths);
                                        b.putStringArrayList("multiDeleteNames", name);
                                        b.putStringArrayList("itemTypes", typeList);
                                        b.putString("display_path", CommonResource.getCurrentExtractFolderPath());
                                        BackgroundOperationTask bgTask = new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), b);
                                        bgTask.execute(new String[]{"doMultipleDeletion"});
                                    } catch (Exception e) {
                                        DebugLog.log(e);
                                    } finally {
                                        resetToSinglePickMode();
                                    }
                                }
                            }, null);
                        }
                        break;
                        case 1: {
                            Intent intent1 = new Intent();
                            intent1.setClass(mActivity, UploadFolderSelectorActivity.class);
                            intent1.putExtra("server", SelServer);
                            intent1.putExtra("function", 5).putExtra("filename", name)
                                    .putExtra("filepath", paths).putExtra("fileType", typeList);
                            startActivity(intent1);
                        }
                        break;
                        case 2: {
                            Intent intent1 = new Intent();
                            intent1.setClass(mActivity, UploadFolderSelectorActivity.class);
                            intent1.putExtra("server", SelServer);
                            intent1.putExtra("function", 4).putExtra("filename", name)
                                    .putExtra("filepath", paths).putExtra("fileType", typeList);
                            startActivity(intent1);
                        }
                        break;
                        case 5: {
                            if (name != null && name.size() > 0) {
                                String originalName = originaCompressFilename;
                                String tmpName = originalName;
                                if (tmpName.contains(".")) {
                                    tmpName = tmpName.substring(0, tmpName.lastIndexOf("."));
                                }
                                Intent intent2 = new Intent();
                                intent2.setClass(mActivity, ZipSettingsActivity.class);

                                Bundle bundle = new Bundle();
                                bundle.putString("zip_file_path", CommonResource.getCurrentFolderPath());
                                bundle.putString("zip_file_name", tmpName);
                                bundle.putStringArrayList("zip_content_item_list", name);

                                intent2.putExtras(bundle);
                                intent2.putExtra("server", SelServer);
                                startActivity(intent2);
                            }
                        }
                        break;
                        case 3: {
                            if (!CommonResource.checkDownloadFolderAvailable(mActivity)) {
                                break;
                            }
                            final MultiDownloadTaskThread downloadThread;
                            if (multiDownloadInitialThread == null) {
                                downloadThread = new MultiDownloadTaskThread(SelServer);
                                multiDownloadInitialThread = downloadThread;
                            }
                            if (!multiDownloadInitialThread.isAlive()) {
                                CommonResource.showLoadingProgressDialog(mActivity, false, false);
                                multiDownloadInitialThread.start();
                            }
                        }
                        break;
                        case 6: {
                            boolean needSetOffline = getItemAsOfflinePosition().contains((byte) 2);
                            boolean isAllOffline = isContainsItemNotSelected();
                            resetToSinglePickMode();
                            if (needSetOffline) {
                                ArrayList<String> offlineDownloadPaths = new ArrayList<>();
                                for (FileItem fileItem : items) {
                                    String filePath = CommonResource.isFolderType(fileItem.getType()) ? SyncUtils.formatDir(fileItem.getTargetPath() + fileItem.getName())
                                            : fileItem.getTargetPath() + fileItem.getName();
                                    //Skip while item that has been set as offline browsing file
                                    boolean skipOfflineBrowsing = FileDetailsController.isOfflineBrowsingFile(mActivity, fileItem, mServer);
                                    if (skipOfflineBrowsing) {
                                        continue;
                                    }
                                    offlineDownloadPaths.add(filePath);
                                }
                                if (offlineDownloadPaths.size() == 0) {
                                    ShowSimpleDialog(mActivity, getString(R.string.aboutNote), getString(R.string.all_selected_item_was_offline));
                                    return;
                                }
                                doOfflineBrowsingByFolderFileMix(offlineDownloadPaths, false, SelServer, new IThreadComplete() {
                                    @Override
                                    public void onCompleted(Object result) {
                                        int folderCount = (int) result;
                                        if (folderCount > 0 && mActivity != null) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (mActivity != null && !mActivity.isDestroyed()) {
                                                        Toast.makeText(mActivity, getString(R.string.folder_is_empty_do_not_set_offline), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            } else {
                                if (!isAllOffline) {
                                    ShowSimpleDialog(mActivity, getString(R.string.aboutNote), getString(R.string.all_selected_item_was_offline));
                                    return;
                                }
                                doOfflineBrowsingMulti(false, SelServer, items, new IThreadComplete() {
                                    @Override
                                    public void onCompleted(Object result) {
                                        mIOnListItemListener.onListRefresh(true);
                                        int folderCount = (int) result;
                                        if (folderCount > 0 && mActivity != null) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (mActivity != null && !mActivity.isDestroyed()) {
                                                        Toast.makeText(mActivity, getString(R.string.folder_is_empty_do_not_set_offline), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }
                        break;
                        case 7: {
                            Hashtable<Integer, Byte> offlineStatus = getItemAsOfflinePosition();
                            boolean needCancelOffline = offlineStatus.contains((byte) 2);
                            boolean isAllCancelOffline = offlineStatus.contains((byte) 1);
                            resetToSinglePickMode();
                            if (needCancelOffline) {
                                ArrayList<String> offlineCancelDownloadPaths = new ArrayList<>();
                                long folderFileNum = 0;
                                for (FileItem fileItem : items) {
                                    String filePath;
                                    if (CommonResource.isFolderType(fileItem.getType())) {
                                        filePath = SyncUtils.formatDir(fileItem.getTargetPath() + fileItem.getName());
                                        String downloadDirPath = CommonResource.getDownloadDestFolderPath(mActivity, filePath, mServer.getUniqueID(), true);
                                        folderFileNum += QCL_StorageHelper.getFolderItems(mActivity, downloadDirPath);
                                    } else {
                                        filePath = fileItem.getTargetPath() + fileItem.getName();
                                    }
                                    //Collect only items that have been set as offline browsing files
                                    boolean skipOfflineBrowsing = FileDetailsController.isOfflineBrowsingFile(mActivity, fileItem, mServer);
                                    if (skipOfflineBrowsing) {
                                        offlineCancelDownloadPaths.add(filePath);
                                    }
                                }
                                if (offlineCancelDownloadPaths.size() == 0 && folderFileNum == 0) {
                                    ShowSimpleDialog(mActivity, getString(R.string.aboutNote), getString(R.string.all_selected_item_was_not_offline));
                                    return;
                                }
                                QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.notification_cancel_Title), getString(R.string.cancel_offline_message),
                                        false, "", null, R.string.str_yes, R.string.str_no,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                doOfflineBrowsingByFolderFileMix(offlineCancelDownloadPaths, true, SelServer, new IThreadComplete() {
                                                    @Override
                                                    public void onCompleted(Object result) {
                                                        mIOnListItemListener.onListRefresh(true);
                                                        if (mActivity != null) {
                                                            mActivity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (mActivity != null && !mActivity.isDestroyed()) {
                                                                        Toast.makeText(mActivity, mActivity.getString(R.string.cancel_offline_file_success), Toast.LENGTH_LONG).show();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                            }
                                        }, null);
                            } else {
                                if (!isAllCancelOffline) {
                                    ShowSimpleDialog(mActivity, getString(R.string.aboutNote), getString(R.string.all_selected_item_was_not_offline));
                                    return;
                                }
                                QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.notification_cancel_Title), getString(R.string.cancel_offline_message),
                                        false, "", null, R.string.str_yes, R.string.str_no,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                doOfflineBrowsingMulti(true, SelServer, items, new IThreadComplete() {
                                                    @Override
                                                    public void onCompleted(Object result) {
                                                        mIOnListItemListener.onListRefresh(true);
                                                        if (mActivity != null) {
                                                            mActivity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (mActivity != null && !mActivity.isDestroyed()) {
                                                                        Toast.makeText(mActivity, mActivity.getString(R.string.cancel_offline_file_success), Toast.LENGTH_LONG).show();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                            }
                                        }, null);
                            }
                        }
                        break;
                        case 9:
                            selectMediaItem.clear();
                            // Bit flags of the selected media kinds: 1 audio, 2 photo, 4 video
                            int mediaSelectItem = 0;
                            int audioNum = 0;
                            int videoNum = 0;
                            int photoNum = 0;
                            for (int i = 0; i < items.size(); i++) {
                                String typeStr = items.get(i).getType();
                                if (typeStr.equals(CommonResource.AUDIO_TYPE)) {
                                    audioNum++;
                                    mediaSelectItem |= 1;
                                    selectMediaItem.add(items.get(i));
                                } else if (typeStr.equals(CommonResource.PHOTO_TYPE)) {
                                    photoNum++;
                                    mediaSelectItem |= 2;
                                    selectMediaItem.add(items.get(i));
                                } else if (typeStr.equals(CommonResource.VIDEO_TYPE)) {
                                    videoNum++;
                                    mediaSelectItem |= 4;
                                    selectMediaItem.add(items.get(i));
                                }
                            }
                            String dlg_title = getActivity().getResources().getString(R.string.streaming_to);
                            switch (mediaSelectItem) {
                                case 1:
                                    MultiZoneUtil.showDMCListDlg(mActivity, session, ((IServer) mActivity).getServer(), "audio", true, selectMediaItem, 0);
                                    break;
                                case 2:
                                    MultiZoneUtil.showDMCListDlg(mActivity, session, ((IServer) mActivity).getServer(), "photo", true, selectMediaItem, 0);
                                    break;
                                case 4:
                                    MultiZoneUtil.showDMCListDlg(mActivity, session, ((IServer) mActivity).getServer(), "video", true, selectMediaItem, 0);
                                    break;
                                case 0:
                                    QBU_DialogManagerV2.showMessageDialog(getActivity(), dlg_title, mActivity.getResources().getString(R.string.only_support_media_type));
                                    break;
                                default:
                                    ArrayList<HashMap<String, String>> arrayChoiceList = new ArrayList<>();
                                    String aStr = mActivity.getResources().getString(R.string.str_dialog_audio_file);
                                    String vStr = mActivity.getResources().getString(R.string.str_dialog_video_file);
                                    String pStr = mActivity.getResources().getString(R.string.str_dialog_photo_file);

                                    if (audioNum > 0) {
                                        HashMap<String, String> hashMap = new HashMap<String, String>();
                                        hashMap.put("item_master_info", aStr);
                                        arrayChoiceList.add(hashMap);
                                    }
                                    if (videoNum > 0) {
                                        HashMap<String, String> hashMap = new HashMap<String, String>();
                                        hashMap.put("item_master_info", vStr);
                                        arrayChoiceList.add(hashMap);
                                    }

                                    if (photoNum > 0) {
                                        HashMap<String, String> hashMap = new HashMap<String, String>();
                                        hashMap.put("item_master_info", pStr);
                                        arrayChoiceList.add(hashMap);
                                    }

                                    QBU_DialogManagerV2.showMultiItemDialog(getActivity(),
                                            mActivity.getResources().getString(R.string.only_support_one_type_type),
                                            arrayChoiceList, false, false, null, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    QBU_DialogMgr.getInstance().closeDialog();
                                                }
                                            }, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    QBU_UtilViewHolder holder = (QBU_UtilViewHolder) v.getTag();
                                                    int selectType = 0;
                                                    if (holder != null) {
                                                        selectType = holder.position;
                                                    }
                                                    QBU_DialogMgr.getInstance().closeDialog();
                                                    String streamType;
                                                    if (arrayChoiceList.get(selectType).containsValue(aStr)) {
                                                        streamType = "audio";
                                                    } else if (arrayChoiceList.get(selectType).containsValue(vStr)) {
                                                        streamType = "video";
                                                    } else {
                                                        streamType = "photo";
                                                    }

                                                    if (streamType.equals("photo")) {
                                                        streamType = CommonResource.PHOTO_TYPE;
                                                    }
                                                    ArrayList<FileItem> list = new ArrayList<>();
                                                    list.addAll(selectMediaItem);
                                                    selectMediaItem.clear();
                                                    for (int i = 0; i < list.size(); i++) {
                                                        if (list.get(i).getType().equals(streamType)) {
                                                            selectMediaItem.add(list.get(i));
                                                        }
                                                    }
                                                    MultiZoneUtil.showDMCListDlg(mActivity, session, ((IServer) mActivity).getServer(), streamType, true, selectMediaItem, 0);

                                                }
                                            });
                                    break;
                            }
                            break;
                        case 8: {
                            Intent intent = ShareLinkSettingExActivity.createIntent(mActivity, SelServer, CommonResource.getCurrentFolderPath(),
                                    CommonResource.getCurrentFolderDisplayPath(), items);
                            startActivity(intent);
                        }
                        break;
                    }
                    if (mAction == 1 || mAction == 2 || mAction == 5 || mAction == 6
                            || mAction == 7 || mAction == 8) {
                        resetToSinglePickMode();
                    }
                }
            }
        };
    }

	private class MultiDownloadTaskThread extends Thread {
			private QCL_Server SelServer = null;

			public MultiDownloadTaskThread(QCL_Server aListItemServer) {
				super();
				SelServer = aListItemServer;

			}

			@Override
			public void run() {
				super.run();
				try {
					File mDir = mActivity.getCacheDir();
					ArrayList<FileItem> mFileList = NasFileListFragment.this.mFileList;
					Hashtable<Integer, Boolean> checkList = getSelectItemPosition();

					Iterator<Integer> iter = checkList.keySet().iterator();
					while (iter.hasNext()) {
						Integer key = iter.next();
						Boolean selected = checkList.get(key);
						if (selected) {
							String targetPath = CommonResource.getCurrentFolderPath();
							String displayPath = CommonResource.getCurrentFolderDisplayPath();
							FileItem item = new FileItem(mFileList.get(key));
							if (targetPath == null || targetPath.equals("")) {
								targetPath = new String(CommonResource.getCurrentFolderPath());
								if (item.getSearchPath() != null && item.getSearchPath().length()>0)
									targetPath = item.getSearchPath();
							}
							item.setTargetPathAndDisplayPath(targetPath, displayPath);
							String DestFolderPath = CommonResource.getDownloadDestFolderPath(mActivity, targetPath, session.getServer().getUniqueID(), false);
							item.setDownloadDestPath(DestFolderPath);
							TransferTaskParam taskParam = new TransferTaskParam("NasFileListFragment@multiSelect", TransferStatusDefineValue.ActionTodo.DOWNLOAD, SelServer, item, item.getTargetPath(),TransferTaskParam.SyncType.NOT_SYNC);
							mTransferManager.addTransferItem(TransferStatusDefineValue.TypeCode.TYPE_DOWNLOAD, taskParam);

							if (mTransferManager.getTransferList(TransferStatusDefineValue.TypeCode.TYPE_DOWNLOAD).size() == 1) {// Multi-Select
								if (mFileList.get(key).getSearchPath() != null && !mFileList.get(key).getSearchPath().equals("")){	
									downloadServiceFolderModePath = mFileList.get(key).getSearchPath();
								}else{
									downloadServiceFolderModePath =CommonResource.getCurrentFolderPath();
								}
							}
							// delete local cache;
							for (File file : mDir.listFiles()) {
								if (file.getName().contains(mFileList.get(key).getName().toString().replace("/", "-"))) {
									file.delete();
								}
							}
						}
					}
					mMultiDownloadInitializeFinishHandler.sendEmptyMessage(0);
				} catch (Exception e) {
					DebugLog.log(e);
				}

			}

		}

	public class BaseChromecastListener extends MediaCastListenerImpl {
		
		@Override
		public void onRemoteMediaInvoke() {
			if(mConnectCastManually == true && mCancelClickItemCastProcess == false && currentFile != null) {
				if (mCastProgressHandler != null) {
					mCastProgressHandler.sendEmptyMessage(2);
				}
				if (mSelectItemType.equals(CommonResource.PHOTO_TYPE)) {
					gotoPhotoPlayer();
				} else if (mSelectItemType.equals(CommonResource.VIDEO_TYPE)) {
					CommonResource.startOnlineVideoStreamingProcess(mActivity, session, currentFile);
				} else if (mSelectItemType.equals(CommonResource.AUDIO_TYPE)) {
					checkAudioNotificationIsEnable();
				}
			} else {
				mCancelClickItemCastProcess = false;
			}
		}

		@Override
		public void onDeviceConnected(CastDevice castDevice) {
			mConnectCastManually = true;

			if(mMultiZoneManager != null)
				mMultiZoneManager.setCanShowDeviceOutputMenu(false);
			updateActionbarIcon();
		}

		@Override
		public void onDeviceDisconnected() {
			mConnectCastManually = false;

			if(mMultiZoneManager != null)
				mMultiZoneManager.setCanShowDeviceOutputMenu(true);
			updateActionbarIcon();
		}
	}

    //---Code for multiple check items---

    //---Code for firmware check---
    public interface FinishFirmwareCheckListener {
        public void didFinishFirmwareCheck(HashMap<String, String> firmwareCheckSipResultMap);
    }

    //---Code for firmware check---
    //---Code for BackgroundGetMoreFileTask
    private class BackgroundGetMoreFileTask extends AsyncTask<String, Integer, ArrayList<FileItem>> {
        private ArrayList<FileItem> mTaskFileList = null;
        private String mCurrentPath = "";
        private int mStart = 0;
        private int mCount = 500;
        public BackgroundGetMoreFileTask( String currentPath, int start ){
            mCurrentPath = currentPath;
            mStart = start;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mNumberofFiles.setText(getString(R.string.loading));
            mNumberofFiles.setOnClickListener(null);
            mNumberofFiles.setFocusable(false);
        }

        @Override
        protected ArrayList<FileItem> doInBackground(String... params) {
            if( mLinkedCurrentFolderPath.size() > 0 ){
                int fileSortingType = mActivity.getSharedPreferences("qsync_preferences", mActivity.MODE_PRIVATE).getInt("file_list_sorting_type", 0);
                int fileSortingDirection = mActivity.getSharedPreferences("qsync_preferences", mActivity.MODE_PRIVATE).getInt("file_list_sorting_direction", 0);
                long time[] = new long[1];
                mTaskFileList = ListController.getFileListInFolder( mActivity, session, mCurrentPath, CommonResource.getCurrentFolderDisplayPath(), mStart, mCount, time, serverRequestFailedHandler, true, fileSortingType, fileSortingDirection,mOnFileListInFolderErrorListener,null);
                int taskFileCount =  mTaskFileList != null ? mTaskFileList.size() : 0;
                int fileCount = mFileList.size();
                ArrayList<FileItem> needDeleteFileItems = new ArrayList<>();
                if( taskFileCount > 0 ) {
                    for (int j = 0; j < taskFileCount; j++) {
                        for (int i = 0; i < fileCount; i++) {
                            if (mTaskFileList.get(j).getName().equals(mFileList.get(i).getName())) {
                                needDeleteFileItems.add(mTaskFileList.get(j));
                                break;
                            }
                        }
                    }
                    if(needDeleteFileItems.size()>0) {
                        mTaskFileList.removeAll(needDeleteFileItems);
                    }
                }
                if( mTaskFileList != null ) {
                    int fileTotalCount = mTaskFileList.size();
                    if( mFileList != null ) {
                        if( fileTotalCount > 0 )
                            mFileList.addAll(mTaskFileList);
                        setFileList(mFileList,fileTotalCount,true,false,false);
                    }
                }
            }
            return mTaskFileList;
        }

        @Override
        protected void onPostExecute(ArrayList<FileItem> result) {
            super.onPostExecute(result);
            if( !mCurrentPath.equals(CommonResource.getCurrentFolderPath())){
                return;
            }

            if( result!= null && result.size() > 0 ){
                CommonResource.setFileList(mFileList);
            } else {
                if(mFileList != null && mFileList.size() > 0 ) {
                    int folderCount = 0;
                    int fileCount = 0;
                    for (FileItem file : mFileList){
                        if( CommonResource.isFolderType(file.getType()))
                            folderCount ++;
                        else
                            fileCount ++;
                    }

                    updateFileListLayout(folderCount, fileCount);
                }
            }

            if( mActivity != null ){
                mFileCount = mFileList != null?mFileList.size():0;
                mActivity.invalidateOptionsMenu();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mNumberofFiles.setText(String.valueOf(showStart+showCount) + "/" + String.valueOf(totalItem) + ", " + getString(R.string.menu_more));
            mNumberofFiles.setOnClickListener(moreEvent);
            mNumberofFiles.setFocusable(true);
        }
    }
    //---Code for BackgroundGetMoreFileTask
}
