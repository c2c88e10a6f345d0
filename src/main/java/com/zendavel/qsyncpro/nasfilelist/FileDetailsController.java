/*
 * Fills a details panel for one file or folder and turns taps on its action buttons into broadcast
 * commands. A controller comes from build(), which stores the item, session, server and context
 * type and then runs init(): initLayout() writes the icon, name, date and path, then
 * initFolderDetails() or initFileDetails() decides which buttons show. Visibility is set in
 * layers, first from the item kind, then the session, ToGo box, firmware and admin checks, then
 * the context type, and each later step overrides the earlier ones. Folders also get their size on
 * a worker thread that posts text back through the main looper; onResume(), onPause() and
 * release() restart or stop it. onClick() maps a button to a numeric command and broadcasts it
 * with the item's position and folder flag.
 */
package com.zendavel.qsyncpro.nasfilelist;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.util.MultiIconUtil;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_HelperUtil;

import java.io.File;

/**
 * Acts as the click listener for the menu buttons it registers, so each tap on one of those
 * buttons reaches onClick.
 */
public class FileDetailsController implements View.OnClickListener{
    /**
     * Context codes passed to build as type; each one selects a different set of visibility rules
     * in the init methods and in setOfflineBrowsingButton.
     */
    public static final int TYPE_UNKNOWN                    = 0;
    public static final int TYPE_DOWNLOAD_FOLDER            = 1;
    public static final int TYPE_OFFLINE_BROWSING           = 2;
    public static final int TYPE_NAS_FILE_LIST              = 3;
    public static final int TYPE_FOLDER_SYNC                = 4;

    /**
     * Folder panel buttons that initFolderDetails walks in order; an id whose view is absent from
     * the layout is skipped.
     */
    protected static int[] FolderDetailsMenuItemIds = {
            R.id.folder_offlineBrowsingButton,
            R.id.folder_openButton,
            R.id.folder_renameButton,
            R.id.folder_copyButton,
            R.id.folder_moveButton,
            R.id.folder_deleteButton,
            R.id.folder_zipButton,
            R.id.folder_downloadButton,
            R.id.folder_sharelinkButton,
            R.id.folder_shareTeamFolderButton,
            R.id.folder_fetch_all_deleted_item_from_nas,
            R.id.folder_sync_this_folder_now
    };

    /**
     * File panel buttons that initFileDetails walks twice, once for defaults and once when there
     * is no session.
     */
    protected static int[] FileDetailsMenuItemIds = {
            R.id.file_offlineBrowsingButton,
            R.id.file_openButton,
            R.id.file_openinButton,
            R.id.file_streaminButton,
            R.id.file_downloadButton,
            R.id.file_airplayFromNasButton,
            R.id.file_dlnaFromNasButton,
            R.id.file_streamingToButton,
            R.id.file_sharelinkButton,
            R.id.file_sharenowButton,
            R.id.file_sharefileButton,
            R.id.file_zipButton,
            R.id.file_unzipButton,
            R.id.file_renameButton,
            R.id.file_copyButton,
            R.id.file_moveButton,
            R.id.file_deleteButton,
            R.id.file_addTranscodeButton,
            R.id.file_removeTranscodeButton
    };

    /**
     * Created lazily by getInstance; build never writes it and returns a separate controller.
     */
    private static FileDetailsController sInstance = null;

    private Context             mContext            = null;
    /**
     * Caller tag handed to BaseFileListFragment.getFileDetailCommandIntentFilter to form the
     * broadcast action.
     */
    private String              mIntentFilter       = null;
    private View                mContainerView      = null;
    private boolean             mIsFolder           = false;
    /**
     * Sent back as FileDetailIndex so the receiver can find the item in its own list.
     */
    private int                 mPosition           = 0;
    private FileItem            mFileItem           = null;
    private QCL_Server          mSelServer          = null;
    private QCL_Session         mSession            = null;
    /**
     * Path used for the folder size query: the item's search path when that is non-empty,
     * otherwise its target path.
     */
    private String              mFilePath           = null;
    /**
     * The worker thread for the current folder size computation, or null when none is tracked.
     */
    private Thread              mComputeSizeThread  = null;
    private int                 mType               = TYPE_UNKNOWN;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static FileDetailsController getInstance(){
        if(sInstance == null){
            sInstance = new FileDetailsController();
        }

        return sInstance;
    }

    /**
     * Only folder panels start a size thread, so a file panel has nothing to stop.
     */
    public void release(){
        if(mIsFolder){
            stopComputeSizeThread();
        }
    }

    /**
     * Returns null when view or fileItem is null, so callers must check the result. Otherwise all
     * state goes into a fresh controller, which is the one whose onResume, onPause and release
     * should be called.
     */
    public FileDetailsController build(Context context, String intentFilter, View view, boolean isFolder, int pos, FileItem fileItem, Drawable folderIcon, QCL_Server server, QCL_Session session, int type) {
        if (view == null || fileItem == null) {
            return null;
        }

        FileDetailsController controller = new FileDetailsController();
        controller.mContext         = context;
        controller.mIntentFilter    = intentFilter;
        controller.mContainerView   = view;
        controller.mIsFolder        = isFolder;
        controller.mPosition        = pos;
        controller.mFileItem        = fileItem;
        controller.mSelServer       = server;
        controller.mSession         = session;
        controller.mType            = type;
        // Must run after every field is assigned, because initLayout and the detail methods read
        // mFileItem, mType, mSession and mContext.
        controller.init(folderIcon, fileItem);

        return controller;
    }

    private void init(Drawable folderIcon, FileItem fileItem){
        initLayout(folderIcon);

        if(mIsFolder){
            initFolderDetails(fileItem);
        }else {
            initFileDetails();
        }
    }

    private void initLayout(Drawable folderIcon){
        // Exactly one of the two containers is visible, chosen by mIsFolder.
        mContainerView.findViewById(R.id.folder_detail_items_container).setVisibility(mIsFolder ? View.VISIBLE : View.GONE);
        mContainerView.findViewById(R.id.file_detail_items_container).setVisibility(mIsFolder ? View.GONE : View.VISIBLE);

        // Icon priority: the supplied drawable first, then the generic folder icon, then the large
        // icon that MultiIconUtil picks for the file's type.
        if(folderIcon != null){
            ((ImageView)mContainerView.findViewById(R.id.detail_image)).setImageDrawable(folderIcon);
        }else if(mIsFolder){
            ((ImageView)mContainerView.findViewById(R.id.detail_image)).setImageResource(MultiIconUtil.ICON_FOLDER);
        }else{
            ((ImageView)mContainerView.findViewById(R.id.detail_image)).setImageResource(MultiIconUtil.iconLargefilter(mFileItem));
        }
        ((TextView)mContainerView.findViewById(R.id.file_name_text)).setText(mFileItem.getName());
        ((TextView)mContainerView.findViewById(R.id.modify_date_text)).setText(QCL_HelperUtil.transferTimeFormat(mFileItem.getTime()));

        // Example: target "/Public/" with search path "/Public/a/" gives mFilePath "/Public/a/",
        // while a null or empty search path keeps "/Public/".
        mFilePath = mFileItem.getTargetPath();
        if(mFileItem.getSearchPath() != null  &&  mFileItem.getSearchPath().length() > 0){
            mFilePath = mFileItem.getSearchPath();
        }

        // Folder sync panels show the local location. The name is appended with no separator, so
        // the destination path needs its trailing separator for the text to read correctly.
        if (mType == TYPE_FOLDER_SYNC){
            ((TextView)mContainerView.findViewById(R.id.textView_Path)).setText(mFileItem.getDownloadDestPath() + mFileItem.getName() );
        }else{
            // All other contexts show the remote location, which SyncUtils formats from the server
            // id, the folder flag and the target path.
            String nasDisplayLocation = SyncUtils.getDisplayRemotePath(mContext,mFileItem.getServerUniqueId(),mFileItem.isFolderType(), mFileItem.getTargetPath());

            ((TextView)mContainerView.findViewById(R.id.textView_Path)).setText(nasDisplayLocation);
        }
    }

    /**
     * item and mFileItem are the same object when called through build; only the folder sync root
     * check reads item.
     */
    private void initFolderDetails(FileItem item){
        String itemPath = mFileItem.getTargetPath();
        // First pass: download is hidden, and team folder sharing shows only under "/home/.Qsync".
        // Fetch-deleted and sync-now are hidden, and every other button is shown and gets this
        // listener. A button hidden here gets no listener from this loop.
        for(int i=0; i<FolderDetailsMenuItemIds.length; i++){
            View item_view = mContainerView.findViewById(FolderDetailsMenuItemIds[i]);
            if(item_view == null)
                continue;


            if(FolderDetailsMenuItemIds[i] == R.id.folder_downloadButton) {
                item_view.setVisibility(View.GONE);
            }
            else if(FolderDetailsMenuItemIds[i] == R.id.folder_shareTeamFolderButton &&(itemPath == null || itemPath.startsWith("/home/.Qsync") == false)){
                item_view.setVisibility(View.GONE);
            }
            else if (FolderDetailsMenuItemIds[i] == R.id.folder_fetch_all_deleted_item_from_nas ||
                     FolderDetailsMenuItemIds[i] == R.id.folder_sync_this_folder_now)  {
                item_view.setVisibility(View.GONE);

            }
            else {
                item_view.setVisibility(View.VISIBLE);
                item_view.setOnClickListener(this);
            }
        }

        // With no session, only open, rename and delete stay visible, which overrides the first
        // pass.
        if(mSession == null){
            for(int i=0; i<FolderDetailsMenuItemIds.length; i++){
                View item_view = mContainerView.findViewById(FolderDetailsMenuItemIds[i]);
                if(item_view == null)
                    continue;

                item_view.setVisibility(FolderDetailsMenuItemIds[i] == R.id.folder_deleteButton || FolderDetailsMenuItemIds[i] == R.id.folder_openButton || FolderDetailsMenuItemIds[i] == R.id.folder_renameButton ? View.VISIBLE : View.GONE);
            }
        }else if(mSession.isToGoBox()){
            mContainerView.findViewById(R.id.folder_zipButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.folder_sharelinkButton).setVisibility(View.GONE);
        }else if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0", mSession.getFirmwareVersion())){
            if(mSession.isAdmin()){
                mContainerView.findViewById(R.id.folder_sharelinkButton).setVisibility(View.VISIBLE);
            }else {
                if(QCL_FirmwareParserUtil.validNASFWversion("4.1.0",mSession.getFirmwareVersion())){
                    mContainerView.findViewById(R.id.folder_sharelinkButton).setVisibility(View.VISIBLE);
                }else {
                    mContainerView.findViewById(R.id.folder_sharelinkButton).setVisibility(View.GONE);
                }
            }
        }else{
            // Firmware that fails the 4.0.0 check loses zip and share link.
            mContainerView.findViewById(R.id.folder_zipButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.folder_sharelinkButton).setVisibility(View.GONE);
        }

        // The switch's checked state mirrors the offline database; its text is the same in both
        // branches.
        SwitchCompat offlineBrowsingButton = ((SwitchCompat)mContainerView.findViewById(R.id.folder_offlineBrowsingButton));
        boolean       isOfflineBrowsingFile     = isOfflineBrowsingFile(mContext, mFileItem, mSelServer);
        if(isOfflineBrowsingFile){
            offlineBrowsingButton.setText(R.string.make_available_offline);
            offlineBrowsingButton.setChecked(true);
        }else{
            offlineBrowsingButton.setText(R.string.make_available_offline);
            offlineBrowsingButton.setChecked(false);
        }
        // Hidden here, and setOfflineBrowsingButton keeps it hidden for a folder in every context;
        // only the offline browsing branch below can show it again.
        offlineBrowsingButton.setVisibility(View.GONE);
        setOfflineBrowsingButton(R.id.folder_offlineBrowsingButton);

        // Context rules run last and override the session and firmware rules above.
        if(mType == TYPE_NAS_FILE_LIST){
            mContainerView.findViewById(R.id.folder_general_setting_group).setVisibility(View.VISIBLE);
            mContainerView.findViewById(R.id.folder_share_group).setVisibility(View.VISIBLE);
            mContainerView.findViewById(R.id.folder_more_group).setVisibility(View.VISIBLE);
        }else if(mType == TYPE_OFFLINE_BROWSING){
            mContainerView.findViewById(R.id.folder_share_group).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.folder_zipButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.folder_sharelinkButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.folder_shareTeamFolderButton).setVisibility(View.GONE);
            // Rename, copy and move are hidden when SyncFileManager reports no logged-in server.
            if(SyncFileManager.getInstance(mContext).isLoginServer() == false)
            {
                mContainerView.findViewById(R.id.folder_renameButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.folder_copyButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.folder_moveButton).setVisibility(View.GONE);
            }
            // These six lines run after the login check and set their buttons only from whether
            // the folder is registered for offline browsing. A registered folder shows rename,
            // copy, move and delete whatever the login state.
            mContainerView.findViewById(R.id.folder_more_group).setVisibility(isOfflineBrowsingFile ? View.VISIBLE : View.GONE);
            mContainerView.findViewById(R.id.folder_offlineBrowsingButton).setVisibility(isOfflineBrowsingFile ? View.VISIBLE : View.GONE);
            mContainerView.findViewById(R.id.folder_renameButton).setVisibility(isOfflineBrowsingFile ? View.VISIBLE : View.GONE);
            mContainerView.findViewById(R.id.folder_copyButton).setVisibility(isOfflineBrowsingFile ? View.VISIBLE : View.GONE);
            mContainerView.findViewById(R.id.folder_moveButton).setVisibility(isOfflineBrowsingFile ? View.VISIBLE : View.GONE);
            mContainerView.findViewById(R.id.folder_deleteButton).setVisibility(isOfflineBrowsingFile ? View.VISIBLE : View.GONE);
        }else if(mType == TYPE_FOLDER_SYNC){
            mContainerView.findViewById(R.id.folder_share_group).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.folder_copyButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.folder_sharelinkButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.folder_zipButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.folder_shareTeamFolderButton).setVisibility(View.GONE);
            // If the check throws, the stack trace is printed and the buttons keep the visibility
            // set earlier.
            try {
                   // The root folder of a sync pair keeps open but loses rename, move, delete and
                   // copy.
                   if(FolderSyncPairManager.getInstance(mContext).isRootOfSyncLocalFolder(item.getServerUniqueId(),item.getLocalPath())) {
                    mContainerView.findViewById(R.id.folder_renameButton).setVisibility(View.GONE);
                    mContainerView.findViewById(R.id.folder_moveButton).setVisibility(View.GONE);
                    mContainerView.findViewById(R.id.folder_deleteButton).setVisibility(View.GONE);
                    mContainerView.findViewById(R.id.folder_copyButton).setVisibility(View.GONE);

                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // Runs for every folder in every context, unlike onResume, which restarts only for a
        // session passing the 4.0.0 check.
        startComputeSizeThread();
    }

    /**
     * build never leaves mFileItem null, so in practice the switch is hidden unless the context is
     * offline browsing or NAS file list. In those two contexts folders hide it and files show it.
     */
    private void setOfflineBrowsingButton(int resourceId){
        if(mFileItem != null  &&  (mType != TYPE_OFFLINE_BROWSING  &&  mType != TYPE_NAS_FILE_LIST)){
            mContainerView.findViewById(resourceId).setVisibility(View.GONE);
            return;
        }

        mContainerView.findViewById(resourceId).setVisibility(mIsFolder ? View.GONE : View.VISIBLE);

    }

    /**
     * Stops any earlier worker before starting one, so only the newest thread is tracked in
     * mComputeSizeThread.
     */
    private void startComputeSizeThread(){
        stopComputeSizeThread();

        mComputeSizeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Views may only be touched on the main thread, so every text update is posted
                // through a Handler on the main looper.
                Handler handler = new Handler(mContext.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView)(mContainerView.findViewById(R.id.file_size_text))).setText(R.string.str_calculating);
                    }
                });
                String folderSize;
                // With a session the size comes from the NAS for mFilePath plus the item name.
                // Without one it is measured on local storage.
                if(mSession != null){
                    folderSize = ListController.getFolderSize(mSession, mFilePath, mFileItem.getName(), null);
                }else{
                    // mFilePath is the NAS parent; the local folder is the item's download folder.
                    String localDir = mFileItem.getDownloadDestPath();
                    // A null or empty download path falls back to the length of mFilePath as a
                    // File. Otherwise the tree at destination/name is summed, e.g.
                    // "/sdcard/Download/" and "Photos" give "/sdcard/Download/Photos".
                    folderSize = String.valueOf(localDir == null || localDir.isEmpty()
                            ? new File(mFilePath).length() : getLocalFolderSize(new File(localDir, mFileItem.getName())));
                }
                // A null or empty result clears the size text instead of leaving "calculating"
                // shown.
                if(folderSize == null  ||  folderSize.length() <= 0){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView)(mContainerView.findViewById(R.id.file_size_text))).setText("");
                        }
                    });
                    return;
                }

                // The raw string is stored on the item before it is parsed, so a negative value is
                // stored too.
                mFileItem.setSize(folderSize);
                long size = Long.valueOf(folderSize);
                // A negative size clears the text, as an empty one does.
                if(size < 0){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView)(mContainerView.findViewById(R.id.file_size_text))).setText("");
                        }
                    });
                    return;
                }

                // Formatted on the worker and captured as final so the posted runnable can read
                // it.
                final String uiString = QCL_FileSizeConvert.convertToStringRepresentation(mContext, size).toString();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView)(mContainerView.findViewById(R.id.file_size_text))).setText(uiString);
                    }
                });
            }
        });
        mComputeSizeThread.start();
    }

    private void stopComputeSizeThread(){
        if(mComputeSizeThread != null){
            // Interrupts only a live thread that is not already interrupted, then drops the
            // reference either way.
            if(mComputeSizeThread.isAlive()  &&  !mComputeSizeThread.isInterrupted()){
                mComputeSizeThread.interrupt();
            }
            mComputeSizeThread = null;
        }
    }

    /**
     * Recursive byte total. A plain file counts its own length, and a directory sums its children;
     * when listFiles returns null the directory counts 0. Example: a directory holding a.txt of
     * 100 bytes and sub/b.txt of 50 bytes gives 150.
     */
    private static long getLocalFolderSize(File file){
        if(!file.isDirectory()){
            return file.length();
        }
        long total = 0;
        File[] children = file.listFiles();
        if(children != null){
            for(File child : children){
                total += getLocalFolderSize(child);
            }
        }
        return total;
    }


    /**
     * File panels have no size thread. Folders are recomputed only when a session exists and its
     * firmware passes the 4.0.0 check, so local folders keep their first result.
     */
    public void onResume(){
        if(mIsFolder == false){
            return;
        }

        if(mSession != null  &&  QCL_FirmwareParserUtil.validNASFWversion("4.0.0", mSession.getFirmwareVersion())){
            startComputeSizeThread();
        }
    }

    /**
     * Stops the folder size worker so it is not running while the screen is paused.
     */
    public void onPause(){
        if(mIsFolder == false){
            return;
        }

        stopComputeSizeThread();
    }

    /**
     * File size comes from the item's stored string; an empty value shows as 0 through the same
     * formatter.
     */
    private void initFileDetails(){
        long size = 0;
        if(SyncUtils.isStringNotEmpty(mFileItem.getSize())){
            // parseLong requires the stored size to be a plain decimal number.
            size = Long.parseLong(mFileItem.getSize());
        }
        final String uiString = QCL_FileSizeConvert.convertToStringRepresentation(mContext, size).toString();
        ((TextView)(mContainerView.findViewById(R.id.file_size_text))).setText(uiString);

        // Default pass: open, share file and the offline switch are shown, and download,
        // streaming, transcode and open-in are hidden. Delete is hidden only in offline browsing,
        // and the rest are shown. Unlike the folder pass, every button found gets this listener,
        // hidden or not.
        for(int i=0; i < FileDetailsMenuItemIds.length; i++){
            View view = mContainerView.findViewById(FileDetailsMenuItemIds[i]);
            if(view == null){
                continue;
            }

            switch(FileDetailsMenuItemIds[i]){
                case R.id.file_offlineBrowsingButton:
                case R.id.file_openButton:
                case R.id.file_sharefileButton:
                    view.setVisibility(View.VISIBLE);
                    break;

                case R.id.file_downloadButton:
                case R.id.file_streamingToButton:
                case R.id.file_airplayFromNasButton:
                case R.id.file_dlnaFromNasButton:
                case R.id.file_addTranscodeButton:
                case R.id.file_removeTranscodeButton:
                case R.id.file_streaminButton:
                case R.id.file_openinButton:
                    view.setVisibility(View.GONE);
                    break;

                case R.id.file_deleteButton:
                    view.setVisibility(mType == TYPE_OFFLINE_BROWSING ? View.GONE : View.VISIBLE);
                    break;

                default:
                    view.setVisibility(View.VISIBLE);
                    break;
            }

            view.setOnClickListener(this);
        }

        // With no session everything is hidden except open and share file. The offline switch
        // shows only in offline browsing, and rename and delete show only in the download folder
        // context.
        if(mSession == null){
            for(int i=0; i < FileDetailsMenuItemIds.length; i++){
                View view = mContainerView.findViewById(FileDetailsMenuItemIds[i]);
                if(view == null){
                    continue;
                }

                int visibility = View.GONE;
                switch(FileDetailsMenuItemIds[i]){
                    case R.id.file_offlineBrowsingButton:
                        visibility = mType == TYPE_OFFLINE_BROWSING ? View.VISIBLE : View.GONE;
                        break;

                    case R.id.file_openButton:
                    case R.id.file_sharefileButton:
                        visibility = View.VISIBLE;
                        break;

                    case R.id.file_renameButton:
                    case R.id.file_deleteButton:
                        visibility = mType == TYPE_DOWNLOAD_FOLDER ? View.VISIBLE : View.GONE;
                        break;

                    default:
                        visibility = View.GONE;
                        break;
                }
                view.setVisibility(visibility);
            }
        }else{
            // Admins always get share link. Other users get it only when the firmware passes the
            // 4.1.0 check.
            if(mSession.isAdmin()){
                mContainerView.findViewById(R.id.file_sharelinkButton).setVisibility(View.VISIBLE);
            }else if(QCL_FirmwareParserUtil.validNASFWversion("4.1.0", mSession.getFirmwareVersion())){
                mContainerView.findViewById(R.id.file_sharelinkButton).setVisibility(View.VISIBLE);
            }else if(mSession.isAdmin()){
                mContainerView.findViewById(R.id.file_sharelinkButton).setVisibility(View.VISIBLE);
            }else{
                mContainerView.findViewById(R.id.file_sharelinkButton).setVisibility(View.GONE);
            }
        }

        // For files whose type maps to the unknown icon, open is hidden and focus-up on open-in
        // points to itself. Otherwise focus-up on open-in leads to open.
        if(MultiIconUtil.iconLargefilter(mFileItem) == R.drawable.qbu_ic_filetype_unknow) {
            mContainerView.findViewById(R.id.file_openButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.file_openinButton).setNextFocusUpId(R.id.file_openinButton);
        } else {
            mContainerView.findViewById(R.id.file_openinButton).setNextFocusUpId(R.id.file_openButton);
        }

        String extension = mFileItem.getType();
        // Audio, photo and video files with a session get streamingTo when the firmware passes the
        // 4.2.0 check; otherwise they get AirPlay and DLNA.
        if(extension.equals(CommonResource.AUDIO_TYPE) || extension.equals(CommonResource.PHOTO_TYPE) || extension.equals(CommonResource.VIDEO_TYPE)){
            if(mSession != null){
                if(QCL_FirmwareParserUtil.validNASFWversion("4.2.0", mSession.getFirmwareVersion())){
                    mContainerView.findViewById(R.id.file_streamingToButton).setVisibility(View.VISIBLE);
                }else{
                    mContainerView.findViewById(R.id.file_airplayFromNasButton).setVisibility(View.VISIBLE);
                    mContainerView.findViewById(R.id.file_dlnaFromNasButton).setVisibility(View.VISIBLE);
                }
            }
        }

        // Share now is offered only for photos.
        if(extension.equals(CommonResource.PHOTO_TYPE)){
            mContainerView.findViewById(R.id.file_sharenowButton).setVisibility(View.VISIBLE);
        }else{
            mContainerView.findViewById(R.id.file_sharenowButton).setVisibility(View.GONE);
        }

        if(mSession != null){
            // ToGo box sessions drop share link, streaming, zip, unzip and transcode, and delete
            // becomes the last focus stop going down.
            if(mSession.isToGoBox()){
                mContainerView.findViewById(R.id.file_sharelinkButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_airplayFromNasButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_dlnaFromNasButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_streamingToButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_zipButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_unzipButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_addTranscodeButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_removeTranscodeButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_deleteButton).setNextFocusDownId(R.id.file_deleteButton);
            }else{
                // Unzip appears only when the extension is a key in ARCHIVE_TYPE_LIST.
                if(CommonResource.ARCHIVE_TYPE_LIST.get(mFileItem.getExtension()) != null){
                    mContainerView.findViewById(R.id.file_unzipButton).setVisibility(View.VISIBLE);
                }else{
                    mContainerView.findViewById(R.id.file_unzipButton).setVisibility(View.GONE);
                }

                if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0", mSession.getFirmwareVersion())){
                    // Transcode buttons need an admin and a video outside any "@Transcode" path.
                    // Example: "/Multimedia/@Transcode/a.mp4" hides them, while
                    // "/Multimedia/a.mp4" shows them.
                    if((mSession.isAdmin() == true && extension.equals(CommonResource.VIDEO_TYPE))){
                        boolean visibility = mFileItem.getTargetPath().contains("@Transcode") ? false : true;
                        if(visibility == false){
                            mContainerView.findViewById(R.id.file_addTranscodeButton).setVisibility(View.GONE);
                            mContainerView.findViewById(R.id.file_removeTranscodeButton).setVisibility(View.GONE);
                            mContainerView.findViewById(R.id.file_deleteButton).setNextFocusDownId(R.id.file_deleteButton);
                        }else{
                            mContainerView.findViewById(R.id.file_addTranscodeButton).setVisibility(View.VISIBLE);
                            mContainerView.findViewById(R.id.file_removeTranscodeButton).setVisibility(View.VISIBLE);
                            // With transcode shown, focus goes down from delete to add transcode,
                            // and remove transcode is the last stop.
                            mContainerView.findViewById(R.id.file_removeTranscodeButton).setNextFocusDownId(R.id.file_removeTranscodeButton);
                            mContainerView.findViewById(R.id.file_deleteButton).setNextFocusDownId(R.id.file_addTranscodeButton);
                        }
                    }else{
                        mContainerView.findViewById(R.id.file_addTranscodeButton).setVisibility(View.GONE);
                        mContainerView.findViewById(R.id.file_removeTranscodeButton).setVisibility(View.GONE);
                        mContainerView.findViewById(R.id.file_deleteButton).setNextFocusDownId(R.id.file_deleteButton);
                    }
                }else{
                    // Firmware that fails the 4.0.0 check also loses zip, on top of the transcode
                    // buttons.
                    mContainerView.findViewById(R.id.file_addTranscodeButton).setVisibility(View.GONE);
                    mContainerView.findViewById(R.id.file_removeTranscodeButton).setVisibility(View.GONE);
                    mContainerView.findViewById(R.id.file_zipButton).setVisibility(View.GONE);
                    mContainerView.findViewById(R.id.file_deleteButton).setNextFocusDownId(R.id.file_deleteButton);
                }
            }
        }

        {
            SwitchCompat offlineBrowsingButton = ((SwitchCompat)mContainerView.findViewById(R.id.file_offlineBrowsingButton));
            // Same database check as for folders, but here setOfflineBrowsingButton can show the
            // switch, because files are not forced hidden.
            boolean       isOfflineBrowsingFile     = isOfflineBrowsingFile(mContext, mFileItem, mSelServer);
            if(isOfflineBrowsingFile){
                offlineBrowsingButton.setText(R.string.make_available_offline);
                offlineBrowsingButton.setChecked(true);
            }else{
                offlineBrowsingButton.setText(R.string.make_available_offline);
                offlineBrowsingButton.setChecked(false);
            }
            setOfflineBrowsingButton(R.id.file_offlineBrowsingButton);
        }

        // Context rules run after the session and firmware rules and override them.
        if(mType == TYPE_NAS_FILE_LIST){
            mContainerView.findViewById(R.id.file_general_setting_group).setVisibility(View.VISIBLE);
            mContainerView.findViewById(R.id.file_share_group).setVisibility(View.VISIBLE);
            mContainerView.findViewById(R.id.file_more_group).setVisibility(View.VISIBLE);
        }else if(mType == TYPE_OFFLINE_BROWSING){
            // Offline browsing hides streaming, transcode, share and archive actions for files,
            // and hides rename, copy and move when no server is logged in.
            mContainerView.findViewById(R.id.file_streaminButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.file_airplayFromNasButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.file_dlnaFromNasButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.file_streamingToButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.file_addTranscodeButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.file_removeTranscodeButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.file_sharenowButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.file_zipButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.file_unzipButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.folder_sharelinkButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.file_sharelinkButton).setVisibility(View.GONE);
            if(SyncFileManager.getInstance(mContext).isLoginServer() == false)
            {
                mContainerView.findViewById(R.id.file_renameButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_copyButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_moveButton).setVisibility(View.GONE);
            }

        }else if(mType == TYPE_FOLDER_SYNC){
            // Folder sync hides the share and more groups and also share link, copy and zip.
            mContainerView.findViewById(R.id.file_share_group).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.file_more_group).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.folder_sharelinkButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.file_sharelinkButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.file_copyButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.folder_moveButton).setVisibility(View.GONE);
            mContainerView.findViewById(R.id.file_zipButton).setVisibility(View.GONE);

        }

        // The streaming-to button is always hidden
        mContainerView.findViewById(R.id.file_streamingToButton).setVisibility(View.GONE);
    }

    /**
     * Returns false for a null item. When the server is null, its ids become empty strings.
     */
    public static boolean isOfflineBrowsingFile(Context context, FileItem info, QCL_Server selServer){
        if(info == null){
            return false;
        }

        OfflineFileInfoDatabaseManager infoManager = OfflineFileInfoDatabaseManager.getInstance();
        String serverUniqueId = selServer != null ? selServer.getUniqueID() : "";
        String nasUID         = selServer != null ? selServer.getNASUid()   : "";
        String userId         = selServer != null ? selServer.getNasUserId(): "";
        // With no NAS uid and no user id, a local item counts as available offline without a
        // database lookup.
        if(nasUID.equals("")  &&  userId.equals("")  &&  info.isLocalFile() == true){
            return true;
        }

        String destPath, destName;
        // Folders are matched by their own full path and an empty name, files by parent path and
        // name. Example: a folder "Docs" under "/Public/" is looked up as
        // formatDir("/Public/Docs") with name "".
        if(CommonResource.isFolderType(info.getType())){
            destPath = SyncUtils.formatDir(info.getTargetPath() + info.getName());
            destName = "";
        }else{
            destPath = info.getTargetPath();
            destName = info.getName();
        }
        // The lookup ignores the record's enabled flag and matches only offline browse entries for
        // this server, NAS and user.
        return infoManager.queryFileExistIgnoreEnable(serverUniqueId, nasUID, userId, destPath, destName, OfflineFileInfoDatabaseManager.SyncType.OFFLINE_BROWSE.ordinal());
    }

    @Override
    public void onClick(View v) {
        // Command codes sent with the file detail broadcast
        int idx = 0;
        // File and folder variants of the same action share one code, e.g. both delete buttons
        // send 8. The receiver tells them apart through the folder flag in the broadcast.
        switch(v.getId()){
            case R.id.folder_fetch_all_deleted_item_from_nas:
                idx = 21;
                break;
            case R.id.folder_sync_this_folder_now:
                idx = 22;
                break;
            case R.id.folder_openButton:
            case R.id.file_openButton:
                idx = 0;
                break;

            case R.id.file_sharelinkButton:
            case R.id.folder_sharelinkButton:
                idx = 1;
                break;

            case R.id.file_sharefileButton:
                idx = 2;
                break;

            case R.id.file_downloadButton:
            case R.id.folder_downloadButton:
                idx = 3;
                break;

            case R.id.file_streaminButton:
                idx = 9;
                break;

            case R.id.file_openinButton:
                idx = 4;
                break;

            case R.id.file_airplayFromNasButton:
                idx = 12;
                break;

            case R.id.file_dlnaFromNasButton:
                idx = 13;
                break;

            case R.id.file_streamingToButton:
                idx = 16;
                break;

            case R.id.file_addTranscodeButton:
                idx = 10;
                break;

            case R.id.file_removeTranscodeButton:
                idx = 11;
                break;

            case R.id.file_unzipButton:
                idx = 15;
                break;

            case R.id.file_zipButton:
            case R.id.folder_zipButton:
                idx = 14;
                break;

            case R.id.file_renameButton:
            case R.id.folder_renameButton:
                idx = 5;
                break;

            case R.id.file_copyButton:
            case R.id.folder_copyButton:
                idx = 6;
                break;

            case R.id.file_moveButton:
            case R.id.folder_moveButton:
                idx = 7;
                break;

            case R.id.file_deleteButton:
            case R.id.folder_deleteButton:
                idx = 8;
                break;

            case R.id.file_sharenowButton:
                idx = 17;
                break;

            case R.id.folder_offlineBrowsingButton:
                idx = 20;
                break;

            case R.id.folder_shareTeamFolderButton:
                idx = 19;
                break;

            case R.id.file_offlineBrowsingButton:
                idx = 18;
                break;
            default:
                // Ids not listed here return without sending anything.
                return;
        }
        sendFileDetailCommandBroadcast(mContext, mIntentFilter, mIsFolder, mPosition, idx);
    }

    /**
     * The action comes from the caller's tag through BaseFileListFragment, so the receiver must
     * register for the same derived filter and read the three extras under these exact keys.
     */
    private void sendFileDetailCommandBroadcast(Context context, String fromWhere, boolean isFolder, int index, int command){
        String intentFilter = BaseFileListFragment.getFileDetailCommandIntentFilter(context, fromWhere);
        Intent intent = new Intent(intentFilter);
        intent.putExtra("FileDetailFolderType", isFolder);
        intent.putExtra("FileDetailIndex", index);
        intent.putExtra("FileDetailCommand", command);
        context.sendBroadcast(intent);
    }
}
