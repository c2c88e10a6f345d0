package com.zendavel.qsyncpro.nasfilelist;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.component.FolderInfo;
import com.zendavel.qsyncpro.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsyncpro.common.util.MultiIconUtil;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.operation.OperationTaskInitInfo;
import com.zendavel.qsyncpro.teamfolder.TeamFolderOperationAsyncTask;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderViewListener;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import org.talraren.filemanager.util.FileUtils;
import org.talraren.filemanager.util.MimeTypes;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.Toast;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.common.viewholder.ViewHolder;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import java.util.Hashtable;
import java.util.Iterator;
import android.content.Context;
import android.os.Build;
import android.view.Window;
import android.widget.AbsListView;
import com.zendavel.qsyncpro.common.ConfigDebugToast;
import com.zendavel.qsyncpro.common.DynamicPermissionManager;
import com.zendavel.qsyncpro.controller.FileController;
import com.zendavel.qsyncpro.mediaplayer.PhotoPlayerActivity;
import com.zendavel.qsyncpro.mediaplayer.VideoPlayerActivity;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.SyncProcessHelper;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.ListView;
import com.zendavel.qsyncpro.Interface.IDrawerSetInfo;
import com.zendavel.qsyncpro.QsyncApplication;
import com.zendavel.qsyncpro.common.CommonFunctions;
import com.zendavel.qsyncpro.mediaplayer.MediaPlayerManager;
import com.zendavel.qsyncpro.teamfolder.ModifyShareMemberSettingActivity;
import com.zendavel.qsyncpro.teamfolder.ShareToUserSettingActivity;
import com.zendavel.qsyncpro.teamfolder.TeamFolderOperationTaskCallback;
import com.zendavel.qsyncpro.teamfolder.TeamFolderOperationTaskResult;
import com.lanmetro.base.ui.widget.dialog.QBU_MessageDialog;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugToast;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;
import com.zendavel.qsyncpro.multimediadevicelist.MultiMediaDeviceActivity;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import android.content.res.XmlResourceParser;
import com.zendavel.qsyncpro.common.videoplaybackprocess.VideoInfo;
import com.zendavel.qsyncpro.mediaplayer.AudioPlayerActivity;
import java.io.IOException;
import org.talraren.filemanager.util.MimeTypeParser;
import org.xmlpull.v1.XmlPullParserException;
import android.view.WindowManager;
import com.zendavel.qsyncpro.common.backgroundtask.impl.BackgroundVideoTranscodeTask;
import com.zendavel.qsyncpro.common.util.CacheParse;
import com.zendavel.qsyncpro.filedetail.FileDetailDownloadFile;
import com.zendavel.qsyncpro.sharelinksetting.ShareLinkSettingExActivity;
import com.zendavel.qsyncpro.unzipsettings.UnzipSettingsActivity;
import com.zendavel.qsyncpro.uploadfile.UploadFolderSelectorActivity;
import com.zendavel.qsyncpro.videotranscodesettings.VideoTranscodeSettingsActivity;
import com.zendavel.qsyncpro.zipsettings.ZipSettingsActivity;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import org.apache.commons.io.FilenameUtils;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import com.zendavel.qsyncpro.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qsyncpro.common.backgroundtask.impl.BackgroundDeleteTask;
import com.zendavel.qsyncpro.controller.NasDaemonTaskState;
import com.zendavel.qsyncpro.teamfolder.TeamFolderOperationTaskDefineValue;
import com.zendavel.qsyncpro.teamfolder.TeamFolderOperationTaskParam;
import com.zendavel.qsyncpro.transferstatus.SessionManager;
import com.lanmetro.common.library.datastruct.QCL_Session;
import java.util.HashMap;
import com.google.android.gms.cast.CastDevice;
import com.zendavel.qsyncpro.backgroundtask.BackgroundTaskListActivity;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsyncpro.transferstatus.TransferExTask;
import com.zendavel.qsyncpro.transferstatus.TransferManager;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue;
import com.zendavel.qsyncpro.transferstatus.TransferTaskParam;
import com.lanmetro.common.library.sdcard.QCL_File;
import java.util.List;

/**
 * Search results list that supports multi-selection, with bulk actions for delete, offline
 * browsing and cancelling offline browsing on the selected items.
 */
// This file shows one part of the AdvancedSearchFileListFragment class. This part handles the
// per-file command menu of the advanced search list: it dispatches each command to the matching
// action (share, open, rename, copy, move, delete, zip, unzip, stream, transcode, and offline
// browsing) for the selected file.
// Members used here but declared elsewhere in the class:
//   AdapterView.OnItemClickListener singleEvent
//   private void doGetShareFolderInfoOperation(FileItem item)
//   private void streamAudioWithOtherApps()
//   private void doStreamingTo(QCL_Server server, FileItem item)
//   private class BackgroundOperationTask extends AsyncTask<String, Integer, ArrayList<FileItem>>
public class AdvancedSearchFileListFragment extends BaseFileListFragment implements
		MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener {

	public static Uri outputFileUri = null;

	/**
	 * Context-menu item ids; onContextItemSelected turns 3, 4 and 5 into file-detail commands 2, 8
	 * and 5, and turns 2 into command 0, which opens the item as a plain tap would.
	 */
	private static final int MENU_OPEN = 2;
	private static final int MENU_SEND = 3;
	private static final int MENU_DELETE = 4;
	private static final int MENU_RENAME = 5;

    /**
     * Static switch read by doListItemsInCurrentPath: while it is true the task runs a keyword
     * search with the stored advanced-search criteria instead of listing the folder. Being static,
     * it outlives this fragment instance. The filter button, the Enter key and setFilterList set
     * it, and entering a folder from the results clears it.
     */
    private static boolean          FilterList              = false;

	private Button cancelBtn;
    /**
     * File being opened, streamed or cast. singleEvent sets it before building openThread; the
     * thread, dismissDialog, the progress dialog's cancel button, the player launchers and the
     * cast listener all read it, and a key press on the cast wait dialog clears it to null.
     */
    private FileItem currentFile; //For streaming
	/**
	 * Download-progress dialog, rebuilt on every single-pick tap together with fileIcon, fileName,
	 * progress and cancelBtn, so those views always belong to the latest dialog that
	 * startOpenThread shows.
	 */
	private Dialog dialog;
	private ImageView fileIcon;
	private TextView fileName;
	private InputMethodManager imm;
	private Handler mCastProgressHandler;
	private LayoutInflater mInflater;
	private MimeTypes mMimeTypes;
	private ProgressBar progress;
	/**
	 * Last progress percentage read from ListController by updateProgress.
	 */
	int temp;

	private TextView mNumberofFiles = null;

	private ViewGroup listViewLayout = null;
	private RelativeLayout noticeTextViewLayout = null;
	private SwipeRefreshLayout mRefreshListLayout = null;

    /**
     * Breadcrumb of the folders browsed inside the search results. Entering a result folder
     * appends entries, back removes the last one, and after each change it is pushed into
     * CommonResource, whose current search folder path every listing task then uses.
     */
    private LinkedList<FolderInfo>  mLinkedCurrentFolderPath =  new LinkedList<FolderInfo>();

	private OperationTaskInitInfo mTaskInitInfo = null;
	private TeamFolderOperationAsyncTask mOperationTask = null;
	private Handler mLoadingHandler = null;

	/**
	 * Download-and-open worker built by singleEvent for the tapped file and started only by
	 * startOpenThread. A Thread can be started once, so each open needs the fresh thread that a
	 * new tap creates; the cancel button interrupts it and drops the reference.
	 */
	private Thread openThread;

	/**
	 * Set before a refresh, rename or deletion, and cleared when a listing finishes or is
	 * cancelled.
	 */
	private boolean refreshFlag = false;

	/**
	 * Visibility value for the upper menu; updateUpperMenuStatus flips it between VISIBLE and GONE
	 * and ShowHideUpperMene stores it.
	 */
	private int showUpperMenu = View.GONE;

	/**
	 * Folder path derived by initViewComponents: "/" while the breadcrumb is empty, otherwise
	 * CommonResource's current folder path. Long press and back both treat "/" and "" as the root.
	 */
	private String currentPath = "";
	private String filter_key = "";
	
	/**
	 * Page size for folder listings; refresh resets showCount to it, and entering a folder resets
	 * showCount to the same 500.
	 */
	private final static int DEFAULT_SHOW_ITEM_COUNT = 500;
    /**
     * Paging state shared by all instances because it is static; doListItemsInCurrentPath asks for
     * showCount items starting from the first.
     */
    public  static int    showStart                  = 0;
	public static int showCount = DEFAULT_SHOW_ITEM_COUNT;
	/**
	 * resumePosition is the row to scroll back to after a reload, or -1 to start at the top;
	 * scrollEvent keeps it updated. totalItem and cacheCount are reached through the static
	 * setters and getter further down.
	 */
	public static int totalItem, resumePosition = -1, cacheCount;

	private final static int MULTI_DEL = 0;

	/**
	 * Selection mode of the list. pickModeClickProcess toggles it, resetToSinglePickMode forces
	 * single pick, and onPostExecute rebinds the click listeners and choice mode of both views
	 * according to it.
	 */
	private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;

	private enum PickMode {
		MODE_SINGLE_PICK, MODE_MULTI_PICK
	}

	private QBW_CommandResultController mCommandResultController = null;

	/**
	 * Listing task to cancel before starting another; refresh, folder entry and back cancel and
	 * clear it first so an older listing cannot be taken for the new one.
	 */
	public BackgroundOperationTask mBackgroundTask = null;
	/**
	 * Set when init starts the first listing, so the onResume that follows onStart skips its
	 * silent reload once and then clears the flag.
	 */
	private boolean mIsOnCreateCalled = false;
	/**
	 * Guards init so onStart builds the views only the first time the fragment starts.
	 */
	private boolean mInit = false;
	/**
	 * Item count of the last listing that finished outside action mode; doPrepareOptionsMenu uses
	 * it to show the view, edit and sorting items.
	 */
	private int mFileCount = 0;

	private ActionMode mActionMode = null;
	/**
	 * Number of checked items, fed by selectCountChanged; onPrepareActionMode hides the delete and
	 * offline actions while it is zero.
	 */
	private int mSelectCount = 0;

	/**
	 * Advanced-search location without a trailing slash; init only uses it to test whether
	 * mDefaultBrowseFolder lies inside it.
	 */
	private String mSearchFolderPath = null;

	private ChromeCastManager mCastManager = null;

	/**
	 * True while a cast device connected through the cast listener. With it set and no receiver
	 * application connected, opening media shows a wait dialog and the real open is deferred to
	 * onRemoteMediaInvoke.
	 */
	protected boolean mConnectCastManually = false;

	protected MediaCastListenerImpl mCastListenerImpl = new BaseChromecastListener();

	private final static int MODE_DELETE_FILE = 0;
	private final static int MODE_COPY_FILE = 1;
	private final static int MODE_MOVE_FILE = 2;
	private final static int MODE_RENAME_FILE = 3;
	private final static int MODE_MULTICOPY_FILE = 4;
	private final static int MODE_MULTIMOVE_FILE = 5;
	private final static int MODE_DOWNLOAD_FILE = 6;
	private final static int MODE_ZIP_FILE = 7;
	private final static int MODE_UNZIP_FILE = 8;
	private final static int MODE_SHARE_LINK_ITEM = 9;
	private final static int MODE_TOGOBOX_SETTINGS = 10;

	/**
	 * Set when the user presses a key on the cast wait dialog, so a later onRemoteMediaInvoke does
	 * not open the player; showWaitCastProcessDlg clears it.
	 */
	private boolean mCancelClickItemCastProcess = false;
	/**
	 * Media type remembered by showWaitCastProcessDlg so onRemoteMediaInvoke knows whether to open
	 * the photo, video or audio player.
	 */
	private String mSelectItemType = "";

	/**
	 * Folder to open first, given through setDefaultBrowseFolder; init uses it only when it starts
	 * with the search location.
	 */
	private String mDefaultBrowseFolder = null;
	/**
	 * Copy of CommonResource's search folder list taken when init opens mDefaultBrowseFolder,
	 * returned by getRestoreCurrentFolderPathLinkedList; null otherwise.
	 */
	private LinkedList<FolderInfo> mRestoreCurrentFolderPathLinkedList = null;

	/**
	 * Action codes for the multi-select bar; setMultiButton stores 0, 6 and 7 as view tags and
	 * multiEvent switches on the same numbers.
	 */
	private final static int MULTI_OFFLINE = 6;
	private final static int MULTI_CANCEL_OFFLINE = 7;

	/**
	 * Set when the action mode is created and cleared when it is destroyed.
	 */
	private boolean mFirstClickInActionMode = false;

	/**
	 * Cleared when the action mode is destroyed.
	 */
	private boolean mMultiSelectFromMenu = false;
	
	/**
	 * Pull-to-refresh handler. The swipe spinner is stopped at once because the listing task shows
	 * its own progress dialog, then the same reset-and-reload path as the refresh menu item runs.
	 */
	private SwipeRefreshLayout.OnRefreshListener mOnRefreshListListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			mRefreshListLayout.setRefreshing(false);
			enterRefreshEvent.onClick(null);
		}
	};

	/**
	 * Moves focus to the newly selected row, taking it from the previously focused child, so key
	 * navigation follows the selection.
	 */
	AdapterView.OnItemSelectedListener itemListOnItemSelected = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			DebugLog.log("0316 itemListOnItemSelected - position: " + position);
			if(parent.getFocusedChild() != null) {
				parent.getFocusedChild().setFocusable(false);
			}
			if (view != null) {
				view.setFocusable(true);
				view.requestFocus();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Builds the long-press menu for rows of the list or grid. Whether the header gets a folder
	 * icon, and whether Send is offered, depends on the item's path and name resolved as a local
	 * File being a directory, not on the item type.
	 */
	private View.OnCreateContextMenuListener onCreateContextMenuListener =
			new View.OnCreateContextMenuListener() {

				public void onCreateContextMenu(ContextMenu menu, View v,
												ContextMenu.ContextMenuInfo menuInfo) {
					int v_id = v.getId();
					if (v_id == mListView.getId() || v_id == mGridView.getId()) {
						try {
							AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
							FileItem fileItem = mFileList.get(info.position);
							File targetFile = FileUtils.getFile(fileItem.getPath(), fileItem.getName());
							menu.setHeaderTitle(fileItem.getName());
							if (targetFile.isDirectory()) {
								menu.setHeaderIcon(getResources().getDrawable(MultiIconUtil.ICON_FOLDER));
							} else {
								menu.setHeaderIcon(MultiIconUtil.getIconFilterResId(fileItem));
								menu.add(0, MENU_SEND, 0, R.string.menu_send);
							}
							menu.add(0, MENU_RENAME, 0, R.string.menu_rename);
							menu.add(0, MENU_DELETE, 0, R.string.menu_delete);
						} catch (ClassCastException e) {
							Log.e("error", "bad menuInfo", e);
							return;
						}
					}
				}
			};

	/**
	 * Full reload of the current search folder: marks a refresh, forgets the scroll position,
	 * restores the default page window, zeroes cacheCount and cancels any tracked listing before
	 * starting a new one.
	 */
	private View.OnClickListener enterRefreshEvent = new View.OnClickListener() {
		public void onClick(View v) {
			refreshFlag = true;
			resumePosition = -1;
			showStart = 0;
			showCount = DEFAULT_SHOW_ITEM_COUNT;
			cacheCount = 0;
			if (mBackgroundTask != null) {
				mBackgroundTask.cancel(true);
				mBackgroundTask = null;
			}
			new BackgroundOperationTask(
					CommonResource.getCurrentSearchFolderPath(), null).execute("doListItemsInCurrentPath");
		}
	};

	/**
	 * Filter button: stores the typed keyword and reruns the listing with FilterList set, which
	 * turns it into a search over the stored advanced-search criteria.
	 */
	private View.OnClickListener filterEvent = new View.OnClickListener() {
		public void onClick(View v) {
			FilterList = true;
			filter_key = ((EditText) mRootView.findViewById(R.id.filter_edit)).getText().toString();
			String nextPath = CommonResource.getCurrentSearchFolderPath();
			new BackgroundOperationTask(nextPath, null).execute("doListItemsInCurrentPath");

		}
	};

    /**
     * Clears only the filter text; no reload is started.
     */
    private View.OnClickListener searchCancelEvent = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            ((EditText)mRootView.findViewById(R.id.filter_edit)).setText("");
        }
    };

	private View.OnClickListener enterMoreMenuEvent = new View.OnClickListener() {
		public void onClick(View v) {
			updateUpperMenuStatus();
		}
	};

	/**
	 * Select-all toggle. On select it marks every row, stores offline marker 2 for each folder and
	 * asks querySelectedOfflineItem about all rows at once, using keys built from the server and
	 * item. On deselect it clears the selection table. In both cases the folder view mirrors the
	 * state and the action-bar count is refreshed.
	 */
	private View.OnClickListener multi_allEvent = new View.OnClickListener() {
		public void onClick(View v) {
			mIsSelectAll = !mIsSelectAll;
			if (mIsSelectAll) {
				int totalCount = mFileList.size();
				ArrayList<String> checkOfflineItems = new ArrayList<String>();
				for (int i = 0; i < totalCount; i++) {
					setSelectItemPosition(i);
					FileItem pItem = mFileList.get(i);
					if (CommonResource.isFolderType(pItem.getType())) {
						// Folders get marker 2; multiEvent later treats any 2 in this table as a
						// selection that takes the mixed folder-and-file path.
						setItemAsOfflinePosition(i, (byte) 2, false);
					}
					// Key for one item: the item's server unique id, the NAS uid, the NAS user id,
					// the target path and the name joined with no separator; ids s1, n1, u1 with
					// /Public/ and a.jpg give s1n1u1/Public/a.jpg.
					checkOfflineItems.add(pItem.getServerUniqueId() + mServer.getNASUid()
							+ mServer.getNasUserId() + pItem.getTargetPath() + pItem.getName());
				}
				querySelectedOfflineItem(checkOfflineItems, mServer, currentPath);
			}else{
				cleanSelectItemPosition();
			}
			if(mFileListView != null){
				mFileListView.selectAll(mIsSelectAll);
			}
			int selectCount = getSelectItemCount();
			selectCountChanged(selectCount);
		}
	};

    /**
     * Toggles the pick mode; onDestroyActionMode calls it so closing the bar returns the list to
     * single pick.
     */
    private View.OnClickListener pickModeFromMultiSelectEvent = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            pickModeClickProcess(true, false);
        }
    };

	/**
	 * Long press on the folder view. Outside the root (a path longer than one character) and
	 * outside team folders it switches pick mode. A press on an ordinary item passes true, which
	 * makes showMultiSelectMode start the title count at 1, while a null item or a team item
	 * starts it at 0.
	 */
	private QBU_FolderViewListener.OnItemLongClickListener mOnItemLongClickListener = new QBU_FolderViewListener.OnItemLongClickListener() {

		@Override
		public void onItemLongClick(int position, Object obj) {
			if (currentPath != null && currentPath.length() > 1) {
				// Cancel Long click event for teamfolder.
				FolderInfo folderInfo = CommonResource.getCurrentFolderInfo();
				if (folderInfo != null && CommonResource.FOLDER_TYPE_QSYNC_TEAM.equals(folderInfo.getFolderType())) {
					return;
				}

				if (obj == null) {
					pickModeClickProcess(false, false);
				} else if (CommonResource.FOLDER_TYPE_QSYNC_TEAM.equals(((FileItem) obj).getType())) {
					pickModeClickProcess(false, false);
				} else {
					pickModeClickProcess(false, true);
				}
			}

		}
	};

	/**
	 * Hides the keyboard, then forwards a back key press to the activity; if any of that hits a
	 * null, the activity is closed instead.
	 */
	private View.OnClickListener backEvent = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(((EditText) mRootView
							.findViewById(R.id.filter_edit)).getWindowToken(), 0);
				}
				mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			} catch (NullPointerException e) {
				mActivity.finish();
			}
		}
	};

	/**
	 * Hides the keyboard and closes the activity.
	 */
	private View.OnClickListener homeEvent = new View.OnClickListener() {
		public void onClick(View v) {
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(((EditText) mRootView
						.findViewById(R.id.filter_edit)).getWindowToken(), 0);
			}
			mActivity.finish();
		}
	};


	/**
	 * Toggles the filter bar, hiding the keyboard when the bar closes and asking for it when the
	 * bar opens; a null along the way closes the activity.
	 */
	private View.OnClickListener searchEvent = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				if (((RelativeLayout) mRootView.findViewById(R.id.filterLayout)).getVisibility() == View.VISIBLE) {
					((RelativeLayout) mRootView.findViewById(R.id.filterLayout)).setVisibility(View.GONE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(((EditText) mRootView
								.findViewById(R.id.filter_edit)).getWindowToken(), 0);
					}
				} else {
					((RelativeLayout) mRootView.findViewById(R.id.filterLayout)).setVisibility(View.VISIBLE);
					if (imm.isActive())
						imm.showSoftInput((EditText) mRootView.findViewById(R.id.filter_edit), InputMethodManager.SHOW_IMPLICIT);
				}
			} catch (NullPointerException e) {
				mActivity.finish();
			}
		}
	};


    /**
     * Runs a bulk action chosen by the tag of the clicked bar view. A worker thread gathers the
     * checked rows into parallel lists while a loading dialog is shown, then on the UI thread the
     * action is dispatched: 0 deletes after confirmation, 6 sets offline browsing and 7 cancels it
     * after confirmation.
     */
    private android.view.View.OnClickListener   multiEvent              = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // Copy of the selection table, so the worker reads a stable snapshot while the UI
            // thread may reset the fragment's own table.
            final Hashtable<Integer, Boolean> checkList = new Hashtable<>(getSelectItemPosition());
            final ArrayList<String> name = new ArrayList<>();
            final ArrayList<String> paths = new ArrayList<>();
            final ArrayList<String> typeList = new ArrayList<>();
            final ArrayList<FileItem> items = new ArrayList<>();
            // The tag must be an Integer; the views used by onActionItemClicked get theirs in
            // setMultiButton.
            final int action = (Integer) arg0.getTag();
            new Thread(new Runnable() {

                @Override
                public void run() {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mActivity && !mActivity.isDestroyed()) {
                                CommonResource.showLoadingProgressDialog(mActivity, false, false);
                            }
                        }
                    });
                    long totalSelectedFileSize = 0;
                    String checkPath = "";

                    // Hashtable iteration follows no row order, but name, typeList, items and
                    // paths are appended together, so index i refers to the same row in each list.
                    for (Iterator<Integer> it = checkList.keySet().iterator(); it.hasNext(); ) {
                        Integer i = it.next();
                        try {
                            if (checkList.get(i) == true) {
                                name.add(mFileList.get(i).getName());
                                typeList.add(mFileList.get(i).getType());
                                items.add(mFileList.get(i));
                                if (checkPath.equals("")) {
                                    checkPath = mFileList.get(i).getName();
                                }
                                // Results without their own search path are taken to live in the
                                // current search folder.
                                if (mFileList.get(i).getSearchPath() == null || mFileList.get(i).getSearchPath().equals("")) {
                                    paths.add(CommonResource.getCurrentSearchFolderPath());
                                } else {
                                    paths.add(mFileList.get(i).getSearchPath());
                                }

                                DebugLog.log("i: " + i + ", mFileList.get(i).getSize(): " + mFileList.get(i).getSize());
                                // Sizes are strings; one that does not parse throws here after the
                                // row was already added to every list, so the row still takes part
                                // in the action.
                                totalSelectedFileSize = totalSelectedFileSize + Long.valueOf(mFileList.get(i).getSize());
                                DebugLog.log("totalSelectedFileSize: " + totalSelectedFileSize);
                            }
                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mActivity && !mActivity.isDestroyed()) {
                                CommonResource.dismissLoadingProgressDialog();

                                final QCL_Server SelServer = ((IServer) mActivity).getServer();

                                // With nothing checked no action runs, but the switch below still
                                // returns to single pick for actions 6 and 7.
                                if (name.size() > 0) {
                                    switch (action) {
                                        // DELETE
                                        case 0:

                                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                            builder.setTitle(R.string.delete).setMessage(R.string.areYouSure);
                                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int button) {
                                                }
                                            });

                                            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    try {

                                                        // Marks a refresh for the listing tasks started
                                                        // below.
                                                        refreshFlag = true;

                                                        // The deletion task deletes names of one folder, and
                                                        // results come from several: one task a folder.
                                                        for (String folder : new LinkedHashSet<>(paths)) {
                                                            // Collects this folder's rows: for paths [/A, /B,
                                                            // /A] and names [x, y, z], folder /A gets x and z
                                                            // and folder /B gets y, and because the set keeps
                                                            // first-seen order the /A task starts first.
                                                            ArrayList<String> folderPaths = new ArrayList<>(), folderNames = new ArrayList<>(), folderTypes = new ArrayList<>();
                                                            for (int i = 0; i < paths.size(); i++) {
                                                                if (paths.get(i).equals(folder)) {
                                                                    folderPaths.add(folder);
                                                                    folderNames.add(name.get(i));
                                                                    folderTypes.add(typeList.get(i));
                                                                }
                                                            }
                                                            Bundle bundle = new Bundle();
                                                            bundle.putStringArrayList("multiDeletePaths", folderPaths);
                                                            bundle.putStringArrayList("multiDeleteNames", folderNames);
                                                            bundle.putStringArrayList("itemTypes", folderTypes);
                                                            // Each task is keyed to the current search folder
                                                            // path, so each one that finishes reloads the list;
                                                            // a selection spanning two folders reloads it twice.
                                                            BackgroundOperationTask MultiOparation_task = new BackgroundOperationTask(CommonResource.getCurrentSearchFolderPath(), bundle);
                                                            MultiOparation_task.execute("doMultipleDeletion");
                                                        }

                                                    } catch (Exception e) {
                                                        DebugLog.log(e);
                                                    } finally {


                                                        // Runs even when building a task throws, so
                                                        // confirming always leaves multi-select.
                                                        resetToSinglePickMode();
                                                    }


                                                }
                                            }).show();
                                            break;
                                        // OFFLINE BROWSING
                                        case 6:
                                            // A 2 in the offline table, which select-all stores
                                            // for folders, sends the selection through the mixed
                                            // folder-and-file path below.
                                            boolean containsOfflineItem = getItemAsOfflinePosition().contains((byte) 2);
                                            boolean containsItemNotSelected = isContainsItemNotSelected();

                                            // The selection tables are cleared before the dialogs;
                                            // the action still works because items already holds
                                            // the chosen rows.
                                            resetToSinglePickMode();
                                            if (containsOfflineItem) {
                                                ArrayList<String> list = new ArrayList<String>();

                                                // Folders are addressed by their path formatted as a
                                                // directory, files by target path plus name; rows
                                                // already browsed offline are skipped.
                                                for (FileItem item : items) {
                                                    String path = CommonResource.isFolderType(item.getType()) ?
                                                            (SyncUtils.formatDir((item.getTargetPath() + item.getName()))) : (item.getTargetPath() + item.getName());

                                                    if (!FileDetailsController.isOfflineBrowsingFile(mActivity, item, mServer)) {
                                                        list.add(path);
                                                    }
                                                }
                                                if (list.size() == 0) {
                                                    // all selected-item is offline
                                                    ShowSimpleDialog(mActivity, getString(R.string.aboutNote),
                                                            getString(R.string.all_selected_item_was_offline));
                                                    return;
                                                }
                                                // false requests offline browsing; the cancel branch
                                                // below passes true to the same method. A positive
                                                // count in the callback result shows the toast that
                                                // an empty folder is not set offline.
                                                doOfflineBrowsingByFolderFileMix(list, false, SelServer, new IThreadComplete() {
                                                    @Override
                                                    public void onCompleted(Object result) {
                                                        int noServerFileFoundCount = (Integer) result;
                                                        if (noServerFileFoundCount > 0 && mActivity != null) {
                                                            mActivity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (null != mActivity && !mActivity.isDestroyed()) {
                                                                        Toast.makeText(mActivity, getString(R.string.folder_is_empty_do_not_set_offline), Toast.LENGTH_LONG).show();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                            } else {
                                                if (!containsItemNotSelected) {
                                                    // that means all selected-item is offline
                                                    ShowSimpleDialog(mActivity, getString(R.string.aboutNote),
                                                            getString(R.string.all_selected_item_was_offline));
                                                    return;
                                                }
                                                // Selections without marker 2 go item by item
                                                // through doOfflineBrowsingMulti, which refreshes
                                                // the list on completion.
                                                doOfflineBrowsingMulti(false, SelServer, items, new IThreadComplete() {
                                                    @Override
                                                    public void onCompleted(Object result) {
                                                        mIOnListItemListener.onListRefresh(true);
                                                        int noServerFileFoundCount = (Integer) result;
                                                        if (noServerFileFoundCount > 0 && mActivity != null) {
                                                            mActivity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (null != mActivity && !mActivity.isDestroyed()) {
                                                                        Toast.makeText(mActivity, getString(R.string.folder_is_empty_do_not_set_offline), Toast.LENGTH_LONG).show();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                            }
                                            break;
                                        // DON'T BROWSE OFFLINE
                                        case 7:
                                            // Same marker test as action 6: a 2 means select-all
                                            // flagged folders.
                                            Hashtable<Integer, Byte> mHashtable = getItemAsOfflinePosition();
                                            containsOfflineItem = mHashtable.contains((byte) 2);
                                            mHashtable.contains((byte) 1);


                                            resetToSinglePickMode();
                                            if (containsOfflineItem) {


                                                // Only rows currently browsed offline go into
                                                // remotePathList; for folders, what
                                                // QCL_StorageHelper.getFolderItems reports for each
                                                // local download folder is also summed, so a folder
                                                // with local content but no offline record still
                                                // reaches the confirmation.
                                                ArrayList<String> remotePathList = new ArrayList<>();
                                                long accumulateFolderContentSize = 0;
                                                String path;
                                                for (FileItem item : items) {
                                                    if (CommonResource.isFolderType(item.getType())) {
                                                        String formattedPath = SyncUtils.formatDir((item.getTargetPath() + item.getName()));
                                                        path = formattedPath;

                                                        String offlineFilePath = CommonResource.getDownloadDestFolderPath(mActivity, formattedPath, mServer.getUniqueID(), true);

                                                        accumulateFolderContentSize += QCL_StorageHelper.getFolderItems(mActivity, offlineFilePath);
                                                    } else {
                                                        path = (item.getTargetPath() + item.getName());
                                                    }
                                                    if (FileDetailsController.isOfflineBrowsingFile(mActivity, item, mServer)) {
                                                        remotePathList.add(path);
                                                    }
                                                }
                                                if (remotePathList.size() == 0 && accumulateFolderContentSize == 0) {
                                                    // none of the selected items is offline
                                                    ShowSimpleDialog(mActivity, getString(R.string.aboutNote),
                                                            getString(R.string.all_selected_item_was_not_offline));
                                                    return;
                                                }

                                                // Asks before cancelling offline browsing for the
                                                // collected paths; afterwards the list is refreshed
                                                // and a success toast is shown.
                                                QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.notification_cancel_Title), getString(R.string.cancel_offline_message),
                                                        false, "", null
                                                        , R.string.str_yes, R.string.str_no,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                doOfflineBrowsingByFolderFileMix(remotePathList, true, SelServer, new IThreadComplete() {
                                                                    @Override
                                                                    public void onCompleted(Object result) {
                                                                        mIOnListItemListener.onListRefresh(true);
                                                                        if (mActivity != null) {
                                                                            mActivity.runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    if (null != mActivity && !mActivity.isDestroyed()) {
                                                                                        Toast.makeText(mActivity, mActivity.
                                                                                                getString(R.string.cancel_offline_file_success), Toast.LENGTH_LONG).show();
                                                                                    }
                                                                                }
                                                                            });
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        },
                                                        null);

                                            } else {
                                                // Without folder markers there is no pre-check:
                                                // after confirmation every captured row goes to
                                                // doOfflineBrowsingMulti with true, the cancel flag.
                                                QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.notification_cancel_Title), getString(R.string.cancel_offline_message),
                                                        false, "", null
                                                        , R.string.str_yes, R.string.str_no,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                doOfflineBrowsingMulti(true, SelServer, items, new IThreadComplete() {
                                                                    @Override
                                                                    public void onCompleted(Object result) {
                                                                        mIOnListItemListener.onListRefresh(true);
                                                                        if (mActivity != null) {
                                                                            mActivity.runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    if (null != mActivity && !mActivity.isDestroyed()) {
                                                                                        Toast.makeText(mActivity, mActivity.
                                                                                                getString(R.string.cancel_offline_file_success), Toast.LENGTH_LONG).show();
                                                                                    }
                                                                                }
                                                                            });
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        },
                                                        null);
                                            }
                                            break;
                                    }
                                }
                                // Ends multi-select for the offline actions even when nothing was
                                // checked; delete resets only from its confirm button.
                                switch (action) {
                                    case 6:
                                    case 7:
                                        resetToSinglePickMode();
                                        break;
                                }
                            }
                        }
                    });

                    // Clears only the local snapshot; the UI runnable posted above no longer reads
                    // it.
                    checkList.clear();
                }
            }).start();

        }
    };


    /**
     * Click handler while in multi-select. The id argument decides the state: above zero selects
     * the row and stores offline marker 1, otherwise it unselects it with marker 0. The
     * offline-database lookup for the item is stored alongside, and the action-bar count is
     * refreshed.
     */
    AdapterView.OnItemClickListener onUpdateItemCheckedStatusEvent = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
            // Flips the row's checkbox through its ViewHolder tag; callers that replay a click
            // without a view skip this.
            if (arg1 != null) {
                ViewHolder vh = (ViewHolder) arg1.getTag();
                CheckBox cb = vh.cBox;
                cb.toggle();
            }

            OfflineFileInfoDatabaseManager tempOfflineFileInfoDBManager = OfflineFileInfoDatabaseManager.getInstance();
            FileItem item = mFileList.get(pos);
            boolean isDownloadedFile;
            // Without a server the offline lookup runs with null ids.
            if (null != mServer)
                isDownloadedFile = tempOfflineFileInfoDBManager.queryFileExist(mServer.getUniqueID(), mServer.getNASUid(), mServer.getNasUserId(), item.getTargetPath(), item.getName());
            else
                isDownloadedFile = tempOfflineFileInfoDBManager.queryFileExist(null, null, null, item.getTargetPath(), item.getName());
            setItemAsOfflinePosition(pos, id > 0 ? (byte) 1 : (byte) 0, isDownloadedFile);

            if (id > 0) {
                setSelectItemPosition(pos);
            } else {
                removeSelectItemPosition(pos);
            }

            int selectCount = getSelectItemCount();

            selectCountChanged(selectCount);

        }
    };
    /**
     * True while a download-and-open runs: openThread checks it before downloading, updateProgress
     * keeps polling while it holds, and dismissDialog and the cancel button clear it.
     */
    boolean downloadFlag = false;
    /**
     * Local file produced by openThread and handed to dismissDialog.
     */
    File downloadFile = null;

    /**
     * Receives message 0 from openThread once downloadFile is ready. When the app was started to
     * pick content (ACTION_GET_CONTENT == 1) it returns the file as the activity result and
     * finishes; otherwise it opens the file with ACTION_VIEW and a MIME type taken from its name,
     * then closes the progress dialog.
     */
    private Handler dismissDialog = new Handler() {
        public void handleMessage(Message msg) {
            downloadFlag = false;
            // Static loading flag shared through ListController, cleared here so another open can
            // start.
            ListController.isloading = false;

            if (SystemConfig.ACTION_GET_CONTENT == 1) {
                Intent data = new Intent();
                Bundle extras = new Bundle();
                data.putExtras(extras);


                data.setData(QCL_Uri.fromFile(downloadFile, getContext(), data));
                mActivity.setResult(Activity.RESULT_OK, data);
                // The worker has usually finished by now; the interrupt only matters if it is
                // still running.
                if (openThread != null) openThread.interrupt();
                progress.setProgress(100);
                dialog.dismiss();
                mActivity.finish();
            } else {
                Intent newIntent = new Intent(Intent.ACTION_VIEW);
                Uri localFileUri = QCL_Uri.fromFile(downloadFile, getContext(), newIntent);
                // Despite the name this holds the MIME type looked up from the file name, used for
                // both the intent and the document hand-off.
                String extension = mMimeTypes.getMimeType(downloadFile.getName());
                newIntent.setDataAndType(localFileUri, extension);
                try {
                    startActivity(newIntent);

                    // After the viewer starts, document-type files are also passed with the local
                    // file and MIME type to UploadDocumentTypeFile.
                    if (msg.what == 0) {
                        if (currentFile.getType().equals(CommonResource.DOCUMENT_TYPE)) {
                            UploadDocumentTypeFile.getInstance().openWithOtherAPP(mActivity, downloadFile, extension);
                        }
                    }

                } catch (ActivityNotFoundException e) {
                    // No installed app can view this MIME type.
                    Toast.makeText(mActivity, R.string.application_not_available, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
                if (openThread != null) openThread.interrupt();
                progress.setProgress(100);
                dialog.dismiss();
            }
        }
    };

    /**
     * Progress poll that updateProgress posts every 300 ms while downloadFlag is true.
     */
    private Runnable update_progress = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };
    /**
     * Single-pick tap on a row: prepares a progress dialog and openThread for the item, then
     * branches on type. Folders are entered and listed; audio, photo and video stream or cast when
     * possible; everything else, and every media file when picking content for another app, is
     * downloaded through openThread and opened.
     */
    AdapterView.OnItemClickListener singleEvent = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int index, long id) {
            ShowHideUpperMene(View.GONE);
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View reading_progressbar = inflater.inflate(R.layout.hd_reading_progressbar, null);
            // A new dialog per tap; the fields assigned below always point at this one, and
            // startOpenThread fills and shows it.
            dialog = new Dialog(mActivity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(reading_progressbar);
            fileIcon = (ImageView)dialog.findViewById(R.id.read_file_icon);
            fileName = (TextView)dialog.findViewById(R.id.read_file_name);
            progress = (ProgressBar)dialog.findViewById(R.id.read_file_progress);
            cancelBtn = (Button)dialog.findViewById(R.id.read_btn_cancel);
            progress.setMax(100);

            // Cancel stops polling, interrupts and forgets openThread, and deletes the temp file
            // named after currentFile.
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadFlag = false;
                    ListController.isloading = false;
                    File path = FileController.getTempDirectoryFile(currentFile.getName());
                    if(openThread!=null)
                        openThread.interrupt();
                    openThread = null;
                    path.delete();
                    dialog.dismiss();
                }
            });

            // Adapter index to list position: with one header view, index 3 is mFileList position
            // 2.
            int position = index - mListView.getHeaderViewsCount();
            if (mFileList != null && position < mFileList.size()) {
                DebugLog.log("index: "+index);
                FileItem fileItem = mFileList.get(position);
                DebugLog.log("fileItem.getName(): "+fileItem.getName());
                if (fileItem != null) {
                    // Files need storage permission; folders are entered without asking.
                    if(!fileItem.isFolderType()) {
                        // Read before the request so the callback can tell a fresh grant from one
                        // already held. If it was held, the callback does nothing and the tap
                        // continues; if not, this tap stops below and, once granted, the callback
                        // replays it with the same index.
                        final boolean hasStoragePermission = DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);
                        DynamicPermissionManager.getInstance().checkAllStoragePermission(mActivity, 200, new QBU_DynamicPermissionCallback() {
                            @Override
                            public void onPermissionsGranted() {
                                if(hasStoragePermission == true) {

                                } else {
                                    // Permission was just granted: retry the click
                                    singleEvent.onItemClick(null, null, index, 0);
                                    // The file observer is prepared once storage access has just
                                    // become available.
                                    SyncFileManager.getInstance(mActivity).prepareFileObserverThread("AdvancedSearchFileListFragment@1");
                                }
                            }

                            @Override
                            public void onPermissionsDenied(ArrayList<Integer> deniedActionIdList) {
                                Toast.makeText(mActivity, AdvancedSearchFileListFragment.this.getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_LONG).show();
                                return;
                            }
                        });
                        if(hasStoragePermission == false) {
                            return;
                        }
                    }
                    // Remembered for the worker created next, which runs only when startOpenThread
                    // starts it. It opens the offline copy recorded in
                    // OfflineFileInfoDatabaseManager if there is one, otherwise downloads the
                    // file; a result goes to dismissDialog as message 0, while no file or a
                    // cleared downloadFlag just closes the dialog.
                    currentFile = fileItem;
                    //Open file according to item type
                    openThread = new Thread(new Runnable(){
                        public void run(){
                            // The server is read from the session at run time, after any listing
                            // task may have replaced the session.
                            QCL_Server qnapServer = session.getServer();
                            // Cleared before the start means the open was cancelled, so only the
                            // loading state is reset.
                            if(downloadFlag)
                            {
                                updateProgress();
                                // An offline copy is opened from its recorded download folder
                                // instead of being downloaded again.
                                if (OfflineFileInfoDatabaseManager.getInstance().queryFileExist(qnapServer.getUniqueID(), qnapServer.getNASUid(), qnapServer.getNasUserId(), currentFile.getTargetPath(), currentFile.getName())) {
                                    FileItem fileItem = SyncProcessHelper.getInstance(mActivity).getOfflineFileInfo(currentFile.getTargetPath(),currentFile.getName(),qnapServer);
                                    downloadFile =  new File(fileItem.getDownloadDestPath(),fileItem.getName());
                                } else {
                                    downloadFile =  ListController.downloadFilefromServer(mActivity, session, currentFile);
                                }
                                if(downloadFile!=null){
                                    dismissDialog.sendEmptyMessage(0);
                                }else{
                                    ListController.isloading = false;
                                    if(openThread != null)
                                        openThread.interrupt();
                                    dialog.dismiss();
                                }
                            }else{
                                ListController.isloading = false;
                                if(openThread != null)
                                    openThread.interrupt();
                                dialog.dismiss();
                            }
                        }
                    });
                    // When picking content for another app, media and documents are always
                    // downloaded, after checks for network, free space and the size limit; a
                    // failed check returns here with the prepared dialog never shown.
                    if (SystemConfig.ACTION_GET_CONTENT == 1 && (fileItem.getType().equals(CommonResource.AUDIO_TYPE) ||
                            fileItem.getType().equals(CommonResource.PHOTO_TYPE) ||
                            fileItem.getType().equals(CommonResource.VIDEO_TYPE) ||
                            fileItem.getType().equals(CommonResource.DOCUMENT_TYPE))) {

                        if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                            Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (!CommonResource.hasAvailableSize(mActivity, currentFile.getName(), currentFile.getSize()))
                            return;

                        if (CommonResource.isFileSizeOverLimitation(mActivity, currentFile))
                            return;

                        startOpenThread();
                    } else if (CommonResource.isFolderType(fileItem.getType())) {
                        String currentSearchFolderPath = CommonResource.getCurrentSearchFolderPath();
                        String advanceSearchTargetPath = fileItem.getTargetPath();
                        String advanceSearchFinalPath = SyncUtils.formatConcatOverlapping(currentSearchFolderPath, advanceSearchTargetPath);
                        if (advanceSearchFinalPath != null) {
                            // The cut always starts at index 0 and has the length of the current
                            // search path, whenever that path occurs anywhere in the joined path.
                            int forceCorrect =  advanceSearchFinalPath.indexOf(currentSearchFolderPath);
                            if(forceCorrect >= 0) {
                                StringBuilder sb = new StringBuilder(advanceSearchFinalPath);
                                sb.replace(0, currentSearchFolderPath.length(), "");
                                advanceSearchFinalPath = sb.toString();
                            }

                            if(SyncUtils.isStringNotEmpty(advanceSearchFinalPath)) {
                                String[] folderPathSplit = advanceSearchFinalPath.split("/");
                                for(int i = 0; i < folderPathSplit.length; i++) {
                                    mLinkedCurrentFolderPath.add(new FolderInfo("/"+ folderPathSplit[i], "/" + folderPathSplit[i], CommonResource.FOLDER_TYPE));
                                }
                            }
                        }
                        mLinkedCurrentFolderPath.add(new FolderInfo("/"+ fileItem.getName(), "/" + fileItem.getName(), CommonResource.FOLDER_TYPE));
                        CommonResource.setCurrentSearchFolderPath(mLinkedCurrentFolderPath);

                        // The search location follows the opened folder, so a later filter
                        // searches inside it.
                        CommonResource.setAdvancedSearchLocation(CommonResource.getCurrentSearchFolderPath());
                        // Folder entry starts a fresh page from the top.
                        showStart = 0;
                        showCount = 500;
                        resumePosition = -1;
                        if (mBackgroundTask != null) {
                            mBackgroundTask.cancel(true);
                            mBackgroundTask = null;
                        }
                        // Entering a folder ends filtering, so the task lists it instead of
                        // rerunning the search.
                        FilterList = false;
                        new BackgroundOperationTask(CommonResource.getCurrentSearchFolderPath(),null).execute("doListItemsInCurrentPath");

                    } else if (fileItem.getType().equals(CommonResource.AUDIO_TYPE) && (Build.VERSION.SDK_INT > 10 || session.getSSL().equals("https://") == false)) {
                        // Audio branch, taken when the platform is newer than API 10 or the
                        // session is not https; like every streaming branch it first needs a
                        // network.
                        if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                            Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (CommonResource.checkFileSupportStreaming(fileItem) == true) {
                            // A cast device was connected by the user but its receiver app is not
                            // ready: a wait dialog is shown and onRemoteMediaInvoke opens the
                            // player later.
                            if (mConnectCastManually == true && mCastManager.isApplicationConnected() == false) {
                                currentFile = fileItem;
                                showWaitCastProcessDlg(CommonResource.AUDIO_TYPE);
                                return;
                            } else {
                                gotoAudioPlayer();
                            }
                        } else {
                            // Formats that cannot stream are handed to another app by URL.
                            streamingAudioWithOtherApps();
                        }
                    } else if (fileItem.getType().equals(CommonResource.PHOTO_TYPE)) {
                        if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                            Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The photo list from the current results goes to the player activity and,
                        // when present, the photo player manager before the cast check, so both
                        // are ready whether the player opens now or after the cast connects.
                        ArrayList<FileItem> photoList = ListController.getPhotoList(mFileList);
                        PhotoPlayerActivity.setPhotoList(photoList, fileItem);
                        QCL_Server qnapServer = ((IServer) mActivity).getServer();
                        // The player uid comes from the activity's server, else from the session's
                        // server, else stays empty.
                        String uid = "";
                        if (qnapServer != null) {
                            uid = qnapServer.getUniqueID();
                        } else if (session != null && session.getServer() != null) {
                            uid = session.getServer().getUniqueID();
                        }
                        if(null != mPhotoPlayerManager)
                            mPhotoPlayerManager.playbackSongList(photoList, currentFile, mCastManager.isApplicationConnected(), uid, 1);

                        if (mConnectCastManually == true && mCastManager.isApplicationConnected() == false) {
                            showWaitCastProcessDlg(CommonResource.PHOTO_TYPE);
                            return;
                        } else {
                            gotoPhotoPlayer();
                        }

                    } else if (fileItem.getType().equals(CommonResource.VIDEO_TYPE)) {

                        if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                            Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Below firmware 3.8.0 the video has to be downloaded first; the user is
                        // asked to confirm.
                        if (!QCL_FirmwareParserUtil.validNASFWversion("3.8.0", session.getFirmwareVersion())) {

                            showConfirmDownloadAndOpenDialog();

                            return;
                        } else {
                            // The viewer URL is the download URL with func=download replaced by
                            // func=get_viewer, so ...?func=download&... becomes
                            // ...?func=get_viewer&....
                            String videoPath = fileItem.getPath().replace("func=download", "func=get_viewer");
                            fileItem.setHttpPath(videoPath);
                            DebugLog.log("videoPath: " + videoPath);
                            VideoPlayerActivity.setVideoFile(fileItem, session);

                            if (CommonResource.checkFileSupportStreaming(fileItem) == true) {
                                try {
                                    Intent intent = new Intent();
                                    // currentFile is the same object as fileItem here, so the
                                    // transcoding path replaces the viewer URL set above on the
                                    // object VideoPlayerActivity received.
                                    String transcodePath = CommonResource.getTranscodingFilePath(fileItem, SystemConfig.VIDEO_QUALITY_RULE);
                                    Uri videoUri = Uri.parse(transcodePath);
                                    currentFile.setHttpPath(transcodePath);
                                    if (mConnectCastManually == true && mCastManager.isApplicationConnected() == false) {
                                        currentFile = fileItem;
                                        showWaitCastProcessDlg(CommonResource.VIDEO_TYPE);
                                        return;
                                    } else {
                                        CommonResource.startOnlineVideoStreamingProcess(mActivity, session, currentFile);
                                    }
                                } catch (Exception e) {
                                    DebugLog.log(e);
                                    // A missing video player is recognised from the exception text
                                    // and reported to the user.
                                    if(e.getMessage() != null && e.getMessage().contains("No Activity found to handle Intent")) {
                                        Toast.makeText(mActivity, getString(R.string.str_please_check_you_have_appropriate_video_player), Toast.LENGTH_LONG).show();
                                    }
                                    DebugLog.logE("error: " + e.getMessage());
                                }
                            } else {
                                // Videos that cannot stream are downloaded and opened.
                                startOpenThread();
                            }
                        }
                    } else if (fileItem.getType().equals(CommonResource.DOCUMENT_TYPE)) {
                        if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                            Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                            return;
                        }
                        startOpenThread();
                    } else {
                        // Any other type is downloaded and opened after the network, free-space
                        // and size-limit checks.
                        if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                            Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (!CommonResource.hasAvailableSize(mActivity, currentFile.getName(), currentFile.getSize()))
                            return;

                        if (CommonResource.isFileSizeOverLimitation(mActivity, currentFile))
                            return;

                        startOpenThread();
                    }
                }
            }
        }
    };

    /**
     * Error sink passed to ListController requests. A non-null exception with a message becomes a
     * toast, shown through ConfigDebugToast, that appends the server response from the message
     * data when present; the text is also logged.
     */
    public Handler serverRequestFailedHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            Exception e = (Exception) message.obj;
            if (e != null) {
                if (e.getMessage() != null) {
                    String errorMessage = getString(R.string.error_generic) + e.getMessage();

                    Bundle data = message.getData();
                    if(data != null) {
                        String requestResponse = data.getString("response");
                        if(requestResponse!=null) {
                            errorMessage += (" response: " + requestResponse);
                        }
                    }

                    ConfigDebugToast.show(mActivity, errorMessage, Toast.LENGTH_LONG);
                    DebugLog.log(errorMessage);
                }
            }
        }
    };

    /**
     * Reports that the target path already exists.
     */
    public Handler pathExistsHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            Toast.makeText(mActivity, getString(R.string.str_file_exists), Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Created with the fragment, so runnables posted by updateProgress run on the looper of the
     * thread that built the fragment.
     */
    private Handler progressHandler = new Handler();

    /**
     * Tracks where to return after a reload: first visible row 10 stores 11, the top row stores
     * -1; onPostExecute scrolls to it when the list is long enough.
     */
    private AbsListView.OnScrollListener scrollEvent = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalVisibleItemCount) {
            if (firstVisibleItem > 0) {
                resumePosition = firstVisibleItem + 1;
            } else {
                resumePosition = -1;
            }
        }
    };

    /**
     * Long press in single pick: enters multi-select with a null item, so the title count starts
     * at 0, then toggles the pressed row through onUpdateItemCheckedStatusEvent using its adapter
     * id, and returns true to consume the press. At the root or in a team folder the mode does not
     * change, but the row is still recorded, and with no action bar open no count is shown.
     */
    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            mOnItemLongClickListener.onItemLongClick(0, null);
            onUpdateItemCheckedStatusEvent.onItemClick(parent, view, position, id);
            return true;
        }
    };

    /**
     * Request codes, assigned 0 to 3 in the constructor; the calls below pass the literals 1 and
     * 3, equal to the external-player and transcode-settings codes.
     */
    private final int REQUEST_STREAMING_VIDEO_PLAYER;
    private final int REQUEST_STREAMING_EXTERNAL_PLAYER;
    private final int REQUEST_DOWNLOAD_FILE_VIDEO_PLAYER;
    private final int REQUEST_VIDEO_TRANSCODE_SETTINGS;

    public AdvancedSearchFileListFragment() {
        REQUEST_STREAMING_VIDEO_PLAYER = 0;
        REQUEST_STREAMING_EXTERNAL_PLAYER = 1;
        REQUEST_DOWNLOAD_FILE_VIDEO_PLAYER = 2;
        REQUEST_VIDEO_TRANSCODE_SETTINGS = 3;
    }

    /**
     * Returns false for every key, so back and other keys get the waiting dialog's default
     * handling.
     */
    private class LoadingHandlerKeyBackListener implements DialogInterface.OnKeyListener{
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode,
                             KeyEvent event) {
            return false;
        }

    }

    /**
     * Wires the fragment to its host: server, cast manager, player managers for photo, audio and
     * video, the stored view type and a loading-dialog handler. The player managers cast the
     * activity to IServer without the instanceof test above, so the host has to implement it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        mActivity = getActivity();
        if (mActivity instanceof IServer) {
            mServer = ((IServer)mActivity).getServer();
        }
        // Shared cast manager; the code below checks it for null before use in onPause, onResume
        // and the options menu.
        mCastManager = QsyncApplication.getCastManager(mActivity);

        mPhotoPlayerManager = MediaPlayerManager.initialize(mActivity,((IServer)mActivity).getServer(),null, "photo");
        mAudioPlayerManager = MediaPlayerManager.initialize(mActivity,((IServer)mActivity).getServer(),null, "audio");
        mVideoPlayerManager = MediaPlayerManager.initialize(mActivity,((IServer)mActivity).getServer(),null, "video");

        loadViewType();

        // Loading dialog driven by messages: the team-folder callback sends 1 to show it and 2 to
        // hide it.
        mLoadingHandler = QBU_DialogManagerV2.getWaitingDialogHandler(
                mActivity,mActivity.getResources().getString(R.string.loading),
                false, new LoadingHandlerKeyBackListener());

    }
    @Override
    public String getActionBarTitleString() {
        return getString(R.string.search_result);
    }

    /**
     * Registers the list listener with SyncFileManager under this fragment's id, which deinit
     * removes again, and hooks up pull-to-refresh.
     */
    @Override
    protected boolean init(ViewGroup rootView){
        mRootView = rootView;
        SyncFileManager.getInstance(mActivity).setOnNasFileListItemListener(getFragmentUniqueID(), mIOnListItemListener);
        // attach swipe refresh layout
        mRefreshListLayout = (SwipeRefreshLayout)mRootView.findViewById(R.id.refresh_swipe_refresh_layout);
        mRefreshListLayout.setOnRefreshListener(mOnRefreshListListener);
        return true;
    }

    @Override
    protected void deinit(){
        SyncFileManager.getInstance(mActivity).setOnNasFileListItemListener(getFragmentUniqueID(), null);
    }

    /**
     * Multi-select action bar; each action is routed to multiEvent or to the select-all toggle.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.cab_local_file_list_actions, menu);
            mFirstClickInActionMode = true;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Assumes the first four menu items are in this order. Select all is always visible;
            // the other three appear only with at least one checked row, and cancel offline is
            // enabled only when a checked row carries offline marker 1 or 2.
            final int menuItemIDList[] = {R.id.action_select_all, R.id.action_delete, R.id.action_offline, R.id.action_cancel_offline};
            Hashtable<Integer, Byte> itemAsOfflinePosition = getItemAsOfflinePosition();
            isContainsItemNotSelected();
            for (int i = 0; i < 4; i++) {
                MenuItem menuItem = menu.getItem(i);
                if (menuItemIDList[i] != R.id.action_select_all) {
                    menuItem.setVisible(mSelectCount > 0);
                }
                if (menuItemIDList[i] == R.id.action_cancel_offline && itemAsOfflinePosition != null) {
                    // enabled only when a selected item is already marked offline
                    menuItem.setEnabled(itemAsOfflinePosition.contains((byte) 1) || itemAsOfflinePosition.contains((byte) 2));
                }
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                // The bar views supply the action code through their tag, so each menu item reuses
                // multiEvent.
                case R.id.action_cancel_offline:
                    multiEvent.onClick(mRootView.findViewById(R.id.imageView_Cancel_Offline));
                    break;
                case R.id.action_delete:
                    multiEvent.onClick(mRootView.findViewById(R.id.multiDel));
                    break;
                case R.id.action_offline:
                    multiEvent.onClick(mRootView.findViewById(R.id.imageView_Offline));
                    break;
                case R.id.action_select_all:
                    multi_allEvent.onClick(null);
                    break;
                default:
                    return false;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // A stale mode ending after a newer one started is ignored.
            if (mActionMode != mode) {
                return;
            }
            mFirstClickInActionMode = false;
            mMultiSelectFromMenu = false;
            // The count from the list adapter is used for the grid too; both views and both
            // adapters are unchecked position by position.
            int count = mFileListAdapter == null ? 0 : mFileListAdapter.getCount();
            for (int i = 0; i < count; i++) {
                mListView.setItemChecked(i, false);
                mGridView.setItemChecked(i, false);
                mFileListAdapter.isSelected.put(i, false);
                mFileGridAdapter.isSelected.put(i, false);
            }
            mFileListView.setActionMode(false);
            // Leaving action mode in multi pick toggles back to single pick; mActionMode is set to
            // null only after that.
            if (currentPickMode == PickMode.MODE_MULTI_PICK) {
                pickModeFromMultiSelectEvent.onClick(null);
            }
            mActionMode = null;
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        if (!mInit) {
            init();
        }
    }

    /**
     * One-time setup run from onStart: finds the list and grid, creates the folder view with its
     * click listeners, wires the filter controls, builds the breadcrumb, then starts the first
     * listing.
     */
    private void init() {
        mInit = true;
        mListView = (ListView) mRootView.findViewById(R.id.MediaCenterListView);
        mListView.setVisibility(View.GONE);

        mGridView = (GridView) mRootView.findViewById(R.id.MediaCenterGridView);

        // initFolderView creates mFileListView; the listeners below are set only if it did.
        initFolderView(mRootView);

        if (mFileListView != null) {
            setDetailInfoType(FileDetailsController.TYPE_NAS_FILE_LIST);
            setOnItemClickCallbackListener(singleEvent);
            setOnItemLongClickCallbackListener(mOnItemLongClickListener);
            setOnItemClickInMultipleModeCallbackListener(onUpdateItemCheckedStatusEvent);
            mFileListView.setOnCreateContextMenuListener(onCreateContextMenuListener);
        }
        if (mGridViewNumColumns > 0) {
            mGridView.setNumColumns(mGridViewNumColumns);
        }
        displayFilesByViewType();

        mNumberofFiles = (TextView) mRootView.findViewById(R.id.FileNumbers);

        mListView.setFooterDividersEnabled(true);
        listViewLayout = (ViewGroup) mRootView.findViewById(R.id.MediaCenterListLayout);
        noticeTextViewLayout = (RelativeLayout)mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);

        ((Button)mRootView.findViewById(R.id.filter_button)).setOnClickListener(filterEvent);
        ((Button)mRootView.findViewById(R.id.button_SearchCancel)).setOnClickListener(searchCancelEvent);
        ((EditText)mRootView.findViewById(R.id.filter_edit)).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter in the filter field: an invalid keyword shows a warning and the key is not
                // consumed; a valid one starts a search listing and consumes it.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    if (imm.isActive()) {
                        imm.showSoftInput((EditText)mRootView.findViewById(R.id.filter_edit), InputMethodManager.SHOW_IMPLICIT);
                    }

                    filter_key = ((EditText)mRootView.findViewById(R.id.filter_edit)).getText().toString();

                    if (CommonFunctions.validateFileName(filter_key) == false){
                        QBU_MessageDialog.show(mActivity,R.string.warning,R.string.str_folder_name_is_empty);
                        return false;
                    }

                    FilterList= true;
                    String currentFolderPath = CommonResource.getCurrentSearchFolderPath();
                    BackgroundOperationTask backgroundTask = new BackgroundOperationTask(currentFolderPath, null);
                    backgroundTask.execute("doListItemsInCurrentPath");
                    return true;
                }
                return false;
            }
        });

        //Initial the pick mode to single select.
        showSingleSelectMode();

        mCommandResultController = new QBW_CommandResultController();
        mInflater = LayoutInflater.from(mActivity);
        // A broken MIME-type resource throws here and stops setup.
        getMimeTypes();

        imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        resumePosition = -1;

        mSearchFolderPath = CommonResource.getAdvancedSearchLocation();

        // Drops one trailing slash, so /Public/ becomes /Public and the prefix test below works.
        if (mSearchFolderPath.length() > 0 && mSearchFolderPath.charAt(mSearchFolderPath.length() - 1) == '/'){
            mSearchFolderPath = mSearchFolderPath.substring(0, mSearchFolderPath.length() - 1);
        }

        // A default folder inside the search location becomes a single breadcrumb entry and the
        // existing search path list is saved for restoring. Otherwise CommonResource's current
        // folder breadcrumb is copied entry by entry, so later changes here leave that list
        // untouched.
        if (mDefaultBrowseFolder != null &&
                mDefaultBrowseFolder.startsWith(mSearchFolderPath)) {
            mLinkedCurrentFolderPath.add(new FolderInfo(mDefaultBrowseFolder));
            mRestoreCurrentFolderPathLinkedList = CommonResource.getCurrentSearchFolderPathLinkedList();
        } else {
            for (FolderInfo folderInfo : CommonResource.getCurrentFolderPathLinkedList()) {
                mLinkedCurrentFolderPath.add(new FolderInfo(folderInfo.getRealName(), folderInfo.getDisplayName(), folderInfo.getFolderType()));
            }
        }
        CommonResource.setCurrentSearchFolderPath(mLinkedCurrentFolderPath);
        initViewComponents();

        DebugLog.log("CommonResource.getCurrentFolderPath(): " + CommonResource.getCurrentFolderPath());
        DebugLog.log("start refreshing list: new BackgroundOperationTask().execute(\"doListItemsInCurrentPath\")");
        // Makes the onResume that runs right after this onStart skip its silent reload.
        mIsOnCreateCalled = true;
        BackgroundOperationTask backgroundTask = new BackgroundOperationTask(CommonResource.getCurrentSearchFolderPath(), null);
        backgroundTask.execute("doListItemsInCurrentPath");
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugLog.log("onPause");

        // The cast listener is attached only while resumed; onResume adds it back.
        if (mCastManager != null)
            mCastManager.removeCastListener(mCastListenerImpl);
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.log("onResume");

        try {
            // Returning to the fragment reloads quietly, with no progress dialog and no view reset
            // before loading.
            if (!mIsOnCreateCalled) {
                BackgroundOperationTask task = new BackgroundOperationTask(CommonResource.getCurrentSearchFolderPath(), null);
                task.mSilentMode = true;
                task.execute("doListItemsInCurrentPath");
            } else {
                mIsOnCreateCalled = false;
            }

            if (mCastManager != null) {
                mCastManager.setCastListener(mCastListenerImpl);
                // A manual cast connection is forgotten once the receiver app is no longer
                // connected.
                if (!mCastManager.isApplicationConnected())
                    mConnectCastManually = false;
            }
        } catch (NullPointerException e) {
            DebugLog.log(e);
        } catch (Exception e3) {
            DebugLog.log(e3);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.log("onDestroy");
        // Pending error and path-exists messages are dropped so none arrive after destruction.
        if (this.pathExistsHandler != null) {
            this.pathExistsHandler.removeCallbacksAndMessages(null);
        }
        if (this.serverRequestFailedHandler != null) {
            this.serverRequestFailedHandler.removeCallbacksAndMessages(null);
        }
        // Leaves advanced-search mode in CommonResource and closes any open action bar.
        CommonResource.setInAdvancedSearchMode(false);
        if (mActionMode != null)
            mActionMode.finish();
    }

    @Override
    public void doCreateOptionsMenu(Menu optionsMenu, MenuInflater inflater) {
        // This fragment's menu is inflated before the base class adds its items.
        inflater.inflate(R.menu.activity_advanced_search_file_list_actions, optionsMenu);
        super.doCreateOptionsMenu(optionsMenu, inflater);
    }

    @Override
    public void doPrepareOptionsMenu(Menu optionsMenu) {
        if (mCastManager != null)
            mCastManager.addMediaRouterButton(optionsMenu, R.id.action_media_route);

        if (mActivity == null) {
            return;
        }
        // Open drawers hide every item; during action mode the items are left as they are.
        if (((IDrawerSetInfo)mActivity).isDrawersOpen()) {
            ((IDrawerSetInfo)mActivity).hideAllMenuItems(optionsMenu);
        } else if(mActionMode ==null) {
            boolean  hasItems = false;
            final int menuItemIDList[] = {R.id.action_media_route, R.id.action_view, R.id.action_edit, R.id.action_sorting, R.id.action_select_output_device};

            // hasItems follows mFileCount, which onPostExecute only updates outside action mode.
            if(null != mFileList &&  mFileCount > 0){
                hasItems = true;
            }
            for(int i = 0 ; i< menuItemIDList.length ; i++){
                MenuItem menuItem = optionsMenu.findItem(menuItemIDList[i]);
                if(menuItem!=null) {
                    if (menuItemIDList[i] == R.id.action_sorting) {
                        // Sorting is offered only with two or more items; the output-device item
                        // is always hidden here.
                        menuItem.setVisible(mFileCount > 1);
                    } else if (menuItemIDList[i] == R.id.action_media_route) {
                        menuItem.setVisible(isCanShowChromecastIcon());
                    } else if (menuItemIDList[i] == R.id.action_select_output_device) {
                        menuItem.setVisible(false);
                    }else {
                        menuItem.setVisible(hasItems);
                        if (menuItemIDList[i] == R.id.action_view){
                            int icon;
                            // The icon shows the layout the toggle will switch to.
                            if (mListViewType) {
                                icon = R.drawable.qbu_ic_actionbar_view_module;
                            } else {
                                icon = R.drawable.qbu_ic_actionbar_view_list;
                            }
                            menuItem.setIcon(icon);
                        }
                    }
                }
            }
        }

        super.doPrepareOptionsMenu(optionsMenu);
    }

    /**
     * Handles the share-folder-info lookup. On result 0 an empty, null or --- share id opens the
     * invite screen, while an existing share with qbox type 4 opens the member editor; result -17
     * reports that the folder no longer exists. The loading dialog shows while preparing and hides
     * on completion or cancel.
     */
    private TeamFolderOperationTaskCallback mOperationTaskCallback = new TeamFolderOperationTaskCallback(){

        @Override
        public void onPreparing() {
            mLoadingHandler.sendEmptyMessage(1);
        }
        @Override
        public void onCompleted(TeamFolderOperationTaskResult result) {
            mLoadingHandler.sendEmptyMessage(2);

            String newSharePath = result.getTeamFolderInfo().getFolderPath();
            if (result.getActionResult() == 0) {
                String sharedID = result.getTeamFolderInfo().getShareFolderInfo().getShare_id();
                DebugToast.show(mActivity, "(debug) shareId:"+sharedID, Toast.LENGTH_LONG);
                // invitation
                if (sharedID == null || sharedID.equals("") || sharedID.equals("---")) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("share_folder_path", newSharePath);
                    intent.putExtras(bundle);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setClass(mActivity, ShareToUserSettingActivity.class);
                    intent.putExtra("server", mServer);
                    startActivity(intent);
                }
                // modify invitation
                else {
                    if (result.getTeamFolderInfo().getShareFolderInfo().getQbox_type() == 4) {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("share_folder_path", newSharePath);
                        bundle.putString("share_id", sharedID);
                        intent.putExtras(bundle);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setClass(mActivity, ModifyShareMemberSettingActivity.class);
                        intent.putExtra("server", mServer);
                        startActivity(intent);
                    }
                }
            }
            else if (result.getActionResult() == -17){
                String msg = mActivity.getString(R.string.share_folder_not_existed,newSharePath);
                QCL_HelperUtil.toastMessage(mActivity,msg,Toast.LENGTH_SHORT);
            }
        }
        @Override
        public void onCancelled() {
            mLoadingHandler.sendEmptyMessage(2);
        }

    };

    /**
     * Reloads the current search folder, or only warns when there is no network.
     */
    @Override
    protected void onListNotifyChanged(boolean syncView) {
        if(!QCL_NetworkCheck.networkIsAvailable(mActivity)){
            Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
        }else {
            new BackgroundOperationTask(CommonResource.getCurrentSearchFolderPath(), null)
                    .execute(new String[]{"doListItemsInCurrentPath"});
        }
    }

    @Override
    protected void onListNotifyDataSetChanged() {
        if (mListView != null) mFileListView.notifyDataSetChanged();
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
     * Sets currentPath and shows the list area: an empty breadcrumb gives "/", any entry gives
     * CommonResource's current folder path. For entries /Public and /Docs the joined names are
     * /Public/Docs, which is only tested for emptiness.
     */
    private void initViewComponents(){
        String path = "";
        for(FolderInfo folder : mLinkedCurrentFolderPath){
            path += folder.getRealName();
        }
        if(path.equals(""))
            currentPath = "/";
        else
            currentPath = CommonResource.getCurrentFolderPath();

        initListView();

        setMultiButton();
        setEnable();
        setPath();
    }

    /**
     * Confirming starts openThread, which singleEvent prepared for this video before showing the
     * dialog.
     */
    private void  showConfirmDownloadAndOpenDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        dialog.setTitle(R.string.appName);
        dialog.setMessage(R.string.str_confirm_video_download);
        dialog.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    startOpenThread();
                }catch (Exception e){
                    DebugLog.log(e);
                }
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    /**
     * With no breadcrumb the filter bar is hidden; the cursor is enabled either way.
     */
    private void setEnable(){
        if(mLinkedCurrentFolderPath.size() <=0)
            ((RelativeLayout) mRootView.findViewById(R.id.filterLayout)).setVisibility(View.GONE);
        ((EditText) mRootView.findViewById(R.id.filter_edit)).setCursorVisible(true);
    }

    /**
     * Action codes travel as view tags: 0 delete, 6 offline, 7 cancel offline, matching the cases
     * in multiEvent.
     */
    private void setMultiButton(){
        ImageView multi_delete = (ImageView) mRootView.findViewById(R.id.multiDel);
        ImageView multi_offline = (ImageView) mRootView.findViewById(R.id.imageView_Offline);
        ImageView multi_cancel_offline = (ImageView) mRootView.findViewById(R.id.imageView_Cancel_Offline);

        multi_delete.setTag(Integer.valueOf(0));
        multi_offline.setTag(Integer.valueOf(6));
        multi_cancel_offline.setTag(Integer.valueOf(7));
    }

    private void initListView() {
        DebugLog.log("show listview");
        if (listViewLayout != null) {
            listViewLayout.setVisibility(View.VISIBLE);
        }
        if (noticeTextViewLayout != null) {
            noticeTextViewLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Re-finds both layouts, then swaps the list for the no-files message.
     */
    private void initNoFileNoticeView() {
        DebugLog.log("show no file notice");
        listViewLayout = (ViewGroup)mRootView.findViewById(R.id.MediaCenterListLayout);
        noticeTextViewLayout = (RelativeLayout)mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
        int mediaCount = 0;
        if (mFileList != null) mediaCount = mFileList.size();

        TextView NoSuchTypeofFileTextView = (TextView)mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
        NoSuchTypeofFileTextView.setText(R.string.no_files_or_folders);
        if (listViewLayout != null) {
            listViewLayout.setVisibility(View.GONE);
        }
        if (noticeTextViewLayout != null) {
            noticeTextViewLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The list is made INVISIBLE rather than GONE, so it keeps its space while the error text
     * shows.
     */
    private void initNetworkErrorNoticeView() {
        DebugLog.log("show network error notice");
        int mediaCount = 0;
        if (mFileList != null) mediaCount = mFileList.size();

        TextView NoSuchTypeofFileTextView = (TextView)mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
        NoSuchTypeofFileTextView.setText(R.string.str_there_was_an_error_loading_the_current_folder);
        if (listViewLayout != null) {
            listViewLayout.setVisibility(View.INVISIBLE);
        }
        if (noticeTextViewLayout != null) {
            noticeTextViewLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike the other notice views, this one does not test the layouts for null, so they must
     * already have been found.
     */
    private void initCancelledNoticeView() {
        DebugLog.log("show cancelled notice");
        int mediaCount = 0;
        if (mFileList != null) mediaCount = mFileList.size();

        TextView NoSuchTypeofFileTextView = (TextView)mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
        NoSuchTypeofFileTextView.setText(R.string.cancel);
        listViewLayout.setVisibility(View.INVISIBLE);
        noticeTextViewLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the new list and counts folders and files for the summary line; 3 folders and 2 files
     * show as 3 folders, 2 files. The folder view and offline refresh run only when itemCount, the
     * task's own list size, is positive. Any exception is logged and dropped.
     */
    private void setFileList(ArrayList<FileItem> newFileList,int itemCount, boolean isPlayMode,boolean isDownload) {
        mFileList = newFileList;
        int folderNumber =  0;
        int fileNumber = 0;
        try {
            if ((mFileList != null) && (mFileList.size() > 0)) {
                Iterator<FileItem> it = mFileList.iterator();
                while (it.hasNext()) {
                    String dbFileType = (it.next()).getType();
                    if(CommonResource.isFolderType(dbFileType)){
                        folderNumber += 1;
                    }else {
                        fileNumber += 1 ;
                    }
                }
                updateFileListLayout(folderNumber, fileNumber);
                if (itemCount > 0){
                    updateFolderView();
                    OfflineItemRefresh(isPlayMode,isDownload);
                }
            }
        }catch (Exception e){
            DebugLog.log("Exception: " + e.toString());
        }
    }

    /**
     * Rebuilds the folder view on the UI thread. Folders and files are added with the up-level
     * flag set when CommonResource's folder breadcrumb is not empty; the special folder types get
     * fixed titles, and each row's checked state comes from the selection table.
     */
    private void updateFolderView() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mActivity == null || mActivity.isDestroyed()) return;
                boolean isforeach = true;
                int size = CommonResource.getCurrentFolderPathLinkedList().size();
                boolean isNeedUpLevel = size>0;

                if (mFileList != null){
                    FileItem fileListInfo;
                    mFileListView.dropItemList();
                    for (int i = 0; i < mFileList.size(); i++) {
                        fileListInfo = mFileList.get(i);
                        String fileType = fileListInfo.getType();
                        boolean isSelect   =   false;
                        if(getSelectItemPosition(i) == null){
                            isSelect = false;
                        }else{
                            isSelect = true;
                        }
                        int iconID = SystemConfig.getNasFileHashCode(fileListInfo);
                        if (CommonResource.isFolderTypeOnList(fileType)) {
                            mFileListView.addItem(0, fileListInfo.getName(), true, isNeedUpLevel, fileListInfo, isSelect, iconID);
                        } else if (fileType.equals(CommonResource.FOLDER_TYPE_QSYNC_TEAM_SUB)){
                            mFileListView.addItem(0, fileListInfo.getTitle(), false, false, fileListInfo, isSelect, iconID);
                        } else if (fileType.equals(CommonResource.FOLDER_TYPE_QSYNC)){
                            mFileListView.addItem(0, "Qsync", true, false, false, fileListInfo, isSelect, iconID);
                        } else if (fileType.equals(CommonResource.FOLDER_TYPE_QSYNC_TEAM)){
                            mFileListView.addItem(0, getString(R.string.accepted_team_folder), false, false, false, fileListInfo, isSelect, iconID);
                        } else {
                            mFileListView.addItem(1, fileListInfo.getName(), true, true, fileListInfo, isSelect, iconID);
                        }
                    }
                    // Above 500 items false is passed instead of isforeach.
                    mFileListView.notifyDataSetChanged(mFileList.size() > 500 ? false : isforeach);
                }
                // Display mode 1 for the list layout, 0 for the grid.
                mFileListView.setDisPlayMode(mListViewType ? 1 : 0);
            }
        });
    }

    /**
     * Passes the whole current list, path, server and session to startQuickSync; onPostExecute
     * reaches it with playMode false and isDownload true.
     */
    private void OfflineItemRefresh(boolean playMode,boolean isDownload){
        startQuickSync(AdvancedSearchFileListFragment.this.getClass(),
                false,
                true,
                currentPath,
                mFileList,
                true,
                ((IServer) mActivity).getServer(),
                session,
                isDownload,
                true,
                playMode,
                null);
    }

    /**
     * Summary line on the UI thread, singular or plural per count: 1 folder and 0 files give 1
     * folder, 0 folders and 4 files give 4 files, and none at all give an empty line.
     */
    private void updateFileListLayout(final int folderNum, final int fileNum) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mActivity == null || mActivity.isDestroyed()) return;
                String mediaCountString = "";
                if (folderNum > 0) {
                    if (folderNum > 1)
                        mediaCountString = folderNum + " " + mActivity.getResources().getString(R.string.folders);
                    else
                        mediaCountString = folderNum + " " + mActivity.getResources().getString(R.string.folder);
                    if (fileNum > 0) {
                        mediaCountString += ", ";
                        if (fileNum > 1)
                            mediaCountString += fileNum + " " + mActivity.getResources().getString(R.string.files);
                        else
                            mediaCountString += fileNum + " " + mActivity.getResources().getString(R.string.file);
                    }
                } else if (fileNum > 0) {
                    if (fileNum > 1)
                        mediaCountString += fileNum + " " + mActivity.getResources().getString(R.string.files);
                    else
                        mediaCountString += fileNum + " " + mActivity.getResources().getString(R.string.file);
                }
                mNumberofFiles.setText(mediaCountString);
                mNumberofFiles.setOnClickListener(null);
                mNumberofFiles.setFocusable(false);
                mNumberofFiles.setPadding(0, 10, 0, 0);
            }
        });
    }

    /**
     * Maps a context-menu choice to a file-detail command for the long-pressed row: Send 3 becomes
     * 2, Delete 4 becomes 8, Rename 5 stays 5, and id 2 keeps 0, which opens the item. The folder
     * flag is passed as the first argument.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        FileItem tmpFileItem = mFileList.get(position);
        boolean isFolder = false;
        isFolder = CommonResource.isFolderType(tmpFileItem.getType());
        int commandType = 0;
        switch (item.getItemId()) {
            case 2:
                break;
            case 3:
                commandType = 2;
                break;
            case 4:
                commandType = 8;
                break;
            case 5:
                commandType = 5;
                break;
            default:
                return false;
        }
        doFileDetailCommand(isFolder, position, commandType);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_sorting:
                showSortingOptionMenu();
                break;
            case R.id.action_view:
                viewTypeChanged(!mListViewType);
                break;
            case R.id.action_refresh:
                enterRefreshEvent.onClick(null);
                break;
            case R.id.action_edit:
                // Edit is ignored while the action bar is open; otherwise it enters multi-select
                // with a title count of 0.
                if (mActionMode != null) break;
                View v = new View(mActivity);
                v.setTag(R.id.action_edit);
                mOnItemLongClickListener.onItemLongClick(0, null);
                break;
            default:
                break;
        }
        // The base class always sees the item as well.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The sort choice is saved in shared preferences, where doListItemsInCurrentPath reads it,
     * then the list reloads; an unchanged choice does nothing.
     */
    @Override
    protected void sortingTypeChanged(int orginType, int originDirection, int newType, int newDirection) {
        if (orginType == newType && originDirection == newDirection)
            return;//no changed
        SharedPreferences mPreferences = mActivity.getSharedPreferences("qsync_preferences", mActivity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt("file_list_sorting_type", newType);
        editor.putInt("file_list_sorting_direction", newDirection);
        editor.commit();
        enterRefreshEvent.onClick(null);
    }

    public void requestDefaultFocus() {
        if (mListViewType) {
            if (mListView != null) {
                mListView.requestFocus();
            }
        } else {
            if (mGridView != null) {
                mGridView.requestFocus();
            }
        }
    }

    @Override
    public boolean processBackPressed() {
        return keyDownEvent(KeyEvent.KEYCODE_BACK, null);
    }

    /**
     * Back handling in order: close open drawers, cancel the tracked listing, leave multi-select
     * below the root, then pop one breadcrumb level and reload. With /Public and /Photos it
     * returns to /Public and consumes the key; with one entry left it is not consumed, and the
     * activity finishes first if the static flag allows it.
     */
    public boolean keyDownEvent(int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (((IDrawerSetInfo) mActivity).isDrawersOpen()) {
                ((IDrawerSetInfo) mActivity).closeDrawers();
                return true;
            }
            if (mBackgroundTask != null) {
                mBackgroundTask.cancel(true);
                mBackgroundTask = null;
            }
            resumePosition = -1;
            if((!currentPath.equals("/")) && (!currentPath.equals(""))){
                resetToSinglePickMode();
            }
            if (mLinkedCurrentFolderPath.size() > 1) {
                mLinkedCurrentFolderPath.removeLast();
                CommonResource.setCurrentSearchFolderPath(mLinkedCurrentFolderPath);

                if (mBackgroundTask != null) {
                    mBackgroundTask.cancel(true);
                    mBackgroundTask = null;
                }
                new BackgroundOperationTask(CommonResource.getCurrentSearchFolderPath(), null)
                        .execute(new String[]{"doListItemsInCurrentPath"});
                return true;
            }
            else if (BaseNasFileListHD.SUPPORT_ACTION_HOME_KEY_TO_FINISH) {
                mActivity.finish();
            }
        }
        return false;
    }

    /**
     * Lets the user pick photo, audio or video files from the results to send to the device
     * screen; a type with no files shows a warning. The controller choice opens the screen with an
     * empty list.
     */
    private void showDLNAOptionMenu() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                mActivity, android.R.layout.select_dialog_item);
        adapter.add(getResources().getString(R.string.str_dialog_photo_file));
        adapter.add(getResources().getString(R.string.str_dialog_audio_file));
        adapter.add(getResources().getString(R.string.str_dialog_video_file));
        adapter.add(getResources().getString(R.string.str_dialog_dlna_control));

        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);

        dialog.setTitle(getString(R.string.str_dialog_title_dlna));
        dialog.setAdapter(adapter,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<FileItem> mediaFileList = new ArrayList<FileItem>();
                        QCL_Server server = ((IServer)mActivity).getServer();
                        Intent intent = new Intent(mActivity, MultiMediaDeviceActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("MultiMediaDeviceType", "DLNA");
                        intent.putExtras(bundle);
                        intent.putExtra("server", server);
                        switch (which) {
                            case 0:
                                mediaFileList = ListController.getMediaFileList(mFileList, CommonResource.PHOTO_TYPE);
                                if (mediaFileList.size() > 0) {
                                    MultiMediaDeviceActivity.setFileList(mediaFileList);
                                    startActivity(intent);
                                } else {
                                    new AlertDialog.Builder(mActivity)
                                            .setCancelable(false)
                                            .setTitle(R.string.warning)
                                            .setMessage(R.string.str_no_file_to_play)
                                            .setPositiveButton(getResources().getString(R.string.confirm),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                            .create().show();
                                }
                                break;
                            case 1:
                                mediaFileList = ListController.getMediaFileList(mFileList, CommonResource.AUDIO_TYPE);
                                if (mediaFileList.size() > 0) {
                                    MultiMediaDeviceActivity.setFileList(mediaFileList);
                                    startActivity(intent);
                                } else {
                                    new AlertDialog.Builder(mActivity)
                                            .setCancelable(false)
                                            .setTitle(R.string.warning)
                                            .setMessage(R.string.str_no_file_to_play)
                                            .setPositiveButton(getResources().getString(R.string.confirm),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                            .create().show();
                                }
                                break;
                            case 2:
                                mediaFileList = ListController.getMediaFileList(mFileList, CommonResource.VIDEO_TYPE);
                                if (mediaFileList.size() > 0) {
                                    MultiMediaDeviceActivity.setFileList(mediaFileList);
                                    startActivity(intent);
                                } else {
                                    new AlertDialog.Builder(mActivity)
                                            .setCancelable(false)
                                            .setTitle(R.string.warning)
                                            .setMessage(R.string.str_no_file_to_play)
                                            .setPositiveButton(getResources().getString(R.string.confirm),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                            .create().show();
                                }
                                break;
                            case 3://dlna controller
                                MultiMediaDeviceActivity.setFileList(mediaFileList);
                                startActivity(intent);
                                break;
                            default:
                                break;
                        }//end switch

                        dialog.dismiss();
                    }
                });
        dialog.create().show();
    }

    /**
     * Only records the value; nothing is shown or hidden here.
     */
    public void ShowHideUpperMene(int ntype) {
        showUpperMenu = ntype;
    }

    /**
     * Enters multi-select: hides the filter bar and keyboard, starts the action bar on the host,
     * which must be a QBU_Toolbar, and sets the title count to 1 or 0.
     */
    private void showMultiSelectMode(boolean defaultSelectAll) {
        if (mFileListView != null) {
            mFileListView.setActionMode(true);
        }
        setFilterLayoutEnable(false);
        ((RelativeLayout) mRootView.findViewById(R.id.filterLayout)).setVisibility(View.GONE);
        ShowHideUpperMene(View.GONE);
        mActionMode =  ((QBU_Toolbar) mActivity).startSupportActionMode(mActionModeCallback);
        selectCountChanged(defaultSelectAll ? 1 : 0);
    }

    /**
     * Leaves multi-select: the selection and offline tables are cleared first, then an open action
     * bar is reset and finished, which triggers onDestroyActionMode.
     */
    private void showSingleSelectMode() {
        cleanSelectItemPosition();
        cleanItemAsOfflinePosition();
        if (mActionMode != null) {
            mIsSelectAll = false;
            mActionMode.invalidate();
            mActionMode.setTitle(null);
            mFileListView.setActionMode(false);
            mActionMode.finish();
        }
        try {
            ShowHideUpperMene(View.GONE);
        }catch (Exception e){
            DebugLog.log(e);
        }
    }

    /**
     * Any key on the cast wait dialog cancels the pending open; onRemoteMediaInvoke then finds the
     * flag set and currentFile null and opens nothing.
     */
    public class ProgressDlgOnKeyListener implements DialogInterface.OnKeyListener {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            mCancelClickItemCastProcess = true;
            currentFile = null;
            return false;
        }
    }

    private void setFilterLayoutEnable(boolean is_visible) {
        if (!is_visible) {
            ((RelativeLayout) mRootView.findViewById(R.id.filterLayout)).setVisibility(View.GONE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(((EditText) mRootView.findViewById(R.id.filter_edit)).getWindowToken(), 0);
            }
        } else {
            ((RelativeLayout) mRootView.findViewById(R.id.filterLayout)).setVisibility(View.VISIBLE);
            if (imm.isActive()) {
                imm.showSoftInput((EditText) mRootView.findViewById(R.id.filter_edit), InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * Toggles between single and multi pick and hides the keyboard; does nothing on an empty list.
     * The second flag is passed to showMultiSelectMode, where true starts the count at 1.
     */
    private void pickModeClickProcess(boolean toolBarLayoutVisibility, boolean usefavoriteToolBarLayoutVisibility) {
        if ((mFileList == null) || (mFileList.size() < 1))
            return;

        switch (currentPickMode) {
            case MODE_MULTI_PICK:
                currentPickMode = PickMode.MODE_SINGLE_PICK;
                showSingleSelectMode();
                break;
            case MODE_SINGLE_PICK:
                currentPickMode = PickMode.MODE_MULTI_PICK;
                showMultiSelectMode(usefavoriteToolBarLayoutVisibility);
                break;
        }

        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(((EditText) mRootView.findViewById(R.id.filter_edit)).getWindowToken(), 0);
        }
    }

    /**
     * Forces single pick, but like the toggle it does nothing while the list is empty, leaving any
     * selection as it was.
     */
    private void resetToSinglePickMode() {
        if ((mFileList == null) || (mFileList.size() < 1))
            return;

        currentPickMode = PickMode.MODE_SINGLE_PICK;
        showSingleSelectMode();
    }


    /**
     * Message dialog whose button only closes it.
     */
    private void ShowSimpleDialog(Context context, String title, String message) {
        QBU_DialogManagerV2.showMessageDialog(context,
                title,
                message,
                0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
    }

    /**
     * Flips showUpperMenu between VISIBLE and GONE.
     */
    private void updateUpperMenuStatus() {
        if (showUpperMenu == View.VISIBLE) {
            showUpperMenu = View.GONE;
        } else {
            showUpperMenu = View.VISIBLE;
        }
        ShowHideUpperMene(showUpperMenu);
    }

    /**
     * Starts the prepared download-and-open after storage permission is confirmed: fills the
     * progress dialog from currentFile, shows it, sets the loading flags, then starts openThread.
     * downloadFlag has to be set before the start because the thread checks it first, and each
     * thread starts once, so another call needs a new tap.
     */
    private void startOpenThread() {
        SyncUtils.checkStoragePermission(mActivity, new QBU_DynamicPermissionCallback() {
            @Override
            public void onPermissionsGranted() {
                fileIcon.setImageResource(MultiIconUtil.iconfilter(currentFile));
                fileName.setText(currentFile.getName());
                progress.setProgress(0);
                dialog.show();
                downloadFlag = true;
                ListController.isloading = true;
                if (openThread != null) {
                    openThread.start();
                }
            }

            @Override
            public void onPermissionsDenied(ArrayList<Integer> blockedPermissionsList) {
                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Copies ListController's progress to the bar and reschedules itself on progressHandler every
     * 300 ms until downloadFlag drops; the first call comes from openThread.
     */
    private void updateProgress() {
        temp = ListController.getProgress();
        progress.setProgress(temp);
        if (downloadFlag) {
            progressHandler.postDelayed(update_progress, 300);
        }
    }

    /**
     * Opens the photo player; singleEvent has already handed it the photo list.
     */
    private void gotoPhotoPlayer() {
        if (currentFile == null)
            return;

        Intent i = new Intent();
        i.putExtra("server", ((IServer) mActivity).getServer());
        i.putExtra("session", session);
        i.setClass(mActivity, PhotoPlayerActivity.class);
        startActivity(i);
    }

    /**
     * Brings the audio player to front if it already plays currentFile; otherwise loads the result
     * list's audio files, starts playback at currentFile and opens the player, with the serial
     * number taken from the server or the session.
     */
    private void gotoAudioPlayer() {
        if (currentFile == null)
            return;

        if (null != mAudioPlayerManager && mAudioPlayerManager.iSamesAudio(currentFile)) {
            Intent intent = new Intent(mActivity, AudioPlayerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
        } else {
            ArrayList<FileItem> fileList = ListController.getAudioList(mFileList);
            AudioPlayerActivity.setAudioList(fileList, currentFile);
            QCL_Server server = ((IServer) mActivity).getServer();
            String Serialnumber = "";

            if (null != server) {
                Serialnumber = server.getUniqueID();
            } else if (null != session && null != session.getServer()) {
                Serialnumber = session.getServer().getUniqueID();
            }

            if (null != mAudioPlayerManager) {
                mAudioPlayerManager.playbackSongList(fileList, currentFile, mCastManager.isApplicationConnected(), Serialnumber, 3);
            }
            Intent intent = new Intent();
            intent.setClass(mActivity, AudioPlayerActivity.class);
            intent.putExtra("server", server);
            intent.putExtra("session", session);
            startActivity(intent);
        }
    }

    /**
     * Builds the media URL and local duration from the file's path joined with its name, so path
     * /sd/x and name a.mp4 give /sd/x/a.mp4, then offers the player choice.
     */
    private void gotoVideoPlayer() {
        VideoInfo videoInfo = new VideoInfo(0, false);
        videoInfo.setMediaURL(currentFile.getPath() + "/" + currentFile.getName());
        currentFile.setDuration(String.valueOf(FileUtils.getLocalFileDuration(currentFile.getPath() + "/" + currentFile.getName())));
        CommonResource.showVideoPlayerSelectDlg(getActivity(), null, currentFile, videoInfo);
    }

    /**
     * Remembers the media type and shows a waiting dialog with message 1; onRemoteMediaInvoke
     * hides it with message 2.
     */
    private void showWaitCastProcessDlg(String type) {
        mSelectItemType = type;
        mCancelClickItemCastProcess = false;
        String waitCastTitle = mActivity.getResources().getString(R.string.connecting);
        mCastProgressHandler = QBU_DialogManagerV2.getWaitingDialogHandler(getActivity(), waitCastTitle, false, new ProgressDlgOnKeyListener());
        mCastProgressHandler.sendEmptyMessage(1);
    }


    //init MineTypes
    private void getMimeTypes() {
        // Loads the MIME map from the app's XML resource; a parse or read error is rethrown as
        // RuntimeException.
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

    public static void setTotal(int total) {
        totalItem = total;
    }

    public static void setCacheCount(int count) {
        cacheCount = count;
    }

    public static int getCacheCount() {
        return cacheCount;
    }


    /**
     * Fills four breadcrumb views from the display path, replacing the team-folder directory with
     * its localized label. For /Public/Photos the split gives "", Public, Photos: view 0 hides and
     * the root button shows, views 1 and 2 show Public and Photos, and view 3 goes invisible.
     * Views are focusable except the last one shown.
     */
    private void setPath() {
        int textId[] = {R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};
        String currentFolder = SyncUtils.ReplaceQsync(CommonResource.getCurrentSearchFolderDisplayPath());
        if (currentFolder.contains("/.Qtf_TeamFolder")) {
            currentFolder = currentFolder.replace("/.Qtf_TeamFolder", "/" + getString(R.string.accepted_team_folder));
        }
        final byte[] bytes = (currentFolder == null || (currentFolder.length() <= 0)) ? "/".getBytes() : currentFolder.getBytes();
        String path = new String(bytes);
        String pathList[] = path.split("/");

        for (int i = 0; i < 4; i++) {
            TextView pathTv = (TextView) mRootView.findViewById(textId[i]);
            if ((i == 0) || ((pathList.length > 0) && (i < pathList.length))) {
                // 0, 4 and 8 are View.VISIBLE, INVISIBLE and GONE.
                pathTv.setVisibility(0);
                if (i < pathList.length - 1) {
                    pathTv.setFocusable(true);
                } else {
                    pathTv.setFocusable(false);
                }

                // Deeper than four parts, only the last four are shown and the root button hides:
                // /Public/Photos/2020/Trip/Day1 shows Photos, 2020, Trip and Day1.
                if (4 < pathList.length) {
                    pathTv.setText(pathList[pathList.length - 4 + i]);

                    if (i == 0) {
                        pathTv.setVisibility(0);
                        mRootView.findViewById(R.id.RootPath).setVisibility(8);
                        mRootView.findViewById(R.id.RootPath).setFocusable(false);

                    }
                    if (i < 3) {
                        pathTv.setFocusable(true);
                    } else {
                        pathTv.setFocusable(false);
                    }
                } else {
                    if (i == 0) {
                        pathTv.setText("/");
                        pathTv.setVisibility(8);
                        pathTv.setFocusable(false);
                        mRootView.findViewById(R.id.RootPath).setVisibility(0);
                        mRootView.findViewById(R.id.RootPath).setFocusable(true);
                    } else {
                        pathTv.setText(pathList[i]);
                    }
                }
            } else {
                pathTv.setVisibility(4);
                pathTv.setFocusable(false);
            }
        }
    }

    //streaming audio with other app
    private void streamingAudioWithOtherApps() {
        // Opens currentFile's viewer URL, with func=download replaced by func=get_viewer, in an
        // external app chosen by MIME type; a null currentFile does nothing.
        if (currentFile != null) {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            String newpath = currentFile.getPath().replace("func=download", "func=get_viewer");
            currentFile.setHttpPath(newpath);
            Uri tmpurl = QCL_Uri.parse(currentFile.getHttpPath(), getContext(), intent);

            ConfigDebugToast.show(mActivity, "http Link: " + currentFile.getHttpPath(), Toast.LENGTH_LONG);
            DebugLog.log("currentFile.getPath(): " + currentFile.getPath());
            DebugLog.log("currentFile.getHttpPath(): " + currentFile.getHttpPath());
            intent.setDataAndType(tmpurl, mMimeTypes.getMimeType(currentFile.getName()));
            startActivity(intent);
        }

    }


    /**
     * Updates the action-bar count; zero clears the title, and invalidate makes
     * onPrepareActionMode recheck which actions show. Does nothing outside action mode.
     */
    private void selectCountChanged(int count) {
        if (null == mActionMode)
            return;

        mSelectCount = count;
        mActionMode.setTitle(count <= 0 ? null : String.valueOf(count));
        mActionMode.invalidate();
    }

    /**
     * Opens a local file by MIME type, with toasts for a file that does not exist or no matching
     * app.
     */
    private void openFile(File file) {
        if (file.exists()) {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(QCL_Uri.fromFile(file, getContext(), intent), mMimeTypes.getMimeType(file.getName()));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(mActivity, R.string.application_not_available, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                DebugLog.log(e);
            }
        } else {
            Toast.makeText(mActivity, R.string.error_file_does_not_exists, Toast.LENGTH_SHORT).show();
        }
    }

    private void sendFile(File file) {
        // Files over 20,000,000 bytes are refused before any intent is built.
        if (file.length() > 20000000) {
            Toast.makeText(mActivity, R.string.over20m, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType(mMimeTypes.getMimeType(file.getName()));
        intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_Title) + " - " + file.getName());
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_Title) + " - " + file.getName());
        // The file goes through a chooser with its name in the subject and text.
        intent.putExtra(Intent.EXTRA_STREAM, QCL_Uri.fromFile(file, getContext(), intent));
        Intent chooser = Intent.createChooser(intent, getString(R.string.menu_send));
        try {
            startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mActivity, R.string.send_not_available, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    private void deleteFileOrFolder(final File file) {
        // Deletes a local file or folder tree off the UI thread.
        new RecursiveDeleteTask().execute(file);
    }

    private void renameFileOrFolder(File file, String name) {
        // A new name with no dot gets the old file's extension appended; one containing a dot is
        // used as typed. The renamed file stays in the same parent folder.
        if (name != null && name.length() > 0 && name.lastIndexOf('.') < 0) {//keep the original extension
            name += FileUtils.getExtension(file.getName());
        }
        String oldPath = file.getAbsolutePath();
        String newPath = oldPath.substring(0, oldPath.lastIndexOf('/'));
        rename(file, FileUtils.getFile(newPath, name));
    }

    /**
     * Renames on the local file system; success reloads the list, and a failure picks the folder
     * or file message by whether the destination is a directory.
     */
    private void rename(File sourceFile, File destFile) {

        int errorMsgId = 0;
        if (sourceFile.renameTo(destFile)) {
            enterRefreshEvent.onClick(null);
            errorMsgId = R.string.renameSuccessful;
        } else {
            if (destFile.isDirectory()) {
                errorMsgId = R.string.error_renaming_folder;
            } else {
                errorMsgId = R.string.error_renaming_file;
            }
        }
        Toast.makeText(mActivity, errorMsgId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks before deleting the checked rows as local files; the title names the file for one row
     * or gives the count for several. OK deletes and closes the action bar.
     */
    @Deprecated
    private void showDeleteMultiFileDialog() {
        final Hashtable<Integer, Boolean> checkedItems = getSelectItemPosition();
        int count = 0;
        for (Integer position : checkedItems.keySet()) {
            if (checkedItems.get(position)) {
                count++;
            }
        }
        if (count == 0) {
            return;
        }
        String title = null;

        if (count == 1) {
            for (Integer position : checkedItems.keySet()) {
                if (checkedItems.get(position)) {
                    title = getString(R.string.really_delete, (mFileList.get(position)).getName());
                    break;
                }
            }
        } else {
            title = getString(R.string.really_delete_multiselect, String.valueOf(count));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                deleteMultiFile(checkedItems);
                                if (mActionMode != null) {
                                    mActionMode.finish();
                                }
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        }
                ).create().show();
    }

    /**
     * Resolves each checked row to a local File and deletes them together; returns early when
     * nothing is checked.
     */
    private void deleteMultiFile(final Hashtable<Integer, Boolean> checkedItems) {
        if (null == checkedItems || checkedItems.size() <= 0)
            return;

        LinkedList<File> deleteFiles = new LinkedList<>();

        for (Integer position : checkedItems.keySet()) {
            if (!checkedItems.get(position))
                continue;
            FileItem item = mFileList.get(position);
            deleteFiles.add(FileUtils.getFile(item.getPath(), item.getName()));
        }

        if (deleteFiles.size() <= 0)
            return;

        new RecursiveDeleteTask().execute(deleteFiles);
    }

    /**
     * Per-item commands from the detail view, run after the base class has handled them. Command 0
     * opens the item through singleEvent; 1 to 20 need a network and a valid index, and use the
     * item's search path, else its target path, as the folder. Codes with no branch below, such as
     * 3, only do those checks.
     */
    @Override
    protected void doFileDetailCommand(final boolean forceUseServerExecute, final int fileIndex, final int viewItemID) {
        super.doFileDetailCommand(forceUseServerExecute, fileIndex, viewItemID);

        // Command 0 opens the item itself
        if(viewItemID == 0){
            // fileIndex is passed as the adapter index, so singleEvent still subtracts header
            // views from it.
            singleEvent.onItemClick(null, null, fileIndex, 0L);
            return;
        }

        switch (viewItemID) {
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
            case 20: {
                if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                    Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                    return;
                }

                // An index past the end of the list ends the command.
                final FileItem finalServerFile = mFileList != null && fileIndex < (mFileList.size()) ? mFileList.get(fileIndex) : null;
                if (finalServerFile == null)
                    return;

                String tmpPath = null;
                if (finalServerFile.getSearchPath()!= null && !finalServerFile.getSearchPath().equals("")){
                    tmpPath = finalServerFile.getSearchPath();
                } else {
                    tmpPath = finalServerFile.getTargetPath();
                }
                final String currentPath = tmpPath;
                refreshFlag = true;

                final QCL_Server finalSelServer = ((IServer) mActivity).getServer();
                switch (viewItemID) {
                    case 1:
                        // The share link needs the item's folder, and its index for the thumbnail.
                        doShareLink(finalSelServer, currentPath, finalServerFile, fileIndex);
                        break;
                    case 2:
                        // Commands 2 and 17 hand the item and session to FileOperateManager; 17
                        // also gets the folder path.
                        FileOperateManager.getInstance(mActivity).RemoteShareFile(mActivity, finalServerFile, session);
                        break;
                    case 4:
                        doOpenInFile(finalSelServer, finalServerFile);
                        break;
                    case 5:
                        doRenameFile(currentPath, finalServerFile);
                        break;
                    case 6:
                        doCopyFile(finalSelServer, currentPath, finalServerFile);
                        break;
                    case 7:
                        doMoveFile(finalSelServer, currentPath, finalServerFile);
                        break;
                    case 8:
                        doDeleteFile(currentPath, finalServerFile);
                        break;
                    case 9:
                        doStreamIn(finalServerFile);
                        break;
                    case 10:
                        doAddToTranscodeQueue(finalSelServer, finalServerFile);
                        break;
                    case 11:
                        doRemoveFromTranscodeQueue(currentPath, finalServerFile);
                        break;
                    case 12:
                        doFromNASToAirPlay(finalSelServer, finalServerFile);
                        break;
                    case 13:
                        doFromNASToDLNA(finalSelServer, finalServerFile);
                        break;
                    case 14:
                        doZipFile(finalSelServer, finalServerFile);
                        break;
                    case 15:
                        doUnZipFile(finalSelServer, finalServerFile);
                        break;
                    case 16:
                        doStreamingTo(finalSelServer, finalServerFile);
                        break;
                    case 17:
                        FileOperateManager.getInstance(mActivity).RemoteShareNow(mActivity, currentPath, finalServerFile, session);
                        break;
                    case 18:
                        // Same permission replay as singleEvent: with permission already held the
                        // offline toggle runs now; without it the command stops and is replayed
                        // once granted.
                        boolean hasStoragePermission = DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);
                        DynamicPermissionManager.getInstance().checkAllStoragePermission(mActivity, 200, new QBU_DynamicPermissionCallback() {
                            @Override
                            public void onPermissionsGranted() {
                                // Retry the command once the permission has just been granted
                                if(!hasStoragePermission){
                                    doFileDetailCommand(forceUseServerExecute, fileIndex, viewItemID);
                                    SyncFileManager.getInstance(mActivity).prepareFileObserverThread("AdvancedSearchFileListFragment@2");
                                }
                            }

                            @Override
                            public void onPermissionsDenied(ArrayList<Integer> ungrantedPermissionRequests) {
                                Toast.makeText(mActivity,
                                        getResources().getString(R.string.str_collection_no_permission),
                                        Toast.LENGTH_LONG).show();
                            }
                        });

                        if(!hasStoragePermission){
                            return;
                        }
                        final String finalPath = finalServerFile.getTargetPath();
                        // An item already browsed offline is cancelled after confirmation;
                        // otherwise offline browsing starts straight away. The string argument
                        // only tags the caller.
                        final boolean isOfflineFileExist = FileDetailsController.isOfflineBrowsingFile(getContext(),finalServerFile,finalSelServer);
                        if(isOfflineFileExist){
                            QBU_DialogManagerV2.showMessageDialog(mActivity
                                    , getString(R.string.notification_cancel_Title)
                                    , getString(R.string.cancel_offline_message)
                                    , false
                                    , ""
                                    , null
                                    , R.string.str_yes
                                    , R.string.str_no
                                    , new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            doOfflineBrowsing(isOfflineFileExist,"AdvancedSearchFileListFragment1",finalSelServer,finalPath,finalServerFile);
                                        }
                                    }
                                    , null);
                        }else {
                            doOfflineBrowsing(isOfflineFileExist,"AdvancedSearchFileListFragment2",finalSelServer,finalPath,finalServerFile);
                        }

                        break;
                    case 19:
                        doGetShareFolderInfoOperation(finalServerFile);
                        break;
                    case 20:
                        // Folder offline toggle: the item's folder path, joined and formatted by
                        // SyncUtils, is checked through a copy whose target path is that folder
                        // and whose name is empty, so the check addresses the folder itself.
                        final String remoteDir = SyncUtils.formatDir(SyncUtils.formatPath(currentPath, finalServerFile.getName()));
                        final FileItem cloudUri = new FileItem(finalServerFile);
                        cloudUri.setTargetPath(remoteDir);
                        cloudUri.setName("");
                        final boolean isOfflineFileExist2 = FileDetailsController.isOfflineBrowsingFile(getContext(), cloudUri,finalSelServer);
                        if(isOfflineFileExist2){
                            QBU_DialogManagerV2.showMessageDialog(mActivity
                                    , getString(R.string.notification_cancel_Title)
                                    , getString(R.string.cancel_offline_message)
                                    , false
                                    , ""
                                    , null
                                    , R.string.str_yes
                                    , R.string.str_no
                                    , new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            doOfflineBrowsingByFolder(remoteDir,isOfflineFileExist2,finalSelServer,new IThreadComplete() {
                                                @Override
                                                public void onCompleted(Object result) {
                                                    mIOnListItemListener.onListRefresh(true);
                                                    if(mActivity!=null) {
                                                        mActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if(mActivity!=null && !mActivity.isDestroyed())
                                                                    Toast.makeText(mActivity,mActivity.getString(R.string.cancel_offline_file_success),Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        }
                                    }
                                    , null);
                        }else{
                            doOfflineBrowsingByFolder(remoteDir,isOfflineFileExist2,finalSelServer, new IThreadComplete() {
                                @Override
                                public void onCompleted(Object result) {
                                    // A positive result shows that an empty folder is not set
                                    // offline.
                                    int selectItem = (int) result;
                                    if(selectItem > 0 && mActivity!=null) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(mActivity!=null && !mActivity.isDestroyed())
                                                    Toast.makeText(mActivity, getString(R.string.folder_is_empty_do_not_set_offline), Toast.LENGTH_LONG).show();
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
    }


    /**
     * Deletes one server item after confirmation through the same multiple-deletion task and
     * bundle keys as multiEvent; team-shared folders are skipped without a message. The task is
     * keyed to the current folder path, but doMultipleDeletion resets its path to the current
     * search folder before relisting, so the reload is applied.
     */
    private void doDeleteFile(final String delDir, final FileItem serverFile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.delete);
        builder.setMessage(R.string.areYouSure);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (!serverFile.getType().equals(CommonResource.FOLDER_TYPE_TEAM_SHARED)) {
                        refreshFlag = true;
                        ArrayList<String> dlist = new ArrayList<String>();
                        dlist.add(serverFile.getName());
                        ArrayList<String> plist = new ArrayList<String>();
                        plist.add(delDir);
                        ArrayList<String> itList = new ArrayList<String>();
                        itList.add(serverFile.getType());

                        Bundle bundle = new Bundle();
                        bundle.putStringArrayList("multiDeletePaths", plist);
                        bundle.putStringArrayList("multiDeleteNames", dlist);
                        bundle.putStringArrayList("itemTypes", itList);

                        new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), bundle).execute("doMultipleDeletion");
                    }
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Opens the folder picker with function 1, the item name and its source folder.
     */
    private void doCopyFile(QCL_Server server, String currentPath, FileItem serverFile) {
        Intent intent = new Intent();
        intent.setClass(mActivity, UploadFolderSelectorActivity.class);
        intent.putExtra("server", server);
        intent.putExtra("function", 1)
                .putExtra("filename", serverFile.getName())
                .putExtra("filepath", currentPath);
        startActivity(intent);
    }

    /**
     * Same picker with function 2.
     */
    private void doMoveFile(QCL_Server server, String currentPath, FileItem serverFile) {
        Intent intent = new Intent();
        intent.setClass(mActivity, UploadFolderSelectorActivity.class);
        intent.putExtra("server", server);
        intent.putExtra("function", 2)
                .putExtra("filename", serverFile.getName())
                .putExtra("filepath", currentPath);
        startActivity(intent);
    }

    /**
     * Rename dialog prefilled with the current name. OK validates the name, drops the folder's
     * cached listing and starts doRenamePath with the cleaned-up new name. The dialog closes on OK
     * either way, so an invalid name means starting over.
     */
    private void doRenameFile(final String renamePath, final FileItem serverFile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        final EditText et = new EditText(mActivity);
        et.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        et.setSingleLine();
        String originFileName = serverFile.getName();
        et.setText(originFileName);

        builder.setTitle(R.string.rename).setView(et)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            if (!CommonFunctions.validateFileName(et.getText().toString())) {
                                QBU_MessageDialog.show(mActivity, R.string.warning, R.string.str_folder_name_is_empty);
                                return;
                            }
                            // Cache entries are keyed by the URL-encoded folder path: /Public/Docs
                            // becomes %2FPublic%2FDocs under the cache directory.
                            CacheParse.deleteCache(mActivity.getCacheDir() + "/" + URLEncoder.encode(renamePath, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            DebugLog.log(e);
                        }
                        refreshFlag = true;
                        Bundle bundle = new Bundle();
                        bundle.putString("renamePath", renamePath);
                        bundle.putString("renameOldFile", serverFile.getName());
                        bundle.putString("renameNewFile", CommonFunctions.getRefinedFileName(et.getText().toString()));
                        bundle.putString("itemTypes", serverFile.getType());

                        new BackgroundOperationTask(CommonResource.getCurrentSearchFolderPath(), bundle).execute("doRenamePath");
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

        final android.app.AlertDialog renameDialog = builder.create();
        // Keeps the keyboard open while the text field has focus.
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    renameDialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        renameDialog.show();
    }

    /**
     * Share links are refused only for a non-admin on firmware below 4.1.0; otherwise the settings
     * screen gets the item and its thumbnail from the list adapter at that index.
     */
    private void doShareLink(QCL_Server server, final String currentPath, final FileItem serverFile, final int index) {
        if (!session.isAdmin() && !QCL_FirmwareParserUtil.validNASFWversion("4.1.0", session.getFirmwareVersion())) {
            Toast.makeText(mActivity, R.string.only_admin, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = ShareLinkSettingExActivity.createIntent(mActivity, server, currentPath, serverFile);
            ShareLinkSettingExActivity.setFileImageBitmap(mFileListAdapter.getBitmapAt(index));
            startActivity(intent);
        }
    }

    private void doZipFile(QCL_Server server, FileItem sefFileItem) {
        if (sefFileItem != null && sefFileItem.getName() != null) {
            final String fileName = sefFileItem.getName();
            ArrayList<String> mZipContentItemList = new ArrayList<String>();
            mZipContentItemList.add(fileName);
            // The default archive name is the item name without its extension, so report.pdf gives
            // report.
            String defaultZipFileName = FilenameUtils.removeExtension(fileName);
            Intent intent = new Intent();
            intent.setClass(mActivity, ZipSettingsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("zip_file_path", sefFileItem.getTargetPath());
            bundle.putString("zip_file_name", defaultZipFileName);
            bundle.putStringArrayList("zip_content_item_list", mZipContentItemList);
            intent.putExtras(bundle);
            intent.putExtra("server", server);
            startActivity(intent);
        }
    }

    /**
     * Prepares the unzip screen with the archive's target path, then overwrites both path entries
     * with its search path when one exists; the display path is always the current search
     * folder's.
     */
    private void doUnZipFile(QCL_Server server, FileItem sefFileItem) {
        if (sefFileItem != null) {
            DebugLog.log("serverFile.getPath(): " + sefFileItem.getPath());
            DebugLog.log("serverFile.getName(): " + sefFileItem.getName());
            DebugLog.log("CommonResource.getCurrentFolderPath(): " + CommonResource.getCurrentFolderPath());
            String fileDestPath = sefFileItem.getTargetPath();
            String fileDestPathForDisplay = CommonResource.getCurrentSearchFolderDisplayPath();
            ArrayList<String> mUnzipContentItemList = new ArrayList<String>();
            mUnzipContentItemList.add(sefFileItem.getName());

            Intent intent = new Intent();
            intent.setClass(mActivity, UnzipSettingsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("unzip_file_dest_path", fileDestPath);
            bundle.putString("unzip_file_dest_path_for_display", fileDestPathForDisplay);
            bundle.putString("unzip_file_full_path_name", fileDestPath + "/" + sefFileItem.getName());

            // Search results are unzipped relative to their search path
            if (sefFileItem.getSearchPath() != null && sefFileItem.getSearchPath().length() > 0) {
                fileDestPath = sefFileItem.getSearchPath();
            }
            bundle.putString("unzip_file_dest_path", fileDestPath);
            bundle.putString("unzip_file_full_path_name", fileDestPath + "/" + sefFileItem.getName());

            bundle.putStringArrayList("unzip_content_item_list", mUnzipContentItemList);
            intent.putExtras(bundle);
            intent.putExtra("server", server);
            startActivity(intent);
        }

    }

    private void doOpenInFile(QCL_Server server, FileItem serverFile) {
        // The download is delegated to FileDetailDownloadFile with the current session.
        new FileDetailDownloadFile(mActivity).startDownloadFile(session, serverFile, 4);
    }

    private void doStreamIn(FileItem serverFile){
        String itemType = serverFile.getType();
        if (itemType.equals(CommonResource.AUDIO_TYPE) &&
                (Build.VERSION.SDK_INT > 10 || !session.getSSL().equals("https://"))) {
            streamAudioWithOtherApps();
        } else if (itemType.equals(CommonResource.VIDEO_TYPE) && serverFile.getPath().contains("http://")) {
            try {
                CommonResource.startOnlineVideoStreamingProcess(mActivity, session, serverFile);
            } catch (Exception e) {
                DebugLog.log(e);
                if (e.getMessage().contains("No Activity found to handle Intent")) {
                    Toast.makeText(mActivity, getString(R.string.str_please_check_you_have_appropriate_video_player), Toast.LENGTH_LONG).show();
                }
                DebugLog.logE("error: " + e.getMessage());
            }
        }
    }

    /**
     * Firmware 4.0.2 or newer opens the transcode settings screen for a result with code 3; older
     * firmware queues the file directly with mode 3 under the current folder path.
     */
    private void doAddToTranscodeQueue(QCL_Server server, FileItem serverFile) {
        if (session != null && QCL_FirmwareParserUtil.validNASFWversion("4.0.2", session.getFirmwareVersion())) {
            Intent intent = VideoTranscodeSettingsActivity.createIntent(mActivity, server, session, CommonResource.getCurrentFolderPath(), serverFile);
            startActivityForResult(intent, 3);
        } else {
            BackgroundVideoTranscodeTask bgVideoTranscodeTask = new BackgroundVideoTranscodeTask(mActivity, session, 3, CommonResource.getCurrentFolderPath(), serverFile.getName());
            bgVideoTranscodeTask.execute();
        }
    }

    /**
     * Same background task with mode 5 and the item's folder.
     */
    private void doRemoveFromTranscodeQueue(String currentPath, FileItem serverFile) {
        BackgroundVideoTranscodeTask backgroundVideoTranscodeTask = new BackgroundVideoTranscodeTask(mActivity, session, 5, currentPath, serverFile.getName());
        backgroundVideoTranscodeTask.execute();
    }

    /**
     * Opens the media-device screen with its first device-type string and just this item; the list
     * goes in through a static setter before the start.
     */
    private void doFromNASToAirPlay(QCL_Server server, FileItem serverFile) {
        ArrayList<FileItem> fileList = new ArrayList<FileItem>();
        fileList.add(serverFile);

        Intent intent = new Intent(mActivity, MultiMediaDeviceActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("MultiMediaDeviceType", "Airplay");
        intent.putExtras(bundle);
        intent.putExtra("server", server);
        MultiMediaDeviceActivity.setFileList(fileList);
        startActivity(intent);
    }

    /**
     * The same for the other device-type string.
     */
    private void doFromNASToDLNA(QCL_Server server, FileItem serverFile) {
        ArrayList<FileItem> fileList = new ArrayList<FileItem>();
        fileList.add(serverFile);

        Intent intent = new Intent(mActivity, MultiMediaDeviceActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("MultiMediaDeviceType", "DLNA");
        intent.putExtras(bundle);
        intent.putExtra("server", server);
        MultiMediaDeviceActivity.setFileList(fileList);
        startActivity(intent);
    }

    /**
     * One background step run by BackgroundOperationTask.doInBackground, looked up by name.
     */
    public interface doBackgroundOperation {
        void invoke();
    }

    @Override
    protected String getFragmentUniqueID() {
        return "AdvancedSearchFileListFragment";
    }


    /**
     * Must be set before init runs, since init reads it once.
     */
    public void setDefaultBrowseFolder(String mFolder) {
        mDefaultBrowseFolder = mFolder;
    }

    public LinkedList<FolderInfo> getRestoreCurrentFolderPathLinkedList() {
        return mRestoreCurrentFolderPathLinkedList;
    }


    @Override protected int getIdFragmentContentLayout() {
        return R.layout.hd_nas_file_list;
    }

    /**
     * Sets the static search switch read by the next listing.
     */
    public static void setFilterList(boolean flag) {
        FilterList = flag;
    }

    /**
     * Runs one named operation off the UI thread: list, delete, rename or multi-delete. Each
     * operation leaves its listing in mTaskFileList, which onPostExecute shows only if
     * mCurrentPath still equals CommonResource's current search folder path, so a result for a
     * folder the user has left is not applied to the views.
     */
    private class BackgroundOperationTask extends AsyncTask<String, Integer, ArrayList<FileItem>> {

        /**
         * Bundle keys; the multi-delete and rename keys match the literal strings multiEvent,
         * doDeleteFile and doRenameFile put in.
         */
        public static final String PARAM_DELETE_PATH = "deletePath";
        public static final String PARAM_DELETE_FILE = "deleteFile";
        public static final String PARAM_RENAME_PATH = "renamePath";
        public static final String PARAM_RENAME_OLD_FILE = "renameOldFile";
        public static final String PARAM_RENAME_NEW_FILE = "renameNewFile";
        public static final String PARAM_ITEM_TYPES = "itemTypes";
        public static final String PARAM_MULTI_DELETE_NAMES = "multiDeleteNames";
        public static final String PARAM_MULTI_DELETE_PATHS = "multiDeletePaths";

        /**
         * Folder the task was started for; the deletions reset it to the current search folder
         * before relisting, so the path check then passes.
         */
        private String mCurrentPath = "";
        /**
         * Set by onResume between construction and execute: no progress dialog, no view reset
         * before loading, and a full view reset afterwards instead of only the path views.
         */
        private boolean mSilentMode = false;
        private Bundle mBundle = null;

        /**
         * Per-task operation table. An unknown name yields null, whose invoke throws; the
         * exception is logged and the null list shows the network-error notice.
         */
        private HashMap<String, doBackgroundOperation> mOperationMap = new HashMap<String, doBackgroundOperation>();
        private ArrayList<FileItem> mTaskFileList = null;

        /**
         * Result holder passed to the list and search calls; onPostExecute asks it whether a null
         * list came from cancellation.
         */
        private QBW_CommandResultController mCommandResult = new QBW_CommandResultController();
        /**
         * Set to PERMISSION_DENIED when the server reports status 4; onPostExecute then shows a
         * warning.
         */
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
         * Non-silent runs reset the views, show the progress dialog and reattach scroll tracking;
         * any failure here cancels the task.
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
                    if (mCommandResultController == null) {
                        mCommandResultController = new QBW_CommandResultController();
                    } else {
                        mCommandResultController.reset();
                    }
                    // Each run acquires a session for the host's server and stores it in the
                    // fragment's session field, which the players, openThread and later commands
                    // reuse.
                    session = SessionManager.getSingletonObject()
                            .acquireSession(((IServer) mActivity).getServer(), mCommandResultController);
                    DebugLog.log("currentOperation: " + currentOperation[0]);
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

        /**
         * When still on the task's folder, both lists are emptied and the cancelled notice shown;
         * the progress dialog closes only for non-silent runs, and refreshFlag is always cleared.
         */
        protected void onCancelled() {
            DebugLog.log("onCancelled() called");
            {
                if (mSilentMode == false) {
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

        /**
         * Applies a finished listing. The list is always stored in CommonResource; views,
         * pick-mode listeners and notices are updated only for the current folder, while the
         * scroll restore and scroll listeners run either way.
         */
        protected void onPostExecute(ArrayList<FileItem> fileList) {
            DebugLog.log("onPostExecute() called");
            super.onPostExecute(fileList);
            if (isCancelled() == false) {
                CommonResource.setFileList(fileList);
                if (fileList != null) {
                    DebugLog.log("fileList.size(): " + fileList.size());
                }
                if (mCurrentPath.equals(CommonResource.getCurrentSearchFolderPath())) {
                    if (mSilentMode) {
                        initViewComponents();
                    } else {
                        setPath();
                    }
                    switch (currentPickMode) {
                        case MODE_MULTI_PICK:
                            // Multi pick: checkable rows, no long press, and taps toggle
                            // selection.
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
                            // Single pick: the adapter is set again on each view, and taps open
                            // items.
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
                    // A null list means failure: cancellation shows the cancelled notice, anything
                    // else the network-error one. An empty list shows the no-files notice.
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

                        // The task's own count gates the folder view and offline refresh in
                        // setFileList.
                        setFileList(fileList, taskFileCount, false, true);
                    } else {
                        initNoFileNoticeView();
                    }
                    refreshFlag = false;

                    // Menu counts are refreshed only outside action mode.
                    if (mActionMode == null) {
                        mFileCount = (fileList == null) ? 0 : fileList.size();
                        mActivity.invalidateOptionsMenu();
                    }
                }

                DebugLog.log("resumePosition: " + resumePosition);
                // Scroll restore: resumePosition 11 on a list of 40 rows selects row 11; on a list
                // of 5 rows, or with -1, it goes to the top.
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

        /**
         * Reads the saved sort order, then either searches with every stored advanced-search
         * criterion when FilterList is on, lists showCount items of mCurrentPath from the start
         * when the breadcrumb has entries, or lists share roots when it is empty. refreshFlag is
         * cleared only in the non-search branches.
         */
        private class doListItemsInCurrentPath implements doBackgroundOperation {

            @Override
            public void invoke() {
                int sortingType = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE)
                        .getInt("file_list_sorting_type", 0);
                int sortingDirection = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE)
                        .getInt("file_list_sorting_direction", 0);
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
                                    CommonResource.getAdvancedSearchOwner(),
                                    sortingType,
                                    sortingDirection,
                                    mCommandResult);
                } else {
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

        /**
         * Deletes one path given in the bundle. Status 4 records a permission error and stops; 1
         * or 6 registers a background delete task, drops the folder cache and relists the current
         * search folder; other statuses leave the list as it was.
         */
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
                            // Status 4 is treated as permission denied.
                            if (state.getStatus() == 4) {
                                mErrorCode = PERMISSION_DENIED;
                                return;
                            }
                            // Statuses 1 and 6 both count as accepted; the delete continues as a
                            // background task.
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

        /**
         * Renames a server item. On status 1, an item inside a remote folder-sync directory gets a
         * rename event logged for the sync; otherwise its offline copy is renamed and an
         * update-center entry is written. In every case the list is reloaded after a pause, then a
         * toast reports status 4 or any other failure.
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
                                filePath = SyncUtils.formatDir(SyncUtils.formatPath(renamePath, oldFile));
                                filePathTo = SyncUtils.formatDir(SyncUtils.formatPath(renamePath, newFile));
                            } else {
                                filePath = SyncUtils.formatPath(renamePath, oldFile);
                                filePathTo = SyncUtils.formatPath(renamePath, newFile);
                            }
                            // Folders are tested by their own path, files by the folder that holds
                            // them.
                            boolean isRemoteFolderSyncDir = SyncFileManager.getInstance(mActivity).shouldHandleLocalEventToRemoteFolderSyncDirectory(server, isFolderType?filePath:renamePath);
                            // Only status 1 counts as success; 4 and other values are reported
                            // after the reload.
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
                                    if(file.exists()) {
                                        final long itemSize = file.length();
                                        String fileSize;
                                        // Folders are logged with size 0, files with the local
                                        // copy's length when that copy exists.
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
                            // Waits 3000 ms on the worker before relisting.
                            Thread.sleep(3000);
                            mOperationMap.get("doListItemsInCurrentPath").invoke();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(mActivity == null || mActivity.isDestroyed())
                                        return;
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
         * Deletes the bundle's names, all taken to be under its first path. Status 4 records a
         * permission error; 1 or 6 registers a background delete, drops the folder cache and
         * updates sync state. Items in a remote folder-sync folder are removed from the offline
         * and synced records and queued as local deletions; elsewhere their offline copies are
         * cancelled in one call. The current search folder is relisted whatever the status.
         */
        private class doMultipleDeletion implements doBackgroundOperation {

            @Override
            public void invoke() {

                try{
                    if(mBundle != null) {
                        ArrayList<String> filePaths = mBundle.getStringArrayList("multiDeletePaths");
                        ArrayList<String> fileList = mBundle.getStringArrayList("multiDeleteNames");
                        // One folder per bundle holds because multiEvent groups rows by folder and
                        // doDeleteFile sends a single item.
                        final int listSize = fileList.size();
                        final ArrayList<String> itemTypes = mBundle.getStringArrayList("itemTypes");
                        final String filePath = filePaths.get(0);
                        NasDaemonTaskState result = new NasDaemonTaskState();
                        result = ListController.multiDelete(getContext(), session, filePaths.get(0), fileList, listSize, serverRequestFailedHandler);

                        if(result.getStatus() == 4){
                            mErrorCode = 1;
                        } else if(result.getStatus() == 1 || result.getStatus() == 6) {
                            {
                                // The folder's cached listing is dropped.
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

                                BackgroundTaskManager.getInstance().add(backgroundDeleteTask);

                                        final QCL_Server server = session.getServer();

                                // Folder sync...
                                final boolean isRemoteFolderSyncDir = FolderSyncPairManager.getInstance(getContext()).isFolderSyncRemoteFolder(server.getUniqueID(), filePath);
                                // Whether the folder is the remote side of a folder-sync pair
                                // decides how local state is updated.
                                if(isRemoteFolderSyncDir) {
                                    final SyncFileManager syncFileManager = SyncFileManager.getInstance(mActivity);
                                    final TransferManager transferManager = TransferManager.getInstance();
                                    for(int i=0; i < fileList.size(); i++) {
                                        final int index = i;
                                        final String fileName = fileList.get(index);
                                        SyncProcessHelper.getInstance(mActivity).removeOfflineFileInfo(true, filePath, fileName, server, false);
                                        SyncProcessHelper.getInstance(mActivity).removeSyncedViewInfo(filePath, fileName, server);
                                        final FileItem fileItem = new FileItem();
                                        String itemType = itemTypes.get(index);
                                        String itemPath;
                                        // Folders are addressed as their own directory with an
                                        // empty name; files by their folder and name.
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
                                    final int localFileNumber = listSize;
                                    SyncFileManager.getInstance(mActivity).doCancelMultipleOffline(filePaths, fileList, itemTypes, server, localFileNumber);
                                }
                            }
                        }

                        mCurrentPath = CommonResource.getCurrentSearchFolderPath();
                        mOperationMap.get("doListItemsInCurrentPath").invoke();
                    }
                }catch (Exception e){
                    DebugLog.log(e);
                }

            }
        }
    }
    
    /**
     * Streams currentFile's viewer URL to an external app for result code 1; it reads currentFile
     * rather than a parameter, so that field must be set first.
     */
    private void streamAudioWithOtherApps() { // start streaming
        Intent mIntent = null;
        mIntent = new Intent(Intent.ACTION_VIEW);
        String mUrl = currentFile.getPath().replace("func=download", "func=get_viewer");
        currentFile.setHttpPath(mUrl);
        Uri uri = QCL_Uri.parse(currentFile.getHttpPath(), getContext(), mIntent);
        ConfigDebugToast.show(mActivity, "http Link: " + currentFile.getHttpPath(),
                Toast.LENGTH_LONG);
        DebugLog.log( "http Link: " + currentFile.getHttpPath() );
        mIntent.setDataAndType(uri, mMimeTypes.getMimeType(currentFile.getName()));
        startActivityForResult(mIntent, 1);
    }

    /**
     * Looks up share info for an item unless a lookup is still running. The path is the item's
     * search path, else the current folder path, with the name appended directly, so /Public/ and
     * Team give /Public/Team and the base must end with a slash.
     */
    private void doGetShareFolderInfoOperation(FileItem curItem){
        if (mOperationTask != null){
            if (mOperationTask.getStatus() == AsyncTask.Status.RUNNING){
                return;
            }
        }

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

    /**
     * Forwards an info tap to the host with this fragment's id.
     */
    @Override
    public void onFileInfoClick(boolean isBackup, int localFileID, FileItem fileItem,
            Drawable thumbnail, QCL_Server tServer, QCL_Session tSession) {
        ((IDrawerSetInfo) mActivity).notifyFileInfoClick(getFragmentUniqueID(), isBackup, localFileID,
                fileItem, thumbnail, tServer, tSession, 3);
    }

    /**
     * Routes a tap by the list view's choice mode, which onPostExecute keeps in step with the pick
     * mode, also for taps in the grid.
     */
    @Override
    public void onFileItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (mListView.getChoiceMode() == AbsListView.CHOICE_MODE_NONE) {
            singleEvent.onItemClick(adapterView, view, position, id);
        } else {
            onUpdateItemCheckedStatusEvent.onItemClick(null, view, position, id);
        }
    }

    /**
     * Long press only acts in single pick; in multi pick it is not consumed.
     */
    @Override
    public boolean onFileItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {

        if (mListView.getChoiceMode() == AbsListView.CHOICE_MODE_NONE) {
            return onItemLongClickListener.onItemLongClick(adapterView, view, position, id);
        }
        return false;
    }

    private void doStreamingTo(QCL_Server qcl_server, FileItem currentFile) {

    }

    /**
     * Cast events. onRemoteMediaInvoke completes an open deferred by showWaitCastProcessDlg when
     * the connection was manual, not cancelled and currentFile is set: the wait dialog closes and
     * the player for mSelectItemType opens; otherwise the cancel flag is reset. Connect and
     * disconnect set the manual flag, toggle the output-device menu and refresh the action bar
     * icon.
     */
    public class BaseChromecastListener extends MediaCastListenerImpl {

        @Override
        public void onRemoteMediaInvoke() {
            DebugLog.log("--> " + "BaseChromecastListener " + " onRemoteMediaInvoke");
            if(mConnectCastManually == true && !mCancelClickItemCastProcess && currentFile != null) {

                if(mCastProgressHandler != null) {
                    mCastProgressHandler.sendEmptyMessage(2);
                }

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

    /**
     * Deletes local files or folder trees, either one File or a List of them, stopping at the
     * first failure and reporting it with the failing path.
     */
    private class RecursiveDeleteTask extends AsyncTask<Object, Void, Integer> {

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
            // A list is deleted in order, and the first error ends the run, leaving later entries
            // in place.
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

        /**
         * Depth first: children, including subfolders, go before the folder itself. For folder A
         * holding file x and empty folder Y, x and Y are removed, then A, and 0 is returned. If x
         * cannot be removed, errorFile is x, 2 is returned and A is kept.
         */
        private int recursiveDelete(File file) {
            if (file.isDirectory() && file.listFiles() != null) {
                for (File f : file.listFiles()) {
                    // recursive delete contents of folder
                    if (f.isDirectory()) {
                        int result = recursiveDelete(f);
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
            // After a failed delete the code depends on whether the path is still a file: 3 for a
            // file, 1 otherwise.
            boolean isDeleted = file.delete();
            if (!isDeleted) {
                errorFile = file;
                if (file.isFile()) {
                    return err_deleting_file;
                }
                return err_deleting_folder;

            }
            return success;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // Success reloads the list; each error shows its message with the failing path.
            switch (integer) {
                case success:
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

    /**
     * Server multi-delete of names under the first path. Status 1 or 6 registers the background
     * delete and drops the folder cache; any other status is replaced and still registered, so the
     * outcome shows in the task list, which opens when the task ends.
     */
    public class AsyncMultiDeleteTask extends AsyncTask<Void, Void, NasDaemonTaskState> {

        private ArrayList<String> mNames;
        private ArrayList<String> mPaths;
        private NasDaemonTaskState mResult = new NasDaemonTaskState();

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
                this.cancel(true);
            }
        }

        @Override
        protected NasDaemonTaskState doInBackground(Void... voids) {
            try {
                mResult = ListController.multiDelete(getContext(), session, mPaths.get(0),
                        mNames, mNames.size(), null);
                int taskStatus = mResult.getStatus();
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
                    // Any status other than 1 or 6 is replaced by -3 before being registered.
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
            Intent activityIntent = new Intent(mActivity, BackgroundTaskListActivity.class);
            AdvancedSearchFileListFragment.this.startActivity(activityIntent);
            return;
        }
    }

}
