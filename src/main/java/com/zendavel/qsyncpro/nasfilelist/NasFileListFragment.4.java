package com.zendavel.qsyncpro.nasfilelist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.common.component.FolderInfo;
import com.zendavel.qsyncpro.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.globalsettings.GlobalSettingsActivity;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderViewListener;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;
import java.util.ArrayList;
import java.util.LinkedList;

public class NasFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener {

    private TextView            mNumberofFiles = null;
    private ViewGroup           listViewLayout = null;
    private RelativeLayout      noticeTextViewLayout = null;

    private LinkedList<FolderInfo> mLinkedCurrentFolderPath = new LinkedList<>();

    private boolean refreshFlag = false;

    private boolean mAtSearchResult = false;

    private String currentPath = "";


    private enum PickMode {
        MODE_SINGLE_PICK,
        MODE_MULTI_PICK
    }
    private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;
    private boolean mMultiSelectFromMenu = false;

    /**
     * These paging fields are static, so every instance of this fragment shares them. totalItem is
     * compared with the loaded list size to decide whether more items can be fetched.
     */
    public static int showStart = 0;
    public static int showCount = 500;
    public static int totalItem = 0;
    public static int resumePosition = -1;


    public BackgroundOperationTask mBackgroundTask = null;
    private ActionMode mActionMode = null;

    private View.OnClickListener enterRefreshEvent;
    private View.OnClickListener advancedSearchCancelEvent;
    private View.OnClickListener moreEvent;
    private View.OnClickListener enterAddFolderEvent;
    private View.OnClickListener enterAirPlayEvent;
    private View.OnClickListener enterDLNAEvent;
    private QBU_FolderViewListener.OnItemLongClickListener mOnItemLongClickListener;


    /**
     * A null item clears the path back to the root. Type 4 jumps to the single node
     * "/home/.Qsync", and type 5 rebuilds the path from the item's original path. Any other type
     * returns before the path is published or a listing starts.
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
                    // Original paths under QCL_BoxServerUtil.TAS_DEFAULT_PRE_LOCAL_PATH lose
                    // everything before the first "/" at index 7 or later, so the path starts from
                    // that slash. For example, "/abcdefg/x/y" becomes "/x/y". Such a path needs a
                    // "/" at index 7 or beyond, because indexOf returns -1 otherwise and
                    // substring(-1) throws.
                    if (itemFolderData.mFileItem != null && itemFolderData.mFileItem.getOriginalPath() != null && !itemFolderData.mFileItem.getOriginalPath().isEmpty()
                            && itemFolderData.mFileItem.getOriginalPath().startsWith(QCL_BoxServerUtil.TAS_DEFAULT_PRE_LOCAL_PATH)) {
                        String originalpath = itemFolderData.mFileItem.getOriginalPath();
                        int end = itemFolderData.mFileItem.getOriginalPath().indexOf("/", 7);
                        originalpath = itemFolderData.mFileItem.getOriginalPath().substring(end);
                        folderNode = originalpath.split("/");
                    }
                    // Empty segments from the leading "/" or from "//" are skipped, and each
                    // remaining segment becomes one "/name" node. For example, "/a/b" splits to
                    // ["", "a", "b"] and gives the nodes "/a" and "/b".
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

        // Selection mode is reset before navigating so a multi-selection from the previous folder
        // does not carry over.
        if (currentPickMode != PickMode.MODE_SINGLE_PICK) {
            resetToSinglePickMode();
        }

        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
        // Paging restarts at the first 500 items with no resume position, and the list is reloaded
        // with sortOrder 0, which uses the cache.
        showStart = 0;
        showCount = 500;
        resumePosition = -1;
        NasFileListFragment.this.getFileListThread(0);
    }

    /**
     * currentPath is "/" when the path nodes' real names join to an empty string, which includes
     * an empty path. Otherwise it comes from CommonResource.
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

    private void getFileListThread(int sortOrder){
        getFileListThread(CommonResource.getCurrentFolderPath(), sortOrder, true, false, false);
    }

    private void getFileListThreadWithoutCache(int sortOrder, boolean silentMode) {
        getFileListThread(CommonResource.getCurrentFolderPath(), sortOrder, false, silentMode, false);
    }

    /**
     * Any running listing task is cancelled, together with its offline refresh, before a new one
     * starts, so at most one listing result reaches setFileList.
     */
    private void getFileListThread(String searchPath, int sortOrder, boolean isUseCache, boolean silentMode, boolean isNeedAddExtendFolder) {
        if (mBackgroundTask != null) {
            mBackgroundTask.cancel(true);
            mBackgroundTask = null;
            cancelOfflineRefresh();
        }

        mBackgroundTask = new BackgroundOperationTask(searchPath, null, sortOrder, isNeedAddExtendFolder);
        mBackgroundTask.mSilentMode = silentMode;
        // sortOrder 3 always lists the team folder root and ignores isUseCache. Only sortOrder 0
        // sets refreshFlag.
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
     * The modified time is updated before the server is saved. A failure is only logged, and
     * cancel just dismisses the dialog.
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
     * Opening starts only after confirmation. A failure to start is logged and the dialog closes
     * either way.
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
     * An empty path means the root, where the filter layout is disabled. Any exception here is
     * only logged.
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

        // The tag is the only thing that tells these buttons apart here. Copy is 2 and move is 1,
        // so the tags do not follow the order of the lookups.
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

    private void initListView() {
        if (listViewLayout != null)
            listViewLayout.setVisibility(View.VISIBLE);
        if (noticeTextViewLayout != null)
            noticeTextViewLayout.setVisibility(View.GONE);
    }

    /**
     * Caches the list and notice layouts that the other notice views and initListView toggle, so
     * this must run before them.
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

    private void initCancelledNoticeView() {
        if (mFileList != null) {
            mFileList.size();
        }

        TextView textView = (TextView) mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
        textView.setText(R.string.cancel);

        // INVISIBLE keeps the list's space in the layout, while the other notice views use GONE.
        listViewLayout.setVisibility(View.INVISIBLE);
        noticeTextViewLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the index of the first item named title, but only while every earlier item has the
     * given type. For example, with types [folder, folder, file], searching for a file returns -1
     * because the scan stops at index 0. A miss is logged and returns -1.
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
     * mFileList is replaced even with a null or empty list, but the count label and views are
     * updated only for a non-empty list. Only a positive sortOrder redraws the folder view and
     * starts the offline refresh. Exceptions are logged and the previous views stay as they were.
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
     * Builds the count label on the UI thread and skips it once the activity is destroyed. For
     * example, 3 folders and 1 file give "3 folders, 1 file", 1 folder and 0 files give "1
     * folder", and 0 and 0 give an empty string.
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
                    // When the server reports more items than are loaded, the label shows
                    // loaded/total followed by the menu_more text and becomes clickable through
                    // moreEvent. For example, 500 of 1200 gives "500/1200, ...". Otherwise the
                    // click handler and focus are removed.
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
     * Rebuilds every row from mFileList and then notifies the adapter once. The selection state
     * comes from each item's position in mFileList, so those positions must match the rows. isRoot
     * is true whenever the current path has at least one node.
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
                                // Types not matched above are added with the first argument set to
                                // 1, unlike every other branch.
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

    private  void OfflineItemRefresh(boolean isUseCache, boolean silentMode, boolean isNeedAddExtendFolder){
        // Passes the current path, list and search state to the quick sync, with mThreadCallback
        // receiving its result.
        startQuickSync(this.getClass(), true, mAtSearchResult, currentPath, mFileList, true, ((IServer) mActivity).getServer(), session, isNeedAddExtendFolder, isUseCache, silentMode, mThreadCallback);
    }

    private IThreadCallback mThreadCallback;

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int fileIndex = info.position;
        // info.position indexes mFileList directly, so the adapter must show items in the same
        // order as mFileList.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        QCL_Server server = ((IServer) mActivity).getServer();

        switch (item.getItemId()) {
            // Opens the global settings with the current server passed as the "server" extra.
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
            // While an action mode is already active, edit is ignored. Otherwise multi-select is
            // marked as started from the menu and entered through the long-click listener at
            // position 0.
            case R.id.action_edit: {
                if (mActionMode != null) {
                    break;
                }
                mMultiSelectFromMenu = true;
                View v = new View(mActivity);
                v.setTag(Integer.valueOf(R.id.action_edit));
                mOnItemLongClickListener.onItemLongClick(0, null);
                break;
            }

            case R.id.action_add_folder: {
                enterAddFolderEvent.onClick(null);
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
        // Every branch still falls through to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean processBackPressed() {
        return  onBackKeyPressed(KeyEvent.KEYCODE_BACK);
    }

}
