/*
 * Watches one local file that was handed to another app, and uploads it to the current remote
 * folder if its content changed. Monitoring saves the file path and a CRC32 checksum in the
 * singleton. Later, handleUploadDocumentTypeFile recomputes the checksum. If the checksum differs,
 * the "upload_after_edit" preference decides whether to ask, upload, or do nothing. Uploading
 * queues the transfer, opens the transfer status screen and clears the watched file.
 * openWithOtherAPP must set up the watched file first, or backToSave returns at once.
 */
package com.zendavel.qsyncpro.nasfilelist;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.zendavel.qsyncpro.transferstatus.TransferManager;
import com.zendavel.qsyncpro.transferstatus.TransferStatusCenterActivity;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class UploadDocumentTypeFile {
    /**
     * A lazily created shared instance, so the state set when a file is opened is still there when
     * the user comes back.
     */
    private static UploadDocumentTypeFile mInstance = null;
    /**
     * Tracks the dialog's remember checkbox; it is read only when a dialog button is pressed.
     */
    private boolean mRememberSelect = false;
    /**
     * -1 means no checksum has been recorded.
     */
    private long mFileCRC = -1;

    /**
     * Null means no file is being watched.
     */
    private String mLocalFile = null;

    public UploadDocumentTypeFile() {
    }

    public synchronized static UploadDocumentTypeFile getInstance(){
        if(mInstance == null){
            mInstance = new UploadDocumentTypeFile();
        }
        return mInstance;
    }
    public void backToSave(final Context context, final QCL_Server server){

        if(mLocalFile == null || mLocalFile.isEmpty()){
            return;
        }
        final QCL_File file = new QCL_File(context, mLocalFile);
        // If reading fails, currentFileCRC stays 0, so the file counts as changed unless the
        // stored checksum is also 0.
        long currentFileCRC = 0;
        try {
            currentFileCRC = FileUtils.checksumCRC32(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An unchanged file leaves monitoring in place, so a later call compares it again.
        if(currentFileCRC == mFileCRC){// file not modify do nothing
            return;
        }
        final SharedPreferences preferences = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        // 2 is the default when the preference has never been saved, so the first change always
        // asks.
        int stored = preferences.getInt("upload_after_edit", 2); //0: always, 1: never, 2: not set

        if(stored == 2 ) {
            final String warningMessage = context.getResources().getString(R.string.the_file_have_been_modified_do_you_want_to_upload);
            final String checkboxDiscriptor = context.getResources().getString(R.string.remember_this_setting);
            // The dialog is posted to the main looper, so backToSave can be called from any
            // thread.
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    QBU_DialogManagerV2.showMessageDialog2(context,
                            context.getResources().getString(R.string.appName),
                            warningMessage,
                            true,
                            checkboxDiscriptor,
                            new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if(isChecked){
                                        mRememberSelect = true;
                                    }else{
                                        mRememberSelect = false;
                                    }
                                }
                            },
                            context.getResources().getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    SharedPreferences.Editor ed = preferences.edit();
                                    if (mRememberSelect) {
                                        // Yes with remember checked saves 0, so later changes
                                        // upload without asking.
                                        ed.putInt("upload_after_edit", 0).commit();
                                    }
                                    // mLocalFile is read when the button is pressed.
                                    uploadFile(context, server, mLocalFile);

                                }
                            },
                            context.getResources().getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    SharedPreferences.Editor ed = preferences.edit();
                                    if (mRememberSelect) {
                                        // No with remember checked saves 1. With 1 stored, later
                                        // calls neither ask nor upload.
                                        ed.putInt("upload_after_edit", 1).commit();
                                    }
                                    unmonitorFile();
                                }
                            });
                }
            });
        }else if(stored == 0){ // always upload when the file is modified
            uploadFile(context, server,mLocalFile);
        }
    }

    /**
     * Builds a file item for the current remote folder, using the file's last-modified time, and
     * hands it to SyncFileManager. The returned type code picks the status tab: TYPE_SYNC_UPLOAD
     * opens the offline upload tab, and any other code keeps the upload tab.
     */
    private void uploadFile(Context context, QCL_Server server, String filePath){
        final QCL_File file = new QCL_File(context, filePath);
        String remotePathName = CommonResource.getCurrentFolderDisplayPath();
        FileItem item = SyncUtils.genBasicFileItem(context,null,false, CommonResource.getCurrentFolderPath(),filePath,remotePathName);
        item.setTime( String.valueOf( file.lastModified() ) );
        TransferManager tManager = TransferManager.getInstance();
        SyncFileManager sManager = SyncFileManager.getInstance(context);
        TransferStatusDefineValue.TypeCode tCode = sManager.uploadFileToRemoteFolderSyncDirectory("UploadDocumentTypeFile",tManager,server, filePath, item, TransferStatusDefineValue.TypeCode.TYPE_UPLOAD, TransferStatusDefineValue.ActionTodo.UPLOAD);
        int mModeStatusTab = TransferStatusCenterActivity.CENTER_TYPE_UPLOAD;
        if (tCode == TransferStatusDefineValue.TypeCode.TYPE_UPLOAD) {
            mModeStatusTab = TransferStatusCenterActivity.CENTER_TYPE_UPLOAD;
        } else if (tCode == TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD) {
            mModeStatusTab = TransferStatusCenterActivity.CENTER_TYPE_OFFLINE_UPLOAD;
        }
        Intent intent = new Intent();
        intent.setClass(context, TransferStatusCenterActivity.class);
        intent.putExtra(TransferStatusCenterActivity.INTENT_CENTER_TYPE, mModeStatusTab);
        context.startActivity(intent);
        // Clearing afterwards means the same edit is not offered for upload again.
        unmonitorFile();
    }
    private void monitorFile(Context context, String remotePath, String filePath) {
        // Only one file is watched at a time; opening another replaces it.
        unmonitorFile();
        String remotePathName = null;
        File fileObject = new File(filePath);
        String fileParentPath = fileObject.getParent();
        if (fileParentPath != null) {
            if (fileParentPath.isEmpty()) {
                remotePathName = "/";
            } else {
                remotePathName = fileParentPath;
            }
        }
        mLocalFile = filePath;
        QCL_File file = new QCL_File(context, filePath);
        try {
            // If reading fails, mFileCRC stays -1 from the clear above.
            mFileCRC = FileUtils.checksumCRC32(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void unmonitorFile(){
        mLocalFile = null;
        mFileCRC = -1;
    }

    public void handleUploadDocumentTypeFile(Context context, QCL_Server server){
        backToSave(context, server);
    }

    /**
     * A null file is ignored. ActivityNotFoundException clears the watched file and shows a toast,
     * and any other exception is only logged.
     */
    public void openWithOtherAPP(final Activity activity, File selectFile, String remoteDir){
        if(selectFile==null)
            return;
        try {
            monitorFile(activity, CommonResource.getCurrentFolderPath(), selectFile.getAbsolutePath());
        } catch (ActivityNotFoundException e) {
            unmonitorFile();
            Toast.makeText(activity,R.string.application_not_available, Toast.LENGTH_SHORT).show();
        } catch (Exception e){
            DebugLog.log(e);
        }
    }
}
