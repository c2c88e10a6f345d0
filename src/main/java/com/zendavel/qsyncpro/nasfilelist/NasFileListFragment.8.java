package com.zendavel.qsyncpro.nasfilelist;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.ConfigDebugToast;
import com.zendavel.qsyncpro.common.backgroundtask.impl.BackgroundVideoTranscodeTask;
import com.zendavel.qsyncpro.common.component.FolderInfo;
import com.zendavel.qsyncpro.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsyncpro.common.util.NotificationUtil;
import com.zendavel.qsyncpro.commonModule.CommonDrawerActivity;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.mediaplayer.AudioPlayerActivity;
import com.zendavel.qsyncpro.mediaplayer.PhotoPlayerActivity;
import com.zendavel.qsyncpro.multimediadevicelist.MultiMediaDeviceActivity;
import com.zendavel.qsyncpro.multizone.MultiZoneUtil;
import com.zendavel.qsyncpro.operation.OperationTaskInitInfo;
import com.zendavel.qsyncpro.teamfolder.TeamFolderOperationAsyncTask;
import com.zendavel.qsyncpro.teamfolder.TeamFolderOperationTaskCallback;
import com.zendavel.qsyncpro.teamfolder.TeamFolderOperationTaskDefineValue;
import com.zendavel.qsyncpro.teamfolder.TeamFolderOperationTaskParam;
import com.zendavel.qsyncpro.teamfolder.TeamFolderOperationTaskResult;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.zendavel.qsyncpro.videotranscodesettings.VideoTranscodeSettingsActivity;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.datastruct.multizone.QCL_RenderDeviceInfo;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_MessageEvent;
import com.lanmetro.debugtools.DebugLog;
import java.util.ArrayList;
import java.util.LinkedList;
import org.talraren.filemanager.util.MimeTypes;

public class NasFileListFragment extends BaseFileListFragment
        implements MultiSelectAdapter.OnFileInfoClickListener,
        MultiSelectAdapter.OnFileItemClickListener {


    private String mSelectItemType;
    private Handler mCastProgressHandler;
    private Handler mGetDMCListProgressHandler;
    private TeamFolderOperationAsyncTask mOperationTask;
    private OperationTaskInitInfo mTaskInitInfo;
    private TeamFolderOperationTaskCallback mOperationTaskCallback;

    private TeamFolderOperationTaskCallback mOperationTaskIsShareFolderCanBeSharedCallback;
    private EjectBroadcast ejectBroadcast;
    public Handler showDMClistHandler;
    private Handler mLoadingHandler;

    /**
     * These paging values are static, so every instance shares them. enteringQsyncFolder resets
     * them to these initial values.
     */
    public static int showStart = 0;
    public static int showCount = 500;
    public static int resumePosition = -1;

    private ArrayList<FileItem> selectMediaItem = new ArrayList<FileItem>();
    private LinkedList<FolderInfo> mLinkedCurrentFolderPath = new LinkedList<FolderInfo>();

    private FileItem currentFile;
    private MimeTypes mMimeTypes;
    private ChromeCastManager mCastManager = null;
    private boolean refreshFlag = false;
    private boolean mNeedRefresh = false;
    private String mRootPath = null;
    private boolean stopLoadingThumb;
    private boolean mCancelClickItemCastProcess;
    private boolean mCancelClickItemGetDMCListProcess;

    /**
     * Any key on the waiting dialog marks the cast step cancelled and drops the current file.
     * Returning false leaves the key to the dialog's own handling, so Back still closes it.
     */
    public class ProgressDlgOnKeyListener implements DialogInterface.OnKeyListener {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            mCancelClickItemCastProcess = true;
            currentFile = null;

            return false;
        }
    }
    /**
     * Only raises the flag. The worker thread in showDMCListDlg checks it after the fetch, then
     * clears it together with currentFile.
     */
    public class GetDMCListProgressDlgOnKeyListener implements DialogInterface.OnKeyListener {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            mCancelClickItemGetDMCListProcess = true;
            return false;
        }
    }

    /**
     * Firmware 4.0.2 or newer opens the transcode settings screen. Older firmware, or a null
     * session, queues the file directly through the background task.
     */
    private void doAddToTranscodeQueue(QCL_Server server, String fileListerUrl, FileItem curfile) {
        if (session != null && QCL_FirmwareParserUtil.validNASFWversion("4.0.2", session.getFirmwareVersion())) {//firmware version >= "4.0.2"
            Intent intent = VideoTranscodeSettingsActivity.createIntent(mActivity, server, session, fileListerUrl, curfile);
            startActivityForResult(intent, 3);
        } else {
            new BackgroundVideoTranscodeTask(mActivity, session, 3, fileListerUrl, curfile.getName()).execute();
        }
    }

    /**
     * Removal always goes through the background task, with no firmware check.
     */
    private void doRemoveFromTranscodeQueue(String fileListerUrl, FileItem curfile) {

        new BackgroundVideoTranscodeTask(mActivity, session, 5, fileListerUrl, curfile.getName()).execute();
    }

    /**
     * The file list reaches MultiMediaDeviceActivity through a static setter, not the intent, so
     * it must be set before startActivity.
     */
    private void doFromNASToAirPlay(QCL_Server server, FileItem curfile) {
        ArrayList<FileItem> airplayFileList = new ArrayList<FileItem>();
        airplayFileList.add(curfile);
        Bundle bundle =new Bundle();
        Intent intent = new Intent(mActivity, MultiMediaDeviceActivity.class);
        bundle =new Bundle();
        bundle.putString("MultiMediaDeviceType", "Airplay");
        intent.putExtras(bundle);
        intent.putExtra("server",server);
        MultiMediaDeviceActivity.setFileList((ArrayList<FileItem>)airplayFileList);
        startActivity(intent);
    }

    private void doFromNASToDLNA(QCL_Server server, FileItem curfile) {
        ArrayList<FileItem> DLNAFileList = new ArrayList<FileItem>();
        DLNAFileList.add(curfile);
        Bundle bundle =new Bundle();
        Intent intent = new Intent(mActivity, MultiMediaDeviceActivity.class);
        bundle =new Bundle();
        bundle.putString("MultiMediaDeviceType", "DLNA");
        intent.putExtras(bundle);
        intent.putExtra("server",server);
        MultiMediaDeviceActivity.setFileList((ArrayList<FileItem>)DLNAFileList);
        startActivity(intent);
    }

    /**
     * Audio and photo map to their own device types, and every other type is streamed as video.
     * The file's type must be non-null. selectMediaItem is cleared first, so only this file is
     * sent, and index 0 points at it.
     */
    private void doStreamingTo(QCL_Server server, FileItem curfile) {
        int index = 0;

        String streamingDevice = null;
        String type = curfile.getType();
        if (type.equals(CommonResource.AUDIO_TYPE)) {
            streamingDevice = "audio";
        }
        else if (type.equals(CommonResource.PHOTO_TYPE)) {
            streamingDevice = "photo";
        }
        else {
            streamingDevice = "video";
        }
        selectMediaItem.clear();
        selectMediaItem.add(curfile);
        MultiZoneUtil.showDMCListDlg(mActivity, session, ((IServer)mActivity).getServer(), streamingDevice, false, selectMediaItem, index);
    }

    @Override
    protected String getFragmentUniqueID() {
        return "NasFileListFragment";
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.hd_nas_file_list;
    }

    public void requestDefaultFocus() {
    }

    @Override
    public void onFileInfoClick(boolean isShowing, int position, FileItem fileItem, Drawable dialog, QCL_Server server, QCL_Session session) {
            ((CommonDrawerActivity)mActivity).notifyFileInfoClick(getFragmentUniqueID(), isShowing, position, fileItem, dialog, server, session, 3);
    }

    @Override
    public boolean onFileItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    @Override
    public void onFileItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Only message 6 is handled, and events with no message are ignored.
     */
    public void onEvent(QCL_MessageEvent messageEvent) {
        if (messageEvent.message != null) {
            int what = messageEvent.message.what;

            if (what == 6) {
                resetToSinglePickMode();
            }
        }
    }

    /**
     * Thumbnail loading is stopped only for ToGo Box sessions, and nothing here sets the flag
     * back.
     */
    private void stopLoadingThumbnail() {
        if ((session != null) && (session.isToGoBox())) {
            stopLoadingThumb = true;
        }
    }

    private void startLoadingThumbnail() {
    }

    /**
     * The receiver is registered only for ToGo Box admin sessions. Unregistering checks the same
     * condition, so the two pair up only while the session state is unchanged.
     */
    private void registerEjectBroadcastEvent(){
        (new Thread(new Runnable() {
            @Override
            public void run() {
                if((session != null) && session.isToGoBox() && session.isAdmin()) {
                    IntentFilter intentfilter = new IntentFilter();
                    intentfilter.addAction("eject_storage");
                    getActivity().registerReceiver(ejectBroadcast, intentfilter);
                }
            }
        })).start();
    }

    private void unregisterEjectBroadcastEvent(){
        (new Thread(new Runnable() {
            @Override
            public void run() {
                if((session != null) && session.isToGoBox() && session.isAdmin()) {
                    try {
                        // Exceptions here, such as an unregistered receiver, are logged and
                        // ignored.
                        getActivity().unregisterReceiver(ejectBroadcast);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        })).start();
    }

    /**
     * Only the server and session go to the photo player. currentFile just gates the launch.
     */
    private void gotoPhotoPlayer(){
        if(currentFile == null)
            return;

        Intent intent = new Intent();
        intent.putExtra("server", ((IServer)mActivity).getServer());
        intent.putExtra("session",session);
        intent.setClass(mActivity, PhotoPlayerActivity.class);
        startActivity(intent);
    }

    /**
     * Below Android 13 the player opens right away only when media-control notifications are
     * enabled. Otherwise it opens from the helper dialog's click listener. On 13 and later it
     * opens at once whatever the helper returns.
     */
    private void checkAudioNotificationIsEnable(){
        QCL_Server server = ((IServer)mActivity).getServer();
        String serverAddress = server.getUniqueID();

        boolean isEnable = NotificationUtil.checkNotificationMediaControlEnable(mActivity, serverAddress, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                gotoAudioPlayer();
            }
        });

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (isEnable) {
                gotoAudioPlayer();
            }
        }else{
            gotoAudioPlayer();
        }
    }

    private void gotoAudioPlayer(){
        if(currentFile == null)
            return;

        QCL_Server server = ((IServer)mActivity).getServer();
        // Falls back to the session's server. It stays empty when neither is available.
        String serverAddress = "";
        if (server != null)
            serverAddress = server.getUniqueID();
        else if (session != null && session.getServer() != null)
            serverAddress = session.getServer().getUniqueID();
        // The same track as the running one brings the existing player to the front with
        // issameaudio true. Any other track rebuilds the audio list from the current file list and
        // restarts playback before the player opens.
        if(mAudioPlayerManager!=null && mAudioPlayerManager.iSamesAudio(currentFile)){
            Intent audioIntent = new Intent(mActivity, AudioPlayerActivity.class);
            audioIntent.putExtra("server", server);
            audioIntent.putExtra("session", session);
            audioIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            audioIntent.putExtra("issameaudio",true);
            startActivity(audioIntent);
        }
        else {
            ArrayList<FileItem> audioList = ListController.getAudioList(mFileList);
            AudioPlayerActivity.setAudioList(audioList, currentFile);
            if(mAudioPlayerManager != null)
                mAudioPlayerManager.playbackSongList(audioList, currentFile, mCastManager.isApplicationConnected(), serverAddress, 3);
            Intent audioIntent = new Intent();
            audioIntent.setClass(mActivity, AudioPlayerActivity.class);
            audioIntent.putExtra("server", server);
            audioIntent.putExtra("session", session);
            audioIntent.putExtra("issameaudio",false);
            startActivity(audioIntent);
        }
    }

    /**
     * Swaps func=download for func=get_viewer in the file's path before handing it to another app.
     * replace changes every occurrence, and a path without the keyword passes through unchanged.
     * currentFile must be non-null.
     */
    private void streamAudioWithOtherApps(){
        Intent intent = new Intent(Intent.ACTION_VIEW);

        String httpLink = currentFile.getPath();
        String keyword = "func=download";

        //Replace keyword in the path
        httpLink = httpLink.replace(keyword,"func=get_viewer");
        currentFile.setHttpPath(httpLink);
        Uri uri = QCL_Uri.parse(currentFile.getHttpPath(), getContext(), intent);

        ConfigDebugToast.show(mActivity,"http Link: "+ currentFile.getHttpPath(), Toast.LENGTH_LONG);
        intent.setDataAndType(uri, mMimeTypes.getMimeType(currentFile.getName()));
        startActivityForResult(intent, 1);
    }

    /**
     * The cancel flag is reset before the dialog opens, so an earlier cancel cannot stop this
     * attempt.
     */
    private void showWaitCastProcessDlg(String selectType) {
        mSelectItemType = selectType;
        mCancelClickItemCastProcess = false;
        String header = mActivity.getResources().getString(R.string.connecting);
        mCastProgressHandler = QBU_DialogManagerV2.getWaitingDialogHandler(getActivity(), header, false, new ProgressDlgOnKeyListener());
        // These waiting-dialog handlers get message 1 before the work starts and 2 when it ends.
        mCastProgressHandler.sendEmptyMessage(1);
    }

    /**
     * The render list is fetched off the UI thread, and cancellation is checked only after the
     * fetch returns. A cancelled fetch still runs to the end, but its result is dropped, and the
     * flag is reset so the next request starts clean.
     */
    private void showDMCListDlg(String deviceType, boolean isMultiSelect) {
        mCancelClickItemGetDMCListProcess = false;
        String header = mActivity.getResources().getString(R.string.connecting);
        mGetDMCListProgressHandler = QBU_DialogManagerV2.getWaitingDialogHandler(getActivity(), header, false, new GetDMCListProgressDlgOnKeyListener());
        mGetDMCListProgressHandler.sendEmptyMessage(1);
        final String finalType = deviceType;
        final boolean finalIsMultiSelect = isMultiSelect;
        (new Thread(new Runnable() {
            @Override
            public void run() {
                if(session == null)
                {
                    currentFile = null;
                    return;
                }
                // Cleared before the fetch, so the shared list stays empty until the new result is
                // added.
                mRenderDeviceList.clear();
                ArrayList<QCL_RenderDeviceInfo> dmcList = ListController.getDmcRenderlist(session, finalType);

                if (mCancelClickItemGetDMCListProcess) {
                    mCancelClickItemGetDMCListProcess = false;
                    currentFile = null;
                    return;
                }

                if(mGetDMCListProgressHandler != null)
                    mGetDMCListProgressHandler.sendEmptyMessage(2);

                if (dmcList.size()>0)
                    mRenderDeviceList.addAll(dmcList);

                Message msg = Message.obtain();
                if (msg == null)
                    return;
                // arg1 is 1 for multi-select and 0 otherwise; obj carries the device type string
                // back to the handler.
                msg.arg1 = finalIsMultiSelect?1:0;
                msg.obj = finalType;
                showDMClistHandler.sendMessage(msg);

            }})).start();
    }

    /**
     * Only one team folder operation runs at a time; while one is still running, the call returns
     * silently. Deletion starts only after the unshare reports 0.
     */
    private void doUnshareAndDeleteFolder(final String delDir, final FileItem fileItem) {
        if (mOperationTask != null && mOperationTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        String currentPatch = fileItem.getTargetPath();
        // The target path is joined to the name with no separator, so it must already end with a
        // slash, e.g. "/Public/" + "Docs" gives "/Public/Docs".
        String folderPath = currentPatch+fileItem.getName();
        TeamFolderOperationTaskParam param = new TeamFolderOperationTaskParam.Builder()
                .setFolderPath(folderPath)
                .build();

        mOperationTask = new TeamFolderOperationAsyncTask(mTaskInitInfo, param,  new TeamFolderOperationTaskCallback() {
            @Override
            public void onPreparing() {
                mLoadingHandler.sendEmptyMessage(1);
            }

            @Override
            public void onCompleted(TeamFolderOperationTaskResult result) {
                mLoadingHandler.sendEmptyMessage(2);
                String sharedFolderPath = result.getTeamFolderInfo().getFolderPath();
                if (result.getActionResult() == 0) {
                    try {
                        // Both refresh flags are set before the delete task starts.
                        refreshFlag = true;
                        mNeedRefresh = true;
                        ArrayList<String> filenames = new ArrayList<String>();
                        filenames.add(fileItem.getName());
                        ArrayList<String> paths = new ArrayList<String>();
                        paths.add(delDir);
                        ArrayList<String> types = new ArrayList<String>();
                        types.add(fileItem.getType());

                        Bundle args = new Bundle();
                        args.putStringArrayList("multiDeletePaths", paths);
                        args.putStringArrayList("multiDeleteNames", filenames);
                        args.putStringArrayList("itemTypes", types);
                        args.putString("display_path", CommonResource.getCurrentExtractFolderPath());
                        (new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), args)).execute("doMultipleDeletion");
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                } else if (result.getActionResult() == -17) {
                    String message = String.format(mActivity.getString(R.string.failed_to_unshare_the_folder), sharedFolderPath);
                    QCL_HelperUtil.toastMessage(mActivity, message, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onCancelled() {
                mLoadingHandler.sendEmptyMessage(2);
            }
        });

        mOperationTask.execute(TeamFolderOperationTaskDefineValue.ActionCode.UNSHARE_TEAM_FOLDER_BY_DIR);
    }

    /**
     * The server's Qsync version decides whether the folder is first checked for sharing or its
     * share info is fetched directly.
     */
    private void doShareTeamFolder(final QCL_Server server, String fileListerUrl, FileItem curfile) {
        if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion())) {
            doIsShareFolderCanBeShared(curfile);
        }else{
            doGetShareFolderInfoOperation(curfile);
        }
    }
    private void doIsShareFolderCanBeShared(FileItem curfile){
        if (mOperationTask != null && mOperationTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        // A non-empty search path, as with a file found by search, replaces the current folder as
        // the base path. curfile must be non-null because its name is used either way.
        String currentPatch = new String(CommonResource.getCurrentFolderPath());

        if (curfile != null && curfile.getSearchPath() != null && curfile.getSearchPath().length() > 0) {
            currentPatch = curfile.getSearchPath();
        }
        String folderPath = currentPatch+curfile.getName();
        TeamFolderOperationTaskParam param = new TeamFolderOperationTaskParam.Builder()
                .setFolderPath(folderPath)
                .build();

        mOperationTask = new TeamFolderOperationAsyncTask(mTaskInitInfo, param, mOperationTaskIsShareFolderCanBeSharedCallback);
        mOperationTask.execute(TeamFolderOperationTaskDefineValue.ActionCode.IS_SHARE_FOLDER_CAN_SHARE);
    }

    private void doGetShareFolderInfoOperation(FileItem curfile) {
        if (mOperationTask != null && mOperationTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        String currentPatch = new String(CommonResource.getCurrentFolderPath());

        if (curfile != null && curfile.getSearchPath() != null && curfile.getSearchPath().length() > 0) {
            currentPatch = curfile.getSearchPath();
        }
        String folderPath = currentPatch+curfile.getName();
        TeamFolderOperationTaskParam param = new TeamFolderOperationTaskParam.Builder()
                .setFolderPath(folderPath)
                .build();

        mOperationTask = new TeamFolderOperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
        mOperationTask.execute(TeamFolderOperationTaskDefineValue.ActionCode.GET_SHARE_FOLDER_INFO);
    }

    /**
     * A leading slash makes element 0 of the split empty, which is why the loop starts at 1.
     * Example: "/home/.Qsync/Photos" splits to "", "home", ".Qsync", "Photos" and gives a Qsync
     * entry plus "/Photos". A null path, an empty path or "/" only clears the breadcrumb.
     */
    void showPath(String pathInfo) {
        mRootPath = pathInfo;

        if (mRootPath!=null && mRootPath.length()>1) {
            String[] rootPathDevide = mRootPath.split("/");
            mLinkedCurrentFolderPath.clear();
            for(int i = 1; i< rootPathDevide.length ;i++) {
                if(rootPathDevide[i].equals(".Qsync")) {
                    mLinkedCurrentFolderPath.add(new FolderInfo("/home/.Qsync", "/Qsync", CommonResource.FOLDER_TYPE_QSYNC));
                } else if (rootPathDevide[i].equals("home")) {
                    // "home" is not shown as a path level
                } else {
                    mLinkedCurrentFolderPath.add(new FolderInfo("/" + rootPathDevide[i]));
                }
            }
        } else {
            mLinkedCurrentFolderPath.clear();
        }

        // The breadcrumb is published even when the fragment is detached. The listing is loaded
        // only when mActivity is set.
        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
        if(mActivity == null)
            return;

        getFileListThread(0);
    }

    /**
     * Entering a folder appends one breadcrumb level. The listing mode differs by folder kind: 3
     * for team, 1 for root, 0 for Qsync.
     */
    private void enteringTeamFolder(FileItem curfile) {
        mLinkedCurrentFolderPath.add(new FolderInfo("/"+curfile.getName(), "/"+getString(R.string.accepted_team_folder), CommonResource.FOLDER_TYPE_QSYNC_TEAM));
        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);

        getFileListThread(3);
    }

    private void enteringQsyncFolder(FileItem curfile) {
        mLinkedCurrentFolderPath.add(new FolderInfo("/home/.Qsync", "/Qsync", CommonResource.FOLDER_TYPE_QSYNC));
        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);

        showStart = 0;
        showCount = 500;
        resumePosition = -1;
        getFileListThread(0);

    }

    private void enteringRootFolder(FileItem curfile) {
        mLinkedCurrentFolderPath.add(new FolderInfo("/"+curfile.getFolderPath()));
        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);

        getFileListThread(1);
    }

}
