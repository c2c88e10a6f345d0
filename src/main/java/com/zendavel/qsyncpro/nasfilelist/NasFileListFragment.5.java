package com.zendavel.qsyncpro.nasfilelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.DynamicPermissionManager;
import com.zendavel.qsyncpro.common.component.FolderInfo;
import com.zendavel.qsyncpro.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsyncpro.controller.FileUploadController;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.multimediadevicelist.MultiMediaDeviceActivity;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.uploadfile.component.CameraConfigurationManager;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.debugtools.DebugLog;
import java.util.ArrayList;
import java.util.LinkedList;

public class NasFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener {
    /**
     * Folder stack with the current folder last. removeLast() moves up one level and clear()
     * returns to the top.
     */
    private LinkedList<FolderInfo> mLinkedCurrentFolderPath = new LinkedList();
    private boolean refreshFlag = false;
    public boolean mHasCamera = false;
    /**
     * Static and shared by all instances. Each camera or video request overwrites it with the new
     * capture target.
     */
    public static Uri outputFileUri;
    private View.OnClickListener enterRefreshEvent;
    /**
     * Cleared on every back press, whatever key id is passed.
     */
    private boolean mAtSearchResult = false;
    private String currentPath = "";
    private String mSearchKey = "";
    private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;
    /**
     * These paging fields are static, so every instance shares them. onBackKeyPressed restores the
     * defaults 500, 0, 0 and -1 before moving out of a folder.
     */
    public static int showCount = 500; //support display count
    public static int showStart = 0; //Flag of Start load file index
    public static int cacheCount = 0;
    public static int resumePosition = -1;




    /**
     * Handles the back key and returns true when it was consumed here. Order matters: search mode
     * exits first, then multi-pick, and only then does the folder path move up a level. A false
     * result, for a non-back key or with no stored path, lets the host handle the key.
     */
    public boolean onBackKeyPressed(int id) {
        // Read before the next line clears the flag, so the folder branches below still know the
        // back press left a search result.
        boolean needToProcess = mAtSearchResult;
        mAtSearchResult = false;
        if (id == KeyEvent.KEYCODE_BACK) {
            if (isInSearchMode()) {
                exitSearchMode();
                setStoredSearchKey(mSearchKey, mServer.getUniqueID());
                // A throwaway View whose tag is Boolean false drives the refresh listener outside
                // a real click.
                View v = new View(mActivity);
                v.setTag(Boolean.valueOf(false));
                enterRefreshEvent.onClick(v);
                return true;
            } else {
                // In multi-pick, back only returns to single pick. The folder, path and paging
                // values stay as they are.
                if (currentPickMode == PickMode.MODE_MULTI_PICK) {
                    resetToSinglePickMode();
                    startLoadingThumbnail();
                    return true;
                }

                //reset the flag to default
                showStart = 0;
                showCount = 500;
                cacheCount = 0;
                resumePosition = -1;

                // Leaving multi-pick is applied only below the root; both "/" and "" count as
                // root.
                if (!currentPath.equals("/") && !currentPath.equals("")) {
                    resetToSinglePickMode();
                }
            }

            if (mLinkedCurrentFolderPath.size() > 0) {
                FolderInfo currentFolderInfo = CommonResource.getCurrentFolderInfo();

                // With a stored path but no current folder info, the key is still consumed
                // (returns true) and nothing is reloaded.
                if (currentFolderInfo != null) {
                    String fileType = currentFolderInfo.getFolderType();
                    refreshFlag = true;
                    // This folder type clears the whole path, so one back press returns to the top
                    // instead of one level up.
                    if (CommonResource.FOLDER_TYPE_QSYNC.equals(fileType)) {
                        mLinkedCurrentFolderPath.clear();
                        getFileListThread(1);
                    } else if (CommonResource.FOLDER_TYPE_QSYNC_TEAM_SUB.equals(fileType)) {
                        // After a search result the last path entry is kept. The reload then
                        // targets the same folder instead of its parent.
                        if (!needToProcess)
                            mLinkedCurrentFolderPath.removeLast();
                        getFileListThread(3);
                    } else {
                        // Same rule as the team sub-folder branch: coming back from a search
                        // result reloads the current folder, not its parent.
                        if (!needToProcess)
                            mLinkedCurrentFolderPath.removeLast();
                        getFileListThread(0);
                    }
                    // Publish the changed path so the shared copy in CommonResource matches this
                    // fragment's stack.
                    CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
                }
                return true;
            } else {
                // The path is empty, so there is no level to go up to. The key is not consumed and
                // falls through to return false.
                cancelOfflineRefresh();
            }
        }

        return false;
    }



    @Override
    protected void sortingTypeChanged(int oldSortType, int oldSortDirection, int newSortType, int newSortDriection) {
        // Unchanged type and direction: skip the preference write and the list reload.
        if (oldSortType == newSortType && oldSortDirection == newSortDriection)
            return;
        SharedPreferences sp = mActivity.getSharedPreferences("qsync_preferences", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("file_list_sorting_type", newSortType);
        editor.putInt("file_list_sorting_direction", newSortDriection);
        // commit() writes synchronously, so the new sort order is stored before the refresh below
        // runs. Its boolean result is ignored.
        editor.commit();
        View v = new View(mActivity);
        v.setTag(Boolean.valueOf(false));
        enterRefreshEvent.onClick(v);
    }

    /**
     * Option indices follow the adapter order: 0 photos, 1 camera, 2 video camera, 3 SD card.
     * Reordering the adds means reordering the switch cases.
     */
    private void showUploadOptionMenu() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, android.R.layout.select_dialog_item);
        adapter.add(getResources().getString(R.string.select_dialog_upload_photo));
        adapter.add(getResources().getString(R.string.select_dialog_upload_camera));
        adapter.add(getResources().getString(R.string.select_dialog_upload_video_camera));
        adapter.add(getResources().getString(R.string.str_from_the_sd_card));

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                QCL_Server SelServer = ((IServer) mActivity).getServer();
                // The camera and video cases pass the same permission code list to
                // DynamicPermissionManager.
                ArrayList<Integer> permissionCodes = new ArrayList<Integer>(){{
                    add(200);
                    add(130);
                }};
                switch (which) {
                    case 0:
                        if (CommonResource.isExternalStorageExist()) {
                            Intent intent = new Intent();
                            intent.setClass(mActivity, UploadPhotoGalleryActivity.class);
                            intent.putExtra("server", SelServer);
                            // Uses request code 3, the same as the SD-card picker, so the two
                            // results cannot be told apart by request code alone.
                            startActivityForResult(intent, 3);
                        } else {
                            new AlertDialog.Builder(mActivity)
                                    .setCancelable(false)
                                    .setTitle(R.string.warning)
                                    .setMessage(R.string.noExternalStorageMounted)
                                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create().show();
                        }
                        break;
                    case 1:
                        // Read before the request. The callback starts the file observer thread
                        // only when storage permission was not held when the option was picked.
                        boolean isGranted = DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);
                        DynamicPermissionManager.getInstance().checkPermission(
                                NasFileListFragment.this,
                                permissionCodes,
                                new QBU_DynamicPermissionCallback(){
                                    @Override
                                    public void onPermissionsGranted() {
                                        try {
                                            // If either check throws, mHasCamera keeps its
                                            // previous value, and the branch below uses that.
                                            mHasCamera = (CameraConfigurationManager.checkFrontFacingCameraExist() || CameraConfigurationManager.checkBackFacingCameraExist());
                                        } catch (Exception ex) {
                                            DebugLog.log(ex);
                                            Toast.makeText(mActivity, R.string.connectCameraFail, Toast.LENGTH_SHORT).show();
                                        }
                                        if (mHasCamera) {
                                            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                                            // The capture target goes into the static
                                            // outputFileUri so it is still reachable once this
                                            // callback returns.
                                            outputFileUri = QCL_Uri.fromFile(FileUploadController.getCameraUploadFile(session, mActivity), mActivity, cameraIntent);
                                            cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, outputFileUri);
                                            // Request code 1 is a photo capture; the video option
                                            // uses 2.
                                            startActivityForResult(cameraIntent, 1);
                                        } else {
                                            new AlertDialog.Builder(mActivity)
                                                    .setCancelable(false)
                                                    .setTitle(R.string.warning)
                                                    .setMessage(R.string.no_camera_device)
                                                    .setPositiveButton(mActivity.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    }).create().show();
                                        }
                                        if(!isGranted){
                                            SyncFileManager.getInstance(mActivity).prepareFileObserverThread("NasFileListFragment@1");
                                        }
                                    }
                                    @Override
                                    public void onPermissionsDenied(ArrayList<Integer> deniedList) {
                                        Toast.makeText( mActivity, getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_LONG ).show();
                                    }
                                });

                        // When storage permission was missing, return before the explicit dismiss
                        // at the end. The rest of the flow runs in the permission callback.
                        if(!isGranted){
                            return;
                        }
                        break;
                    case 2:
                        boolean isGranted2 = DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);
                        DynamicPermissionManager.getInstance().checkPermission(
                                NasFileListFragment.this,
                                permissionCodes,
                                new QBU_DynamicPermissionCallback(){
                                    @Override
                                    public void onPermissionsGranted() {
                                        try {
                                            mHasCamera = (CameraConfigurationManager.checkFrontFacingCameraExist() || CameraConfigurationManager.checkBackFacingCameraExist());
                                        } catch (Exception ex) {
                                            DebugLog.log(ex);
                                            Toast.makeText(mActivity, R.string.connectCameraFail, Toast.LENGTH_SHORT).show();
                                        }

                                        if (mHasCamera) {
                                            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
                                            outputFileUri = QCL_Uri.fromFile(FileUploadController.getVideoCameraUploadFile(session, mActivity), mActivity, cameraIntent);
                                            cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, outputFileUri);
                                            startActivityForResult(cameraIntent, 2);
                                        } else {
                                            new AlertDialog.Builder(mActivity)
                                                    .setCancelable(false)
                                                    .setTitle(R.string.warning)
                                                    .setMessage(R.string.no_camera_device)
                                                    .setPositiveButton(mActivity.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    }).create().show();
                                        }
                                        // Same rule as the photo option: the file observer starts
                                        // only if storage permission was newly obtained.
                                        if(!isGranted2){
                                            SyncFileManager.getInstance(mActivity).prepareFileObserverThread("NasFileListFragment@2");
                                        }
                                    }

                                    @Override
                                    public void onPermissionsDenied(ArrayList<Integer> deniedList) {
                                        Toast.makeText( mActivity, getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_LONG ).show();
                                    }
                                });

                        if(!isGranted2){
                            return;
                        }
                        break;
                    case 3:
                        boolean isGrantedgallery = DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);
                        // The SD-card option checks all-storage permission with code 200 instead
                        // of the camera code list.
                        DynamicPermissionManager.getInstance().checkAllStoragePermission(
                                mActivity,
                                200,
                                new QBU_DynamicPermissionCallback(){
                                    @Override
                                    public void onPermissionsGranted() {
                                        Intent intent = new Intent();
                                        intent.setClass(mActivity, UploadFilesActivity.class);
                                        intent.putExtra("MODE", 1);
                                        intent.putExtra("server", SelServer);
                                        startActivityForResult(intent, 3);
                                        if(!isGrantedgallery){
                                            SyncFileManager.getInstance(mActivity).prepareFileObserverThread("NasFileListFragment@3");
                                        }
                                    }

                                    @Override
                                    public void onPermissionsDenied(ArrayList<Integer> deniedList) {
                                        Toast.makeText( mActivity, getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_LONG ).show();
                                    }
                                });
                        // Same early return as the camera options when storage permission was not
                        // held beforehand.
                        if(!isGrantedgallery){
                            return;
                        }
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Option indices follow the adapter order: 0 photo, 1 audio, 2 video, 3 AirPlay control, 4 web
     * page. The switch and the else branch depend on this order.
     */
    private void showAirplayOptionMenu() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, android.R.layout.select_dialog_item);
        adapter.add(getResources().getString(R.string.str_dialog_photo_file));
        adapter.add(getResources().getString(R.string.str_dialog_audio_file));
        adapter.add(getResources().getString(R.string.str_dialog_video_file));
        adapter.add(getResources().getString(R.string.str_dialog_airplay_control));
        adapter.add(getResources().getString(R.string.str_dialog_airplay_web));

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(getString(R.string.str_dialog_title_airplay));
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ArrayList<FileItem> fileList;
                QCL_Server SelServer = ((IServer) mActivity).getServer();
                // Built before the switch for every option, but the web option starts its own view
                // intent instead.
                Intent intent = new Intent(mActivity, MultiMediaDeviceActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("MultiMediaDeviceType", "Airplay");
                intent.putExtras(bundle);
                intent.putExtra("server", SelServer);
                // Index 0, photos, is handled in the else branch below.
                if (which != 0) {
                    switch (which) {
                        case 3:
                            // The control option sets an empty list so the device activity does
                            // not see files left in the static list by an earlier call.
                            MultiMediaDeviceActivity.setFileList(new ArrayList<FileItem>());
                            startActivity(intent);
                            break;
                        case 4:
                            // The URL is plain concatenation, with no separator added between
                            // getSSL() and the host.
                            Uri uri = Uri.parse(session.getSSL() + session.getServerHost() + "/airplay/web/pc/login.pc.php");
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(i);
                            break;
                        case 1:
                            // Filters only the items currently held in mFileList, not the whole
                            // folder on the server.
                            fileList = ListController.getMediaFileList(mFileList, CommonResource.AUDIO_TYPE);
                            // With no matching files a warning is shown instead, and the static
                            // list is left unchanged.
                            if (fileList.size() > 0) {
                                MultiMediaDeviceActivity.setFileList(fileList);
                                startActivity(intent);
                            } else {
                                new AlertDialog.Builder(mActivity)
                                        .setCancelable(false)
                                        .setTitle(R.string.warning)
                                        .setMessage(R.string.str_no_file_to_play)
                                        .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create().show();
                            }

                            break;
                        case 2:
                            fileList = ListController.getMediaFileList(mFileList, CommonResource.VIDEO_TYPE);
                            if (fileList.size() > 0) {
                                MultiMediaDeviceActivity.setFileList(fileList);
                                startActivity(intent);
                            } else {
                                new AlertDialog.Builder(mActivity)
                                        .setCancelable(false)
                                        .setTitle(R.string.warning)
                                        .setMessage(R.string.str_no_file_to_play)
                                        .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create().show();
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    fileList = ListController.getMediaFileList(mFileList, CommonResource.PHOTO_TYPE);
                    if (fileList.size() > 0) {
                        MultiMediaDeviceActivity.setFileList(fileList);
                        startActivity(intent);
                    } else {
                        new AlertDialog.Builder(mActivity)
                                .setCancelable(false)
                                .setTitle(R.string.warning)
                                .setMessage(R.string.str_no_file_to_play)
                                .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                    }
                }
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Same flow as the AirPlay menu but without a web option. Indices 0 photo, 1 audio, 2 video, 3
     * DLNA control.
     */
    private void showDLNAOptionMenu() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, android.R.layout.select_dialog_item);
        adapter.add(getResources().getString(R.string.str_dialog_photo_file));
        adapter.add(getResources().getString(R.string.str_dialog_audio_file));
        adapter.add(getResources().getString(R.string.str_dialog_video_file));
        adapter.add(getResources().getString(R.string.str_dialog_dlna_control));

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(getString(R.string.str_dialog_title_dlna));
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ArrayList<FileItem> fileList;
                QCL_Server SelServer = ((IServer) mActivity).getServer();
                Intent intent = new Intent(mActivity, MultiMediaDeviceActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("MultiMediaDeviceType", "DLNA");
                intent.putExtras(bundle);
                intent.putExtra("server", SelServer);
                if (which != 0) {
                    switch (which) {
                        case 3:
                            // An empty list so the control screen does not reuse files from an
                            // earlier selection.
                            MultiMediaDeviceActivity.setFileList(new ArrayList<FileItem>());
                            startActivity(intent);
                            break;
                        case 1:
                            // Only media already loaded in mFileList is offered for playback.
                            fileList = ListController.getMediaFileList(mFileList, CommonResource.AUDIO_TYPE);
                            // An empty result shows a warning and does not start the device
                            // activity.
                            if (fileList.size() > 0) {
                                MultiMediaDeviceActivity.setFileList(fileList);
                                startActivity(intent);
                            } else {
                                new AlertDialog.Builder(mActivity)
                                        .setCancelable(false)
                                        .setTitle(R.string.warning)
                                        .setMessage(R.string.str_no_file_to_play)
                                        .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create().show();
                            }

                            break;
                        case 2:
                            fileList = ListController.getMediaFileList(mFileList, CommonResource.VIDEO_TYPE);
                            if (fileList.size() > 0) {
                                MultiMediaDeviceActivity.setFileList(fileList);
                                startActivity(intent);
                            } else {
                                new AlertDialog.Builder(mActivity)
                                        .setCancelable(false)
                                        .setTitle(R.string.warning)
                                        .setMessage(R.string.str_no_file_to_play)
                                        .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create().show();
                            }

                            break;
                        default:
                            break;
                    }
                } else {
                    fileList = ListController.getMediaFileList(mFileList, CommonResource.PHOTO_TYPE);
                    if (fileList.size() > 0) {
                        MultiMediaDeviceActivity.setFileList(fileList);
                        startActivity(intent);
                    } else {
                        new AlertDialog.Builder(mActivity)
                                .setCancelable(false)
                                .setTitle(R.string.warning)
                                .setMessage(R.string.str_no_file_to_play)
                                .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                    }
                }
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Back in MODE_MULTI_PICK first returns to MODE_SINGLE_PICK before any folder navigation.
     */
    private enum PickMode {
        MODE_SINGLE_PICK, MODE_MULTI_PICK
    }

}
