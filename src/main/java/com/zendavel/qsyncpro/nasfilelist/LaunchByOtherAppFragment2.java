/*
 * Shows a browser of NAS folders so the user can pick a save folder, or a file when the caller
 * allows it, and reports the choice through a callback. FolderScanner does the navigation and
 * returns each folder's entries to mIFolderScannerListener. The listener hands them to a
 * QueryFileList thread, which rebuilds mFileList and the list view on the UI thread. Clicking a
 * folder stores its path and enables Save, clicking a file returns a copy of its FileItem, and
 * both then pop the parent's back stack. setParam must run before the fragment starts, because
 * init reads the server id and the file-selection flag.
 */
package com.zendavel.qsyncpro.nasfilelist;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.lanmetro.base.ui.activity.fragment.QBU_ParentFragment;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;
import org.talraren.filemanager.IconifiedText;

public class LaunchByOtherAppFragment2 extends BaseFileListFragment {
    /**
     * Created only in init() when at least one folder sync pair exists, so every user checks for
     * null: back press, refresh and onDestroy.
     */
    private FolderScanner mFolderScanner = null;
    /**
     * Makes sure init() runs only on the first onStart, so the buttons and scanner are not rebuilt
     * when the fragment starts again.
     */
    private boolean mInit = false;
    private String mServerUniqueId = "";
    private SwipeRefreshLayout mRefreshListLayout = null;
    /**
     * Holds the latest list-building thread, which each new scan result replaces after
     * interrupting the old one.
     */
    private QueryFileList mQueryFileList;
    /**
     * Holds the last clicked folder and is what Save reports; it stays empty until a folder is
     * clicked.
     */
    private String mCurrentPath = "";
    private LaunchByOtherAppFragment.ISelectFolderCallback selectFolderCallback;
    private TextView mSaveButton;
    private TextView mCancelButton;
    /**
     * Hides the bottom detail layout and decides whether file rows are passed to addItem as
     * selectable; folder rows are always passed true.
     */
    private boolean isCanSelectFile = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for later use by init(), the preferences lookup and the QueryFileList thread, which
        // posts back through it.
        mActivity = getActivity();
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.appName);
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        mRootView = rootView;
        mRefreshListLayout = rootView.findViewById(R.id.refresh_swipe_refresh_layout);
        if(mRefreshListLayout != null){
            mRefreshListLayout.setOnRefreshListener(mOnRefreshListListener);
        }
        View detailLayout = rootView.findViewById(R.id.qbu_bottom_file_detail_layout);
        // isCanSelectFile is read here, so it only has an effect if setParam was called before the
        // view was built.
        if(detailLayout != null && isCanSelectFile){
            detailLayout.setVisibility(View.GONE);
        }
        return super.init(rootView);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart can run many times over the fragment's life; only the first call builds the UI
        // state.
        if(!mInit){
            init();
            mInit = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the scanner and drops the list; QueryFileList's posted runnable checks
        // mFileList for null so it does nothing after this.
        if( mFolderScanner != null){
            mFolderScanner.release();
            mFolderScanner = null;
        }
        if(mFileList != null){
            mFileList.clear();
            mFileList = null;
        }
    }
    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_launch_by_other_app2;
    }

    @Override
    protected String getFragmentUniqueID() {
        return "LaunchByOtherAppFragment2";
    }

    /**
     * Must be called before the fragment starts, since init(ViewGroup) and init() both read these
     * values.
     */
    void setParam(String server_uniqueId, boolean isCanSelectFile, LaunchByOtherAppFragment.ISelectFolderCallback selectFolderCallback){
        mServerUniqueId = server_uniqueId;
        this.isCanSelectFile = isCanSelectFile;
        this.selectFolderCallback = selectFolderCallback;
    }

    private void init(){
        // Hides the path bar and shows the Save/Cancel group, which is the only way out besides
        // back.
        mRootView.findViewById(R.id.PathhorizontalScrollView).setVisibility(View.GONE);
        mRootView.findViewById(R.id.button_group).setVisibility(View.VISIBLE);

        mSaveButton = mRootView.findViewById(R.id.save_button);
        // Save stays disabled until onClickFolder receives a non-empty path.
        mSaveButton.setEnabled(false);
        setBtnColor(mSaveButton,false);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectFolderCallback != null){
                    // The back stack is popped only when the parent is a QBU_ParentFragment;
                    // otherwise this fragment stays on screen after reporting.
                    selectFolderCallback.onSelectFolder(mCurrentPath);
                    if(getParentFragment() instanceof QBU_ParentFragment) {
                        ((QBU_ParentFragment)getParentFragment()).getChildFragmentManager().popBackStack();
                    }
                }
            }
        });
        mCancelButton = mRootView.findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getParentFragment() instanceof QBU_ParentFragment) {
                    ((QBU_ParentFragment)getParentFragment()).getChildFragmentManager().popBackStack();
                }
            }
        });
        // The pair count uses the server id stored in preferences, not mServerUniqueId. With zero
        // pairs the method returns early, so the buttons work but there is no scanner and the list
        // is never wired.
        String server_uniqueid = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE)
                .getString("folder_sync_server_uniqueid", "");
        int folderPairCount = FolderSyncPairManager.getInstance(mActivity).getPairFolderInfoList(server_uniqueid).size();
        if(folderPairCount == 0) {
            return;
        }

        if( mFolderScanner == null ) {
            // new Handler() binds to the looper of the calling thread, here the UI thread inside
            // onStart. The scanner is sorted with (0, 0), rooted at "" and opened at the root.
            mFolderScanner = new FolderScanner(mRootView, mActivity, mServerUniqueId, new Handler(), mIFolderScannerListener);
            mFolderScanner.setSortList(0, 0);
            mFolderScanner.setRootFolder("");
            mFolderScanner.gotoPath("", "", "", "");
        }
        initFolderView(mRootView);
        if(mFileListView != null) {
            setDetailInfoType(FileDetailsController.TYPE_NAS_FILE_LIST);

            // A single tap goes to the scanner's handler; long press and multi-select are turned
            // off by passing null.
            setOnItemClickCallbackListener(mFolderScanner.singleEvent);
            setOnItemLongClickCallbackListener(null);
            setOnItemClickInMultipleModeCallbackListener(null);
        }
        setFileDetailType(FileDetailsController.TYPE_FOLDER_SYNC);
    }

    private void setBtnColor(TextView button, boolean enable){
        if(button == null){
            return;
        }
        if(enable){
            button.setTextColor(getResources().getColor(R.color.qbu_ActionBarColor));
        }else{
            button.setTextColor(getResources().getColor(R.color.progressbar_background_color));
        }
    }

    @Override
    public boolean processBackPressed() {
        // Without a scanner, returns false so normal back handling applies; otherwise the scanner
        // decides, for example whether to go up a folder.
        if (mFolderScanner == null) {
            return false;
        }
        return mFolderScanner.onBackKeyPressed();
    }


    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            // Stops the spinner at once, then takes the same path as a refresh click, with a null
            // view.
            mRefreshListLayout.setRefreshing(false);
            enterRefreshEvent.onClick(null);
        }

    };

    private View.OnClickListener enterRefreshEvent = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            // The scanner is not created when no folder pair exists
            if( mFolderScanner != null ) {
                mFolderScanner.refreshList();
            }
        }

    };

    private FolderScanner.IFolderScannerListener mIFolderScannerListener = new FolderScanner.IFolderScannerListener(){
        @Override
        public void onFolderScanResult(ArrayList<IconifiedText> directoryEntries, String resultOfFolderAndFile) {
            // Only the newest scan result may fill the list. Interrupting the old thread sets its
            // flag, so a posted loop that is still running stops adding rows.
            if (mQueryFileList != null) {
                if (mQueryFileList.isAlive()) {
                    mQueryFileList.interrupt();
                }
                mQueryFileList = null;
            }
            mQueryFileList = new QueryFileList(directoryEntries, resultOfFolderAndFile);
            mQueryFileList.start();
        }

        @Override
        public void notifyDataSetChanged() {
        }

        @Override
        public void onMultiDeleteFile(ArrayList<Integer> fileList) {
        }

        @Override
        public void onMultiMoveFile(ArrayList<Integer> fileList) {
        }

        @Override
        public void onSelectAll(boolean isSelect) {
        }

        @Override
        public void onSelectFile(ArrayList<Integer> fileList) {
        }

        @Override
        public void onSetListChoiceMode(int mode) {
        }

        @Override
        public void onShowFab(boolean isShow) {
        }

        @Override
        public void onClickFolder(String path) {
            mCurrentPath = path;
            // The root path "" disables Save and any deeper path such as "/Backup/" enables it, so
            // the root itself can never be chosen.
            boolean enable = !path.isEmpty();
            mSaveButton.setEnabled(enable);
            setBtnColor(mSaveButton,enable);

        }

        @Override
        public void onClickFile(ArrayList<Integer> fileList) {
            // Continues only when exactly one position is given; a null, empty or multi-item list
            // is ignored.
            if( fileList == null || fileList.size() == 0 || fileList.size() != 1) {
                return;
            }
            int itemPosition = fileList.get(0);
            // The position indexes mFileList, which QueryFileList fills in the same order as the
            // list view rows.
            FileItem fileItem = mFileList.get(itemPosition);
            if(selectFolderCallback != null){
                // Hands over a copy, so the callback's item is not the one that the next rebuild
                // clears from mFileList.
                selectFolderCallback.onSelectFile(new FileItem(fileItem));
                if(getParentFragment() instanceof QBU_ParentFragment) {
                    ((QBU_ParentFragment)getParentFragment()).getChildFragmentManager().popBackStack();
                }
            }
        }

        @Override
        public void onRefreshBreadcrumbs(int action, String path) {
        }

    };

    @Override
    protected void onListNotifyDataSetChanged() {
    }

    @Override
    protected void onListNotifyChanged(boolean isInMultipleMode) {
    }

    /**
     * Its run() only posts one runnable to the UI thread, where all list and view changes happen;
     * mResult is cancelled on interrupt.
     */
    private class QueryFileList extends Thread {
        private ArrayList<IconifiedText> mDirectoryEntries = null;
        private String mResultOfFolderAndFile = null;
        private boolean mIsInterrupted = false;
        private QBW_CommandResultController mResult = null;

        public QueryFileList(ArrayList<IconifiedText> directoryEntries, String resultOfFolderAndFile) {
            mResult = new QBW_CommandResultController();
            setName("QueryFileList");
            this.mDirectoryEntries = directoryEntries;
            this.mResultOfFolderAndFile = resultOfFolderAndFile;
        }

        @Override
        public void run() {
            super.run();
            mActivity.runOnUiThread( new Runnable() {
                public void run() {
                    // The activity or this fragment (onDestroy drops mFileList) can be destroyed
                    // between posting and running; touching its views then is skipped.
                    if (mActivity == null || mActivity.isDestroyed() || mFileList == null){
                        return;
                    }

                    // When the entries are null the old rows remain, but the adapter is still
                    // notified and the display mode is still set.
                    if (mDirectoryEntries != null) {
                        // View rows and mFileList are cleared together so that row positions and
                        // list indexes stay aligned for onClickFile.
                        mFileListView.dropItemList();
                        mFileList.clear();
                        int index =0;
                        for (IconifiedText currentFile : mDirectoryEntries) {
                            if (mIsInterrupted){
                                break;
                            }
                            FileItem fileItem;
                            String iconType = "";
                            String path;
                            boolean bIsDirectory = currentFile.isDirectory();
                            path = currentFile.getPath();

                            if(bIsDirectory){
                                // Directory paths are normalised by SyncUtils.formatDir before
                                // being used for lookups and stored on the item.
                                path = SyncUtils.formatDir(path);
                            }

                            if (bIsDirectory){
                                iconType = CommonResource.FOLDER_TYPE;
                            }

                            DebugLog.log("FolderSync: getText:"+ currentFile.getText()+", isDirectory:"+bIsDirectory);
                            // The remote dir is looked up by the folder part of the path; for
                            // "/a/b/c.txt", FilenameUtils.getFullPath gives "/a/b/".
                            fileItem = FileItem.newFileItem(bIsDirectory, path, FolderSyncPairManager.getInstance(mActivity).getFolderSyncRemoteDir(mServerUniqueId, FilenameUtils.getFullPath(path)));

                            fileItem.setType(iconType);
                            fileItem.setPath(path);
                            fileItem.setTime(currentFile.getTime());
                            fileItem.setServerUniqueId(mServerUniqueId);
                            mFileList.add(fileItem);
                            // index is this row's position, so a position that was selected before
                            // the rebuild is shown checked again.
                            boolean isChecked = getSelectItemPosition(index) != null;

                            int cacheStatus = SystemConfig.getNasFileHashCode(fileItem);
                            // Folders get row type 0 and size "0", with their display text as the
                            // folder path; files get type 1 and the entry's info string as their
                            // size.
                            if (bIsDirectory) {
                                fileItem.setFolderPath(currentFile.getText());
                                fileItem.setSize("0");
                                mFileListView.addItem(0, currentFile.getText(), true, false, fileItem, isChecked, cacheStatus);

                            } else {
                                fileItem.setSize(currentFile.getInfo());
                                mFileListView.addItem(1, currentFile.getText(), isCanSelectFile, false, fileItem, isChecked, cacheStatus);
                            }
                            index++;
                        }
                    }
                    mFileListView.notifyDataSetChanged();
                    mFileListView.setDisPlayMode(1);
                }
            });
        }

        /**
         * Sets mIsInterrupted and cancels mResult; the flag is the only thing the posted loop
         * checks, so the interrupt has an effect only there.
         */
        public void interrupt() {
            super.interrupt();
            mIsInterrupted = true;
            mResult.cancel();
        }

    }
}
