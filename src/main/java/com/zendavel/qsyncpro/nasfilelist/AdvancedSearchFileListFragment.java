package com.zendavel.qsyncpro.nasfilelist;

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
import java.util.LinkedList;
import org.talraren.filemanager.util.FileUtils;
import org.talraren.filemanager.util.MimeTypes;

public class AdvancedSearchFileListFragment extends BaseFileListFragment implements
		MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener {

	public static Uri outputFileUri = null;

	private static final int MENU_OPEN = 2;
	private static final int MENU_SEND = 3;
	private static final int MENU_DELETE = 4;
	private static final int MENU_RENAME = 5;

	private static boolean FilterList;

	private Button cancelBtn;
	private FileItem currentFile;
	private Dialog dialog;
	private ImageView fileIcon;
	private TextView fileName;
	private InputMethodManager imm;
	private Handler mCastProgressHandler;
	private LayoutInflater mInflater;
	private MimeTypes mMimeTypes;
	private ProgressBar progress;
	int temp;

	private TextView mNumberofFiles = null;

	private ViewGroup listViewLayout = null;
	private RelativeLayout noticeTextViewLayout = null;
	private SwipeRefreshLayout mRefreshListLayout = null;

	private LinkedList<FolderInfo> mLinkedCurrentFolderPath = new LinkedList<FolderInfo>();

	private OperationTaskInitInfo mTaskInitInfo = null;
	private TeamFolderOperationAsyncTask mOperationTask = null;
	private Handler mLoadingHandler = null;

	private Thread openThread;

	private boolean refreshFlag = false;

	private int showUpperMenu = View.GONE;

	private String currentPath = "";
	private String filter_key = "";
	
	/**
	 * Number of items shown per page, and the value a refresh restores.
	 */
	private final static int DEFAULT_SHOW_ITEM_COUNT = 500;
	public static int showStart;
	public static int showCount = DEFAULT_SHOW_ITEM_COUNT;
	public static int totalItem, resumePosition = -1, cacheCount;

	private final static int MULTI_DEL = 0;

	private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;

	private enum PickMode {
		MODE_SINGLE_PICK, MODE_MULTI_PICK
	}

	private QBW_CommandResultController mCommandResultController = null;

	public BackgroundOperationTask mBackgroundTask = null;
	private boolean mIsOnCreateCalled = false;
	private boolean mInit = false;
	private int mFileCount = 0;

	private ActionMode mActionMode = null;
	private int mSelectCount = 0;

	private String mSearchFolderPath = null;

	private ChromeCastManager mCastManager = null;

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

	private boolean mCancelClickItemCastProcess = false;
	private String mSelectItemType = "";

	private String mDefaultBrowseFolder = null;
	private LinkedList<FolderInfo> mRestoreCurrentFolderPathLinkedList = null;

	private final static int MULTI_OFFLINE = 6;
	private final static int MULTI_CANCEL_OFFLINE = 7;

	private boolean mFirstClickInActionMode = false;

	private boolean mMultiSelectFromMenu = false;
	
	/**
	 * Pulling down hides the spinner at once and reruns the same reload as the refresh button. The
	 * view is passed as null because that click handler never reads it.
	 */
	private SwipeRefreshLayout.OnRefreshListener mOnRefreshListListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			mRefreshListLayout.setRefreshing(false);
			enterRefreshEvent.onClick(null);
		}
	};

	AdapterView.OnItemSelectedListener itemListOnItemSelected = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			DebugLog.log("0316 itemListOnItemSelected - position: " + position);
			// Focus moves from the previously focused row to the newly selected one, so key
			// navigation follows the selection.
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

	private View.OnCreateContextMenuListener onCreateContextMenuListener =
			new View.OnCreateContextMenuListener() {

				public void onCreateContextMenu(ContextMenu menu, View v,
												ContextMenu.ContextMenuInfo menuInfo) {
					int v_id = v.getId();
					// Only the list and grid views get a file context menu. Send is offered for
					// files only, while rename and delete are offered for folders too.
					if (v_id == mListView.getId() || v_id == mGridView.getId()) {
						try {
							// The cast comes before any menu change, so a menuInfo of another type
							// leaves the menu empty.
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

	private View.OnClickListener enterRefreshEvent = new View.OnClickListener() {
		public void onClick(View v) {
			// Paging state is static and so shared by every instance of this fragment. A refresh
			// restarts it at the first page of 500 items with no cached count and no saved scroll
			// position.
			refreshFlag = true;
			resumePosition = -1;
			showStart = 0;
			showCount = DEFAULT_SHOW_ITEM_COUNT;
			cacheCount = 0;
			// Any listing still running is cancelled first, so an older result cannot arrive after
			// the new one.
			if (mBackgroundTask != null) {
				mBackgroundTask.cancel(true);
				mBackgroundTask = null;
			}
			new BackgroundOperationTask(
					CommonResource.getCurrentSearchFolderPath(), null).execute("doListItemsInCurrentPath");
		}
	};

	private View.OnClickListener filterEvent = new View.OnClickListener() {
		public void onClick(View v) {
			// The filter text is read when the button is clicked, and an empty field is passed on
			// as an empty key. The listing reloads the current search folder rather than the one
			// already shown.
			FilterList = true;
			filter_key = ((EditText) mRootView.findViewById(R.id.filter_edit)).getText().toString();
			String nextPath = CommonResource.getCurrentSearchFolderPath();
			new BackgroundOperationTask(nextPath, null).execute("doListItemsInCurrentPath");

		}
	};

	private View.OnClickListener searchCancelEvent = new View.OnClickListener() {
		public void onClick(View v) {
			((EditText) mRootView.findViewById(R.id.filter_edit)).setText("");
		}
	};

	private View.OnClickListener enterMoreMenuEvent = new View.OnClickListener() {
		public void onClick(View v) {
			updateUpperMenuStatus();
		}
	};

	private View.OnClickListener multi_allEvent = new View.OnClickListener() {
		public void onClick(View v) {
			// Each tap flips between selecting every row and clearing the selection.
			mIsSelectAll = !mIsSelectAll;
			if (mIsSelectAll) {
				int totalCount = mFileList.size();
				// One key is built per item by joining the server unique id, NAS uid, NAS user id,
				// target path and name. All keys are queried in a single batch after the loop, not
				// once per item.
				ArrayList<String> selectedOfflineironmentalIpropertiesList = new ArrayList<String>();
				for (int i = 0; i < totalCount; i++) {
					setSelectItemPosition(i);
					FileItem pItem = mFileList.get(i);
					// Only folder rows have their offline marker set here; file rows keep the
					// marker they already have.
					if (CommonResource.isFolderType(pItem.getType())) {
						setItemAsOfflinePosition(i, (byte) 2, false);
					}
					selectedOfflineironmentalIpropertiesList.add(pItem.getServerUniqueId() + mServer.getNASUid()
							+ mServer.getNasUserId() + pItem.getTargetPath() + pItem.getName());
				}
				querySelectedOfflineItem(selectedOfflineironmentalIpropertiesList, mServer, currentPath);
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

	private View.OnClickListener pickModeFromMultiSelectEvent = new View.OnClickListener() {
		public void onClick(View v) {
			pickModeClickProcess(true, false);
		}
	};

	private QBU_FolderViewListener.OnItemLongClickListener mOnItemLongClickListener = new QBU_FolderViewListener.OnItemLongClickListener() {

		@Override
		public void onItemLongClick(int position, Object obj) {
			// Long press does nothing while the path is empty or one character long, and nothing
			// inside a team folder.
			if (currentPath != null && currentPath.length() > 1) {
				// Cancel Long click event for teamfolder.
				FolderInfo folderInfo = CommonResource.getCurrentFolderInfo();
				if (folderInfo != null && CommonResource.FOLDER_TYPE_QSYNC_TEAM.equals(folderInfo.getFolderType())) {
					return;
				}

				// A long press on nothing or on a team-folder item still enters pick mode, but
				// with the second flag false.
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

	private View.OnClickListener backEvent = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				// The soft keyboard is hidden before the back key is forwarded, so it does not
				// stay over the previous screen. The key event passed on is null.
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

	private View.OnClickListener homeEvent = new View.OnClickListener() {
		public void onClick(View v) {
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(((EditText) mRootView
						.findViewById(R.id.filter_edit)).getWindowToken(), 0);
			}
			mActivity.finish();
		}
	};


	private View.OnClickListener searchEvent = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				// The filter bar toggles. Hiding it also hides the keyboard, and showing it asks
				// for the keyboard on the filter field.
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

}
