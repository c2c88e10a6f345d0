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

public class NasFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener
{
    private EjectBroadcast ejectBroadcast;

    /**
     * Receiver for broadcasts whose extras carry a "storage" string.
     */
    private class EjectBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentStorage;
            // The intent must carry extras, because getExtras() returns null when there are none
            // and the next line dereferences the bundle.
            Bundle intentBundle = intent.getExtras();
            intentStorage = intentBundle.getString("storage");
        }
    }


    private enum PickMode
    {
        MODE_SINGLE_PICK,
        MODE_MULTI_PICK,
    }

    private static String Tag = "[NasFileListFragment] --->";
    private static final int CHILD_TAG = 1;
    private static final int ROOT_TAG = 0;
    /**
     * These paging fields are static, so every instance of the fragment shares them and they
     * outlive any single instance within the process. showCount starts at the same 500 as
     * DEFAULT_SHOW_ITEM_COUNT.
     */
    public static int showStart;
    public static int showCount = 500;
    public static int cacheCount;
    private static final int DEFAULT_SHOW_ITEM_COUNT = 500;
    private static final int DEFAULT_SHOW_MORE_ITEM_COUNT = 500;

    public static final String INTENT_KEY_CURRENT_FOLDER_PATH	= "current_folder_path";

    int temp;
    private TextView mNumberofFiles = null;
    private ViewGroup listViewLayout = null;
    private RelativeLayout noticeTextViewLayout = null;
    private LinkedList<FolderInfo> mLinkedCurrentFolderPath = new LinkedList<FolderInfo>();
    private LinkedList<String> mQgetDownloadFolderPath = new LinkedList<String>();
    private ArrayList<FileItem> selectMediaItem = new ArrayList<FileItem>();
    private ChromeCastManager mCastManager = null;
    /**
     * Static like the paging fields, and it starts at -1.
     */
    public static int resumePosition = -1;
    private boolean mCancelClickItemCastProcess;
    private Dialog dialog;
    private TextView fileName;
    private FileItem currentFile;
    private ImageView fileIcon;
    private Button cancelBtn;
    private ProgressBar progress;
    private boolean mCancelClickItemGetDMCListProcess;
    /**
     * Static, so the remembered choice is shared by all instances of this fragment.
     */
    private static boolean mRememberSelect = false;
    private Handler mCastProgressHandler;
    private Handler mGetDMCListProgressHandler;
    private MimeTypes mMimeTypes;
    /**
     * Mode values run from 0 to 10 with no gaps and no repeats.
     */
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

    /**
     * Menu values run from 0 to 2 and must stay distinct.
     */
    private static final int MENU_BACK_TO_SERVER    = 0;
    private static final int MENU_BACK_TO_LOCALFOLDER = 1;
    private static final int MENU_BACK_TO_SETTING = 2;

    /**
     * These values are not in declaration order: move is 1, copy is 2, download is 3 and more is
     * 4. Each name holds its own number from 0 to 9 with none repeated, so refer to the name
     * rather than the line position.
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
    private Thread openThread;
    public static Uri outputFileUri;
    InputMethodManager imm;
    
    private boolean refreshFlag = false;

    private boolean mAtSearchResult = false;

    private int showUpperMenu = 8;

    private String currentPath = "";
    
    private String filter_key = "";

    private boolean FilterList;
   
    boolean downloadFlag;
    private Handler progressHandler;
    private int currentFirstVisibleItem;
    private int currentVisibleItemCount;
    private int currentTotalItemCount;

    private TransferManager mTransferManager = null;
    public static int totalItem = 0;
    /**
     * Declared volatile so that a write from one thread is seen by reads on another without
     * locking. A separate check followed by a set is still not atomic.
     */
    private volatile boolean mConfirmAddServer = false;
    private AudioPlayerService mAudioPlayerService = null;
    private boolean mInSearchMode = false;
    private String mSearchKey = "";
    private String mCurrentPathStartInSearchMode = "";
    /**
     * Every instance starts in single pick.
     */
    private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;
	private boolean mFirstClickInActionMode = false;
    private boolean mMultiSelectFromMenu = false;

    //Get the Device Screen Resolution and form the constant for scale for UI Components
    public double  mScaleH =  SystemConfig.WINDOW_HEIGHT/800.;
    /**
     * The trailing dot makes both divisions floating point, so a 1200-pixel height gives 1.5
     * rather than 1, and a 720-pixel width gives 1.5 against the 480 baseline.
     */
    public double mScaleW =  SystemConfig.WINDOW_WIDTH/480.;
    public boolean mHasCamera = false;

    public BackgroundOperationTask mBackgroundTask = null;

    private boolean mNeedRefresh = false;
    private Intent mIntent = null;
    private boolean mDoRootList = true;
    private String mRootPath = null;
    private SwipeRefreshLayout mRefreshListLayout = null;
    private boolean mInit = false;
    private int mFileCount = 0;
    private ActionMode mActionMode = null;
    private int mSelectCount = 0;
    private String mChooseFolder;
    private OperationTaskInitInfo mTaskInitInfo;
    private TeamFolderOperationAsyncTask mOperationTask;
    private boolean isInTeamFolder;

    private Handler mLoadingHandler;
    private Thread multiDownloadInitialThread;

    /**
     * The type arguments are String parameters in, Integer progress and a list of FileItem as the
     * result.
     */
    private AsyncTask<String, Integer, ArrayList<FileItem>> mLoadMoreTask;

    /**
     * These are blank finals, so each must be assigned exactly once in every constructor and
     * cannot change afterwards.
     */
    private final String SETTING_TYPE_WIFI;
    private final String SETTING_TYPE_ADMIN_PW;
    private boolean stopLoadingThumb;
    protected boolean mConnectCastManually;
    protected MediaCastListenerImpl mCastListenerImpl;
    private String mSelectItemType;
    private ActionMode.Callback mActionModeCallback;
    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListListener;
    private ListController.OnFileListInFolderErrorListener mOnFileListInFolderErrorListener;
    private StatusUpdateListener mDeleteStatusListener;
    private IThreadCallback mThreadCallback;
    AdapterView.OnItemSelectedListener itemListOnItemSelected;
    private View.OnCreateContextMenuListener onCreateContextMenuListener;
    private DialogInterface.OnClickListener mPositiveBtnClickListener;
    private DialogInterface.OnClickListener mNgativeBtnClickListener;
    private View.OnClickListener enterRefreshEvent;
    private View.OnClickListener filterEvent;
    private View.OnClickListener searchCancelEvent;
    private View.OnClickListener advancedSearchCancelEvent;
    private View.OnClickListener moreEvent;
    private View.OnClickListener enterAddFolderEvent;
    private View.OnClickListener enterUploadEvent;
    public View.OnClickListener enterTransferStatusEvent;
    private View.OnClickListener enterMoreMenuEvent;
    private View.OnClickListener enterAirPlayEvent;
    private View.OnClickListener enterDLNAEvent;
    private View.OnClickListener enterDownloadFolderEvent;
    public View.OnClickListener enterSettingEvent;
    private View.OnClickListener multi_allEvent;
    private View.OnClickListener pickModeFromMultiSelectEvent;
    private QBU_FolderViewListener.OnItemLongClickListener mOnItemLongClickListener;
    @Deprecated
    private View.OnClickListener backEvent;
    private View.OnClickListener homeEvent;
    private View.OnClickListener searchEvent;
    private View.OnClickListener multiEvent;
    private Handler mMultiDownloadInitializeFinishHandler;
    AdapterView.OnItemClickListener onUpdateItemCheckedStatusEvent;
    AdapterView.OnItemClickListener singleEvent;
    /**
     * This is also a blank final that every constructor must assign exactly once.
     */
    private final int ACTIVITY_RESULT_VCARD;
    private QCL_File contactsImportFile;
    Handler.Callback callback;
    File downloadFile;
    private Handler dismissDialog;
    public Handler noNetworkHandler;
    public Handler serverRequestFailedHandler;
    public Handler pathExistsHandler;
    public Handler mQuotaLimitExceededHandler;
    public Handler mReadDeleableHandler;
    private Runnable update_progress;
    private View.OnClickListener pathEvent;
    private AbsListView.OnScrollListener scrollEvent;
    private AbsListView.OnScrollListener scrollEventGetPos;
    public Handler showDMClistHandler;
    /**
     * These request codes are blank finals that every constructor must assign exactly once. They
     * need distinct values to tell the results apart.
     */
    private final int REQUEST_STREAMING_VIDEO_PLAYER;
    private final int REQUEST_STREAMING_EXTERNAL_PLAYER;
    private final int REQUEST_DOWNLOAD_FILE_VIDEO_PLAYER;
    private final int REQUEST_VIDEO_TRANSCODE_SETTINGS;
    private TeamFolderOperationTaskCallback mOperationTaskIsShareFolderCanBeSharedCallback;
    private TeamFolderOperationTaskCallback mOperationTaskCallback;
}
