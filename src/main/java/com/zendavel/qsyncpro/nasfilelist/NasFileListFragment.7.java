package com.zendavel.qsyncpro.nasfilelist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonFunctions;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.DynamicPermissionManager;
import com.zendavel.qsyncpro.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsyncpro.common.util.CacheParse;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.filedetail.FileDetailDownloadFile;
import com.zendavel.qsyncpro.sharelinksetting.ShareLinkSettingExActivity;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.zendavel.qsyncpro.transferstatus.TransferManager;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue;
import com.zendavel.qsyncpro.transferstatus.TransferTaskParam;
import com.zendavel.qsyncpro.unzipsettings.UnzipSettingsActivity;
import com.zendavel.qsyncpro.uploadfile.UploadFolderSelectorActivity;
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

public class NasFileListFragment extends BaseFileListFragment
        implements  MultiSelectAdapter.OnFileInfoClickListener,
                    MultiSelectAdapter.OnFileItemClickListener

{
    private FileItem currentFile;
    private boolean refreshFlag = false;
    private TransferManager mTransferManager = null;
    /**
     * Set whenever a rename or delete is queued.
     */
    private boolean mNeedRefresh = false;
    /**
     * This listener and noNetworkHandler are used without null checks, so both must be assigned
     * before any file command arrives.
     */
    AdapterView.OnItemClickListener singleEvent;
    public Handler noNetworkHandler;

    @Override
    protected void doFileDetailCommand(final boolean folderType, final int fileIndex, final int fileCommand)
    {
        super.doFileDetailCommand(folderType, fileIndex, fileCommand);
        // The super call always runs. In advanced search mode nothing else in this method runs.
        if(CommonResource.isInAdvancedSearchMode()){
            return;
        }
        switch (fileCommand)
        {
            case 0:
                // open the item as if it had been tapped
                singleEvent.onItemClick(null, null, fileIndex, 0);
                break;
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
            case 20:
                // Removing the pending message first means repeated taps without a network produce
                // one message, sent 1000 ms after the last tap.
                if(QCL_NetworkCheck.networkIsAvailable(getActivity()) == false)
                {
                    noNetworkHandler.removeMessages(0);
                    noNetworkHandler.sendEmptyMessageDelayed(0, 1000);
                    return;
                }
                // An index outside the current list, or a null list, ends the command silently.
                FileItem finalServerFile = (mFileList!=null && fileIndex < mFileList.size()) ? mFileList.get(fileIndex) : null;
                if(finalServerFile == null)
                    return;
                // Search results carry their real folder in the search path. It wins over the
                // target path whenever it is non-empty, and every command below receives that
                // path.
                String finalPath = (finalServerFile.getSearchPath()!=null && !finalServerFile.getSearchPath().equals("")) ?
                        finalServerFile.getSearchPath() :
                        finalServerFile.getTargetPath();
                // This is set for every command from 1 to 20 before dispatch, even when the user
                // later cancels a dialog.
                refreshFlag = true;
                final QCL_Server finalSelServer = ((IServer)mActivity).getServer();
                switch (fileCommand)
                {
                    case 1:
                    {
                        doShareLink(finalSelServer, finalPath, finalServerFile, fileIndex);
                        break;
                    }
                    case 2:
                    {
                        FileOperateManager.getInstance(mActivity).RemoteShareFile(mActivity, finalServerFile, session);
                        break;
                    }
                    case 3:
                        doDownloadFile(finalSelServer, finalPath, finalServerFile);
                        break;
                    case 4:
                        doOpenInFile(finalSelServer, finalServerFile);
                        break;
                    case 5:
                        doRenameFile(finalPath, finalServerFile);
                        break;
                    case 6:
                        doCopyFile(finalSelServer, finalPath, finalServerFile);
                        break;
                    case 7:
                        doMoveFile(finalSelServer, finalPath, finalServerFile);
                        break;
                    case 8:
                        doDeleteFile(finalPath, finalServerFile);
                        break;
                    case 9:
                        doStreamIn(finalServerFile);
                        break;
                    case 10:
                        doAddToTranscodeQueue(finalSelServer, finalPath, finalServerFile);
                        break;
                    case 11:
                        doRemoveFromTranscodeQueue(finalPath, finalServerFile);
                        break;
                    case 12:
                        doFromNASToAirPlay(finalSelServer, finalServerFile);
                        break;
                    case 13:
                        doFromNASToDLNA(finalSelServer, finalServerFile);
                        break;
                    case 14:
                        doZipFile(finalSelServer, finalPath, finalServerFile);
                        break;
                    case 15:
                    {
                        // Only the displayed path swaps the "/.Qtf_TeamFolder" segment for the
                        // localized label. finalPath is passed on unchanged.
                        String displayPath = SyncUtils.ReplaceQsync(CommonResource.getCurrentFolderDisplayPath());
                        if(displayPath.contains("/.Qtf_TeamFolder")){
                            displayPath = displayPath.replace("/.Qtf_TeamFolder", "/"+getString(R.string.accepted_team_folder));
                        }

                        doUnZipFile(finalSelServer, finalPath, displayPath, finalServerFile);
                        break;
                    }
                    case 16:
                        doStreamingTo(finalSelServer, finalServerFile);
                        break;
                    case 17:
                        FileOperateManager.getInstance(mActivity).RemoteShareNow(mActivity, finalPath, finalServerFile, session);
                        break;
                    case 18:
                        // The permission state is read before the request is made. When storage
                        // access is already granted, the callback does nothing and the code below
                        // runs now. When it is missing, this call returns and the grant callback
                        // re-runs the whole command, so the offline step runs only once either
                        // way.
                        boolean hasStoragePermission = DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);
                        DynamicPermissionManager.getInstance().checkAllStoragePermission(mActivity,
                                200,
                                new QBU_DynamicPermissionCallback() {
                                    @Override
                                    public void onPermissionsGranted() {
                                        if (!hasStoragePermission) {
                                            // Re-entering doFileDetailCommand repeats the network
                                            // check, the index check and the super call before
                                            // command 18 runs again, this time with permission
                                            // held.
                                            doFileDetailCommand(folderType, fileIndex, fileCommand);
                                            SyncFileManager.getInstance(mActivity).prepareFileObserverThread("NasFileListFragment@5");
                                        }
                                    }
                                    @Override
                                    public void onPermissionsDenied(ArrayList<Integer> deniedRequestCodeList) {
                                        Toast.makeText(mActivity, getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_LONG).show();

                                    }
                                });
                        if (!hasStoragePermission)
                            return;
                        // If the item is already kept offline, the dialog offers to cancel that.
                        // "Yes" calls doOfflineBrowsing with true, and "No" does nothing.
                        if (FileDetailsController.isOfflineBrowsingFile(getContext(), finalServerFile, finalSelServer))
                        {
                            QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.notification_cancel_Title), getString(R.string.cancel_offline_message),
                                    false, "", null, R.string.str_yes, R.string.str_no,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            doOfflineBrowsing(true, "NasFileListFragment1", finalSelServer, finalPath, finalServerFile);
                                        }
                                    }, null);
                        }
                        else
                        {
                            // The return value is not used here. The destination is looked up with
                            // its last argument set to true before offline browsing starts.
                            CommonResource.getDownloadDestFolderPath(getContext(), finalServerFile.getTargetPath(), finalSelServer.getUniqueID(), true);
                            doOfflineBrowsing(false, "NasFileListFragment2",finalSelServer, finalPath, finalServerFile);
                        }
                        break;
                    case 19:
                        doShareTeamFolder(finalSelServer, finalPath, finalServerFile);
                        break;
                    case 20:
                        // Command 20 acts on the folder itself. The copy gets the folder's own
                        // path as its target and an empty name, so the offline check and the later
                        // work see the folder as one item rather than as a file inside finalPath.
                        String remotePath = SyncUtils.formatDir(SyncUtils.formatPath(finalPath, finalServerFile.getName()));
                        FileItem fileItem = new FileItem(finalServerFile);
                        fileItem.setTargetPath(remotePath);
                        fileItem.setName("");
                        final boolean isOfflineFileExist = FileDetailsController.isOfflineBrowsingFile(getContext(),fileItem, finalSelServer);
                        if (isOfflineFileExist) {
                            QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.notification_cancel_Title), getString(R.string.cancel_offline_message), false, "", null, R.string.str_yes, R.string.str_no,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            doOfflineBrowsingByFolder(remotePath, isOfflineFileExist,finalSelServer, new IThreadComplete() {
                                                @Override
                                                public void onCompleted(Object values) {
                                                    // The list refresh is called on the completion
                                                    // thread. Only the toast is moved to the UI thread,
                                                    // and it is shown only while the activity is still
                                                    // alive.
                                                    mIOnListItemListener.onListRefresh(true);
                                                    if (mActivity != null) {
                                                        mActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (mActivity != null && !mActivity.isDestroyed()) {
                                                                    Toast.makeText(mActivity, mActivity.getString(R.string.cancel_offline_file_success), Toast.LENGTH_LONG).show();
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        }
                                    }, null);
                        } else {
                            doOfflineBrowsingByFolder(remotePath, isOfflineFileExist,finalSelServer, new IThreadComplete() {

                                @Override
                                public void onCompleted(Object values) {
                                    // The completion value must be an Integer here, or the cast
                                    // throws. A positive value leads to the empty-folder toast.
                                    if ((Integer) values > 0 && mActivity != null) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mActivity != null && !mActivity.isDestroyed()) {
                                                    Toast.makeText(mActivity, getString(R.string.folder_is_empty_do_not_set_offline), Toast.LENGTH_LONG).show();
                                                }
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

    private void doShareLink(QCL_Server server, String finalPath, FileItem finalServerFile, int fileIndex) {
        // Share links are allowed for admins, or when validNASFWversion accepts the session
        // firmware against "4.1.0". Anyone else gets a toast.
        if ( session.isAdmin() || QCL_FirmwareParserUtil.validNASFWversion("4.1.0",session.getFirmwareVersion()))
        {
            Intent intent = ShareLinkSettingExActivity.createIntent(mActivity, server, finalPath, finalServerFile);

            // The adapter index becomes a child index by subtracting the first visible position,
            // because the list holds views only for visible rows. For example, fileIndex 12 with
            // row 10 at the top gives child 2.
            int position = fileIndex;
            position -= mFileListView.getFirstVisibleItemPosition();
            ImageView itemIV = (ImageView) mFileListView.getChildAt(position).findViewById(R.id.qbu_base_item_graph);
            if (itemIV != null) {
                // This cast assumes the thumbnail drawable is a BitmapDrawable.
                Bitmap tempBitmap = ((BitmapDrawable) itemIV.getDrawable()).getBitmap();
                if (tempBitmap != null) {
                    ShareLinkSettingExActivity.setFileImageBitmap(tempBitmap);
                }
            }
            startActivity(intent);
        } else {
            Toast.makeText(mActivity, R.string.only_admin, Toast.LENGTH_LONG).show();
        }
    }

    private void doDeleteFile(String delDir, final FileItem serverFile)
    {
        QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.confrimDelete),
        getString(R.string.really_delete, serverFile.getName()),
                false, "", null,
                R.string.str_yes, R.string.str_no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Team-shared folders are unshared and deleted together. Everything
                            // else goes through the multiple-deletion task, which takes three
                            // one-element lists that must stay index-aligned: path, name, type.
                            if (serverFile.getType().equals(CommonResource.FOLDER_TYPE_TEAM_SHARED) ){
                                doUnshareAndDeleteFolder(delDir, serverFile);
                            } else {
                                // Both flags are set before the background task starts, so a
                                // refresh is already requested when it finishes.
                                refreshFlag = true;
                                mNeedRefresh = true;
                                ArrayList<String> tempSelectedFileNames = new ArrayList<String>();
                                tempSelectedFileNames.add(serverFile.getName());

                                ArrayList<String> tempSelectedPath = new ArrayList<String>();
                                tempSelectedPath.add(delDir);
                                ArrayList<String> selectedFileTypes=new ArrayList<String>();
                                selectedFileTypes.add(serverFile.getType());

                                Bundle params = new Bundle();
                                params.putStringArrayList("multiDeletePaths", tempSelectedPath);
                                params.putStringArrayList("multiDeleteNames", tempSelectedFileNames);
                                params.putStringArrayList("itemTypes", selectedFileTypes);
                                params.putString("display_path",CommonResource.getCurrentExtractFolderPath());
                                new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), params).execute("doMultipleDeletion");

                            }

                        }catch(Exception e) {
                            DebugLog.log(e);
                        }
                    }
                }, null);
    }


    private void doCopyFile(QCL_Server server, String finalPath, final FileItem finalServerFile)
    {
        Intent intent = new Intent();
        intent.setClass(mActivity, UploadFolderSelectorActivity.class);
        intent.putExtra("server", server);
        intent.putExtra("function", 1).putExtra("filename", finalServerFile.getName()).putExtra("filepath", finalPath).putExtra("fileType", finalServerFile.getType());
        startActivity(intent);
    }

    private void doMoveFile(QCL_Server server, String finalPath, final FileItem finalServerFile)
    {
        Intent intent = new Intent();
        intent.setClass(mActivity, UploadFolderSelectorActivity.class);
        intent.putExtra("server", server);
        intent.putExtra("function", 2).putExtra("filename", finalServerFile.getName()).putExtra("filepath", finalPath).putExtra("fileType", finalServerFile.getType());

        // Move is started for a result with request code 4. Copy above uses plain startActivity
        // and returns no result.
        startActivityForResult(intent, 4);
    }

    private void doRenameFile(final String renamePath, final FileItem serverFile)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        final EditText et = new EditText(mActivity);
        et.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        et.setSingleLine();
        et.setText(serverFile.getName());
        builder.setTitle(R.string.rename).setView(et).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {

                    // The leading-character check comes before the general name check so that each
                    // failure gets its own message. Either failure returns without renaming.
                    if(CommonFunctions.validateFileNameStartWith(et.getText().toString()) == false)
                    {
                        QBU_MessageDialog.show(mActivity, R.string.warning, R.string.qcl_cannot_support_beginning_char);
                        return;
                    }

                    if(CommonFunctions.validateFileName(et.getText().toString()) == false)
                    {
                        QBU_MessageDialog.show(mActivity, R.string.warning, R.string.str_folder_name_is_empty);
                        return;
                    }

                    // The cached listing is keyed by the URL-encoded path inside the cache
                    // directory. "/Public/a b" becomes the file "%2FPublic%2Fa+b". Deleting it
                    // stops the old listing from showing after the rename.
                    CacheParse.deleteCache(mActivity.getCacheDir()+"/"+ URLEncoder.encode(renamePath,"UTF-8"));
                } catch (UnsupportedEncodingException e) {
					DebugLog.log(e);
                }
                refreshFlag = true;
                mNeedRefresh = true;
                Bundle params = new Bundle();
                params.putString("renamePath", renamePath);
                params.putString("renameOldFile", serverFile.getName());
                // Only the new name is passed through getRefinedFileName. The old name is sent
                // exactly as listed.
                params.putString("renameNewFile", CommonFunctions.getRefinedFileName(et.getText().toString()));
                params.putString("itemTypes", serverFile.getType());
                params.putString("display_path",CommonResource.getCurrentExtractFolderPath());
                new NasFileListFragment.BackgroundOperationTask(CommonResource.getCurrentFolderPath(), params).execute("doRenamePath");
                dialog.dismiss();
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Do nothing.
            }
        });

        final AlertDialog mRenameDialog = builder.create();
        // On focus the dialog window is set to keep the keyboard visible. The 200 ms delayed
        // showSoftInput below asks for the keyboard again after show(), once the window can take
        // input.
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    mRenameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        mRenameDialog.show();
        et.requestFocus();
        et.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(et, 0);
            }
        }, 200);
    }

    private void doDownloadFile(QCL_Server server, String finalPath, FileItem finalServerFile)
    {
        // checkFile returning true stops the download here.
        boolean isFileInSafe = CommonResource.checkFile(mActivity, finalServerFile);
        if(isFileInSafe){
            return;
        }
        String display_path = CommonResource.getCurrentFolderDisplayPath();
        String target_path = finalPath;
        // An empty path falls back to the current folder. A non-empty search path overrides that
        // fallback.
        if(target_path == null || target_path.equals("")){
            target_path = new String(CommonResource.getCurrentFolderPath());
            if(finalServerFile.getSearchPath()!=null && finalServerFile.getSearchPath().length()>0){
                target_path = finalServerFile.getSearchPath();
            }
        }
        finalServerFile.setTargetPathAndDisplayPath(target_path, display_path);
        // The destination folder is keyed by the session server's unique ID, not by the server
        // argument. The server argument is used only for the transfer task.
        String dest_path = CommonResource.getDownloadDestFolderPath(mActivity, target_path, session.getServer().getUniqueID(), false);
        finalServerFile.setDownloadDestPath(dest_path);
        // When mTransferManager is null, nothing is queued and no message is shown.
        if (mTransferManager!= null) {
            mTransferManager.addTransferItem(TransferStatusDefineValue.TypeCode.TYPE_DOWNLOAD,
                    new TransferTaskParam("doDownloadFile",
                            TransferStatusDefineValue.ActionTodo.DOWNLOAD,
                            server, finalServerFile,
                            finalServerFile.getTargetPath(),
                            TransferTaskParam.SyncType.NOT_SYNC));
        }
    }

    private void doZipFile(QCL_Server server, String finalPath, final FileItem finalServerFile)
    {
        if ((finalServerFile != null)){
            String contentItem = finalServerFile.getName();
            if(contentItem != null){
                ArrayList<String> contentItemList = new ArrayList<String>();
                contentItemList.add(contentItem);
                // Only the last extension is dropped. "report.final.pdf" gives "report.final", a
                // name with no dot is kept whole, and ".bashrc" gives an empty name.
                String zipFileName = contentItem;
                if(contentItem.contains(".")) {
                    zipFileName = zipFileName.substring(0,zipFileName.lastIndexOf("."));
                }

                Intent intent = new Intent();
                intent.setClass(mActivity, ZipSettingsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("zip_file_path",finalPath);
                bundle.putString("zip_file_name", zipFileName);
                bundle.putStringArrayList("zip_content_item_list", contentItemList);
                intent.putExtras(bundle);
                intent.putExtra("server", server);

                startActivityForResult(intent, 4);
            }
        }
    }

    private void doUnZipFile(QCL_Server server, String finalPath, String displayPath, final FileItem finalServerFile)
    {

        if ((finalServerFile != null)){
            String contentItem = finalServerFile.getName();
            ArrayList<String> contentItemList = new ArrayList<String>();
            contentItemList.add(contentItem);//add the only file need to be unzip to list

            Intent intent = new Intent();
            intent.setClass(mActivity, UnzipSettingsActivity.class);
            Bundle bundle = new Bundle();
            // The keys "unzip_file_dest_path" and "unzip_file_full_path_name" are put again
            // further down, and the later values replace these.
            bundle.putString("unzip_file_dest_path",finalPath);
            bundle.putString("unzip_file_dest_path_for_display",displayPath);
            bundle.putString("unzip_file_full_path_name",finalPath+"/"+finalServerFile.getName());
            String unzip_file_dest_path = finalPath;
            // A non-empty search path replaces finalPath as the destination. The full name is then
            // built from whichever path won.
            if(finalServerFile.getSearchPath()!=null && finalServerFile.getSearchPath().length()>0){
                unzip_file_dest_path = currentFile.getSearchPath();
            }
            bundle.putString("unzip_file_dest_path",unzip_file_dest_path);
            bundle.putString("unzip_file_full_path_name",unzip_file_dest_path+"/"+finalServerFile.getName());
            bundle.putStringArrayList("unzip_content_item_list", contentItemList);
            intent.putExtras(bundle);
            intent.putExtra("server", server);

            startActivityForResult(intent, 4);
        }
    }

    private void doOpenInFile(final QCL_Server server, final FileItem serverFile)
    {
        new FileDetailDownloadFile(mActivity).startDownloadFile(session, serverFile, 4);
    }

    private void doStreamIn(final FileItem serverFile)
    {
        String fileType = serverFile.getType();

        if (fileType.equals(CommonResource.AUDIO_TYPE) && (Build.VERSION.SDK_INT > 10 || session.getSSL().equals("https://") == false))
            streamAudioWithOtherApps();
        else if (fileType.equals(CommonResource.VIDEO_TYPE) && serverFile.getPath().contains("http://")){
            try {
                CommonResource.startOnlineVideoStreamingProcess(mActivity, session, serverFile);
            } catch (Exception e) {
                DebugLog.log(e);
                // The player toast appears only when no activity can handle the intent. Other
                // failures are just logged.
                if (e.getMessage().contains("No Activity found to handle Intent")){
                    Toast.makeText(mActivity, getString(R.string.str_please_check_you_have_appropriate_video_player), Toast.LENGTH_LONG).show();
                }
                DebugLog.logE("error: " + e.getMessage());
            }
        }
    }

}
