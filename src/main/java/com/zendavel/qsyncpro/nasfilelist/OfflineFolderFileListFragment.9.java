package com.zendavel.qsyncpro.nasfilelist;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.multizone.MultiZoneUtil;
import com.zendavel.qsyncpro.sharelinksetting.ShareLinkSettingExActivity;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.zendavel.qsyncpro.uploadfile.UploadFolderSelectorActivity;
import com.zendavel.qsyncpro.zipsettings.ZipSettingsActivity;
import com.lanmetro.base.ui.widget.dialog.QBU_UtilViewHolder;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Offline-folder file list. Multi-select actions on it are gathered off the UI thread and then
 * carried out on the UI thread.
 */
public class OfflineFolderFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener {

    /**
     * Media items chosen for streaming. These are kept on the fragment so the type-chooser dialog
     * can narrow them after the thread has finished.
     */
    private ArrayList<FileItem> selectMediaItem = new ArrayList<>();
     /**
      * Set when a multi-delete is confirmed.
      */
     private boolean refreshFlag = false;

    /**
     * Collects the selected items in run() and then dispatches on mAction in mUiRunnable. Actions:
     * 0 delete, 1 and 2 upload-folder selector, 3 size check, 5 zip, 7 cancel offline browsing, 8
     * share link, 9 streaming.
     */
    private class MultiEventThread extends Thread implements IThreadCallback {
        /**
         * Initialised when the thread object is constructed, not when run() starts, so later
         * selection changes do not affect this run.
         */
        private Hashtable<Integer, Boolean> checkList = getSelectItemPosition();
        private String originaCompressFilename;
        private ArrayList<String> name = new ArrayList<String>();
        private ArrayList<String> dirs = new ArrayList<String>();
        private ArrayList<String> typeList = new ArrayList<String>();
        private ArrayList<String> serverUidList = new ArrayList<String>();
        private ArrayList<FileItem> items = new ArrayList<FileItem>();
        private int mAction = 0;

        public MultiEventThread(int action) {
            super();
            mAction = action;
        }

        @Override
        public void run() {
            super.run();
            onThreadStart();
            String zipFilname = "";
            long len = 0;
            // Hashtable key order need not match list order, so the item whose name becomes the
            // zip name, and the order of the parallel lists, follow hash iteration rather than
            // on-screen order.
            for (Integer i : checkList.keySet()) {
                try {
                    // Only positions marked true are collected.
                    if (checkList.get(i)) {
                        name.add(mFileList.get(i).getName());
                        typeList.add(mFileList.get(i).getType());
                        items.add(mFileList.get(i));
                        serverUidList.add(mFileList.get(i).getServerUniqueId());
                        if (zipFilname.equals("")) {
                            zipFilname = mFileList.get(i).getName();
                        }
                        // A non-empty search path takes precedence over the target path. Each dirs
                        // entry stays paired by index with the matching name entry.
                        if (mFileList.get(i).getSearchPath() != null && !mFileList.get(i).getSearchPath().equals("")) {
                            dirs.add(mFileList.get(i).getSearchPath());
                        } else {
                            dirs.add(mFileList.get(i).getTargetPath());
                        }
                        // If this throws, the item's name, type, path and uid are already
                        // recorded, so it still takes part in the action; only its size is left
                        // out of len.
                        len += Long.valueOf(mFileList.get(i).getSize());
                        // len is a running total, so space is checked against everything collected
                        // so far. For example, sizes 100 and 200 give checks at 100 and then 300.
                        // On failure only the progress dialog is dismissed, and onThreadCompleted
                        // is never called, so no action runs. Action 3 has no case in the switch,
                        // so this check is all it does.
                        if (mAction == 3) {
                            // Check Size
                            if (!CommonResource.hasAvailableSize(mActivity, "", len) || CommonResource.isFileSizeOverLimitation(mActivity, mFileList.get(i))) {
                                onThreadCompletedUI();
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failing item is logged and the loop moves on to the next one.
                    DebugLog.log(e);
                }

            }
            // Set after the loop so the zip action sees the first collected name.
            originaCompressFilename = zipFilname;
            onThreadCompleted(null, mAction, 0);
        }

        private Runnable mUiRunnable = new Runnable() {
            public void run() {
                // Dismisses the loading dialog before any dialog or activity below is shown.
                onThreadCompletedUI();
                final QCL_Server SelServer = ((IServer) mActivity).getServer();

                // Nothing selected means no action and no return to single-pick mode.
                if (name.size() <= 0) {
                    return;
                }

                switch (mAction) {
                    case 1:
                        if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                            Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                            return;
                        } else {
                            Intent i = new Intent();
                            i.setClass(mActivity, UploadFolderSelectorActivity.class);
                            i.putExtra("server", SelServer);
                            // Action 1 passes function 5, while action 2 passes function 4. The
                            // rest of the extras are the same.
                            i.putExtra("function", 5);
                            i.putExtra("filename", name);
                            i.putExtra("filepath", dirs);
                            startActivity(i);
                        }
                        break;
                    case 0:
                        if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                            Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The count shown comes from dirs, which has one entry per collected item,
                        // the same as name.
                        String itemCount = String.valueOf(dirs.size());
                        QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.confrimDelete), getString(R.string.really_delete_multiselect, itemCount), false, "", null, R.string.str_yes, R.string.str_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    refreshFlag = true;
                                    Bundle fileBundle = new Bundle();
                                    fileBundle.putStringArrayList("multiDeletePaths", dirs);
                                    fileBundle.putStringArrayList("multiDeleteNames", name);
                                    fileBundle.putStringArrayList("itemTypes", typeList);
                                    fileBundle.putStringArrayList("multiDeleteServerUid", serverUidList);
                                    fileBundle.putString("display_path", CommonResource.getCurrentExtractFolderPath());
                                    BackgroundOperationTask backgroundOper = new BackgroundOperationTask(getCurrentFolderPath(), fileBundle, 0, true);
                                    backgroundOper.execute("doMultipleDeletion");
                                    // Delete leaves single-pick mode only once the user confirms.
                                    // Action 0 is not in the reset list at the end, so choosing No
                                    // keeps the selection.
                                    resetToSinglePickMode();
                                } catch (Exception e) {
                                    DebugLog.log(e);
                                }

                            }
                        }, null);
                        break;

                    case 2:
                        if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                            Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent i = new Intent();
                        i.setClass(mActivity, UploadFolderSelectorActivity.class);
                        i.putExtra("server", SelServer);
                        i.putExtra("function", 4);
                        i.putExtra("filename", name);
                        i.putExtra("filepath", dirs);
                        startActivity(i);
                        break;
                    case 8:

                        Intent intent = ShareLinkSettingExActivity.createIntent(mActivity, SelServer, getCurrentFolderPath(), CommonResource.getCurrentFolderDisplayPath(), items);
                        startActivity(intent);
                        break;
                    case 5:
                        if (name != null && name.size() > 0) {
                            String currentZipFilename = originaCompressFilename;
                            // Only the last extension is stripped: "report.pdf" gives "report",
                            // "a.tar.gz" gives "a.tar", and ".hidden" gives an empty name because
                            // the dot is at index 0.
                            if (originaCompressFilename.contains(".")) {
                                currentZipFilename = originaCompressFilename.substring(0, originaCompressFilename.lastIndexOf("."));
                            }
                            i = new Intent();
                            i.setClass(mActivity, ZipSettingsActivity.class);
                            Bundle extras = new Bundle();
                            extras.putString("zip_file_path", getCurrentFolderPath());
                            extras.putString("zip_file_name", currentZipFilename);
                            extras.putStringArrayList("zip_content_item_list", name);
                            i.putExtras(extras);
                            i.putExtra("server", SelServer);
                            startActivity(i);
                        }
                        break;
                    case 7: {
                        // Cancel offline browsing of the selected items
                        boolean isFolderFileMix = getItemAsOfflinePosition().contains((byte) 2);
                        // Evaluated before resetToSinglePickMode so it reflects the selection as
                        // it was when the action started. The (byte) cast makes the argument box
                        // to a Byte; a plain int literal would box to an Integer, which never
                        // equals a Byte element.
                        resetToSinglePickMode();
                        if (isFolderFileMix) {
                            final ArrayList<String> remotePathList = new ArrayList<String>();
                            for (FileItem item : items) {
                                String remotePath = CommonResource.isFolderType(item.getType())
                                        ? SyncUtils.formatDir(item.getTargetPath() + item.getName())
                                        : item.getTargetPath() + item.getName();
                                // Only items currently in offline browsing are sent. Folder paths
                                // go through formatDir, while file paths are plain concatenation.
                                if (FileDetailsController.isOfflineBrowsingFile(mActivity, item, mServer)) {
                                    remotePathList.add(remotePath);
                                }
                            }
                            // If none of the selected items is offline, a note is shown and
                            // nothing is cancelled.
                            if (remotePathList.size() == 0) {
                                ShowSimpleDialog(mActivity, getString(R.string.aboutNote), getString(R.string.all_selected_item_was_not_offline));
                                return;
                            }
                            QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.notification_cancel_Title), getString(R.string.cancel_offline_message), false, "", null, R.string.str_yes, R.string.str_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    doOfflineBrowsingByFolderFileMix(remotePathList, true, SelServer, new IThreadComplete() {
                                        @Override
                                        public void onCompleted(Object result) {
                                            // onCompleted is not assumed to run on the UI thread,
                                            // so the Toast is posted with runOnUiThread and
                                            // skipped if the activity is gone.
                                            mIOnListItemListener.onListRefresh(true);
                                            if (mActivity != null) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        if (mActivity != null && !mActivity.isDestroyed())
                                                            Toast.makeText(mActivity, mActivity.getString(R.string.cancel_offline_file_success), Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }, null);
                        } else {
                            QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.notification_cancel_Title), getString(R.string.cancel_offline_message), false, "", null, R.string.str_yes, R.string.str_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    doOfflineBrowsingMulti(true, SelServer, items, new IThreadComplete() {
                                        @Override
                                        public void onCompleted(Object result) {
                                            mIOnListItemListener.onListRefresh(true);
                                            if (mActivity != null) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        if (mActivity != null && !mActivity.isDestroyed())
                                                            Toast.makeText(mActivity, mActivity.getString(R.string.cancel_offline_file_success), Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }, null);
                        }
                        break;
                    }
                    case 9:
                        String title = getActivity().getResources().getString(R.string.streaming_to);
                        int typeFlag = 0;
                        int audioCount = 0;
                        int videoCount = 0;
                        int photoCount = 0;

                        selectMediaItem.clear();

                        for(int index = 0; index < items.size(); index++){
                            String type = items.get(index).getType();
                            if(type.equals(CommonResource.AUDIO_TYPE)){
                                audioCount += 1;
                                // Bits: audio = 1, photo = 2, video = 4. Any other type sets no
                                // bit and is left out of selectMediaItem. A single type yields 1,
                                // 2 or 4 and goes straight to the device list. A mix, for example
                                // audio plus video = 5, falls to default and asks the user to pick
                                // one type.
                                typeFlag = typeFlag | (0x01 << 0);
                                selectMediaItem.add(items.get(index));
                            }else if(type.equals(CommonResource.PHOTO_TYPE)){
                                photoCount += 1;
                                typeFlag = typeFlag | (0x01 << 1);
                                selectMediaItem.add(items.get(index));
                            }else if(type.equals(CommonResource.VIDEO_TYPE)){
                                videoCount += 1;
                                typeFlag = typeFlag | (0x01 << 2);
                                selectMediaItem.add(items.get(index));
                            }
                        }

                        //The set is empty. The selected file only includes unsupported media file(s).
                        if(typeFlag == 0){
                            String message = mActivity.getResources().getString(R.string.only_support_media_type);
                            QBU_DialogManagerV2.showMessageDialog(getActivity(), title, message);
                            return;
                        }

                        //The set's not empty. Check which media types were selected
                        switch (typeFlag){
                            case 1:
                                //Only audio file was selected.
                                MultiZoneUtil.showDMCListDlg(mActivity, session, ((NasFileListHD) mActivity).getServer(), "audio", true, selectMediaItem, 0);
                                break;
                            case 2:
                                MultiZoneUtil.showDMCListDlg(mActivity, session, ((NasFileListHD) mActivity).getServer(), "photo", true, selectMediaItem, 0);
                                break;
                            case 4:
                                MultiZoneUtil.showDMCListDlg(mActivity, session, ((NasFileListHD) mActivity).getServer(), "video", true, selectMediaItem, 0);
                                break;
                            default:
                                // This local list shadows the collected items field for the rest
                                // of this block.
                                ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
                                final String AudioItem = mActivity.getResources().getString(R.string.str_dialog_audio_file);
                                final String VideoItem = mActivity.getResources().getString(R.string.str_dialog_video_file);
                                final String PhotoItem = mActivity.getResources().getString(R.string.str_dialog_photo_file);

                                if(audioCount > 0){
                                    HashMap<String, Object> audioMap = new HashMap<String, Object>();
                                    audioMap.put("item_master_info", AudioItem);
                                    items.add(audioMap);
                                }

                                if(videoCount > 0){
                                    HashMap<String, Object> videoMap = new HashMap<String, Object>();
                                    videoMap.put("item_master_info", VideoItem);
                                    items.add(videoMap);
                                }

                                if (photoCount > 0){
                                    HashMap<String, Object> photoMap = new HashMap<String, Object>();
                                    photoMap.put("item_master_info", PhotoItem);
                                    items.add(photoMap);
                                }

                                final ArrayList<HashMap<String, Object>> streamingList = items;

                                String alertTitle = mActivity.getResources().getString(R.string.only_support_one_type_type);
                                QBU_DialogManagerV2.showMultiItemDialog(getActivity(), alertTitle, streamingList, false, false, null,
                                        new View.OnClickListener() {
                                            public void onClick(View v) {
                                                QBU_DialogMgr.getInstance().closeDialog();
                                            }
                                        }, new View.OnClickListener() {
                                            public void onClick(View v) {
                                                QBU_UtilViewHolder utilViewHolder = (QBU_UtilViewHolder) v.getTag();
                                                // A missing view tag falls back to the first entry.
                                                // Entries are added in the order audio, video,
                                                // photo.
                                                int position = (utilViewHolder != null) ? utilViewHolder.position : 0;
                                                QBU_DialogMgr.getInstance().closeDialog();

                                                //Get the selected type
                                                String selectedType = "photo";
                                                if(streamingList.get(position).containsValue(AudioItem)){
                                                    selectedType = "audio";
                                                }else if(streamingList.get(position).containsValue(VideoItem)){
                                                    selectedType = "video";
                                                }

                                                //Translate the "photo" type to the photo file type
                                                String transType = selectedType;
                                                if(selectedType.equals("photo"))
                                                    transType = CommonResource.PHOTO_TYPE;

                                                //Remove the unsupported file(s) from the selected list.
                                                ArrayList<FileItem> oldList = new ArrayList<>();
                                                oldList.addAll(selectMediaItem);
                                                selectMediaItem.clear();
                                                for(int i = 0; i < oldList.size(); i++){
                                                    if(oldList.get(i).getType().equals(transType))
                                                        selectMediaItem.add(oldList.get(i));
                                                }

                                                MultiZoneUtil.showDMCListDlg(mActivity, session, ((IServer) mActivity).getServer(), transType, true, selectMediaItem, 0);
                                            }
                                        }
                                        );
                                break;
                        }
                        break;
                    default:
                        break;

                }
                  // Only these actions leave multi-select here. Action 0 resets on confirm, action
                  // 7 has already reset, and actions 3 and 9 keep the selection. Early returns
                  // above, such as no network, skip this, so the selection stays.
                  if(mAction == 1 || mAction == 2 || mAction == 5 || mAction == 7 || mAction == 8){
                      resetToSinglePickMode();
                  }

            }


        };

        public void onThreadStart() {
            // Progress UI must be touched on the UI thread, and nothing is shown once the activity
            // is destroyed.
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (mActivity != null && !mActivity.isDestroyed())
                        CommonResource.showLoadingProgressDialog(mActivity, false, false);
                }
            });
        }

        public void onThreadCompletedUI() {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (mActivity != null && !mActivity.isDestroyed())
                        CommonResource.dismissLoadingProgressDialog();
                }
            });
        }

        @Override
        public void onThreadCompleted(Object result, int requestCode, int resultCode) {
            mActivity.runOnUiThread(mUiRunnable);
        }

        @Override
        public void onCancelled() {

        }

    }

    public interface doBackgroundOperation {
        public void invoke();
    }
}
