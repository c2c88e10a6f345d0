package com.zendavel.qsyncpro.nasfilelist;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.QsyncApplication;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.ConfigDebugToast;
import com.zendavel.qsyncpro.common.DynamicPermissionManager;
import com.zendavel.qsyncpro.common.component.FolderInfo;
import com.zendavel.qsyncpro.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.mediaplayer.MediaPlayerManager;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

public class OfflineFolderFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener {

    private FileItem currentFile;

    private SwipeRefreshLayout mRefreshListLayout = null;

    private enum PickMode {MODE_SINGLE_PICK, MODE_MULTI_PICK}

    private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;

    private boolean mInit = false;

    //Multi-click start
    private ActionMode mActionMode = null;
    private int mSelectCount = 0;
    //Multi-click end

    public static int resumePosition = -1;
    public static int cacheCount = 0;
    public static int showStart = 0;
    /**
     * Paging shows 500 items per window, starting at showStart.
     */
    public static int showCount = 500;

    //cast video
    private ChromeCastManager mCastManager = null;
    protected boolean mConnectCastManually = false;

    private String mOfflineDestFloderPath = "";

    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListListener = new SwipeRefreshLayout.OnRefreshListener(){

        @Override
        public  void onRefresh() {
            // The spinner is stopped at once, and the reload goes through the refresh button
            // handler, which is called with a null view.
            mRefreshListLayout.setRefreshing(false);
            enterRefreshEvent.onClick(null);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        mActivity = getActivity();

        if(mActivity instanceof IServer)
            mServer = SyncFileManager.getInstance(mActivity).getLoginServer();

        mCastManager = QsyncApplication.getCastManager(mActivity);
        loadViewType();

        // The players take the server from the host activity, so the host must implement IServer
        // even though the check above guards only mServer.
        mAudioPlayerManager = MediaPlayerManager.initialize(mActivity, ((IServer)mActivity).getServer(), null, "audio");
        mPhotoPlayerManager = MediaPlayerManager.initialize(mActivity, ((IServer)mActivity).getServer(), null, "photo");
        mVideoPlayerManager = MediaPlayerManager.initialize(mActivity, ((IServer)mActivity).getServer(), null, "video");

        // The offline folder depends on mServer, so it is read after mServer is set.
        mOfflineDestFloderPath = CommonResource.getOfflineFileDestFolder(mActivity, mServer);
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.offline_browsing);
    }

    @Override
    public void onStart(){
        super.onStart();
        if(!mInit)init();
    }

    @Override
    protected boolean init(ViewGroup rootview){
        mRootView = rootview;

        // The listener is keyed by this fragment's ID. deinit clears the same key with null.
        SyncFileManager.getInstance(mActivity).setOnNasFileListItemListener(getFragmentUniqueID(), mIOnListItemListener);

        mRefreshListLayout = (SwipeRefreshLayout)mRootView.findViewById(R.id.refresh_swipe_refresh_layout);
        mRefreshListLayout.setOnRefreshListener(mOnRefreshListListener);

        return true;
    }

    @Override
    protected void deinit(){
        SyncFileManager.getInstance(mActivity).setOnNasFileListItemListener(getFragmentUniqueID(), null);
    }

    @Override
    protected void onListNotifyChanged(boolean isHasError) {
        // A change notice reloads the current folder from offset 0 and passes the error flag
        // along.
        getFileListThread(CommonResource.getCurrentFolderPath(), 0, true, isHasError);
    }

    @Override
    protected void onListNotifyDataSetChanged() {
        if(mListView!=null) {
            mFileListView.notifyDataSetChanged();
        }
    }

    private interface IFileOperation{
        void doDelete();
        void doDisableOffline(ArrayList<FileItem> multiPick);
        void doDisableOfflineMulti(ArrayList<FileItem> multiPick);
    }

    AdapterView.OnItemClickListener singleEvent = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, final int listPosition, long id) {

            // Any offline refresh in progress is cancelled before the click is handled. An empty
            // list ignores the click.
            cancelOfflineRefresh();

            if(mFileList==null || mFileList.size()<=0)
                return;
            final FileItem fileItem;
            fileItem = mFileList.get(listPosition);
            if (fileItem == null) {
                return;
            }

            String type = fileItem.getType();

            mListItemSelectPos = listPosition;

            DebugLog.log("fileItem.getName(): " + fileItem.getName());
            currentFile = fileItem;

            if (type.equals(CommonResource.FOLDER_TYPE_QSYNC)) {
                enteringQsyncFolder(fileItem);
            } else if (type.equals(CommonResource.FOLDER_TYPE_QSYNC_TEAM)) {
                enteringTeamFolder(fileItem);
            } else if (type.equals(CommonResource.FOLDER_TYPE_SHARE_FOLDER)) {
                enteringRootFolder(fileItem);
            } else if (CommonResource.isFolderType(fileItem.getType())) {
                // Items under the team folder tree keep their parent path. Team sub folders also
                // carry their title as the display path.
                if(fileItem.getTargetPath().contains("/.Qtf_TeamFolder")){
                    String folderPath = TeamFolderManager.getValidCurrentPath(SyncUtils.formatDir(fileItem.getTargetPath()));
                    folderPath = FilenameUtils.getFullPathNoEndSeparator(folderPath);
                    if(fileItem.getType().equals(CommonResource.FOLDER_TYPE_QSYNC_TEAM_SUB))
                        mLinkedCurrentFolderPath.add(new FolderInfo("/" + folderPath, "/" + fileItem.getTitle(), CommonResource.FOLDER_TYPE_QSYNC_TEAM_SUB));
                    else
                        mLinkedCurrentFolderPath.add(new FolderInfo("/" + fileItem.getName()));
                }else{
                    mLinkedCurrentFolderPath.add(new FolderInfo("/" + fileItem.getName()));
                }

                CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
                // A new folder starts at the first page of 500 items, with no scroll position to
                // restore.
                showStart = 0;
                showCount = 500;
                resumePosition = -1;

                // Folder types listed normally load with mode 0 and team sub folders with mode 4.
                if(CommonResource.isFolderTypeOnList(type))
                    getFileListThread(0);
                else if(type.equals(CommonResource.FOLDER_TYPE_QSYNC_TEAM_SUB)){
                    getFileListThread(4);
                }
            } else {

                // With manual casting and no connected session, a wait dialog is shown, but the
                // player below is still opened.
                if( mConnectCastManually && mCastManager != null && !mCastManager.isApplicationConnected()){
                    currentFile = fileItem;
                    showWaitCastProcessDlg(fileItem.getType());

                }

                if (fileItem.getType().equals(CommonResource.AUDIO_TYPE)) {
                    gotoAudioPlayer();
                } else if (fileItem.getType().equals(CommonResource.PHOTO_TYPE)) {
                    gotoPhotoPlayer();
                } else if (fileItem.getType().equals(CommonResource.VIDEO_TYPE)) {
                    gotoVideoPlayer(currentFile);
                } else {
                    // Permission is read before the request, so that the file observer thread
                    // starts only when access was granted just now.
                    final boolean hasStoragePermission = DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);

                    DynamicPermissionManager.getInstance().checkAllStoragePermission(mActivity, 200, new QBU_DynamicPermissionCallback() {
                        @Override
                        public void onPermissionsDenied(ArrayList<Integer> list) {
                            Toast.makeText(mActivity, getString(R.string.str_collection_no_permission), Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onPermissionsGranted() {
                            File targetFile = new File(fileItem.getPath(), fileItem.getName());
                            openFile(targetFile, fileItem);

                            if(!hasStoragePermission){
                                SyncFileManager.getInstance(mActivity).prepareFileObserverThread("OfflineFolderFileListFragment@1");
                            }
                        }
                    });
                }

            }
        }
    };

    public Handler serverRequestFailedHandler = new Handler() {
        public void handleMessage(Message msg) {
            Exception e = (Exception) msg.obj;
            // Failures with no exception or no message are dropped without a toast.
            if (e == null || e.getMessage() == null) {
                return;
            }
            String errMsg = getString(R.string.error_generic) + e.getMessage();
            Bundle b = msg.getData();
            // A server reply stored under "response" is appended to the message.
            if (b != null) {
                String response = b.getString("response");
                if (response != null) {
                    errMsg += " response: " + response;
                }
            }
            ConfigDebugToast.show(mActivity, errMsg, Toast.LENGTH_LONG);
            DebugLog.log(errMsg);
        }
    };

    public Handler pathExistsHandler = new Handler() {
        public void handleMessage(Message msg) {
            String errMsg = getString(R.string.str_file_exists);
            Toast.makeText(mActivity, errMsg, Toast.LENGTH_LONG).show();
        }
    };

    private Handler progressHandler = new Handler();

    private View.OnClickListener pathEvent = new View.OnClickListener() {
        public void onClick(View v) {
            String path = "";
            int viewID = v.getId();
            if (viewID == R.id.RootPath) {
                // Root behaves as the first label with an empty path. The list is cleared first,
                // and "/".split("/") gives an empty array, so nothing more is removed below.
                viewID = R.id.CurrentPath;//current1
                mLinkedCurrentFolderPath.clear();
            } else {
                path = CommonResource.getCurrentFolderDisplayPath();
            }
            path = SyncUtils.ReplaceQsync(path);
            if (path == null || path.length() <= 0) {
                path = "/";
            }
            String parts[] = path.split("/");
            if (currentPickMode != null)
                resetToSinglePickMode();

            resumePosition = -1;
            int[] TextViewIDs = {R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};

            int i = 0;
            for (; i < TextViewIDs.length; i++) {
                if (viewID == TextViewIDs[i]) {
                    break;
                }
            }

            // Views other than the four path labels, or root, are ignored.
            if (i >= TextViewIDs.length) return;
            // When the path has no more segments than the four labels, the clicked label index is
            // shifted past the empty segment that a leading "/" produces. For example, "/a/b/c"
            // splits into 4 parts, and clicking CurrentPath2 (i=1) makes i=2 and removes 2
            // entries.
            if (TextViewIDs.length >= parts.length) {
                i++;
                // Clicking the last segment is already the current folder, so nothing is reloaded.
                // Pick mode and resumePosition have still been reset above.
                if (i == parts.length) return;
                try {
                    for (int j = i; j < parts.length; j++) {
                        mLinkedCurrentFolderPath.removeLast();
                    }
                } catch (Exception ex) {
                    // nothing left to remove
                }
            } else {
                // Paths deeper than the labels drop the entries beyond the clicked one. For
                // example, with i=1 the loop removes 4 - 2 = 2 entries.
                try {
                    for (int j = TextViewIDs.length; j > (i + 1); j--) {
                        mLinkedCurrentFolderPath.removeLast();
                    }
                } catch (Exception ex) {
                    // nothing left to remove
                }
            }

            CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
            showStart = 0;
            showCount = 500;
            cacheCount = 0;
            resumePosition = -1;

            if (mLinkedCurrentFolderPath.size() > 0) {
                FolderInfo fInfo = CommonResource.getCurrentFolderInfo();
                String folderType = null;
                if (fInfo != null) {
                    folderType = fInfo.getFolderType();
                }
                // The root of a team folder loads with mode 3, every other folder with mode 0.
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

    private AbsListView.OnScrollListener scrollEvent = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (firstVisibleItem > 0) {
                // The saved position is one past the first visible row; for example, row 10 at the
                // top stores 11. At the very top it stays -1.
                resumePosition = firstVisibleItem + 1;
            } else {
                resumePosition = -1;
            }

            DebugLog.log("resumePosition: " + resumePosition + ", firstVisibleItem: " + firstVisibleItem);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    };

    //Multi-click start
    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

            // The long press first toggles multi pick mode and then checks the pressed item.
            // Returning true keeps a normal click from also firing.
            mOnItemLongClickListener.onItemLongClick(0, null);
            onUpdateItemCheckedStatusEvent.onItemClick(parent, view, position, id);

            return true;
        }
    };

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.cab_local_file_list_actions, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            int[] menuItemIdList = new int[]{
                    R.id.action_select_all,
                    R.id.action_delete, R.id.action_offline,
                    R.id.action_cancel_offline};

            // Items are read by menu position, so this array must follow the order of the first
            // four items in cab_local_file_list_actions.
            for (int idx = 0; idx < menuItemIdList.length; ++idx) {
                MenuItem menuItem = menu.getItem(idx);

                if ((menuItemIdList[idx] == R.id.action_offline)) {
                     menuItem.setVisible(false);
                }

                if ((menuItemIdList[idx] == R.id.action_delete)) {
                    menuItem.setVisible(false);
                }

                if( menuItemIdList[idx] == R.id.action_cancel_offline){
                    // Cancelling offline is offered only while at least one item is selected.
                    menuItem.setVisible( mSelectCount > 0 );
                    continue;
                }
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            item.getItemId();
            switch (item.getItemId()) {
                case R.id.action_copy:
                    multiEvent.onClick(mRootView.findViewById(R.id.multiCopy));
                    break;

                case R.id.action_delete:
                    multiEvent.onClick(mRootView.findViewById(R.id.multiDel));
                    break;

                case R.id.action_move:
                    multiEvent.onClick(mRootView.findViewById(R.id.multiMove));
                    break;

                case R.id.action_select_all:
                    multi_allEvent.onClick(null);
                    break;


                case R.id.action_cancel_offline:
                    multiEvent.onClick(mRootView.findViewById(R.id.imageView_Cancel_Offline));
                    break;

                // Unknown items return false, so the action mode does not consume them.
                default:
                    return false;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // Callbacks from an action mode other than the current one are ignored.
            if (mActionMode != mode) return;

            mFileListView.setActionMode(false);
            // Leaving the action mode in multi pick toggles pick mode back through the same
            // listener used to enter it.
            if (currentPickMode == PickMode.MODE_MULTI_PICK)
                mOnItemLongClickListener.onItemLongClick(0, null);
            mActionMode = null;
        }
    };

    //Multi-click end
    private IFileOperation mIFileOperation = new IFileOperation() {

        @Override
        public void doDisableOffline(ArrayList<FileItem> list) {
            // Turning offline off for a single item goes straight to doOfflineBrowsingOff.
            doOfflineBrowsingOff(list);
        }

        @Override
        public void doDisableOfflineMulti(ArrayList<FileItem> list) {

        }

        @Override
        public void doDelete() {

        }
    };
}
