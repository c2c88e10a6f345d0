package com.zendavel.qsyncpro.nasfilelist;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.component.FolderInfo;
import com.zendavel.qsyncpro.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.lanmetro.debugtools.DebugLog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;

public class NasFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener{
    public static int showCount = 500;
    public static int showStart = 0;
    public static int totalItem = 0;
    public Handler serverRequestFailedHandler;
    private View.OnClickListener moreEvent;
    private ListController.OnFileListInFolderErrorListener mOnFileListInFolderErrorListener;
    private TextView mNumberofFiles = null;
    private LinkedList<FolderInfo> mLinkedCurrentFolderPath = new LinkedList<FolderInfo>();
    private int mFileCount = 0;

    //---Code for multiple check items---
    private class MultiEventThread extends Thread implements IThreadCallback {
        private String originaCompressFilename;
        private int mAction = 0;
        /**
         * Captured once, when the thread object is created, so selection changes made after that
         * are not seen by run().
         */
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
            // Hashtable key order is unspecified, so originalName comes from whichever selected
            // key is visited first, not necessarily the topmost row.
            for( Integer key : checkList.keySet() ){
                try{
                    if( checkList.get(key) ){
                        name.add(mFileList.get(key).getName());
                        typeList.add(mFileList.get(key).getType());
                        items.add(mFileList.get(key));
                        if( originalName.equals("") ){
                            originalName = mFileList.get(key).getName();
                        }
                        // A null or empty search path means the item is in the folder being shown.
                        // The paths list stays index-aligned with name, typeList and items.
                        if( mFileList.get(key).getSearchPath() == null || mFileList.get(key).getSearchPath().equals("")){
                            paths.add(CommonResource.getCurrentFolderPath());
                        } else {
                            paths.add(mFileList.get(key).getSearchPath());
                        }

                        // The size string is parsed here, after all four lists were appended. A
                        // bad value throws, so the item stays selected but is left out of
                        // totalSize and the action 3 checks.
                        totalSize += Long.valueOf(mFileList.get(key).getSize());
                        // Action 3 stops when free space is short or a file exceeds the size limit
                        if( mAction == 3 ) {
                            // totalSize is cumulative, so free space is checked against everything
                            // selected so far. Returning here skips onThreadCompleted, so
                            // mUiRunnable never runs.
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
                    // The runnable may run after the activity has been destroyed, so the dialog is
                    // not touched then.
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
            // result, action and status are ignored; mUiRunnable reads the fields collected in
            // run().
            mActivity.runOnUiThread( mUiRunnable );
        }
    }
    //---Code for multiple check items---

    //---Code for firmware check---
    public interface FinishFirmwareCheckListener {
        public void didFinishFirmwareCheck(HashMap<String, String> firmwareCheckSipResultMap);
    }

    public interface doBackgroundOperation {
        void invoke();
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
            // Clearing the listener while loading keeps a second tap from starting another fetch.
            mNumberofFiles.setText(getString(R.string.loading));
            mNumberofFiles.setOnClickListener(null);
            mNumberofFiles.setFocusable(false);
        }

        @Override
        protected ArrayList<FileItem> doInBackground(String... params) {
            // With no folder path there is nothing to fetch, and a null list is returned.
            if( mLinkedCurrentFolderPath.size() > 0 ){
                int fileSortingType = mActivity.getSharedPreferences("qsync_preferences", mActivity.MODE_PRIVATE).getInt("file_list_sorting_type", 0);
                int fileSortingDirection = mActivity.getSharedPreferences("qsync_preferences", mActivity.MODE_PRIVATE).getInt("file_list_sorting_direction", 0);
                long time[] = new long[1];
                mTaskFileList = ListController.getFileListInFolder( mActivity, session, mCurrentPath, CommonResource.getCurrentFolderDisplayPath(), mStart, mCount, time, serverRequestFailedHandler, true, fileSortingType, fileSortingDirection,mOnFileListInFolderErrorListener,null);
                int taskFileCount =  mTaskFileList.size();
                int fileCount = mFileList.size();
                ArrayList<FileItem> needDeleteFileItems = new ArrayList<>();
                // Entries whose names are already loaded are dropped, so overlapping pages do not
                // add duplicates. The cost is taskFileCount times fileCount name comparisons.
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
                        // fileTotalCount is the number of new entries only, not the list size.
                        setFileList(mFileList,fileTotalCount,true,false,false);
                    }
                }
            }
            return mTaskFileList;
        }

        @Override
        protected void onPostExecute(ArrayList<FileItem> result) {
            super.onPostExecute(result);
            // The user may have left the folder while loading, so a stale result is dropped.
            if( !mCurrentPath.equals(CommonResource.getCurrentFolderPath())){
                return;
            }

            // If no new entries arrived, the folder and file counts are recomputed from the
            // existing list to refresh the layout.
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
            // Restores the "more" label. For example, showStart 0, showCount 500 and totalItem
            // 1200 give "500/1200" followed by the more text.
            mNumberofFiles.setText(String.valueOf(showStart+showCount) + "/" + String.valueOf(totalItem) + ", " + getString(R.string.menu_more));
            mNumberofFiles.setOnClickListener(moreEvent);
            mNumberofFiles.setFocusable(true);
        }
    }
    //---Code for BackgroundGetMoreFileTask
}
