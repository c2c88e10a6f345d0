package com.zendavel.qsyncpro.nasfilelist;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import com.zendavel.qsyncpro.Interface.IDrawerSetInfo;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.common.component.FolderInfo;
import com.zendavel.qsyncpro.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.multimediadevicelist.MultiMediaDeviceActivity;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class AdvancedSearchFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener,
                                                               MultiSelectAdapter.OnFileItemClickListener {

    private TextView mNumberofFiles                         =   null;
    private ViewGroup listViewLayout                        =   null;
    private RelativeLayout noticeTextViewLayout             =   null;
    /**
     * This is the folder navigation stack, and its last entry is the folder being shown.
     */
    private LinkedList<FolderInfo>  mLinkedCurrentFolderPath =  new LinkedList<FolderInfo>();
    private int                     showUpperMenu           =   View.GONE;
    public static int resumePosition                        =   -1;
    private String                  currentPath             = "";
    public BackgroundOperationTask mBackgroundTask          =   null;
    private ActionMode mActionMode = null;

    @Override
    protected void onListNotifyChanged(boolean syncView) {
        // Without a network connection only a toast is shown, and the current list is left
        // untouched.
        if(!QCL_NetworkCheck.networkIsAvailable(mActivity)){
            Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
        }else {
            // The listing task always reloads the shared current search folder path.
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

    private void initViewComponents(){
        String path = "";
        for(FolderInfo folder : mLinkedCurrentFolderPath){
            path += folder.getRealName();
        }
        // The path is built from the real names of the folders in the stack. An empty stack, or
        // all-empty names, means the root "/". Otherwise the shared current folder path is used.
        if(path.equals(""))
            currentPath = "/";
        else
            currentPath = CommonResource.getCurrentFolderPath();

        initListView();

        setMultiButton();
        setEnable();
        setPath();
    }

    private void  showConfirmDownloadAndOpenDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        dialog.setTitle(R.string.appName);
        dialog.setMessage(R.string.str_confirm_video_download);
        dialog.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Failures while opening are only logged, and the dialog closes either way.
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

    private void setEnable(){
        // The filter bar is hidden when the folder stack is empty, but the filter cursor is made
        // visible in either case.
        if(mLinkedCurrentFolderPath.size() <=0)
            ((RelativeLayout) mRootView.findViewById(R.id.filterLayout)).setVisibility(View.GONE);
        ((EditText) mRootView.findViewById(R.id.filter_edit)).setCursorVisible(true);
    }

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

    private void initNoFileNoticeView() {
        DebugLog.log("show no file notice");
        // Only this notice view looks up the two layout fields. The other notice views reuse
        // whatever values they hold.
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

    private void initNetworkErrorNoticeView() {
        DebugLog.log("show network error notice");
        int mediaCount = 0;
        if (mFileList != null) mediaCount = mFileList.size();

        TextView NoSuchTypeofFileTextView = (TextView)mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
        NoSuchTypeofFileTextView.setText(R.string.str_there_was_an_error_loading_the_current_folder);
        if (listViewLayout != null) {
            // The network error view uses INVISIBLE rather than GONE, so the list keeps its space
            // in the layout.
            listViewLayout.setVisibility(View.INVISIBLE);
        }
        if (noticeTextViewLayout != null) {
            noticeTextViewLayout.setVisibility(View.VISIBLE);
        }
    }

    private void initCancelledNoticeView() {
        DebugLog.log("show cancelled notice");
        int mediaCount = 0;
        if (mFileList != null) mediaCount = mFileList.size();

        TextView NoSuchTypeofFileTextView = (TextView)mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
        NoSuchTypeofFileTextView.setText(R.string.cancel);
        // Unlike the other notice views, this one has no null checks, so both layout fields must
        // already be set when it runs.
        listViewLayout.setVisibility(View.INVISIBLE);
        noticeTextViewLayout.setVisibility(View.VISIBLE);
    }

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
                // The count line is updated only for a non-empty list. For a null or empty list
                // nothing here runs, so the previous count text stays as it was.
                updateFileListLayout(folderNumber, fileNumber);
                // Rows are rebuilt and the offline refresh starts only when the caller reports at
                // least one item.
                if (itemCount > 0){
                    updateFolderView();
                    OfflineItemRefresh(isPlayMode,isDownload);
                }
            }
        }catch (Exception e){
            DebugLog.log("Exception: " + e.toString());
        }
    }

    private void updateFolderView() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This runs later on the UI thread, and by then the activity may already be gone,
                // so it stops before touching any views.
                if (mActivity == null || mActivity.isDestroyed()) return;
                boolean isforeach = true;
                int size = CommonResource.getCurrentFolderPathLinkedList().size();
                // The up-level flag is true only when the shared folder path has at least one
                // entry. Only ordinary folder rows receive it.
                boolean isNeedUpLevel = size>0;

                if (mFileList != null){
                    FileItem fileListInfo;
                    // The adapter is rebuilt from mFileList on every call, so the old rows are
                    // dropped first. Without this, each refresh would append a second copy of the
                    // list.
                    mFileListView.dropItemList();
                    for (int i = 0; i < mFileList.size(); i++) {
                        fileListInfo = mFileList.get(i);
                        String fileType = fileListInfo.getType();
                        boolean isSelect   =   false;
                        // Selection is tracked by list index, so a non-null entry for index i
                        // marks row i as selected. If mFileList is reordered, that index no longer
                        // points at the same row.
                        if(getSelectItemPosition(i) == null){
                            isSelect = false;
                        }else{
                            isSelect = true;
                        }
                        int iconID = SystemConfig.getNasFileHashCode(fileListInfo);
                        if (CommonResource.isFolderTypeOnList(fileType)) {
                            // Ordinary folder types and every type not matched below get different
                            // first arguments: 0 here, 1 in the final branch. The Qsync and team
                            // types show a fixed label or the title instead of the name.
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
                    // Lists above 500 items always pass false here, and smaller ones pass
                    // isforeach, which is always true at this point. For example, 500 items pass
                    // true and 501 items pass false.
                    mFileListView.notifyDataSetChanged(mFileList.size() > 500 ? false : isforeach);
                }
                mFileListView.setDisPlayMode(mListViewType ? 1 : 0);
            }
        });
    }

    private void OfflineItemRefresh(boolean playMode,boolean isDownload){
        // The offline refresh runs over the whole current list for currentPath, using the
        // activity's server and the current session.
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
                // The padding is in pixels, not dp.
                mNumberofFiles.setPadding(0, 10, 0, 0);
            }
        });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        // The context menu position indexes mFileList directly, so adapter positions must follow
        // mFileList order.
        FileItem tmpFileItem = mFileList.get(position);
        boolean isFolder = false;
        isFolder = CommonResource.isFolderType(tmpFileItem.getType());
        int commandType = 0;
        // Menu ids 2, 3, 4 and 5 map to command types 0, 2, 8 and 5. Any other id returns false,
        // so Android passes the item on to other handlers.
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
                // Edit is ignored while an action mode is active. Otherwise it starts selection
                // the same way a long press on position 0 with no view would.
                if (mActionMode != null) break;
                View v = new View(mActivity);
                v.setTag(R.id.action_edit);
                mOnItemLongClickListener.onItemLongClick(0, null);
                break;
            default:
                break;
        }
        // Every branch still falls through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void sortingTypeChanged(int orginType, int originDirection, int newType, int newDirection) {
        // If neither the type nor the direction changed, nothing is stored and no refresh happens.
        if (orginType == newType && originDirection == newDirection)
            return;//no changed
        SharedPreferences mPreferences = mActivity.getSharedPreferences("qsync_preferences", mActivity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt("file_list_sorting_type", newType);
        editor.putInt("file_list_sorting_direction", newDirection);
        // commit writes synchronously, so both values are stored before the refresh below is
        // triggered.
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

    public boolean keyDownEvent(int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (((IDrawerSetInfo) mActivity).isDrawersOpen()) {
                ((IDrawerSetInfo) mActivity).closeDrawers();
                // True marks the key as handled, and every path that does not consume it returns
                // false.
                return true;
            }
            // On back, any running listing task is cancelled first, so a late result cannot
            // overwrite the list shown after navigating.
            if (mBackgroundTask != null) {
                mBackgroundTask.cancel(true);
                mBackgroundTask = null;
            }
            // The resume position is static and shared by all instances, and -1 is the value left
            // after back.
            resumePosition = -1;
            // Single-pick mode is restored only below the root, that is, when the path is neither
            // "/" nor empty.
            if((!currentPath.equals("/")) && (!currentPath.equals(""))){
                resetToSinglePickMode();
            }
            // The navigation stack never pops below one entry. Back at the top level falls
            // through, finishing the activity if the home-key flag allows it.
            if (mLinkedCurrentFolderPath.size() > 1) {
                mLinkedCurrentFolderPath.removeLast();
                // The shared search path must be updated before the new task reads it back.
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
                                // Only items of the chosen media type are handed to the device
                                // screen. An empty result shows a warning dialog instead of
                                // launching it.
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
                            // The controller entry passes the still-empty list created above,
                            // without filtering mFileList.
                            case 3://dlna controller
                                MultiMediaDeviceActivity.setFileList(mediaFileList);
                                startActivity(intent);
                                break;
                            default:
                                break;
                        }//end switch

                        // The chooser dialog is dismissed after any choice, including indexes that
                        // do nothing.
                        dialog.dismiss();
                    }
                });
        dialog.create().show();
    }

    public void ShowHideUpperMene(int ntype) {
        showUpperMenu = ntype;
    }

    private void showMultiSelectMode(boolean defaultSelectAll) {
        if (mFileListView != null) {
            mFileListView.setActionMode(true);
        }
        setFilterLayoutEnable(false);
        ((RelativeLayout) mRootView.findViewById(R.id.filterLayout)).setVisibility(View.GONE);
        ShowHideUpperMene(View.GONE);
        // The action mode is started only after the adapter is switched into action mode and the
        // filter bar is hidden. A count of 1 or 0 is then passed, depending on whether everything
        // should start selected.
        mActionMode =  ((QBU_Toolbar) mActivity).startSupportActionMode(mActionModeCallback);
        selectCountChanged(defaultSelectAll ? 1 : 0);
    }

    private void showSingleSelectMode() {
        // Selections and offline marks are cleared even when no action mode is active. The action
        // mode itself is finished only when one exists, after its title is reset.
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
}
