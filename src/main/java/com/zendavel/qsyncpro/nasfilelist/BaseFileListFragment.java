/*
 * Abstract base for fragments that list files from a server folder, holding what the list screens
 * share: the current path, the sort order and list-or-grid preference, selection and offline-mark
 * tables keyed by list position, and the bridge from background work to the folder view.
 * Background jobs such as OfflineRefreshManager report through mIOnListItemListener and
 * mFragmentCallback, which move work onto the UI thread or into mHandler before any view is
 * touched. File-detail commands arrive as a broadcast whose action embeds getFragmentUniqueID and
 * are dispatched to doFileDetailCommand. onCreate must run before most helpers, since they read
 * mActivity.
 */
package com.zendavel.qsyncpro.nasfilelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.RequestBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.collect.ComparisonChain;
import com.zendavel.qsyncpro.Interface.IDrawerSetInfo;
import com.zendavel.qsyncpro.Interface.IFragmentCallback;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.common.broadcastreceiver.ConnectivityChangeBroadcastReceiver;
import com.zendavel.qsyncpro.common.component.FolderInfo;
import com.zendavel.qsyncpro.common.glide.GlideManager;
import com.zendavel.qsyncpro.common.naturalSort.NaturalOrderComparator;
import com.zendavel.qsyncpro.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsyncpro.common.util.MultiIconUtil;
import com.zendavel.qsyncpro.common.videoplaybackprocess.VideoInfo;
import com.zendavel.qsyncpro.common.viewholder.ViewHolderListFile;
import com.zendavel.qsyncpro.common.viewholder.ViewHolderListFolder;
import com.zendavel.qsyncpro.commonModule.CommonDrawerActivity;
import com.zendavel.qsyncpro.commonType.CommonComparator;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.mediaplayer.AudioPlayerActivity;
import com.zendavel.qsyncpro.mediaplayer.MediaPlayerManager;
import com.zendavel.qsyncpro.mediaplayer.PhotoPlayerActivity;
import com.zendavel.qsyncpro.multizone.MultiZoneManager;
import com.zendavel.qsyncpro.transferstatus.SessionManager;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.lanmetro.base.ui.activity.drawertoolbar.QBU_MainFrameWithSlideMenu;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogDef;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderViewListener;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.datastruct.multizone.QCL_RenderDeviceInfo;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;

import org.talraren.filemanager.util.FileUtils;

/**
 * Subclasses supply getFragmentUniqueID, onListNotifyChanged and onListNotifyDataSetChanged; the
 * QBU_BaseFragment overrides near the end give neutral defaults.
 */
public abstract class BaseFileListFragment extends QBU_BaseFragment {
    /**
     * Action suffix and extra keys for the file-detail broadcast; getFileDetailCommandIntentFilter
     * builds the full action, and FileDetailCommandReceiver reads the folder flag, item index and
     * command code from the three keys below.
     */
    public static final String FILE_DETAIL_COMMAND_BROADCAST_ACTION = "FileDetailCommandBroadcastAction";
    public static final String FILE_DETAIL_FOLDER_TYPE = "FileDetailFolderType";
    public static final String FILE_DETAIL_INDEX = "FileDetailIndex";
    public static final String FILE_DETAIL_COMMAND = "FileDetailCommand";
    /**
     * Request codes for startActivityForResult; within this class only REQ_REFRESH_UI is used, by
     * gotoPhotoPlayer.
     */
    protected final int REQ_TAKE_PICTURE = 1;
    protected final int REQ_TAKE_VIDEO = 2;
    protected final int REQ_REFRESH_UI = 3;
    protected final int REQ_REFRESH_LIST = 4;
    /**
     * Command codes carried in the FILE_DETAIL_COMMAND extra and handed to doFileDetailCommand; a
     * broadcast without that extra reads as 0, the open command.
     */
    public static final int FILE_DETAIL_CMD_OPEN = 0;
    public static final int FILE_DETAIL_CMD_SHARE_LINK = 1;
    public static final int FILE_DETAIL_CMD_SHARE_FILE = 2;
    public static final int FILE_DETAIL_CMD_DOWNLOAD = 3;
    public static final int FILE_DETAIL_CMD_OPEN_IN = 4;
    public static final int FILE_DETAIL_CMD_RENAME = 5;
    public static final int FILE_DETAIL_CMD_COPY = 6;
    public static final int FILE_DETAIL_CMD_MOVE = 7;
    public static final int FILE_DETAIL_CMD_DELETE = 8;
    public static final int FILE_DETAIL_CMD_STREAM_IN = 9;
    public static final int FILE_DETAIL_CMD_ADD_TO_TRANSCODE_QUEUE = 10;
    public static final int FILE_DETAIL_CMD_REMOVE_FROM_TRANSCODE_QUEUE = 11;
    public static final int FILE_DETAIL_CMD_FROM_NAS_TO_AIRPLAY = 12;
    public static final int FILE_DETAIL_CMD_FROM_NAS_TO_DLNA = 13;
    public static final int FILE_DETAIL_CMD_ZIP = 14;
    public static final int FILE_DETAIL_CMD_UNZIP = 15;
    public static final int FILE_DETAIL_CMD_STREAMING_TO = 16;
    public static final int FILE_DETAIL_CMD_SHARE_NOW = 17;
    public static final int FILE_DETAIL_CMD_OFFLINE_BROWSING = 18;
    public static final int FILE_DETAIL_CMD_SHARE_TEAM_FOLDER = 19;

    /**
     * Folder commands continue the same numbering from 20, so one int can carry either a file or a
     * folder command without the two ranges overlapping.
     */
    public static final int FOLDER_DETAIL_CMD_OFFLINE_BROWSING = 20;
    public static final int FOLDER_DETAIL_CMD_FETCH_ALL_DELETED_ITEM_FROM_NAS = 21;
    public static final int FOLDER_DETAIL_CMD_SYNC_THIS_FOLDER_NOW = 22;
    /**
     * The what code for mHandler messages that ask the folder view to redraw one row; arg1 holds
     * the row and obj holds the item's hash key.
     */
    private static final int MESSAGE_FOLDERVIEW_NOTIFYDATASETCHANGED = 1001;

    /**
     * When false, onListSubThumbnailChanged drops status updates entirely; onItemProgress is not
     * gated by it.
     */
    protected boolean mAllowSubThumbnailChanged = true;
    /**
     * True for list display, false for grid; loaded by loadViewType and persisted by
     * viewTypeChanged.
     */
    protected boolean mListViewType = true;
    protected ListView mListView = null;
    protected GridView mGridView = null;
    protected View mRootView = null;
    /**
     * Set in onCreate from the host activity; it stays 0 when the host is none of the recognised
     * activity types.
     */
    protected int mGridViewNumColumns = 0;
    protected MultiSelectAdapter mFileListAdapter = null;
    protected MultiSelectAdapter mFileGridAdapter = null;
    /**
     * Backing list for the folder view, sorted in place by sortingFile; onItemRemove deletes from
     * it at the index the view reports, so the list and the view must keep the same order.
     */
    protected ArrayList<FileItem> mFileList = null;
    protected MultiZoneManager mMultiZoneManager = null;
    private BaseFileListFragment myParentFragment;

    protected FileDetailCommandReceiver mFileDetailCommandReceiver = null;
    protected MediaPlayerManager mAudioPlayerManager = null;
    protected MediaPlayerManager mVideoPlayerManager = null;
    protected MediaPlayerManager mPhotoPlayerManager = null;
    protected ArrayList<QCL_RenderDeviceInfo> mRenderDeviceList = new ArrayList<>();
    protected QCL_Server mServer = null;
    protected QCL_Session session = null;
    protected QBW_CommandResultController mCommandResultController = null;
    protected Activity mActivity = null;
    /**
     * Choice mode for listView
     */
    private AdapterView.OnItemClickListener mOnItemClickInMultipleModeCallbackListener = null;
    private AdapterView.OnItemClickListener mOnItemClickCallbackListener = null;
    private QBU_FolderViewListener.OnItemLongClickListener mOnItemLongClickCallbackListener = null;
    private View.OnClickListener mOnDataEndReachedCallbackListener = null;
    /**
     * Sent with every info click so the drawer knows which kind of list the item came from;
     * setDetailInfoType and setFileDetailType both write it.
     */
    private int mDetailInfoType = FileDetailsController.TYPE_NAS_FILE_LIST;
    protected boolean mIsSelectAll = false;
    protected int mListItemSelectPos = 0;
    private Dialog mDialog = null;
    protected FloatingActionButton mFab = null;
    private boolean isOverlapped = false;
    protected QBU_FolderView mFileListView = null;
    /**
     * Selected rows keyed by position; a key exists only while its row is selected, so the size is
     * the selected count and a lookup for an unselected row returns null.
     */
    private Hashtable<Integer, Boolean> mSelectItemPosition = new Hashtable<Integer, Boolean>();
    /**
     * Offline mark per position: 1 marked, 0 not marked, and 2 for folders; written by
     * setItemAsOfflinePosition and QueryOfflineItemThread.
     */
    private Hashtable<Integer, Byte> mIsItemAsOfflinePosition = new Hashtable<>();
    private boolean mIsContainsFolderType = false;
    /**
     * Number of file rows currently unmarked, kept by setItemAsOfflinePosition and rebuilt by
     * QueryOfflineItemThread; it never drops below 0.
     */
    private int mContainsItemNotSelectedCount = 0;
    /**
     * At most one refresh thread is held; startQuickSync and cancelOfflineRefresh interrupt and
     * drop the previous one while holding the fragment's lock.
     */
    private OfflineRefreshManager mOfflineRefreshManager = null;

    /**
     * Folder chain from which both path getters build a path, one segment per entry in iteration
     * order.
     */
    protected LinkedList<FolderInfo> mLinkedCurrentFolderPath = new LinkedList<>();

    /**
     * Keeps the caller's list itself, not a copy, so later changes the caller makes to it are seen
     * here.
     */
    public void setCurrentFolderPath(LinkedList<FolderInfo> linkedList) {
        mLinkedCurrentFolderPath = linkedList;
    }

    public LinkedList<FolderInfo> getCurrentFolderPathLinkedList() {
        return mLinkedCurrentFolderPath;
    }

    /**
     * Joins each entry's real name in order, normalises the result with SyncUtils.formatDir, then
     * passes it through TeamFolderManager.getValidCurrentPath.
     */
    public String getCurrentFolderPath() {
        String strPath = "";
        for (FolderInfo folder : mLinkedCurrentFolderPath) {
            strPath += folder.getRealName();
        }
        return TeamFolderManager.getValidCurrentPath(SyncUtils.formatDir(strPath));
    }

    /**
     * Same join over display names, without the team-folder step, so it can differ from
     * getCurrentFolderPath even for the same chain.
     */
    public String getCurrentFolderDisplayPath() {
        String strPath = "";
        for (FolderInfo folder : mLinkedCurrentFolderPath) {
            strPath += folder.getDisplayName();
        }
        return SyncUtils.formatDir(strPath);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached because the callbacks and helpers below use mActivity rather than getActivity;
        // most of them check it for null first.
        mActivity = this.getActivity();
        mFileDetailCommandReceiver = new FileDetailCommandReceiver();
        // The action ends in this fragment's unique ID, so each fragment gets only the commands
        // addressed to it; RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within
        // this app.
        mActivity.registerReceiver(mFileDetailCommandReceiver, new IntentFilter(getFileDetailCommandIntentFilter(mActivity, getFragmentUniqueID())), Context.RECEIVER_NOT_EXPORTED);
        mRenderDeviceList.clear();
        // Each recognised host supplies its grid column count and the server for the multi-zone
        // manager; for any other host both fields keep their defaults, 0 and null, so helpers that
        // read mMultiZoneManager need one of these hosts.
        if (mActivity instanceof FolderSyncActivity) {
            mGridViewNumColumns = ((FolderSyncActivity) mActivity).getGridViewNumColumns();
            mMultiZoneManager = MultiZoneManager.getInstance(mActivity, null, ((IServer) mActivity).getServer());
        } else if (mActivity instanceof NasFileListHD) {
            mGridViewNumColumns = ((NasFileListHD) mActivity).getGridViewNumColumns();
            mMultiZoneManager = MultiZoneManager.getInstance(mActivity, null, ((IServer) mActivity).getServer());
        } else if (mActivity instanceof DownloadFolderActivity) {
            mGridViewNumColumns = ((DownloadFolderActivity) mActivity).getGridViewNumColumns();
            mMultiZoneManager = MultiZoneManager.getInstance(mActivity, null, ((IServer) mActivity).getServer());
        } else if (mActivity instanceof OfflineFolderActivity) {
            mGridViewNumColumns = ((OfflineFolderActivity) mActivity).getGridViewNumColumns();
            mMultiZoneManager = MultiZoneManager.getInstance(mActivity, null, ((IServer) mActivity).getServer());
        } else if (mActivity instanceof AdvancedSearchActivity) {
            mGridViewNumColumns = ((AdvancedSearchActivity) mActivity).getGridViewNumColumns();
            mMultiZoneManager = MultiZoneManager.getInstance(mActivity, null, ((IServer) mActivity).getServer());
        }
        // Registers this fragment's mNotifyToFragCallback with the shared SyncFileManager
        // instance.
        SyncFileManager.getInstance(mActivity).setNotifyToFragCallback(mNotifyToFragCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Selection and offline tables are cleared before the receiver is dropped.
        cleanSelectItemPosition();
        cleanItemAsOfflinePosition();
        if (mFileDetailCommandReceiver != null) {
            // Unregistering a receiver that is not registered throws; the exception is caught and
            // printed so teardown still reaches the Glide cache clear.
            try {
                getActivity().unregisterReceiver(mFileDetailCommandReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        GlideManager.getInstance().clearGlideCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hands the context to the connectivity receiver's helper each time the fragment resumes.
        ConnectivityChangeBroadcastReceiver.delayByNetworkType(getContext());
    }

    /**
     * Posts the callback to the UI thread; nothing is posted when mActivity is null, and at run
     * time the callback is skipped if the activity is destroyed or the callback is null.
     */
    protected void runOnUiThread(IRunOnUiThreadCallback callback) {
        if (mActivity != null)
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mActivity != null && !mActivity.isDestroyed()) {
                        if (callback != null)
                            callback.run();
                    }
                }
            });
    }

    protected abstract String getFragmentUniqueID();

    protected BaseFileListFragment getMyParentFragment() {
        return myParentFragment;
    }

    protected void setMyParentFragment(BaseFileListFragment fragment) {
        myParentFragment = fragment;
    }

    public boolean isOverlapped() {
        return isOverlapped;
    }

    public void setOverlapped(boolean overlapped) {
        isOverlapped = overlapped;
    }

    /**
     * Returns false only for output modes 2 and 3 reported by the multi-zone manager; every other
     * mode allows the icon. mMultiZoneManager must have been set in onCreate.
     */
    protected boolean isCanShowChromecastIcon() {
        int chromecastType = mMultiZoneManager.getRenderDeviceOutputMode();
        if (chromecastType == 2 || chromecastType == 3) {
            return false;
        } else {
            return true;
        }
    }

    protected void loadViewType() {
        // A missing preference defaults to list view.
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        mListViewType = sharedPreferences.getBoolean("is list view", true);
    }

    protected void viewTypeChanged(boolean isList) {
        mListViewType = isList;
        SharedPreferences.Editor editor = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).edit();
        editor.putBoolean("is list view", isList);
        // commit writes synchronously, so the stored choice is in place before the redraw that
        // follows.
        editor.commit();
        displayFilesByViewType();
    }

    /**
     * With the folder view visible it switches its display mode; otherwise the older ListView and
     * GridView are hidden. In both cases the options menu is rebuilt so the view-type icon
     * matches.
     */
    protected void displayFilesByViewType() {
        if (mFileListView != null && mFileListView.getVisibility() == View.VISIBLE) {
            // display mode: 1 = list, 0 = grid
            mFileListView.setDisPlayMode(mListViewType ? 1 : 0);
        } else {
            if (mListView != null) {
                mListView.setVisibility(View.GONE);
            }

            if (mGridView != null) {
                mGridView.setVisibility(View.GONE);
            }
        }

        mActivity.invalidateOptionsMenu();
    }

    protected void showSortingOptionMenu() {
        // Names and values are parallel arrays: the index of the checked row picks the value
        // passed to sortingTypeChanged.
        String[] sortingNameList = getResources().getStringArray(R.array.sorting_type_name_lists);
        int[] sortingValueList = getResources().getIntArray(R.array.sorting_type_value_lists);
        if (sortingNameList != null && sortingValueList != null) {
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_single_choice, sortingNameList);
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null)
                return;

            View view = inflater.inflate(R.layout.hd_sorting_selection, null);
            if (view == null)
                return;

            final ListView listView = (ListView) view.findViewById(R.id.list);
            if (listView == null)
                return;

            // Current settings read from preferences, both defaulting to 0.
            final int compareType = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("file_list_sorting_type", 0);
            final int compareDirection = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("file_list_sorting_direction", 0);
            listView.setAdapter(adapter);
            // Pre-checks the row whose index equals the stored type value.
            listView.setItemChecked(compareType, true);

            // Only the button matching the stored direction is highlighted; the other keeps its
            // layout look because its textColor and resource stay 0 and are skipped.
            int[] ids = new int[]{R.id.descending_content, R.id.ascending_content};
            for (int i = 0; i < ids.length; i++) {
                TextView tv = (TextView) view.findViewById(ids[i]);
                if (tv == null) {
                    continue;
                }
                int currentDirection = 0;
                int textColor = 0;
                int resource = 0;

                // sorting direction: 0 = ascending, 1 = descending
                switch (ids[i]) {
                    case R.id.ascending_content:
                        currentDirection = 0;
                        if (compareDirection == currentDirection) {
                            resource = R.drawable.dlg_btn_ascending_c;
                            textColor = R.color.text_color_dialog_button_highlight;
                        }
                        break;
                    case R.id.descending_content:
                        currentDirection = 1;
                        if (compareDirection == currentDirection) {
                            resource = R.drawable.dlg_btn_descending_c;
                            textColor = R.color.text_color_dialog_button_highlight;
                        }
                        break;
                    default:
                        break;
                }

                if (textColor != 0) {
                    tv.setTextColor(getResources().getColor(textColor));
                }
                if (resource != 0) {
                    tv.setCompoundDrawablesWithIntrinsicBounds(resource, 0, 0, 0);
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.sorting).setCancelable(true).setView(view);
            final AlertDialog sortingTypeDialog = builder.create();
            sortingTypeDialog.setCanceledOnTouchOutside(true);
            sortingTypeDialog.show();

            // Descending passes direction 1 and ascending below passes 0. Example: stored type 1,
            // direction 0; the user leaves the row whose value is 1 checked and taps ascending, so
            // sortingTypeChanged sees no change and returns at once.
            view.findViewById(R.id.descending).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sortingTypeDialog.dismiss();
                    sortingTypeChanged(compareType, compareDirection, sortingValueList[listView.getCheckedItemPosition()], 1);
                }
            });

            view.findViewById(R.id.ascending).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sortingTypeDialog.dismiss();
                    sortingTypeChanged(compareType, compareDirection, sortingValueList[listView.getCheckedItemPosition()], 0);
                }
            });
        }
    }

    /**
     * Returns without effect when neither type nor direction changed; otherwise saves both,
     * re-sorts mFileList in place and asks the subclass to redraw with onListNotifyChanged(true).
     * When mFileList is null the preferences still change but nothing is redrawn.
     */
    protected void sortingTypeChanged(int oldType, int oldDirection, int newType, int newDirection) {
        if (oldType == newType && oldDirection == newDirection) {
            return;
        }
        if (mActivity == null)
            return;

        SharedPreferences.Editor editor = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).edit();
        editor.putInt("file_list_sorting_type", newType);
        editor.putInt("file_list_sorting_direction", newDirection);
        editor.commit();
        if (mFileList != null) {
            sortingFile(mFileList);
            onListNotifyChanged(true);
        }
    }

    /**
     * Reads the stored type and direction on every call, so the order follows the latest
     * preference; each comparator receives the direction, and any other stored type leaves the
     * list in its current order. Sorting is in place.
     */
    protected void sortingFile(ArrayList<FileItem> fileList) {
        int compareType;
        int compareDirection;

        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        compareType = sharedPreferences.getInt("file_list_sorting_type", 0);
        compareDirection = sharedPreferences.getInt("file_list_sorting_direction", 0);

        // sorting type: 0 = name, 1 = time, 2 = size, 3 = type
        switch (compareType) {
            case 0:
                Collections.sort(fileList, new CommonComparator.IRemoteNameComparator(compareDirection));
                break;
            case 1:
                Collections.sort(fileList, new CommonComparator.IRemoteTimeComparator(compareDirection));
                break;
            case 2:
                Collections.sort(fileList, new CommonComparator.IRemoteSizeComparator(compareDirection));
                break;
            case 3:
                Collections.sort(fileList, new CommonComparator.IRemoteTypeComparator(compareDirection));
                break;
            default:
                break;
        }
    }

    /**
     * Builds the action used both to register and to send: the app name string, the fixed suffix,
     * a dot and the unique ID. Example: for the ID Offline the action is the app name followed by
     * FileDetailCommandBroadcastAction.Offline.
     */
    public static String getFileDetailCommandIntentFilter(Context context, String fragmentUniqueID) {
        return context.getString(R.string.appName) + FILE_DETAIL_COMMAND_BROADCAST_ACTION + "." + fragmentUniqueID;
    }

    protected class FileDetailCommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is rechecked, ignoring case, before any extra is read.
            if (!getFileDetailCommandIntentFilter(context, getFragmentUniqueID()).equalsIgnoreCase(intent.getAction())) {
                return;
            }
            // Missing extras fall back to a file item, index 0 and command 0.
            boolean mIsFolderType = intent.getBooleanExtra(FILE_DETAIL_FOLDER_TYPE, false);
            int componentIndex = intent.getIntExtra(FILE_DETAIL_INDEX, 0);
            int command = intent.getIntExtra(FILE_DETAIL_COMMAND, 0);
            doFileDetailCommand(mIsFolderType, componentIndex, command);
        }
    }

    /**
     * Hook reached by every matching broadcast; the base version only closes the host's drawers,
     * and the host must implement IDrawerSetInfo for the cast to succeed.
     */
    protected void doFileDetailCommand(boolean mIsFolderType, int componentIndex, int command) {
        ((IDrawerSetInfo) mActivity).closeDrawers();
    }

    public void updateActionbarIcon() {
        if (mActivity != null) {
            mActivity.invalidateOptionsMenu();
        }
    }

    /**
     * When mIsDoingSyncFolder is true the method returns at once and the button is left unchanged.
     */
    protected void setFab(final boolean show, final boolean mIsDoingSyncFolder) {
        if (mIsDoingSyncFolder) {
            return;
        }

        // The button is looked up in mRootView once and its click handler set then; later calls
        // reuse it. A click asks for a full list refresh through mIOnListItemListener.
        if (mFab == null) {
            mFab = mRootView.findViewById(R.id.fab);
            if (mFab != null) {
                mFab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mIOnListItemListener.onListRefresh(false);
                        if (mIsDoingSyncFolder) {
                            showStartQuickSync(null);
                        }
                    }
                });
            }
        }
        // While SyncFileManager is cancelling offline files the button stays hidden whatever show
        // says.
        if (SyncFileManager.getInstance(mActivity).isDoingCancelOfflineFiles()) {
            mFab.setVisibility(View.GONE);
        } else {
            mFab.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Chooses which sync actions appear. Example: three pair folders, none paused, one syncing:
     * pause and sync-again are visible but disabled, resume is hidden, and action_sync keeps its
     * current state.
     */
    protected void setSyncMenuIcon(Menu menu) {
        MenuItem action_sync = menu.findItem(R.id.action_sync);
        MenuItem action_pause = menu.findItem(R.id.action_pause);
        MenuItem action_resume = menu.findItem(R.id.action_resume);
        MenuItem action_sync_again = menu.findItem(R.id.action_sync_again);

        // Counted per server unique ID; with no pair folders only the plain sync action can show,
        // and only when some offline files exist.
        int totalPairFolderCount = FolderSyncPairManager.getInstance(getContext()).getPairFolderCount(mServer.getUniqueID());
        if (totalPairFolderCount == 0) {
            int offlineCount = OfflineFileInfoDatabaseManager.getInstance().getOfflineCount(mServer.getNASUid(), mServer.getNasUserId());
            if (action_sync != null) {
                action_sync.setVisible(offlineCount > 0);
            }

            if (action_pause != null) {
                action_pause.setVisible(false);
            }

            if (action_resume != null) {
                action_resume.setVisible(false);
            }

            if (action_sync_again != null) {
                action_sync_again.setVisible(false);
            }
        } else {
            // Pause, resume and sync-again are enabled only while no pair folder is syncing.
            boolean isAllPaused = FolderSyncPairManager.getInstance(getContext()).isPauseAll(mServer.getUniqueID());
            boolean isDoingSyncFolder = FolderSyncPairManager.getInstance(getContext()).getPairFolderSyncingCount(mServer.getUniqueID()) > 0;
            // When every pair is paused the plain sync action follows the offline count as in the
            // no-pair case, and resume shows in place of pause and sync-again.
            if (isAllPaused) {
                int offlineCount = OfflineFileInfoDatabaseManager.getInstance().getOfflineCount(mServer.getNASUid(), mServer.getNasUserId());
                if (action_sync != null) {
                    action_sync.setVisible(offlineCount > 0);
                }
                if (action_pause != null) {
                    action_pause.setVisible(!isAllPaused).setEnabled(!isDoingSyncFolder);
                }
                if (action_resume != null) {
                    action_resume.setVisible(isAllPaused).setEnabled(!isDoingSyncFolder);
                }
                if (action_sync_again != null) {
                    action_sync_again.setVisible(!isAllPaused).setEnabled(!isDoingSyncFolder);
                }
            } else {
                if (action_pause != null) {
                    action_pause.setVisible(!isAllPaused).setEnabled(!isDoingSyncFolder);
                }
                if (action_resume != null) {
                    action_resume.setVisible(isAllPaused).setEnabled(!isDoingSyncFolder);
                }
                if (action_sync_again != null) {
                    action_sync_again.setVisible(!isAllPaused).setEnabled(!isDoingSyncFolder);
                }
            }
        }

        // Exact class match, so a subclass of one of these four fragments does not hide the item
        // here.
        if ((this.getClass() == OfflineFolderFileListFragment.class || this.getClass() == NasFileListFragment.class || this.getClass() == LinkStatusFragment.class || this.getClass() == FolderSyncFragment.class) && action_sync_again != null) {
            action_sync_again.setVisible(false);
        }
    }

    /**
     * Creates mFileList if needed, then sets columns, view types and listeners on the folder view;
     * when the layout has no folder view only the list creation happens.
     */
    protected void initFolderView(View rootView) {
        if (mFileList == null) {
            mFileList = new ArrayList<>();
        }
        mFileListView = rootView.findViewById(R.id.qbu_flgv_recyclerview);
        if (mFileListView != null) {
            // Column count follows orientation through getFolderViewColumns.
            boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            mFileListView.setColumnCount(getFolderViewColumns(isLandscape));
            mFileListView.setVisibility(View.VISIBLE);
            // view type: 1 = file, 0 = folder; display mode: 1 = list, 0 = grid
            mFileListView.registerCustomViewType(1, 1, R.layout.qbu_custom_list_file_item, ViewHolderListFile.class);
            mFileListView.registerCustomViewType(1, 0, R.layout.qbu_custom_grid_file_item, ViewHolderListFile.class);
            mFileListView.registerCustomViewType(0, 1, R.layout.qbu_custom_list_folder_item, ViewHolderListFolder.class);
            SharedPreferences sharedPreference = null;
            if (mActivity != null) {
                sharedPreference = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
            }
            // Marquee is on when the preference is missing and off when mActivity is null, because
            // -1 fails the check; the choice is mirrored into SystemConfig for code that reads it
            // there.
            int textMarquee = sharedPreference != null ? sharedPreference.getInt("filelist_text_marquee", 1) : -1;
            if (textMarquee == 1) {
                mFileListView.setTitleTextEllipsizeMarqueeEnable(true);
                SystemConfig.titleTextEllipsizeMarqueeEnable = 1;
            } else {
                mFileListView.setTitleTextEllipsizeMarqueeEnable(false);
                SystemConfig.titleTextEllipsizeMarqueeEnable = 0;
            }
            // Wires the private listener fields below, which forward to the callbacks set through
            // the protected setters.
            mFileListView.setOnImageLoadingListener(mOnImageLoadingListener);
            mFileListView.setOnItemSelectListener(mOnItemSelectListener);
            mFileListView.setOnItemInfoClickListener(mOnItemInfoClickListener);
            mFileListView.setOnItemClickListener(mOnItemClickListener);
            mFileListView.setOnItemLongClickListener(mOnItemLongClickListener);
            mFileListView.setOnDataEndReachedListener(mOnDataEndReachedListener);
            // Footer enabled with empty text.
            mFileListView.setHasFooterView(true, "");
        }
    }

    /**
     * Drops the folder view's items; mFileList is left untouched.
     */
    protected void deinitFolderView() {
        if (mFileListView != null) {
            mFileListView.dropItemList();
        }
    }

    /**
     * Uses the looper of the thread that creates the fragment; the delayed redraw requests from
     * mIOnListItemListener arrive here and refresh one row each.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_FOLDERVIEW_NOTIFYDATASETCHANGED:
                    final int pos = msg.arg1;
                    // The folder view is null until initFolderView finds it, so the check comes
                    // before the redraw.
                    if (mFileListView != null)
                        mFileListView.notifyItemChanged(pos);
                    break;
            }
        }
    };

    /**
     * Synchronized with startQuickSync, so a refresh thread cannot be started and cancelled at the
     * same moment; it only interrupts and does not wait for the thread to end.
     */
    protected final synchronized void cancelOfflineRefresh() {
        if (mOfflineRefreshManager != null) {
            mOfflineRefreshManager.interrupt();
            mOfflineRefreshManager = null;
        }
    }

    protected final synchronized void startQuickSync(Class<?> activity, boolean isFolderListing, boolean isFolderListingRecursive,
                                                     String curDir, ArrayList<FileItem> fileList, boolean isFromSelect, QCL_Server api, QCL_Session sid,
                                                     boolean reload, boolean folderOnly, boolean isFileListFromCache,
                                                     IThreadCallback callback) {
        // Without a network only a toast is shown and no thread starts.
        if (!QCL_NetworkCheck.networkIsAvailable(mActivity)) {
            Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
            return;
        }
        // A list that came from cache or is being reloaded is not compared with the current data.
        boolean fileCompare = true;
        if (isFileListFromCache || reload) {
            fileCompare = false;
            DebugLog.log("startQuickSync, FileListFromCache, do not compare data");
        }
        // The previous refresh thread is interrupted before the new one replaces it, so only the
        // newest request owns mOfflineRefreshManager.
        if (mOfflineRefreshManager != null) {
            mOfflineRefreshManager.interrupt();
            mOfflineRefreshManager = null;
        }
        mOfflineRefreshManager = new OfflineRefreshManager(activity, mActivity, isFolderListing,
                isFolderListingRecursive, curDir, fileList, isFromSelect, api, false, folderOnly, fileCompare, mIOnListItemListener, callback, mFragmentCallback, null);
        // Named, then started; results come back through mIOnListItemListener, callback and
        // mFragmentCallback.
        mOfflineRefreshManager.setName("OfflineRefreshManager");
        mOfflineRefreshManager.start();
    }

    /**
     * A view tagged with Boolean false suppresses the snackbar; a null view or any other tag shows
     * it, anchored on mRootView.
     */
    protected void showStartQuickSync(View view) {
        if (view != null && view.getTag() instanceof Boolean && !(Boolean) view.getTag()) {
            //means do not go to file list.
            return;
        }
        Snackbar.make(mRootView, R.string.start_quick_sync, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Acquires a session off the UI thread for the host's server and hands it to mThreadComplete,
     * or null when the host has no server; the host must implement IServer. Each run uses its own
     * command result controller.
     */
    private class GetSessionThread extends Thread {
        private IThreadComplete mThreadComplete = null;

        public GetSessionThread(IThreadComplete threadComplete) {
            mThreadComplete = threadComplete;
        }

        @Override
        public void run() {
            super.run();
            QBW_CommandResultController cmdResultController = new QBW_CommandResultController();
            QCL_Server server = ((IServer) mActivity).getServer();
            if (server == null) {
                if (mThreadComplete != null)
                    mThreadComplete.onCompleted(null);
            } else {
                QCL_Session session = SessionManager.getSingletonObject().acquireSession(server, cmdResultController);
                if (mThreadComplete != null)
                    mThreadComplete.onCompleted(session);
            }
        }
    }

    /**
     * Captures the activity now, then on the UI thread shows or hides the transparent dialog
     * tracked in mDialog; it returns at once when the fragment is detached.
     */
    protected void showProgressDialog(final boolean showFlag, final boolean cancelableOutsight, final boolean cancelable, final DialogInterface.OnKeyListener onKeyListener) {
        final Activity activity = this.getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mActivity == null || mActivity.isDestroyed())
                    return;

                // A dialog still on screen is dismissed first, so repeated show calls leave a
                // single dialog.
                if (showFlag) {
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    if (mDialog == null) {
                        mDialog = QBU_DialogManagerV2.showTransparentDialog(activity, cancelableOutsight, cancelable, "", onKeyListener);
                    }
                } else {
                    // Hiding can be repeated; with no tracked dialog it does nothing.
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                }
            }
        });
    }

    /**
     * Starts from the grid span resource and subtracts the slide-menu span only in landscape when
     * the host keeps its slide menu shown. Example: with a span of 4 and a subtraction of 1 the
     * landscape result is 3.
     */
    protected final int getFolderViewColumns(boolean isLandscape) {
        int columns = getResources().getInteger(R.integer.qbu_folder_view_grid_span_count);
        if ((getActivity() instanceof QBU_MainFrameWithSlideMenu) && isLandscape) {
            if (((QBU_MainFrameWithSlideMenu) getActivity()).willFixSlideMenuDisplayOnLandscapeMode())
                columns -= getResources().getInteger(R.integer.qbu_fix_slide_menu_existing_substraction_span_count);
        }
        return columns;
    }
    
    protected final void setDetailInfoType(int mDetailInfoType) {
        this.mDetailInfoType = mDetailInfoType;
    }

    protected final void setOnItemClickCallbackListener(AdapterView.OnItemClickListener listener) {
        this.mOnItemClickCallbackListener = listener;
    }

    protected final void setOnItemLongClickCallbackListener(QBU_FolderViewListener.OnItemLongClickListener listener) {
        this.mOnItemLongClickCallbackListener = listener;
    }

    protected final void setOnItemClickInMultipleModeCallbackListener(AdapterView.OnItemClickListener listener) {
        this.mOnItemClickInMultipleModeCallbackListener = listener;
    }

    protected final void setOnDataEndReachedCallbackListener(View.OnClickListener listener) {
        this.mOnDataEndReachedCallbackListener = listener;
    }

    /**
     * Same effect as setDetailInfoType.
     */
    protected final void setFileDetailType(int type) {
        this.mDetailInfoType = type;
    }

    protected final int getSelectItemCount() {
        return mSelectItemPosition.size();
    }

    /**
     * Marks a row selected; calling again for the same position keeps a single entry.
     */
    protected final void setSelectItemPosition(int position) {
        mSelectItemPosition.put(position, true);
    }

    protected final Boolean getSelectItemPosition(int position) {
        return mSelectItemPosition.get(position);
    }

    protected final void removeSelectItemPosition(int position) {
        mSelectItemPosition.remove(position);
    }

    /**
     * Also resets the unmarked-file counter and the folder flag, so selection and offline
     * bookkeeping start over together.
     */
    protected final void cleanSelectItemPosition() {
        mSelectItemPosition.clear();
        mContainsItemNotSelectedCount = 0;
        mIsContainsFolderType = false;
    }

    protected final void cleanItemAsOfflinePosition() {
        mIsItemAsOfflinePosition.clear();
    }

    public final Byte getItemAsOfflinePosition(int position) {
        return mIsItemAsOfflinePosition.get(position);
    }

    /**
     * type 1 marks and type 0 unmarks, any other value does nothing, and positions at or past the
     * list size are ignored. Folders store 2 when marked and 0 when unmarked and never touch the
     * counter.
     */
    public void setItemAsOfflinePosition(int position, byte type, boolean isSelect) {  //type=1:set offline, type=0:cancel offline, isSelect:true/false
        if (mFileList == null || position >= mFileList.size()) return;

        if (type == 1) {
            if (CommonResource.isFolderType(mFileList.get(position).getType())) {
                mIsItemAsOfflinePosition.put(position, (byte) 2);
            } else {
                // A file passed with isSelect false is stored as 0 and counted as unmarked.
                // Example: two such calls make the counter 2 and isContainsItemNotSelected true.
                mIsItemAsOfflinePosition.put(position, isSelect ? (byte) 1 : (byte) 0);

                if (!isSelect) {
                    mContainsItemNotSelectedCount++;
                }
            }

        } else if (type == 0) {
            if (CommonResource.isFolderType(mFileList.get(position).getType())) {
                mIsItemAsOfflinePosition.put(position, (byte) 0);
            } else {
                mIsItemAsOfflinePosition.put(position, (byte) 0);

                if (!isSelect) {
                    // The decrement is clamped at zero, so extra unmark calls cannot push the
                    // counter negative. Example: from 2, one such call leaves 1.
                    mContainsItemNotSelectedCount = (mContainsItemNotSelectedCount - 1 >= 0) ? mContainsItemNotSelectedCount - 1 : 0;
                }
            }
        }
    }

    protected final void removeItemAsOfflinePosition(int position) {
        mIsItemAsOfflinePosition.remove(position);
    }

    /**
     * Returns the live table, not a copy, so callers see and can change the fragment's selection.
     */
    protected final Hashtable<Integer, Boolean> getSelectItemPosition() {
        return mSelectItemPosition;
    }

    /**
     * Live table as well; changes made by the caller land in the fragment's offline marks.
     */
    protected final Hashtable<Integer, Byte> getItemAsOfflinePosition() {
        return mIsItemAsOfflinePosition;
    }

    protected final boolean isContainsFolderType() {
        return mIsContainsFolderType;
    }

    /**
     * True while at least one file row is counted as unmarked.
     */
    protected final boolean isContainsItemNotSelected() {
        return mContainsItemNotSelectedCount > 0;
    }

    /**
     * Builds the photo list from the full mFileList and gives it, with the tapped item, to
     * PhotoPlayerActivity and to the photo manager in mode 1 before launching the player with
     * REQ_REFRESH_UI. A null item does nothing.
     */
    protected void gotoPhotoPlayer(FileItem item) {
        if (item == null)
            return;
        ArrayList<FileItem> fileList = ListController.getPhotoList(mFileList);
        PhotoPlayerActivity.setPhotoList(fileList, item);
        if (mPhotoPlayerManager != null) {
            mPhotoPlayerManager.playbackSongList(fileList, item, true, "", 1);
        }
        Intent intent = new Intent();
        intent.setClass(mActivity, PhotoPlayerActivity.class);
        startActivityForResult(intent, REQ_REFRESH_UI);
    }

    protected void gotoAudioPlayer(FileItem item) {
        if (item == null)
            return;

        // If the manager already holds this audio, the existing player is brought forward instead
        // of restarting playback.
        if (mAudioPlayerManager != null && mAudioPlayerManager.iSamesAudio(item)) {
            Intent intent = new Intent(mActivity, AudioPlayerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
            return;
        }

        // Otherwise the audio subset of mFileList becomes the playlist, in mode 3.
        ArrayList<FileItem> fileList = ListController.getAudioList(mFileList);
        AudioPlayerActivity.setAudioList(fileList, item);
        if (mAudioPlayerManager != null) {
            mAudioPlayerManager.playbackSongList(fileList, item, true, "", 3);
        }
        Intent intent2 = new Intent();
        intent2.setClass(mActivity, AudioPlayerActivity.class);
        startActivity(intent2);
    }

    /**
     * Builds a local media URL from path and name, stores the local file's duration on the item,
     * then lets the user choose a player; item must not be null.
     */
    protected void gotoVideoPlayer(FileItem item) {
        VideoInfo video = new VideoInfo(0, false);
        video.setMediaURL(item.getPath() + "/" + item.getName());
        item.setDuration(String.valueOf(FileUtils.getLocalFileDuration(item.getPath() + "/" + item.getName())));
        CommonResource.showVideoPlayerSelectDlg(getActivity(), null, item, video);
    }

    /**
     * Refuses with a toast while a bulk cancel or bulk set of offline files is running; otherwise
     * asks SyncFileManager whether the add may proceed before starting it.
     */
    protected void doOfflineBrowsing(boolean setOffline, String folderPath, QCL_Server server, String selectFolderPath, FileItem file) {
        SyncFileManager syncFileManager = SyncFileManager.getInstance(mActivity);
        if (syncFileManager.isDoingCancelOfflineFiles()) {
            Toast.makeText(mActivity, getString(R.string.pause_cancel_multiple_offline), Toast.LENGTH_LONG).show();
        } else if (syncFileManager.isDoingSetOfflineFiles()) {
            Toast.makeText(mActivity, getString(R.string.pause_add_multiple_offline), Toast.LENGTH_LONG).show();
        } else {
            // When the condition fails, SyncFileManager reports a string resource ID through this
            // callback, which is shown in a dialog on the UI thread; the result must be an Integer
            // for the cast.
            if (!syncFileManager.doOfflineBrowsingAddCondition(folderPath, server, file, new IThreadComplete() {
                @Override
                public void onCompleted(Object result) {
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mActivity == null || mActivity.isDestroyed()) return;
                                int actionResult = (int) result;
                                String msg = mActivity.getString(actionResult);
                                showDoOfflineMessageDialog(msg);
                            }
                        });
                    }
                }
            })) {
                // A refused condition stops here, so doOfflineBrowsing is not called.
                return;
            }
            syncFileManager.doOfflineBrowsing(setOffline, folderPath, server, selectFolderPath, file, true);
        }
    }

    /**
     * Information dialog with OK and a neutral button that opens pair folder management when the
     * host is a CommonDrawerActivity; back does not close it, but touching outside does.
     */
    protected void showDoOfflineMessageDialog(String message) {
            String dialogTitle = mActivity.getString(R.string.information);
            DialogInterface.OnClickListener neutralBtnClkLsnr = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mActivity instanceof CommonDrawerActivity){
                        ((CommonDrawerActivity) mActivity).addFragmentToMainContainer(new PairFolderManageFragment(), true);
                    }
                }
            };
            QBU_DialogMgr.getInstance()
                    .createDialog(mActivity, QBU_DialogDef.MessageDialog)
                    .setTitle(dialogTitle)
                    .setMessage(message)
                    .setShowPositiveBtn(true)
                    .setPositiveBtnStringResId(android.R.string.ok)
                    .setShowNegativeBtn(false)
                    .setNegativeBtnStringResId(android.R.string.cancel)
                    .setNeutralBtnClickListener(neutralBtnClkLsnr)
                    .setShowNeutralBtn(true)
                    .setNeutralBtnStringResId(R.string.manage_paired_folders)
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(true)
                    .show();
        }

    /**
     * Same guards as doOfflineBrowsing, but only the first file is checked against the add
     * condition, so fileList must hold at least one item; completeListener goes to the bulk call.
     */
    protected void doOfflineBrowsingMulti(boolean setOffline, QCL_Server server, ArrayList<FileItem> fileList, IThreadComplete completeListener) {
        SyncFileManager syncFileManager = SyncFileManager.getInstance(mActivity);
        if (syncFileManager.isDoingCancelOfflineFiles()) {
            Toast.makeText(mActivity, getString(R.string.pause_cancel_multiple_offline), Toast.LENGTH_LONG).show();
        } else if (syncFileManager.isDoingSetOfflineFiles()) {
            Toast.makeText(mActivity, getString(R.string.pause_add_multiple_offline), Toast.LENGTH_LONG).show();
        } else {
            if (!syncFileManager.doOfflineBrowsingAddCondition("doOfflineBrowsingMulti", server, fileList.get(0), new IThreadComplete() {
                @Override
                public void onCompleted(Object result) {
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mActivity == null || mActivity.isDestroyed()) return;
                                int actionResult = (int) result;
                                String msg = mActivity.getString(actionResult);
                                showDoOfflineMessageDialog(msg);
                            }
                        });
                    }
                }
            })) {
                return;
            }
            syncFileManager.doOfflineBrowsingMulti(setOffline, server, fileList, completeListener);
        }
    }

    /**
     * Same busy guards with no add-condition check; the folder path goes straight to
     * SyncFileManager.
     */
    protected void doOfflineBrowsingByFolder(String currentPath, boolean isSetOffline, QCL_Server server, IThreadComplete completeListener) {
        SyncFileManager syncFileManager = SyncFileManager.getInstance(mActivity);
        if (syncFileManager.isDoingCancelOfflineFiles()) {
            Toast.makeText(mActivity, getString(R.string.pause_cancel_multiple_offline), Toast.LENGTH_LONG).show();
        } else if (syncFileManager.isDoingSetOfflineFiles()) {
            Toast.makeText(mActivity, getString(R.string.pause_add_multiple_offline), Toast.LENGTH_LONG).show();
        } else {
            SyncFileManager.getInstance(mActivity).doOfflineBrowsingByFolder(currentPath, isSetOffline, server, completeListener);
        }
    }

    /**
     * Same as doOfflineBrowsingByFolder, but for a list of selected item strings that can mix
     * files and folders.
     */
    protected void doOfflineBrowsingByFolderFileMix(ArrayList<String> selectItemList, boolean isSetOffline, QCL_Server server, IThreadComplete completeListener) {
        SyncFileManager syncFileManager = SyncFileManager.getInstance(mActivity);
        if (syncFileManager.isDoingCancelOfflineFiles()) {
            Toast.makeText(mActivity, getString(R.string.pause_cancel_multiple_offline), Toast.LENGTH_LONG).show();
        } else if (syncFileManager.isDoingSetOfflineFiles()) {
            Toast.makeText(mActivity, getString(R.string.pause_add_multiple_offline), Toast.LENGTH_LONG).show();
        } else {
            SyncFileManager.getInstance(mActivity).doOfflineBrowsingByFolderFileMix(selectItemList, isSetOffline, server, completeListener);
        }
    }

    /**
     * A null server sends null for all three IDs. The query runs on a new thread and its results
     * land in the offline table, not in a return value.
     */
    protected void querySelectedOfflineItem(ArrayList<String> compareSourceStringCombineList, QCL_Server server, String targetPath) {
        String serverUniqueId = server != null ? server.getUniqueID() : null;
        String nasUid = server != null ? server.getNASUid() : null;
        String nasUserId = server != null ? server.getNasUserId() : null;
        new QueryOfflineItemThread(compareSourceStringCombineList, serverUniqueId, nasUid, nasUserId, targetPath).start();
    }

    /**
     * Marks each row by comparing caller-built key strings with the offline records stored for one
     * folder. Entry i of the caller's list must describe row i of mFileList, since the index
     * becomes the table key and is used to read mFileList.
     */
    private class QueryOfflineItemThread extends Thread {
        private ArrayList<String> compareSourceStringCombineList;
        private String serverUniqueId, nasUid, nasUserId, fromPath;
        private String result = "";
        private boolean cancel = false;

        public QueryOfflineItemThread(ArrayList<String> remoteNameList, String serverUniqueId, String nasUid, String nasUserId, String path) {
            this.compareSourceStringCombineList = remoteNameList;
            this.serverUniqueId = serverUniqueId;
            this.nasUid = nasUid;
            this.nasUserId = nasUserId;
            // The folder path is normalised with SyncUtils.formatDir before the query.
            this.fromPath = SyncUtils.formatDir(path);
        }

        @Override
        public void run() {
            super.run();
            cancel = false;

            HashSet<String> selectedOfflineAndIndexSet = new HashSet<String>();
            long initialTime = 0, diffTime = 0;
            initialTime = System.currentTimeMillis();
            // A progress dialog covers the whole query and is hidden in the outer finally even
            // when something throws.
            showProgressDialog(true, false, false, null);
            try {
                OfflineFileInfoDatabaseManager dbManager = OfflineFileInfoDatabaseManager.getInstance();
                Cursor cursor = null;
                try {
                    cursor = dbManager.queryByFolder(serverUniqueId, nasUid, nasUserId, fromPath);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                // Rows not set offline are skipped.
                                if (cursor.getInt(cursor.getColumnIndex("setOffline")) == 0)
                                    continue; //only files set offline are collected

                                // The key is the five columns appended one after another with
                                // nothing between them; a caller string matches only if built the
                                // same way, in this order.
                                result = "";
                                result += cursor.getString(cursor.getColumnIndex("server_unique_id"));
                                result += cursor.getString(cursor.getColumnIndex("nas_uid"));
                                result += cursor.getString(cursor.getColumnIndex("NasUserUid"));
                                result += cursor.getString(cursor.getColumnIndex("from_path"));
                                result += cursor.getString(cursor.getColumnIndex("file_name"));

                                selectedOfflineAndIndexSet.add(result);
                            } while (cursor.moveToNext());
                        }
                    }
                } finally {
                    // Closed in finally so the cursor is released even when reading fails.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                diffTime = System.currentTimeMillis() - initialTime;
                DebugLog.log(String.format("170612 - QueryOfflineItemThread diffTime1: %s", diffTime));

                // Counter reset before the rebuild so it reflects only this query.
                mContainsItemNotSelectedCount = 0;

                if (compareSourceStringCombineList != null) {
                    int len = compareSourceStringCombineList.size();
                    for (int i = 0; i < len; i++) {
                        // Example: if entry 3 equals a stored key, row 3 gets 1, otherwise 0.
                        if (selectedOfflineAndIndexSet.contains(compareSourceStringCombineList.get(i))) {
                            mIsItemAsOfflinePosition.put(i, (byte) 1);
                        } else {
                            mIsItemAsOfflinePosition.put(i, (byte) 0);
                        }
                    }
                }
                selectedOfflineAndIndexSet.clear();
                diffTime = System.currentTimeMillis() - initialTime;
                DebugLog.log(String.format("170612 - QueryOfflineItemThread diffTime2: %s", diffTime));

                // Second pass turns folder marks into 2 and counts the files left at 0.
                for (Integer key : mIsItemAsOfflinePosition.keySet()) {
                    if (CommonResource.isFolderType(mFileList.get(key).getType())) {
                        mIsItemAsOfflinePosition.put(key, (byte) 2);
                    } else if (getItemAsOfflinePosition(key) == 0) {
                        mContainsItemNotSelectedCount++;
                    }
                }

                diffTime = System.currentTimeMillis() - initialTime;
                DebugLog.log(String.format("170612 - QueryOfflineItemThread diffTime3: %s", diffTime));
            } finally {
                showProgressDialog(false, false, false, null);
            }
        }

        @Override
        public void interrupt() {
            super.interrupt();
        }
    }

    /**
     * Pops the top entry of the manager from getFragmentManager when there is one; a detached
     * fragment or an empty back stack is left alone.
     */
    protected void popChildFragmentBackStack() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null)
            return;

        if (fragmentManager.getBackStackEntryCount() <= 0) {
            return;
        }
        fragmentManager.popBackStack();
    }

    /**
     * true stores the flag; false removes the key rather than storing false.
     */
    protected void setPreferenceInitializing(boolean isInitializing) {
        SharedPreferences preferences = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        if (isInitializing) {
            preferences.edit().putBoolean("is_initializing", isInitializing).commit();
        } else {
            preferences.edit().remove("is_initializing").commit();
        }
    }

    /**
     * An absent key reads as false, the same as a stored false.
     */
    protected boolean getPreferenceInitializing() {
        SharedPreferences preferences = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        if (preferences.contains("is_initializing")) {
            return preferences.getBoolean("is_initializing", false);
        }
        return false;
    }
    /**
     * FileList callbacks (Start)
     */

    private QBU_FolderViewListener.OnImageLoadingListener mOnImageLoadingListener = new QBU_FolderViewListener.OnImageLoadingListener() {
        // Loads icons through Glide: folder types get fixed folder icons, and all other items go
        // to CommonResource.showThumbnailByImageLoader. The SSL setting for the item's server is
        // applied first, and item types must be non-null for equals.
        @Override
        public void onImageLoadingRequest(int position, ImageView imageView, Object objectInfo) {
            RequestBuilder<?> requestManager = GlideManager.getInstance().getGlideInstance(mActivity);
            FileItem item = null;
            if (objectInfo != null) {
                item = (FileItem) objectInfo;
            }
            if (item != null) {
                String type = item.getType();
                GlideManager.getInstance().setSSLCertification(getContext(), item.getServerUniqueId());
                // A plain folder whose lowercased name equals the literal gets the same icon as
                // the special folder type below.
                if (type.equals(CommonResource.FOLDER_TYPE)) {
                    if (item.getName().toLowerCase().equals("qsync")) {
                        ((RequestBuilder) requestManager
                                .load(MultiIconUtil.ICON_FOLDER_QSYNC)
                                .centerCrop())
                                .into(imageView);
                    } else {
                        ((RequestBuilder) requestManager
                                .load(MultiIconUtil.ICON_FOLDER)
                                .centerCrop())
                                .into(imageView);
                    }
                } else if (type.equals(CommonResource.FOLDER_TYPE_QSYNC)) {
                    ((RequestBuilder) requestManager
                            .load(MultiIconUtil.ICON_FOLDER_QSYNC)
                            .centerCrop())
                            .into(imageView);
                } else if (type.equals(CommonResource.FOLDER_TYPE_QSYNC_TEAM)) {
                    ((RequestBuilder) requestManager
                            .load(MultiIconUtil.ICON_FOLDER_QSYNC_TEAM_FOLDER)
                            .centerCrop())
                            .into(imageView);
                } else {
                    // Non-folder items load their thumbnail with the current session.
                    CommonResource.showThumbnailByImageLoader(mActivity, session, item, imageView);
                }
            }
        }
    };

    private QBU_FolderViewListener.OnItemSelectListener mOnItemSelectListener = new QBU_FolderViewListener.OnItemSelectListener() {
        @Override
        public void onItemSelect(int position, boolean isSelected, Object objectInfo) {
            if (mOnItemClickInMultipleModeCallbackListener != null) {
                // Parent and view are null; the id argument carries the new state, 1 selected and
                // 0 cleared.
                mOnItemClickInMultipleModeCallbackListener.onItemClick(null, null, position, isSelected ? 1L : 0L);
            }
        }
    };

    private QBU_FolderViewListener.OnItemInfoClickListener mOnItemInfoClickListener = new QBU_FolderViewListener.OnItemInfoClickListener() {
        @Override
        public void OnItemInfoClick(int index, View changeStatusIcon, Object objectInfo) {
            FileItem item = (FileItem) objectInfo;
            // Sends the item's current icon drawable along with the fragment ID, folder flag,
            // index, server, session and mDetailInfoType; the host must implement IDrawerSetInfo.
            ImageView imgView = changeStatusIcon.findViewById(R.id.qbu_base_item_graph);
            if (item != null) {
                ((IDrawerSetInfo) mActivity).notifyFileInfoClick(getFragmentUniqueID(), CommonResource.isFolderType(item.getType()), index, item, imgView.getDrawable(), ((IDrawerSetInfo) mActivity).getServer(), session, mDetailInfoType);
            }
        }
    };

    private QBU_FolderViewListener.OnItemClickListener mOnItemClickListener = new QBU_FolderViewListener.OnItemClickListener() {
        @Override
        public int onItemClick(int index, Object objectInfo) {
            // Forwarded only when the row has data; the returned 0 is fixed.
            if (objectInfo != null && mOnItemClickCallbackListener != null)
                mOnItemClickCallbackListener.onItemClick(null, null, index, 0); //just trigger callback method, do not handle return value
            return 0;
        }
    };

    private QBU_FolderViewListener.OnItemLongClickListener mOnItemLongClickListener = new QBU_FolderViewListener.OnItemLongClickListener() {
        @Override
        public void onItemLongClick(int index, Object objectInfo) {
            // Forwarded unchanged when a callback is set.
            if (mOnItemLongClickCallbackListener != null)
                mOnItemLongClickCallbackListener.onItemLongClick(index, objectInfo);
        }
    };

    private QBU_FolderViewListener.OnDataEndReachedListener mOnDataEndReachedListener = new QBU_FolderViewListener.OnDataEndReachedListener() {
        @Override
        public void OnDataEndReached(int signalType) {
            // End of data reaches the callback as a click with a null view.
            if (mOnDataEndReachedCallbackListener != null)
                mOnDataEndReachedCallbackListener.onClick(null);
        }
    };
    /**
     * FileList callbacks (End)
     */

    /**
     * Interface for view (Start)
     */
    protected IFragmentCallback mFragmentCallback = new IFragmentCallback() {

        // Forwards FAB visibility to setFab on the UI thread, passing true for the sync flag.
        @Override
        public void onShowFab(final boolean showFab) {
            if (mActivity != null)
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity == null || mActivity.isDestroyed())
                            return;

                        setFab(showFab, true);
                    }
                });
        }
    };

    /**
     * Receives status, progress, refresh and removal events from background work; row updates go
     * through mHandler, and everything that redraws the list is posted to the UI thread.
     */
    protected IOnListItemListener mIOnListItemListener = new IOnListItemListener() {

        // Called with an updated copy of a file; finds the matching row by hash key and copies the
        // transfer status, plus size and time when non-empty, into the item the view holds.
        @Override
        public void onListSubThumbnailChanged(final FileItem file) {
            if (mActivity != null && file != null) {
                if (!mAllowSubThumbnailChanged) {
                    return;
                }

                if (mFileListView == null) {
                    return;
                }

                int listHashKey = SystemConfig.getNasFileHashCode(file);
                int pos = mFileListView.getItemPositionByKey(listHashKey);

                if (pos < 0)
                    return;

                FileItem item = (FileItem) mFileListView.getItemByPosition(pos);
                if (item == null)
                    return;

                item.setTransferStatus(file.getTransferStatus());
                if (SyncUtils.isStringNotEmpty(file.getSize())) {
                    item.setSize(file.getSize());
                }
                if (SyncUtils.isStringNotEmpty(file.getTime())) {
                    item.setTime(file.getTime());
                }

                // Redraws go through mHandler with a 300 ms delay, tagged with the key; if a
                // message with that tag is found pending, only a log line is written. Example: a
                // file at row 5 produces what 1001, arg1 5 and obj its hash key.
                if (!mHandler.hasMessages(MESSAGE_FOLDERVIEW_NOTIFYDATASETCHANGED, listHashKey)) {
                    Message msg = Message.obtain();
                    msg.what = MESSAGE_FOLDERVIEW_NOTIFYDATASETCHANGED;
                    msg.arg1 = pos;
                    msg.obj = listHashKey;
                    mHandler.sendMessageDelayed(msg, 300);
                } else {
                    DebugLog.log("onListSubThumbnailChanged handler skip, path:" + file.getTargetPath() + file.getName());
                }
            }
        }

        // Same lookup as onListSubThumbnailChanged but only sets progress, and ignores
        // mAllowSubThumbnailChanged.
        @Override
        public void onItemProgress(final FileItem file, final int value) {
            if (mActivity != null && file != null) {
                if (mFileListView == null) {
                    return;
                }

                int listHashKey = SystemConfig.getNasFileHashCode(file);
                int pos = mFileListView.getItemPositionByKey(listHashKey);

                if (pos < 0)
                    return;

                FileItem item = (FileItem) mFileListView.getItemByPosition(pos);
                if (item == null)
                    return;

                item.setProgress(value);
                if (!mHandler.hasMessages(MESSAGE_FOLDERVIEW_NOTIFYDATASETCHANGED, listHashKey)) {
                    Message msg = Message.obtain();
                    msg.what = MESSAGE_FOLDERVIEW_NOTIFYDATASETCHANGED;
                    msg.arg1 = pos;
                    msg.obj = listHashKey;
                    mHandler.sendMessageDelayed(msg, 300);
                } else {
                    DebugLog.log("onItemProgress handler skip, path:" + file.getTargetPath() + file.getName());
                }
            }
        }

        @Override
        public void onListRefresh(final boolean refreshOnly) {
            // Ignored unless the fragment is attached; the subclass's onListNotifyChanged runs on
            // the UI thread.
            if (mActivity != null && isAdded())
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity == null || mActivity.isDestroyed())
                            return;
                        onListNotifyChanged(refreshOnly);
                    }
                });
        }

        @Override
        public void onListRefreshListDataSet() {
            // Same path, but calls onListNotifyDataSetChanged.
            if (mActivity != null && isAdded())
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity == null || mActivity.isDestroyed())
                            return;
                        onListNotifyDataSetChanged();
                    }
                });
        }

        @Override
        public void onItemRemove(final FileItem file) {
            // Finds the row by hash key, removes that index from mFileList on the calling thread,
            // then drops the row from the view on the UI thread; without a folder view or a
            // matching row nothing changes.
            if (mActivity != null && file != null && mFileList != null) {
                final int listHashKey = SystemConfig.getNasFileHashCode(file);
                int pos;
                if (mFileListView == null) {
                    pos = -1;
                } else {
                    pos = mFileListView.getItemPositionByKey(listHashKey);
                }

                if (pos < 0)
                    return;

                final int finalPos = pos;
                // Bounds check covers a list shorter than the view's row count.
                if (pos < mFileList.size()) {
                    mFileList.remove(pos);
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity == null || mActivity.isDestroyed())
                            return;
                        if (mFileListView != null) {
                            mFileListView.dropItem(finalPos);
                            mFileListView.notifyDataSetChanged(false);
                        }
                    }
                });
            }
        }

        @Override
        public void onRefreshFab(final boolean showFab) {
            // Same as onShowFab.
            if (mActivity != null)
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity == null || mActivity.isDestroyed())
                            return;

                        setFab(showFab, true);
                    }
                });
        }
    };

    /**
     * Body run by runOnUiThread.
     */
    public interface IRunOnUiThreadCallback {
        void run();
    }

    /**
     * Called on the UI thread by the refresh callbacks and after re-sorting; the FAB click passes
     * false.
     */
    protected abstract void onListNotifyChanged(boolean isRefreshOnly);

    /**
     * Called on the UI thread from onListRefreshListDataSet.
     */
    protected abstract void onListNotifyDataSetChanged();
/**
 * Interface for view (End)
 */

    static class IFolderNameFirstComparator implements Comparator<Object> {
        /**
         * 0 means ascending; any other value means descending.
         */
        private int mCompareDirection = 0;

        public IFolderNameFirstComparator(int compareDirection) {
            super();
            mCompareDirection = compareDirection;
        }

        /**
         * Folders come before files in both directions; target path and then name decide the rest,
         * each by NaturalOrderComparator. A non-zero direction swaps the operands for path and
         * name only, reversing those two keys, so a folder still precedes a file when descending.
         */
        @Override
        public int compare(Object object1, Object object2) {
            FileItem leftContent = (FileItem) object1;
            FileItem rightContent = (FileItem) object2;
            String leftTargetPath = leftContent.getTargetPath();
            String rightTargetPath = rightContent.getTargetPath();
            String leftName = leftContent.getName();
            String rightName = rightContent.getName();
            ComparisonChain resultOfComparison = null;
            if (mCompareDirection == 0) {
                resultOfComparison = ComparisonChain.start()
                        .compareTrueFirst(leftContent.isFolderType(), rightContent.isFolderType())
                        .compare(leftTargetPath, rightTargetPath, new NaturalOrderComparator())
                        .compare(leftName, rightName, new NaturalOrderComparator());
            } else {
                resultOfComparison = ComparisonChain.start()
                        .compareTrueFirst(leftContent.isFolderType(), rightContent.isFolderType())
                        .compare(rightTargetPath, leftTargetPath, new NaturalOrderComparator())
                        .compare(rightName, leftName, new NaturalOrderComparator());
            }
            return resultOfComparison.result();
        }
    }

    /**
     * Lifecycle hooks from QBU_BaseFragment with neutral defaults: no teardown, no titles, an
     * options menu, init success, no content layout ID, back not consumed and no menu items
     * handled.
     */
    @Override
    protected void deinit() {

    }

    @Override
    public String getActionBarTitleString() {
        return null;
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    protected boolean init(ViewGroup container) {
        return true;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    @Override
    protected int getIdFragmentContentLayout() {
        return 0;
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    /**
     * Only onDrawerDisplayConnectChanged acts: it acquires a session for the host's server on the
     * calling thread and passes it to the drawer.
     */
    private INotifyToFragCallback mNotifyToFragCallback = new INotifyToFragCallback() {
        @Override
        public void onActionBarMenuChanged() {

        }

        @Override
        public void onNetworkStatusChanged(boolean isConnected) {

        }

        @Override
        public void onDrawerDisplayConnectChanged() {
            FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity != null && fragmentActivity instanceof IDrawerSetInfo) {
                QCL_Server server = ((IServer) fragmentActivity).getServer();
                if (server == null) {
                    return;
                }
                QCL_Session session = SessionManager.getSingletonObject().acquireSession(server, mCommandResultController);
                // A null session or an empty sid leaves the drawer account unchanged.
                if (session != null && !session.getSid().isEmpty()) {
                    ((IDrawerSetInfo) fragmentActivity).setServerAccount(session);
                }
            }
        }
    };
}
