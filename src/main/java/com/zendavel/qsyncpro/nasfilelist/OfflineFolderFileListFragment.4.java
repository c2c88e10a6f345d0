package com.zendavel.qsyncpro.nasfilelist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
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
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.TransferManager;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;
import java.util.ArrayList;
import java.util.Iterator;

public class OfflineFolderFileListFragment extends BaseFileListFragment implements
        MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener{
    private static int FIRST_LAYER_WITH_LOGIN = 0;
    private static int SECOND_LAYER_WITH_LOGIN = 1;
    /**
     * This is static, so it is shared across instances. It is reset to -1 on back navigation.
     */
    public static int resumePosition = -1;
    public static int totalItem = 0;
    private TextView mNumberofFiles = null;
    private InputMethodManager imm = null;
    private ViewGroup listViewLayout = null;
    private RelativeLayout noticeTextViewLayout = null;
    private SwipeRefreshLayout mRefreshListLayout = null;
    private boolean refreshFlag = false;
    private int showUpperMenu = View.GONE;
    private String currentPath = "";
    private String mSearchKey = null;
    private enum PickMode{ MODE_SINGLE_PICK ,
                            MODE_MULTI_PICK }
    private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;
    private ActionMode mActionMode = null;
    private ListType mListType = ListType.LIST_WITH_LOGIN;
    private QCL_Server mNotLoginServer = null;
    /**
     * Every callback is empty, so sync progress and results are not handled by this fragment.
     */
    private IThreadCallback mThreadCallback = new IThreadCallback() {
        @Override
        public void onCancelled() {

        }

        @Override
        public void onThreadStart() {

        }

        @Override
        public void onThreadCompleted(Object object, int iAction, int iResult) {

        }

        @Override
        public void onThreadCompletedUI() {

        }
    };

    /**
     * Null layouts are tolerated; the notice text view must exist in mRootView.
     */
    private void initNetworkErrorNoticeView(){
        int count = 0;
        DebugLog.log("show network error notice");
        if( mFileList != null )
            count = mFileList.size();
        TextView errorNoticeTextView = (TextView)mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
        errorNoticeTextView.setText(R.string.str_there_was_an_error_loading_the_current_folder);
        if( listViewLayout != null )
            listViewLayout.setVisibility(View.INVISIBLE);
        if( noticeTextViewLayout != null )
            noticeTextViewLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike the network error notice, this requires both layouts to be non-null.
     */
    private void initCancelledNoticeView(){
        int count = 0;
        DebugLog.log("show cancelled notice");
        if( mFileList != null )
            count = mFileList.size();
        TextView errorNoticeTextView = (TextView)mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
        errorNoticeTextView.setText(R.string.cancel);
        listViewLayout.setVisibility(View.INVISIBLE);
        noticeTextViewLayout.setVisibility(View.VISIBLE);
    }

    private void setFileList(ArrayList<FileItem> fileList, int iAction, final boolean isFiltered, boolean isRefresh) {

        // The list is replaced before counting. A null list counts as zero folders and zero files.
        mFileList = fileList;

        try {
            int iFolderNum = 0;
            int iFileNum = 0;
            if (mFileList != null) {
                if (mFileList.size() > 0) {
                    Iterator it = mFileList.iterator();
                    FileItem fileItem;
                    while (it.hasNext()) {
                        fileItem = (FileItem) it.next();
                        if (CommonResource.isFolderType(fileItem.getType())) {
                            iFolderNum++;
                        } else {
                            iFileNum++;
                        }
                    }
                }
            }

            updateFileListLayout(iFolderNum, iFileNum);
            // Only a positive iAction rebuilds the item views. Zero or a negative value updates
            // the count line and starts the sync.
            if (iAction > 0) {
                updateFolderView();
            }
            OfflineItemRefresh(isFiltered,isRefresh);
        } catch (Exception e) {
            DebugLog.log("Exception: " + e.toString());
        }
    }

    private void updateFileListLayout(final int folderNumber ,final int fileNumber) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // This runs later on the UI thread, and the activity may have been destroyed by
                // then.
                if (mActivity == null || mActivity.isDestroyed() == true) {
                    return;
                }

                String notice = "";
                String menu_more="";

                if (folderNumber > 0) {
                    // Plural strings are used only for counts above 1, e.g. "3 folders, 1 file".
                    // Zero counts are omitted, so an empty list leaves the notice as an empty
                    // string.
                    notice = notice + folderNumber + (folderNumber > 1 ? " " + mActivity.getResources().getString(R.string.folders) : " " + mActivity.getResources().getString(R.string.folder));
                    if (fileNumber > 0)
                        notice = notice + ", " + fileNumber + (fileNumber > 1 ? " " + mActivity.getResources().getString(R.string.files) : " " + mActivity.getResources().getString(R.string.file));
                } else {
                    if (fileNumber > 0)
                        notice = notice + fileNumber + (fileNumber > 1 ? " " + mActivity.getResources().getString(R.string.files) : " " + mActivity.getResources().getString(R.string.file));
                }

                int showFilesAmount=0;
                if(mFileList != null)
                    showFilesAmount = mFileList.size();
                // totalItem is static, so it is shared by every instance. When all items are
                // loaded, the plain summary is shown and clicks are cleared. Otherwise a partial
                // count is shown, e.g. 50 loaded of 120 gives "50/120, " followed by the "more"
                // string.
                if(totalItem <= showFilesAmount){
                    mNumberofFiles.setText(notice);
                    mNumberofFiles.setOnClickListener(null);
                    mNumberofFiles.setFocusable(false);
                }else{
                    menu_more =getString(R.string.menu_more);
                    mNumberofFiles.setText(String.valueOf(folderNumber+fileNumber)+"/"+String.valueOf(totalItem)+", "+menu_more);
                    mNumberofFiles.setFocusable(true);
                }
                mNumberofFiles.setPadding(0, 10, 0 ,  0);
            }
        });
    }

    private void updateFolderView() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (mActivity == null || mActivity.isDestroyed() == true) {
                    return;
                }

                boolean isTransferTriggerEnable = false;
                int layerNum = CommonResource.getCurrentFolderPathLinkedList().size();

                if (mServer != null) {
                    // With a server, the transfer trigger is enabled at any depth above zero.
                    // Without one, at least two path entries are needed before folders allow
                    // transfers.
                    isTransferTriggerEnable = layerNum > FIRST_LAYER_WITH_LOGIN;
                } else {
                    isTransferTriggerEnable = layerNum > SECOND_LAYER_WITH_LOGIN;
                }

                if (mFileList != null) {
                    mFileListView.dropItemList();

                    int positionIndexOfMap = 0;
                    // positionIndexOfMap must advance for every item, whatever branch it takes, so
                    // that the selection lookup stays aligned with the row index. The first
                    // addItem argument is 0 for folder-like entries and 1 for everything else.
                    for (FileItem fileItem : mFileList) {
                        String fileType = fileItem.getType();
                        boolean isMappingPosition = getSelectItemPosition(positionIndexOfMap) != null;
                        int isAsOffline = SystemConfig.getNasFileHashCode(fileItem);
                        if (CommonResource.isFolderTypeOnList(fileType)) {
                            mFileListView.addItem(0, fileItem.getName(), true, isTransferTriggerEnable, fileItem, isMappingPosition, isAsOffline);
                        } else if (fileType.equals(CommonResource.FOLDER_TYPE_QSYNC_TEAM_SUB)) {
                            mFileListView.addItem(0, fileItem.getTitle(), false, false, fileItem, isMappingPosition, isAsOffline);
                        } else if (fileType.equals(CommonResource.FOLDER_TYPE_QSYNC)) {
                            // The Qsync root always shows the fixed label "Qsync", and the team
                            // root shows a localized label. Share folders show their folder path,
                            // not the item name.
                            mFileListView.addItem(0, "Qsync", true, false, false, fileItem, isMappingPosition, isAsOffline);
                        } else if (fileType.equals(CommonResource.FOLDER_TYPE_QSYNC_TEAM)) {
                            mFileListView.addItem(0, getString(R.string.accepted_team_folder), false, false, false, fileItem, isMappingPosition, isAsOffline);
                        } else if (fileType.equals(CommonResource.FOLDER_TYPE_SHARE_FOLDER)) {
                            mFileListView.addItem(0, fileItem.getFolderPath(), true, isTransferTriggerEnable, fileItem, isMappingPosition, isAsOffline);
                        } else {
                            mFileListView.addItem(1, fileItem.getName(), true, true, fileItem, isMappingPosition, isAsOffline);
                        }
                        ++positionIndexOfMap;
                    }
                } else {
                    mFileListView.dropItemList();
                }
                // no animation for large lists
                mFileListView.notifyDataSetChanged(!(mFileList != null && mFileList.size() > 500) );

                // true maps to display mode 1 and false to 0.
                mFileListView.setDisPlayMode(mListViewType == true ? 1 : 0);
            }
        });
    }

    private void OfflineItemRefresh(boolean isFiltered,boolean isRefresh){
        String currentFolderPath = CommonResource.getCurrentFolderPath();
        String currentFolder = null;
        if (SyncFileManager.getInstance(mActivity).getLoginServer() == null) {
            // Without a login server the first path segment is stripped, so "/Public/docs/a"
            // becomes "/docs/a". A path with only one segment and no trailing slash, such as
            // "/Public", does not match and is passed on unchanged.
            currentFolder = currentFolderPath.replaceFirst("^\\/([^\\/])+\\/", "/");
        } else {
            currentFolder = currentFolderPath;
        }
        DebugLog.log("171025 - currentPath:" + currentFolder);
        // Only these two list types start a sync; any other type does nothing here. Download tasks
        // are started before the quick sync. The no-login case uses mNotLoginServer with a null
        // session.
        switch (mListType){
            case LIST_WITH_LOGIN:
                TransferManager.getInstance().startAllTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
                startQuickSync(this.getClass(), true, false, currentFolder, mFileList, false, ((IServer)mActivity).getServer(),session,isRefresh, true,isFiltered,mThreadCallback);
                break;
            case LIST_WITHOUT_LOGIN_L2:
                TransferManager.getInstance().startAllTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
                startQuickSync(this.getClass(), true, false, currentFolder, mFileList, false, mNotLoginServer,null,isRefresh, true,isFiltered,mThreadCallback);
                break;
        }
    }

    /**
     * Focus goes to whichever view mListViewType selects.
     */
    public void requestDefaultFocus() {
        if(mListViewType) {
            mListView.requestFocus();
        }
        else{
            mGridView.requestFocus();
        }
    }

    @Override
    public boolean processBackPressed() {
        // Returning true means the back press was consumed. The checks run in order: open drawers,
        // then search mode, then multi-pick, then moving up one folder.
        if(mActivity instanceof IDrawerSetInfo &&
                ((IDrawerSetInfo)mActivity).isDrawersOpen() == true){
            ((IDrawerSetInfo) mActivity).closeDrawers();
            return true;
        }
        else if (isInSearchMode()) {
            exitSearchMode();
            // mServer must be non-null here. A throwaway view tagged false is passed to
            // enterRefreshEvent to reload the list after search mode ends.
            setStoredSearchKey(mSearchKey, mServer.getUniqueID());
            View button = new View(mActivity);
            button.setTag(false);
            enterRefreshEvent.onClick(button);
        } else if(currentPickMode == PickMode.MODE_MULTI_PICK) {
            resetToSinglePickMode();
            return true;
        }else {
            resumePosition = -1;
            if (!currentPath.equals("/") && !currentPath.equals(""))
                resetToSinglePickMode();

            // The last path entry is popped, and the list is reloaded with an action chosen by
            // folder type: 1 for Qsync, 3 for a team sub folder, 0 otherwise. If no current folder
            // info exists, nothing is popped, but the press is still consumed.
            if (mLinkedCurrentFolderPath.size() > 0) {
                FolderInfo currentFolderInfo = CommonResource.getCurrentFolderInfo();
                if (currentFolderInfo != null) {
                    String type = currentFolderInfo.getFolderType();
                    refreshFlag = true;
                    if (CommonResource.FOLDER_TYPE_QSYNC.equals(type)) {
                        mLinkedCurrentFolderPath.removeLast();
                        getFileListThread(1);
                    } else if (CommonResource.FOLDER_TYPE_QSYNC_TEAM_SUB.equals(type)) {
                        mLinkedCurrentFolderPath.removeLast();
                        getFileListThread(3);
                    } else {
                        mLinkedCurrentFolderPath.removeLast();
                        getFileListThread(0);
                    }
                    CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
                }

                return true;
            } else {
                cancelOfflineRefresh();
                return false;
            }
        }

        return true;

    }

    private void showDLNAOptionMenu(){
        final ArrayAdapter<String> m_DLNAList = new ArrayAdapter<String>(mActivity, android.R.layout.select_dialog_item);
        m_DLNAList.add(getResources().getString(R.string.str_dialog_photo_file));
        m_DLNAList.add(getResources().getString(R.string.str_dialog_audio_file));
        m_DLNAList.add(getResources().getString(R.string.str_dialog_video_file));
        m_DLNAList.add(getResources().getString(R.string.str_dialog_dlna_control));

        AlertDialog.Builder m_DLNAMenu = new AlertDialog.Builder(mActivity);
        m_DLNAMenu.setTitle(getString(R.string.str_dialog_title_dlna));
        m_DLNAMenu.setAdapter(m_DLNAList, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                ArrayList<FileItem> filteredList = new ArrayList<FileItem>();
                QCL_Server mServer = ((IServer)mActivity).getServer();
                Intent intent = new Intent(mActivity, MultiMediaDeviceActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("MultiMediaDeviceType", "DLNA");
                intent.putExtras(bundle);
                intent.putExtra("server" , mServer);
                // which follows the adapter order: 0 photo, 1 audio, 2 video, 3 DLNA control. The
                // file list is handed over through a static setter, not the intent. The control
                // entry passes the empty list.
                switch ( which )
                {

                    case 0: // Photo
                        filteredList = ListController.getMediaFileList(mFileList, CommonResource.PHOTO_TYPE);
                        if(filteredList.size() > 0) {
                            MultiMediaDeviceActivity.setFileList(filteredList);
                            startActivity(intent);
                        }
                        else{
                            new AlertDialog.Builder(mActivity).setCancelable(false)
                                    .setTitle(R.string.warning).setMessage(R.string.str_no_file_to_play)
                                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface d, int w)
                                        {
                                            d.dismiss();
                                        }
                                    }).create().show();
                        }
                        break;

                    case 1: // Audio
                        filteredList = ListController.getMediaFileList(mFileList, CommonResource.AUDIO_TYPE);
                        if(filteredList.size() > 0) {
                            MultiMediaDeviceActivity.setFileList(filteredList);
                            startActivity(intent);
                        }else{
                            new AlertDialog.Builder(mActivity).setCancelable(false)
                                    .setTitle(R.string.warning).setMessage(R.string.str_no_file_to_play)
                                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface d, int w)
                                        {
                                            d.dismiss();
                                        }
                                    }).create().show();
                        }
                        break;

                    case 2: // Video
                        filteredList = ListController.getMediaFileList(mFileList, CommonResource.VIDEO_TYPE);
                        if(filteredList.size() > 0){
                            MultiMediaDeviceActivity.setFileList(filteredList);
                            startActivity(intent);
                        }else {
                            new AlertDialog.Builder(mActivity).setCancelable(false)
                                    .setTitle(R.string.warning).setMessage(R.string.str_no_file_to_play)
                                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface d, int w)
                                        {
                                            d.dismiss();
                                        }
                                    }).create().show();
                        }
                        break;

                    case 3:
                        MultiMediaDeviceActivity.setFileList(filteredList);
                        startActivity(intent);
                        break;
                }

                dialog.dismiss();
            }
        });
        AlertDialog m_Dialog = m_DLNAMenu.create();
        m_Dialog.show();
    }

    /**
     * This only stores the flag; no view is changed here.
     */
    public void ShowHideUpperMenu(int showFlag)
    {
        showUpperMenu = showFlag;
    }

    private void showMultiSelectMode(boolean forceSelect) {
        // Pull-to-refresh is disabled during multi-select and re-enabled in showSingleSelectMode.
        mRefreshListLayout.setEnabled(false);

        if( mFileListView != null ) {
            mFileListView.setActionMode( true );

        }
        RelativeLayout filterLayout = (RelativeLayout)mRootView.findViewById(R.id.filterLayout);
        filterLayout.setVisibility(View.GONE);
        ShowHideUpperMenu(View.GONE);
        mActionMode = ((QBU_Toolbar) mActivity).startSupportActionMode(mActionModeCallback);
        // forceSelect starts the count at 1 rather than 0.
        selectCountChanged(forceSelect?1:0);
    }

    //recover to Single Pick Mode
    private void showSingleSelectMode() {
        mRefreshListLayout.setEnabled(true);
        //clean Select Item Position Information in MultiSelect Mode
        cleanSelectItemPosition();
        cleanItemAsOfflinePosition();
        mIsSelectAll = false;

        // The adapter leaves action mode before the toolbar action mode is finished.
        if (mActionMode != null) {
            mActionMode.invalidate();
            mActionMode.setTitle(null);
            mFileListView.setActionMode(false);
            mActionMode.finish();
        }

        try {
            if (mListView == null) {
                mListView = ((ListView) mRootView.findViewById(R.id.MediaCenterListView));
            }
            mListView.setLongClickable(true);
            mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            // Setting the same adapter again makes the view rebuild its rows after the choice mode
            // change.
            mListView.setAdapter(mListView.getAdapter());
            mListView.setOnItemClickListener(singleEvent);
            mListView.setOnItemSelectedListener(itemListOnItemSelected);
            mListView.setItemsCanFocus(true);

            if (mGridView == null) {
                mGridView = ((GridView) mRootView.findViewById(R.id.MediaCenterGridView));
            }
            mGridView.setLongClickable(true);
            mGridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
            mGridView.setAdapter(mGridView.getAdapter());
            mGridView.setOnItemClickListener(singleEvent);
            mGridView.setOnItemSelectedListener(itemListOnItemSelected);

            if (!currentPath.equals("/") && !currentPath.equals(""))
            {
            }
            ShowHideUpperMenu(View.GONE);
        } catch(Exception e){
            DebugLog.log(e);
        }
    }

    private void pickModeClickProcess(boolean isActionMode , boolean forceSelect){

        // With an empty or null list, the pick mode is not toggled.
        if(mFileList == null || mFileList.size() < 1 )
            return ;

        switch (currentPickMode){
            case MODE_SINGLE_PICK:
                currentPickMode = PickMode.MODE_MULTI_PICK;
                showMultiSelectMode(forceSelect);
                break;

            case MODE_MULTI_PICK:
                currentPickMode = PickMode.MODE_SINGLE_PICK;
                showSingleSelectMode();
                break;
        }

        // imm must be set before this point. The keyboard of the filter box is hidden after every
        // mode switch.
        if(imm.isActive()) {
            EditText mEditText = (EditText) mRootView.findViewById(R.id.filter_edit);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
    }

    private void resetToSinglePickMode(){

        // This does nothing until the list view exists and the list has items, so the pick mode
        // stays unchanged.
        if(mListView == null) return ;

        if(mFileList == null || mFileList.size() < 1 )
            return ;

        currentPickMode = PickMode.MODE_SINGLE_PICK;
        showSingleSelectMode();
    }

    private void updateUpperMenuStatus()
    {
        // This toggles between VISIBLE and GONE. Any other stored value becomes VISIBLE.
        if(showUpperMenu == View.VISIBLE)
            showUpperMenu = View.GONE;
        else
            showUpperMenu = View.VISIBLE;
        ShowHideUpperMenu(showUpperMenu);
    }

}
