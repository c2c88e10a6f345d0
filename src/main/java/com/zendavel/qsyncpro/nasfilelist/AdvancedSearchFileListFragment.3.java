package com.zendavel.qsyncpro.nasfilelist;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.ConfigDebugToast;
import com.zendavel.qsyncpro.common.DynamicPermissionManager;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.common.component.FolderInfo;
import com.zendavel.qsyncpro.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsyncpro.controller.FileController;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.mediaplayer.PhotoPlayerActivity;
import com.zendavel.qsyncpro.mediaplayer.VideoPlayerActivity;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.SyncProcessHelper;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

public class AdvancedSearchFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener {
    /**
     * These are static, so paging and resume state are shared by every instance and survive
     * recreation of the fragment.
     */
    public  static int    showStart                  = 0;
    public  static int    showCount                  = 500;
    private static boolean          FilterList              = false;
    private LinkedList<FolderInfo>  mLinkedCurrentFolderPath = new LinkedList<FolderInfo>();
    public  BackgroundOperationTask mBackgroundTask          = null;
    private ChromeCastManager       mCastManager             = null;
    /**
     * -1 means no position to restore.
     */
    public  static int resumePosition = -1;
    protected boolean               mConnectCastManually    = false;

    boolean downloadFlag = false;
    File downloadFile = null;
    private Thread openThread;
    private Dialog dialog;

    private ProgressBar progress;
    private ImageView fileIcon;
    private TextView fileName;
    private Button cancelBtn;
    private FileItem currentFile;
    AdapterView.OnItemClickListener singleEvent = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int index, long id) {
            ShowHideUpperMene(View.GONE);
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View reading_progressbar = inflater.inflate(R.layout.hd_reading_progressbar, null);
            dialog = new Dialog(mActivity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(reading_progressbar);
            fileIcon = (ImageView)dialog.findViewById(R.id.read_file_icon);
            fileName = (TextView)dialog.findViewById(R.id.read_file_name);
            progress = (ProgressBar)dialog.findViewById(R.id.read_file_progress);
            cancelBtn = (Button)dialog.findViewById(R.id.read_btn_cancel);
            progress.setMax(100);

            // Cancelling clears the loading state, interrupts the worker and deletes the temp file
            // named after currentFile, so a partial download is not left behind.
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

            // Header rows (such as a pull-to-refresh view) shift adapter indexes, so they are
            // subtracted to index mFileList. With one header, index 3 maps to mFileList.get(2).
            int position = index - mListView.getHeaderViewsCount();
            if (mFileList != null && position < mFileList.size()) {
                DebugLog.log("index: "+index);
                FileItem fileItem = mFileList.get(position);
                DebugLog.log("fileItem.getName(): "+fileItem.getName());
                if (fileItem != null) {
                    if(!fileItem.isFolderType()) {
                        // Permission is sampled before the request. Only a grant that was missing
                        // at click time replays the click from the callback; otherwise the click
                        // continues below.
                        final boolean hasStoragePermission = DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);
                        DynamicPermissionManager.getInstance().checkAllStoragePermission(mActivity, 200, new QBU_DynamicPermissionCallback() {
                            @Override
                            public void onPermissionsGranted() {
                                // Permission was already held, so the current click goes on past
                                // the check below and nothing must be replayed here.
                                if(hasStoragePermission == true) {

                                } else {
                                    // Permission was just granted: retry the click
                                    singleEvent.onItemClick(null, null, index, 0);
                                    SyncFileManager.getInstance(mActivity).prepareFileObserverThread("AdvancedSearchFileListFragment@1");
                                }
                            }

                            @Override
                            public void onPermissionsDenied(ArrayList<Integer> deniedActionIdList) {
                                Toast.makeText(mActivity, AdvancedSearchFileListFragment.this.getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_LONG).show();
                                return;
                            }
                        });
                        // Without permission this click stops here. The grant callback replays it
                        // through singleEvent.
                        if(hasStoragePermission == false) {
                            return;
                        }
                    }
                    // The worker thread reads currentFile when it runs, not when it is built, so
                    // later reassignments of currentFile change what it opens.
                    currentFile = fileItem;
                    //Open file according to item type
                    openThread = new Thread(new Runnable(){
                        public void run(){
                            QCL_Server qnapServer = session.getServer();
                            // The flag is read once, at the start. The cancel button clears it, so
                            // a cancelled open only resets state and closes the dialog.
                            if(downloadFlag)
                            {
                                updateProgress();
                                // A copy already recorded in the offline database is opened from
                                // its local download path instead of being fetched from the NAS
                                // again.
                                if (OfflineFileInfoDatabaseManager.getInstance().queryFileExist(qnapServer.getUniqueID(), qnapServer.getNASUid(), qnapServer.getNasUserId(), currentFile.getTargetPath(), currentFile.getName())) {
                                    FileItem fileItem = SyncProcessHelper.getInstance(mActivity).getOfflineFileInfo(currentFile.getTargetPath(),currentFile.getName(),qnapServer);
                                    downloadFile =  new File(fileItem.getDownloadDestPath(),fileItem.getName());
                                } else {
                                    downloadFile =  ListController.downloadFilefromServer(mActivity, session, currentFile);
                                }
                                // A null file means the download did not produce a result. The
                                // dialog closes without opening anything.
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
                    // In ACTION_GET_CONTENT mode, media and documents always go through
                    // download-and-open, skipping the streaming and player branches below.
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
                            // Drops as many leading characters as the search root is long, leaving
                            // the part below it. For example, "/Public/a/b" with root "/Public"
                            // becomes "/a/b".
                            int forceCorrect =  advanceSearchFinalPath.indexOf(currentSearchFolderPath);
                            if(forceCorrect >= 0) {
                                StringBuilder sb = new StringBuilder(advanceSearchFinalPath);
                                sb.replace(0, currentSearchFolderPath.length(), "");
                                advanceSearchFinalPath = sb.toString();
                            }

                            if(SyncUtils.isStringNotEmpty(advanceSearchFinalPath)) {
                                // A leading "/" makes split() return an empty first element. So
                                // "/a/b" yields "", "a" and "b", which are added as "/", "/a" and
                                // "/b".
                                String[] folderPathSplit = advanceSearchFinalPath.split("/");
                                for(int i = 0; i < folderPathSplit.length; i++) {
                                    mLinkedCurrentFolderPath.add(new FolderInfo("/"+ folderPathSplit[i], "/" + folderPathSplit[i], CommonResource.FOLDER_TYPE));
                                }
                            }
                        }
                        // The clicked folder itself is always appended last, even when the
                        // computed path was null or empty.
                        mLinkedCurrentFolderPath.add(new FolderInfo("/"+ fileItem.getName(), "/" + fileItem.getName(), CommonResource.FOLDER_TYPE));
                        CommonResource.setCurrentSearchFolderPath(mLinkedCurrentFolderPath);

                        // Entering a folder restarts paging at the first 500 items and forgets the
                        // scroll position.
                        CommonResource.setAdvancedSearchLocation(CommonResource.getCurrentSearchFolderPath());
                        showStart = 0;
                        showCount = 500;
                        resumePosition = -1;
                        // The previous listing task is cancelled so its result cannot overwrite
                        // the new folder's list.
                        if (mBackgroundTask != null) {
                            mBackgroundTask.cancel(true);
                            mBackgroundTask = null;
                        }
                        FilterList = false;
                        new BackgroundOperationTask(CommonResource.getCurrentSearchFolderPath(),null).execute("doListItemsInCurrentPath");

                    } else if (fileItem.getType().equals(CommonResource.AUDIO_TYPE) && (Build.VERSION.SDK_INT > 10 || session.getSSL().equals("https://") == false)) {
                        if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                            Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (CommonResource.checkFileSupportStreaming(fileItem) == true) {
                            // With manual casting chosen but no cast session yet, playback waits
                            // on the cast dialog. currentFile holds the item to play afterwards.
                            if (mConnectCastManually == true && mCastManager.isApplicationConnected() == false) {
                                currentFile = fileItem;
                                showWaitCastProcessDlg(CommonResource.AUDIO_TYPE);
                                return;
                            } else {
                                gotoAudioPlayer();
                            }
                        } else {
                            streamingAudioWithOtherApps();
                        }
                    } else if (fileItem.getType().equals(CommonResource.PHOTO_TYPE)) {
                        if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                            Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The player gets every photo in the current list, so it can page beyond
                        // the tapped one.
                        ArrayList<FileItem> photoList = ListController.getPhotoList(mFileList);
                        PhotoPlayerActivity.setPhotoList(photoList, fileItem);
                        QCL_Server qnapServer = ((IServer) mActivity).getServer();
                        // The server from the hosting activity is preferred, then the session's.
                        // The uid stays empty if neither is available.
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

                        // Firmware older than 3.8.0 is not used for streaming. The user is offered
                        // download-and-open instead.
                        if (!QCL_FirmwareParserUtil.validNASFWversion("3.8.0", session.getFirmwareVersion())) {

                            showConfirmDownloadAndOpenDialog();

                            return;
                        } else {
                            // The download URL is turned into a viewer URL, which the player
                            // streams from.
                            String videoPath = fileItem.getPath().replace("func=download", "func=get_viewer");
                            fileItem.setHttpPath(videoPath);
                            DebugLog.log("videoPath: " + videoPath);
                            VideoPlayerActivity.setVideoFile(fileItem, session);

                            if (CommonResource.checkFileSupportStreaming(fileItem) == true) {
                                try {
                                    Intent intent = new Intent();
                                    String transcodePath = CommonResource.getTranscodingFilePath(fileItem, SystemConfig.VIDEO_QUALITY_RULE);
                                    Uri videoUri = Uri.parse(transcodePath);
                                    // currentFile is the same item as fileItem here, because both
                                    // were assigned before branching.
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
                                    // A missing video player is detected only by this message
                                    // text. Other failures are just logged.
                                    if(e.getMessage() != null && e.getMessage().contains("No Activity found to handle Intent")) {
                                        Toast.makeText(mActivity, getString(R.string.str_please_check_you_have_appropriate_video_player), Toast.LENGTH_LONG).show();
                                    }
                                    DebugLog.logE("error: " + e.getMessage());
                                }
                            } else {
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
                        if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                            Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Unknown types are always downloaded first, so free space and the size
                        // limit are checked before the thread starts.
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

    public Handler serverRequestFailedHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // message.obj must be an Exception or null. Nothing is shown when it is null or has no
            // message.
            Exception e = (Exception) message.obj;
            if (e != null) {
                if (e.getMessage() != null) {
                    String errorMessage = getString(R.string.error_generic) + e.getMessage();

                    // An optional "response" string in the message data is appended to the text,
                    // when present.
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
     * Shows only a fixed "file exists" toast. The message contents are ignored.
     */
    public Handler pathExistsHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            Toast.makeText(mActivity, getString(R.string.str_file_exists), Toast.LENGTH_LONG).show();
        }
    };
    private Handler progressHandler = new Handler();

    private AbsListView.OnScrollListener scrollEvent = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalVisibleItemCount) {
            // resumePosition is one past the first visible row, or -1 at the top. For example,
            // first visible row 10 stores 11.
            if (firstVisibleItem > 0) {
                resumePosition = firstVisibleItem + 1;
            } else {
                resumePosition = -1;
            }
        }
    };

    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // A long press first switches the list into selection mode, then toggles this row as
            // if it were tapped. Returning true consumes the event so the normal click listener
            // does not also fire.
            mOnItemLongClickListener.onItemLongClick(0, null);
            onUpdateItemCheckedStatusEvent.onItemClick(parent, view, position, id);
            return true;
        }
    };
}
