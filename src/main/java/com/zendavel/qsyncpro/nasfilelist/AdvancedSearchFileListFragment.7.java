package com.zendavel.qsyncpro.nasfilelist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonFunctions;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.DynamicPermissionManager;
import com.zendavel.qsyncpro.common.backgroundtask.impl.BackgroundVideoTranscodeTask;
import com.zendavel.qsyncpro.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsyncpro.common.util.CacheParse;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.filedetail.FileDetailDownloadFile;
import com.zendavel.qsyncpro.multimediadevicelist.MultiMediaDeviceActivity;
import com.zendavel.qsyncpro.sharelinksetting.ShareLinkSettingExActivity;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.zendavel.qsyncpro.unzipsettings.UnzipSettingsActivity;
import com.zendavel.qsyncpro.uploadfile.UploadFolderSelectorActivity;
import com.zendavel.qsyncpro.videotranscodesettings.VideoTranscodeSettingsActivity;
import com.zendavel.qsyncpro.zipsettings.ZipSettingsActivity;
import com.lanmetro.base.ui.widget.dialog.QBU_MessageDialog;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

// This file shows one part of the AdvancedSearchFileListFragment class. This part handles the
// per-file command menu of the advanced search list: it dispatches each command to the matching
// action (share, open, rename, copy, move, delete, zip, unzip, stream, transcode, and offline
// browsing) for the selected file.
// Members used here but declared elsewhere in the class:
//   AdapterView.OnItemClickListener singleEvent
//   private void doGetShareFolderInfoOperation(FileItem item)
//   private void streamAudioWithOtherApps()
//   private void doStreamingTo(QCL_Server server, FileItem item)
//   private class BackgroundOperationTask extends AsyncTask<String, Integer, ArrayList<FileItem>>
public class AdvancedSearchFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener{
    private FileItem currentFile;
    private boolean refreshFlag = false;

    @Override
    protected void doFileDetailCommand(final boolean forceUseServerExecute, final int fileIndex, final int viewItemID) {
        super.doFileDetailCommand(forceUseServerExecute, fileIndex, viewItemID);

        // Command 0 opens the item itself
        if(viewItemID == 0){
            singleEvent.onItemClick(null, null, fileIndex, 0L);
            return;
        }

        switch (viewItemID) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20: {
                if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                    Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                    return;
                }

                // Out-of-range or missing entries end the command silently. The index is checked
                // only against the list size.
                final FileItem finalServerFile = mFileList != null && fileIndex < (mFileList.size()) ? mFileList.get(fileIndex) : null;
                if (finalServerFile == null)
                    return;

                // A search hit is addressed by its search path when it has one, and by its target
                // path otherwise. Commands given currentPath act on the folder the hit actually
                // lives in.
                String tmpPath = null;
                if (finalServerFile.getSearchPath()!= null && !finalServerFile.getSearchPath().equals("")){
                    tmpPath = finalServerFile.getSearchPath();
                } else {
                    tmpPath = finalServerFile.getTargetPath();
                }
                final String currentPath = tmpPath;
                // Set for every command from 1 to 20 that got past the network and index checks,
                // whether or not it changes the listing.
                refreshFlag = true;

                final QCL_Server finalSelServer = ((IServer) mActivity).getServer();
                switch (viewItemID) {
                    case 1:
                        doShareLink(finalSelServer, currentPath, finalServerFile, fileIndex);
                        break;
                    case 2:
                        FileOperateManager.getInstance(mActivity).RemoteShareFile(mActivity, finalServerFile, session);
                        break;
                    case 4:
                        doOpenInFile(finalSelServer, finalServerFile);
                        break;
                    case 5:
                        doRenameFile(currentPath, finalServerFile);
                        break;
                    case 6:
                        doCopyFile(finalSelServer, currentPath, finalServerFile);
                        break;
                    case 7:
                        doMoveFile(finalSelServer, currentPath, finalServerFile);
                        break;
                    case 8:
                        doDeleteFile(currentPath, finalServerFile);
                        break;
                    case 9:
                        doStreamIn(finalServerFile);
                        break;
                    case 10:
                        doAddToTranscodeQueue(finalSelServer, finalServerFile);
                        break;
                    case 11:
                        doRemoveFromTranscodeQueue(currentPath, finalServerFile);
                        break;
                    case 12:
                        doFromNASToAirPlay(finalSelServer, finalServerFile);
                        break;
                    case 13:
                        doFromNASToDLNA(finalSelServer, finalServerFile);
                        break;
                    case 14:
                        doZipFile(finalSelServer, finalServerFile);
                        break;
                    case 15:
                        doUnZipFile(finalSelServer, finalServerFile);
                        break;
                    case 16:
                        doStreamingTo(finalSelServer, finalServerFile);
                        break;
                    case 17:
                        FileOperateManager.getInstance(mActivity).RemoteShareNow(mActivity, currentPath, finalServerFile, session);
                        break;
                    case 18:
                        // Read before the request so the callback can tell a fresh grant from an
                        // existing one.
                        boolean hasStoragePermission = DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);
                        DynamicPermissionManager.getInstance().checkAllStoragePermission(mActivity, 200, new QBU_DynamicPermissionCallback() {
                            @Override
                            public void onPermissionsGranted() {
                                // Retry the command once the permission has just been granted
                                if(!hasStoragePermission){
                                    doFileDetailCommand(forceUseServerExecute, fileIndex, viewItemID);
                                    SyncFileManager.getInstance(mActivity).prepareFileObserverThread("AdvancedSearchFileListFragment@2");
                                }
                            }

                            @Override
                            public void onPermissionsDenied(ArrayList<Integer> ungrantedPermissionRequests) {
                                Toast.makeText(mActivity,
                                        getResources().getString(R.string.str_collection_no_permission),
                                        Toast.LENGTH_LONG).show();
                            }
                        });

                        if(!hasStoragePermission){
                            return;
                        }
                        // Offline browsing is keyed on the target path, not the search path used
                        // by the other commands.
                        final String finalPath = finalServerFile.getTargetPath();
                        final boolean isOfflineFileExist = FileDetailsController.isOfflineBrowsingFile(getContext(),finalServerFile,finalSelServer);
                        // An item that is already offline is only un-set after the user confirms.
                        // The existing state is passed through so doOfflineBrowsing knows which
                        // way to toggle.
                        if(isOfflineFileExist){
                            QBU_DialogManagerV2.showMessageDialog(mActivity
                                    , getString(R.string.notification_cancel_Title)
                                    , getString(R.string.cancel_offline_message)
                                    , false
                                    , ""
                                    , null
                                    , R.string.str_yes
                                    , R.string.str_no
                                    , new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            doOfflineBrowsing(isOfflineFileExist,"AdvancedSearchFileListFragment1",finalSelServer,finalPath,finalServerFile);
                                        }
                                    }
                                    , null);
                        }else {
                            doOfflineBrowsing(isOfflineFileExist,"AdvancedSearchFileListFragment2",finalSelServer,finalPath,finalServerFile);
                        }

                        break;
                    case 19:
                        doGetShareFolderInfoOperation(finalServerFile);
                        break;
                    case 20:
                        // Joins the hit's folder and its name, so the folder itself becomes the
                        // offline target.
                        final String remoteDir = SyncUtils.formatDir(SyncUtils.formatPath(currentPath, finalServerFile.getName()));
                        // A copy with an empty name and the folder path as target stands for the
                        // folder as a whole in the offline lookup. The list entry is left
                        // unchanged.
                        final FileItem cloudUri = new FileItem(finalServerFile);
                        cloudUri.setTargetPath(remoteDir);
                        cloudUri.setName("");
                        final boolean isOfflineFileExist2 = FileDetailsController.isOfflineBrowsingFile(getContext(), cloudUri,finalSelServer);
                        if(isOfflineFileExist2){
                            QBU_DialogManagerV2.showMessageDialog(mActivity
                                    , getString(R.string.notification_cancel_Title)
                                    , getString(R.string.cancel_offline_message)
                                    , false
                                    , ""
                                    , null
                                    , R.string.str_yes
                                    , R.string.str_no
                                    , new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            doOfflineBrowsingByFolder(remoteDir,isOfflineFileExist2,finalSelServer,new IThreadComplete() {
                                                @Override
                                                public void onCompleted(Object result) {
                                                    // Refreshes the list before the toast. The toast is
                                                    // posted to the UI thread because this callback
                                                    // gives no thread guarantee.
                                                    mIOnListItemListener.onListRefresh(true);
                                                    if(mActivity!=null) {
                                                        mActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // The callback can arrive after the activity has
                                                                // gone, so the activity is checked again on the UI
                                                                // thread.
                                                                if(mActivity!=null && !mActivity.isDestroyed())
                                                                    Toast.makeText(mActivity,mActivity.getString(R.string.cancel_offline_file_success),Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        }
                                    }
                                    , null);
                        }else{
                            doOfflineBrowsingByFolder(remoteDir,isOfflineFileExist2,finalSelServer, new IThreadComplete() {
                                @Override
                                public void onCompleted(Object result) {
                                    // The result must be a boxed Integer, because null or another
                                    // type throws here. A positive value means the folder was
                                    // empty and nothing was set offline.
                                    int selectItem = (int) result;
                                    if(selectItem > 0 && mActivity!=null) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(mActivity!=null && !mActivity.isDestroyed())
                                                    Toast.makeText(mActivity, getString(R.string.folder_is_empty_do_not_set_offline), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                        break;
                }
                break;
            }
        }
    }


    /**
     * Asks for confirmation, then deletes one item through the multi-delete path in the
     * background.
     */
    private void doDeleteFile(final String delDir, final FileItem serverFile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.delete);
        builder.setMessage(R.string.areYouSure);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Team-shared folders are never deleted from here. Confirming on one does
                    // nothing.
                    if (!serverFile.getType().equals(CommonResource.FOLDER_TYPE_TEAM_SHARED)) {
                        refreshFlag = true;
                        // The three lists are parallel, with one entry each, and index 0 of each
                        // describes the same item.
                        ArrayList<String> dlist = new ArrayList<String>();
                        dlist.add(serverFile.getName());
                        ArrayList<String> plist = new ArrayList<String>();
                        plist.add(delDir);
                        ArrayList<String> itList = new ArrayList<String>();
                        itList.add(serverFile.getType());

                        Bundle bundle = new Bundle();
                        bundle.putStringArrayList("multiDeletePaths", plist);
                        bundle.putStringArrayList("multiDeleteNames", dlist);
                        bundle.putStringArrayList("itemTypes", itList);

                        new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), bundle).execute("doMultipleDeletion");
                    }
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Only the "function" extra differs from doMoveFile: 1 here, 2 there. The selector activity
     * decides the operation from it.
     */
    private void doCopyFile(QCL_Server server, String currentPath, FileItem serverFile) {
        Intent intent = new Intent();
        intent.setClass(mActivity, UploadFolderSelectorActivity.class);
        intent.putExtra("server", server);
        intent.putExtra("function", 1)
                .putExtra("filename", serverFile.getName())
                .putExtra("filepath", currentPath);
        startActivity(intent);
    }

    private void doMoveFile(QCL_Server server, String currentPath, FileItem serverFile) {
        Intent intent = new Intent();
        intent.setClass(mActivity, UploadFolderSelectorActivity.class);
        intent.putExtra("server", server);
        intent.putExtra("function", 2)
                .putExtra("filename", serverFile.getName())
                .putExtra("filepath", currentPath);
        startActivity(intent);
    }

    /**
     * Renames in place through a dialog prefilled with the current name.
     */
    private void doRenameFile(final String renamePath, final FileItem serverFile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        final EditText et = new EditText(mActivity);
        et.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        et.setSingleLine();
        String originFileName = serverFile.getName();
        et.setText(originFileName);

        builder.setTitle(R.string.rename).setView(et)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            // An invalid name shows a warning and keeps the old name. No cache
                            // entry is removed and no task starts.
                            if (!CommonFunctions.validateFileName(et.getText().toString())) {
                                QBU_MessageDialog.show(mActivity, R.string.warning, R.string.str_folder_name_is_empty);
                                return;
                            }
                            // Drops the cached listing of the parent folder. Its key is the
                            // URL-encoded path under the cache dir, e.g. "/Public/A B" becomes
                            // "%2FPublic%2FA+B".
                            CacheParse.deleteCache(mActivity.getCacheDir() + "/" + URLEncoder.encode(renamePath, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            DebugLog.log(e);
                        }
                        refreshFlag = true;
                        Bundle bundle = new Bundle();
                        bundle.putString("renamePath", renamePath);
                        bundle.putString("renameOldFile", serverFile.getName());
                        // The typed text is refined before use, so the stored name may differ from
                        // what the user entered.
                        bundle.putString("renameNewFile", CommonFunctions.getRefinedFileName(et.getText().toString()));
                        bundle.putString("itemTypes", serverFile.getType());

                        new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), bundle).execute("doRenamePath");
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

        // The dialog is created before the focus listener is attached, because the listener needs
        // its window.
        final android.app.AlertDialog renameDialog = builder.create();
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Forces the keyboard open as soon as the name field gets focus.
                    renameDialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        renameDialog.show();
    }

    private void doShareLink(QCL_Server server, final String currentPath, final FileItem serverFile, final int index) {
        // Non-admin users get a share link only when the firmware passes the 4.1.0 version check.
        if (!session.isAdmin() && !QCL_FirmwareParserUtil.validNASFWversion("4.1.0", session.getFirmwareVersion())) {
            Toast.makeText(mActivity, R.string.only_admin, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = ShareLinkSettingExActivity.createIntent(mActivity, server, currentPath, serverFile);
            // The thumbnail goes through a static setter, not the intent, and must be set before
            // the activity starts.
            ShareLinkSettingExActivity.setFileImageBitmap(mFileListAdapter.getBitmapAt(index));
            startActivity(intent);
        }
    }

    /**
     * Does nothing for a null item or a null name.
     */
    private void doZipFile(QCL_Server server, FileItem sefFileItem) {
        if (sefFileItem != null && sefFileItem.getName() != null) {
            final String fileName = sefFileItem.getName();
            ArrayList<String> mZipContentItemList = new ArrayList<String>();
            mZipContentItemList.add(fileName);
            // The suggested archive name is the file name without its extension, e.g. "report.pdf"
            // gives "report".
            String defaultZipFileName = FilenameUtils.removeExtension(fileName);
            Intent intent = new Intent();
            intent.setClass(mActivity, ZipSettingsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("zip_file_path", sefFileItem.getTargetPath());
            bundle.putString("zip_file_name", defaultZipFileName);
            bundle.putStringArrayList("zip_content_item_list", mZipContentItemList);
            intent.putExtras(bundle);
            intent.putExtra("server", server);
            startActivity(intent);
        }
    }

    private void doUnZipFile(QCL_Server server, FileItem sefFileItem) {
        if (sefFileItem != null) {
            DebugLog.log("serverFile.getPath(): " + sefFileItem.getPath());
            DebugLog.log("serverFile.getName(): " + sefFileItem.getName());
            DebugLog.log("CommonResource.getCurrentFolderPath(): " + CommonResource.getCurrentFolderPath());
            // The display path always comes from the current search folder, even when the real
            // destination below is replaced.
            String fileDestPath = sefFileItem.getTargetPath();
            String fileDestPathForDisplay = CommonResource.getCurrentSearchFolderDisplayPath();
            ArrayList<String> mUnzipContentItemList = new ArrayList<String>();
            mUnzipContentItemList.add(sefFileItem.getName());

            Intent intent = new Intent();
            intent.setClass(mActivity, UnzipSettingsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("unzip_file_dest_path", fileDestPath);
            bundle.putString("unzip_file_dest_path_for_display", fileDestPathForDisplay);
            bundle.putString("unzip_file_full_path_name", fileDestPath + "/" + sefFileItem.getName());

            // Search results are unzipped relative to their search path
            if (sefFileItem.getSearchPath() != null && sefFileItem.getSearchPath().length() > 0) {
                fileDestPath = sefFileItem.getSearchPath();
            }
            bundle.putString("unzip_file_dest_path", fileDestPath);
            bundle.putString("unzip_file_full_path_name", fileDestPath + "/" + sefFileItem.getName());

            bundle.putStringArrayList("unzip_content_item_list", mUnzipContentItemList);
            intent.putExtras(bundle);
            intent.putExtra("server", server);
            startActivity(intent);
        }

    }

    private void doOpenInFile(QCL_Server server, FileItem serverFile) {
        new FileDetailDownloadFile(mActivity).startDownloadFile(session, serverFile, 4);
    }

    private void doStreamIn(FileItem serverFile){
        String itemType = serverFile.getType();
        // Audio goes to other apps on SDK above 10, or on older SDKs when the session is not
        // https.
        if (itemType.equals(CommonResource.AUDIO_TYPE) &&
                (Build.VERSION.SDK_INT > 10 || !session.getSSL().equals("https://"))) {
            streamAudioWithOtherApps();
        } else if (itemType.equals(CommonResource.VIDEO_TYPE) && serverFile.getPath().contains("http://")) {
            try {
                CommonResource.startOnlineVideoStreamingProcess(mActivity, session, serverFile);
            } catch (Exception e) {
                DebugLog.log(e);
                // Only the "no activity" case gets a toast, telling the user to install a video
                // player. Other failures are just logged.
                if (e.getMessage().contains("No Activity found to handle Intent")) {
                    Toast.makeText(mActivity, getString(R.string.str_please_check_you_have_appropriate_video_player), Toast.LENGTH_LONG).show();
                }
                DebugLog.logE("error: " + e.getMessage());
            }
        }
    }

    private void doAddToTranscodeQueue(QCL_Server server, FileItem serverFile) {
        // A null session or firmware that fails the 4.0.2 check skips the settings screen and
        // queues the file straight away.
        if (session != null && QCL_FirmwareParserUtil.validNASFWversion("4.0.2", session.getFirmwareVersion())) {
            // Uses the current folder path, not the search path, unlike removal from the queue.
            Intent intent = VideoTranscodeSettingsActivity.createIntent(mActivity, server, session, CommonResource.getCurrentFolderPath(), serverFile);
            startActivityForResult(intent, 3);
        } else {
            BackgroundVideoTranscodeTask bgVideoTranscodeTask = new BackgroundVideoTranscodeTask(mActivity, session, 3, CommonResource.getCurrentFolderPath(), serverFile.getName());
            bgVideoTranscodeTask.execute();
        }
    }

    private void doRemoveFromTranscodeQueue(String currentPath, FileItem serverFile) {
        // The path passed in is search-aware, so removal targets the folder the hit lives in.
        BackgroundVideoTranscodeTask backgroundVideoTranscodeTask = new BackgroundVideoTranscodeTask(mActivity, session, 5, currentPath, serverFile.getName());
        backgroundVideoTranscodeTask.execute();
    }

    /**
     * The file list reaches the device picker through a static setter. It must be set before the
     * activity starts.
     */
    private void doFromNASToAirPlay(QCL_Server server, FileItem serverFile) {
        ArrayList<FileItem> fileList = new ArrayList<FileItem>();
        fileList.add(serverFile);

        Intent intent = new Intent(mActivity, MultiMediaDeviceActivity.class);
        Bundle bundle = new Bundle();
        // The type string picks the AirPlay mode in the device picker.
        bundle.putString("MultiMediaDeviceType", "Airplay");
        intent.putExtras(bundle);
        intent.putExtra("server", server);
        MultiMediaDeviceActivity.setFileList(fileList);
        startActivity(intent);
    }

    private void doFromNASToDLNA(QCL_Server server, FileItem serverFile) {
        ArrayList<FileItem> fileList = new ArrayList<FileItem>();
        fileList.add(serverFile);

        Intent intent = new Intent(mActivity, MultiMediaDeviceActivity.class);
        Bundle bundle = new Bundle();
        // Same flow as doFromNASToAirPlay. Only the type string differs.
        bundle.putString("MultiMediaDeviceType", "DLNA");
        intent.putExtras(bundle);
        intent.putExtra("server", server);
        MultiMediaDeviceActivity.setFileList(fileList);
        startActivity(intent);
    }
}
