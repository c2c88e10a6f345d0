package com.zendavel.qsyncpro.nasfilelist;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * File list for a folder on the server. Its multi-select actions are gathered by MultiEventThread
 * and carried out on the UI thread by mUiRunnable.
 */
public class NasFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener {

    /**
     * This is a field rather than a local because the media-type choice dialog in action 9 filters
     * this same list later, from its own click callback.
     */
    private ArrayList<FileItem> selectMediaItem = new ArrayList<>();
    private boolean refreshFlag = false;
    /**
     * Created on the first multi-download request and kept. Later requests reuse this one object
     * instead of building a new thread.
     */
    private Thread multiDownloadInitialThread;
    /**
     * Action 0 posts message 0 here, delayed by 1000 ms, when the network is down.
     */
    public Handler noNetworkHandler;

    // Multi select clients' operation sub thread
    private class MultiEventThread extends Thread implements IThreadCallback {
        private String originaCompressFilename;
        /**
         * Selects the branch in mUiRunnable: 0 delete, 1 and 2 folder selector, 3 download, 5 zip,
         * 6 set offline, 7 cancel offline, 8 share link, 9 stream. Any other value only runs
         * onThreadCompletedUI.
         */
        private int mAction = 0;
        private ArrayList<String> name = new ArrayList<>();
        private ArrayList<String> paths = new ArrayList<>();
        private ArrayList<String> typeList = new ArrayList<>();
        private ArrayList<FileItem> items = new ArrayList<>();

        /**
         * Runs after the worker thread has gathered the selection. onThreadCompletedUI always runs
         * first, even when nothing is selected.
         */
        private Runnable mUiRunnable = new Runnable() {
            @Override
            public void run() {
                onThreadCompletedUI();

                // mActivity must implement IServer, or this cast throws. The cast is done before
                // the empty-selection check.
                QCL_Server SelServer = ((IServer) mActivity).getServer();
                // With an empty name list no action runs, and the pick-mode reset at the end is
                // skipped too.
                if (name.size() > 0) {
                    DebugLog.log(String.format("[SYNC] - On NasFileList Menu Operation, action:%s", mAction));
                    switch (mAction) {
                        case 0: {
                            if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                                // Removing the pending message first means repeated taps while
                                // offline produce one delayed message, not a queue of them.
                                noNetworkHandler.removeMessages(0);
                                noNetworkHandler.sendEmptyMessageDelayed(0, 1000);
                                // Returns before the confirm dialog, so the multi-select state is
                                // left as it is.
                                return;
                            }
                            // The count shown in the prompt comes from paths, not from name.
                            String DeleteInfo = String.valueOf(paths.size());
                            // The "no" button has a null listener. The dialog closes and the
                            // selection stays in multi-select mode.
                            QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.confrimDelete), getString(R.string.really_delete_multiselect, DeleteInfo), false, "", null, R.string.str_yes, R.string.str_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        // Set before the task starts, so it is already true
                                        // however the deletion ends.
                                        refreshFlag = true;
                                        Bundle b = new Bundle();
                                        b.putStringArrayList("multiDeletePaths", paths);
                                        b.putStringArrayList("multiDeleteNames", name);
                                        b.putStringArrayList("itemTypes", typeList);
                                        b.putString("display_path", CommonResource.getCurrentExtractFolderPath());
                                        BackgroundOperationTask bgTask = new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), b);
                                        bgTask.execute(new String[]{"doMultipleDeletion"});
                                    } catch (Exception e) {
                                        DebugLog.log(e);
                                    } finally {
                                        // Runs whether or not the task could be built and started,
                                        // so pick mode always returns to single after "yes".
                                        resetToSinglePickMode();
                                    }
                                }
                            }, null);
                        }
                        break;
                        case 1: {
                            Intent intent1 = new Intent();
                            intent1.setClass(mActivity, UploadFolderSelectorActivity.class);
                            intent1.putExtra("server", SelServer);
                            // This case and the next build the same intent and differ only in the
                            // "function" extra (5 here, 4 there).
                            intent1.putExtra("function", 5).putExtra("filename", name)
                                    .putExtra("filepath", paths).putExtra("fileType", typeList);
                            startActivity(intent1);
                        }
                        break;
                        case 2: {
                            Intent intent1 = new Intent();
                            intent1.setClass(mActivity, UploadFolderSelectorActivity.class);
                            intent1.putExtra("server", SelServer);
                            intent1.putExtra("function", 4).putExtra("filename", name)
                                    .putExtra("filepath", paths).putExtra("fileType", typeList);
                            startActivity(intent1);
                        }
                        break;
                        case 5: {
                            if (name != null && name.size() > 0) {
                                // The default archive name is the source name without its last
                                // extension. For example "report.tar.gz" becomes "report.tar",
                                // "notes" stays "notes", and ".profile" becomes an empty string.
                                String originalName = originaCompressFilename;
                                String tmpName = originalName;
                                if (tmpName.contains(".")) {
                                    tmpName = tmpName.substring(0, tmpName.lastIndexOf("."));
                                }
                                Intent intent2 = new Intent();
                                intent2.setClass(mActivity, ZipSettingsActivity.class);

                                Bundle bundle = new Bundle();
                                // The archive goes into the folder currently shown.
                                bundle.putString("zip_file_path", CommonResource.getCurrentFolderPath());
                                bundle.putString("zip_file_name", tmpName);
                                bundle.putStringArrayList("zip_content_item_list", name);

                                intent2.putExtras(bundle);
                                intent2.putExtra("server", SelServer);
                                startActivity(intent2);
                            }
                        }
                        break;
                        case 3: {
                            if (!CommonResource.checkDownloadFolderAvailable(mActivity)) {
                                // Leaves the switch without starting a download. Action 3 is not
                                // in the reset list below, so the selection stays.
                                break;
                            }
                            final MultiDownloadTaskThread downloadThread;
                            if (multiDownloadInitialThread == null) {
                                downloadThread = new MultiDownloadTaskThread(SelServer);
                                multiDownloadInitialThread = downloadThread;
                            }
                            // Starts the thread and shows the loading dialog only when it is not
                            // already running. A second tap during a download does nothing.
                            if (!multiDownloadInitialThread.isAlive()) {
                                CommonResource.showLoadingProgressDialog(mActivity, false, false);
                                multiDownloadInitialThread.start();
                            }
                        }
                        break;
                        case 6: {
                            // needSetOffline is true when any entry in the offline-status table
                            // has the value 2. Both flags are read before resetToSinglePickMode
                            // runs. After that, the branch below uses only these flags and items.
                            boolean needSetOffline = getItemAsOfflinePosition().contains((byte) 2);
                            boolean isAllOffline = isContainsItemNotSelected();
                            resetToSinglePickMode();
                            if (needSetOffline) {
                                ArrayList<String> offlineDownloadPaths = new ArrayList<>();
                                for (FileItem fileItem : items) {
                                    // Folders are passed through SyncUtils.formatDir. Files use
                                    // the plain target path plus name.
                                    String filePath = CommonResource.isFolderType(fileItem.getType()) ? SyncUtils.formatDir(fileItem.getTargetPath() + fileItem.getName())
                                            : fileItem.getTargetPath() + fileItem.getName();
                                    //Skip while item that has been set as offline browsing file
                                    boolean skipOfflineBrowsing = FileDetailsController.isOfflineBrowsingFile(mActivity, fileItem, mServer);
                                    if (skipOfflineBrowsing) {
                                        continue;
                                    }
                                    offlineDownloadPaths.add(filePath);
                                }
                                // Every selected item was already marked for offline browsing.
                                // Only a note is shown, and nothing is submitted.
                                if (offlineDownloadPaths.size() == 0) {
                                    ShowSimpleDialog(mActivity, getString(R.string.aboutNote), getString(R.string.all_selected_item_was_offline));
                                    return;
                                }
                                doOfflineBrowsingByFolderFileMix(offlineDownloadPaths, false, SelServer, new IThreadComplete() {
                                    @Override
                                    public void onCompleted(Object result) {
                                        // The completion result must be an Integer, or this cast
                                        // throws. A positive count shows the empty-folder notice.
                                        int folderCount = (int) result;
                                        if (folderCount > 0 && mActivity != null) {
                                            // The callback may arrive off the UI thread, so the
                                            // toast is posted to it. The toast is shown only if
                                            // the activity still exists and is not destroyed.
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
                            } else {
                                // In this branch, a false isContainsItemNotSelected result ends
                                // the action with the same note, and nothing is submitted.
                                if (!isAllOffline) {
                                    ShowSimpleDialog(mActivity, getString(R.string.aboutNote), getString(R.string.all_selected_item_was_offline));
                                    return;
                                }
                                doOfflineBrowsingMulti(false, SelServer, items, new IThreadComplete() {
                                    @Override
                                    public void onCompleted(Object result) {
                                        mIOnListItemListener.onListRefresh(true);
                                        int folderCount = (int) result;
                                        if (folderCount > 0 && mActivity != null) {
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
                        }
                        break;
                        case 7: {
                            Hashtable<Integer, Byte> offlineStatus = getItemAsOfflinePosition();
                            // Same table as in action 6. The value 2 picks the path-based branch.
                            // Without a 2, the list-based branch runs only when some entry is 1.
                            boolean needCancelOffline = offlineStatus.contains((byte) 2);
                            boolean isAllCancelOffline = offlineStatus.contains((byte) 1);
                            resetToSinglePickMode();
                            if (needCancelOffline) {
                                ArrayList<String> offlineCancelDownloadPaths = new ArrayList<>();
                                long folderFileNum = 0;
                                for (FileItem fileItem : items) {
                                    String filePath;
                                    if (CommonResource.isFolderType(fileItem.getType())) {
                                        filePath = SyncUtils.formatDir(fileItem.getTargetPath() + fileItem.getName());
                                        String downloadDirPath = CommonResource.getDownloadDestFolderPath(mActivity, filePath, mServer.getUniqueID(), true);
                                        // Counts what is stored locally under each selected
                                        // folder's download path, whether or not the folder itself
                                        // is marked offline.
                                        folderFileNum += QCL_StorageHelper.getFolderItems(mActivity, downloadDirPath);
                                    } else {
                                        filePath = fileItem.getTargetPath() + fileItem.getName();
                                    }
                                    //Collect only items that have been set as offline browsing files
                                    boolean skipOfflineBrowsing = FileDetailsController.isOfflineBrowsingFile(mActivity, fileItem, mServer);
                                    if (skipOfflineBrowsing) {
                                        offlineCancelDownloadPaths.add(filePath);
                                    }
                                }
                                // The "not offline" note needs both no marked items and no local
                                // files under the selected folders. A folder with local contents
                                // still reaches the confirm dialog with an empty path list.
                                if (offlineCancelDownloadPaths.size() == 0 && folderFileNum == 0) {
                                    ShowSimpleDialog(mActivity, getString(R.string.aboutNote), getString(R.string.all_selected_item_was_not_offline));
                                    return;
                                }
                                QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.notification_cancel_Title), getString(R.string.cancel_offline_message),
                                        false, "", null, R.string.str_yes, R.string.str_no,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                // offlineCancelDownloadPaths is captured by this
                                                // listener, so it must stay effectively final.
                                                doOfflineBrowsingByFolderFileMix(offlineCancelDownloadPaths, true, SelServer, new IThreadComplete() {
                                                    @Override
                                                    public void onCompleted(Object result) {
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
                                if (!isAllCancelOffline) {
                                    ShowSimpleDialog(mActivity, getString(R.string.aboutNote), getString(R.string.all_selected_item_was_not_offline));
                                    return;
                                }
                                QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.notification_cancel_Title), getString(R.string.cancel_offline_message),
                                        false, "", null, R.string.str_yes, R.string.str_no,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                doOfflineBrowsingMulti(true, SelServer, items, new IThreadComplete() {
                                                    @Override
                                                    public void onCompleted(Object result) {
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
                            }
                        }
                        break;
                        case 9:
                            selectMediaItem.clear();
                            // Bit flags of the selected media kinds: 1 audio, 2 photo, 4 video
                            int mediaSelectItem = 0;
                            int audioNum = 0;
                            int videoNum = 0;
                            int photoNum = 0;
                            for (int i = 0; i < items.size(); i++) {
                                String typeStr = items.get(i).getType();
                                if (typeStr.equals(CommonResource.AUDIO_TYPE)) {
                                    audioNum++;
                                    mediaSelectItem |= 1;
                                    selectMediaItem.add(items.get(i));
                                } else if (typeStr.equals(CommonResource.PHOTO_TYPE)) {
                                    photoNum++;
                                    mediaSelectItem |= 2;
                                    selectMediaItem.add(items.get(i));
                                } else if (typeStr.equals(CommonResource.VIDEO_TYPE)) {
                                    videoNum++;
                                    mediaSelectItem |= 4;
                                    selectMediaItem.add(items.get(i));
                                }
                            }
                            // Used only for the unsupported-type message in case 0.
                            String dlg_title = getActivity().getResources().getString(R.string.streaming_to);
                            switch (mediaSelectItem) {
                                case 1:
                                    MultiZoneUtil.showDMCListDlg(mActivity, session, ((IServer) mActivity).getServer(), "audio", true, selectMediaItem, 0);
                                    break;
                                case 2:
                                    MultiZoneUtil.showDMCListDlg(mActivity, session, ((IServer) mActivity).getServer(), "photo", true, selectMediaItem, 0);
                                    break;
                                case 4:
                                    MultiZoneUtil.showDMCListDlg(mActivity, session, ((IServer) mActivity).getServer(), "video", true, selectMediaItem, 0);
                                    break;
                                case 0:
                                    QBU_DialogManagerV2.showMessageDialog(getActivity(), dlg_title, mActivity.getResources().getString(R.string.only_support_media_type));
                                    break;
                                default:
                                    // Entries are added in the order audio, video, photo, skipping
                                    // absent kinds. So a list position is not the bit order above.
                                    ArrayList<HashMap<String, String>> arrayChoiceList = new ArrayList<>();
                                    String aStr = mActivity.getResources().getString(R.string.str_dialog_audio_file);
                                    String vStr = mActivity.getResources().getString(R.string.str_dialog_video_file);
                                    String pStr = mActivity.getResources().getString(R.string.str_dialog_photo_file);

                                    if (audioNum > 0) {
                                        HashMap<String, String> hashMap = new HashMap<String, String>();
                                        hashMap.put("item_master_info", aStr);
                                        arrayChoiceList.add(hashMap);
                                    }
                                    if (videoNum > 0) {
                                        HashMap<String, String> hashMap = new HashMap<String, String>();
                                        hashMap.put("item_master_info", vStr);
                                        arrayChoiceList.add(hashMap);
                                    }

                                    if (photoNum > 0) {
                                        HashMap<String, String> hashMap = new HashMap<String, String>();
                                        hashMap.put("item_master_info", pStr);
                                        arrayChoiceList.add(hashMap);
                                    }

                                    QBU_DialogManagerV2.showMultiItemDialog(getActivity(),
                                            mActivity.getResources().getString(R.string.only_support_one_type_type),
                                            arrayChoiceList, false, false, null, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    QBU_DialogMgr.getInstance().closeDialog();
                                                }
                                            }, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    QBU_UtilViewHolder holder = (QBU_UtilViewHolder) v.getTag();
                                                    // If the clicked view has no holder, the first entry
                                                    // in the list is chosen.
                                                    int selectType = 0;
                                                    if (holder != null) {
                                                        selectType = holder.position;
                                                    }
                                                    QBU_DialogMgr.getInstance().closeDialog();
                                                    String streamType;
                                                    // The chosen type is found by matching the entry's
                                                    // label text, which stays correct whatever order the
                                                    // entries have.
                                                    if (arrayChoiceList.get(selectType).containsValue(aStr)) {
                                                        streamType = "audio";
                                                    } else if (arrayChoiceList.get(selectType).containsValue(vStr)) {
                                                        streamType = "video";
                                                    } else {
                                                        streamType = "photo";
                                                    }

                                                    // Only the photo choice is mapped to
                                                    // CommonResource.PHOTO_TYPE before filtering. The
                                                    // audio and video choices filter on the literal
                                                    // strings.
                                                    if (streamType.equals("photo")) {
                                                        streamType = CommonResource.PHOTO_TYPE;
                                                    }
                                                    // The list is copied before being cleared, because
                                                    // selectMediaItem is refilled in place with the
                                                    // chosen type and then passed to the dialog.
                                                    ArrayList<FileItem> list = new ArrayList<>();
                                                    list.addAll(selectMediaItem);
                                                    selectMediaItem.clear();
                                                    for (int i = 0; i < list.size(); i++) {
                                                        if (list.get(i).getType().equals(streamType)) {
                                                            selectMediaItem.add(list.get(i));
                                                        }
                                                    }
                                                    MultiZoneUtil.showDMCListDlg(mActivity, session, ((IServer) mActivity).getServer(), streamType, true, selectMediaItem, 0);

                                                }
                                            });
                                    break;
                            }
                            break;
                        case 8: {
                            Intent intent = ShareLinkSettingExActivity.createIntent(mActivity, SelServer, CommonResource.getCurrentFolderPath(),
                                    CommonResource.getCurrentFolderDisplayPath(), items);
                            startActivity(intent);
                        }
                        break;
                    }
                    // Cases 6 and 7 already reset before their dialogs, so this is a second call
                    // for them. Case 0 resets only when "yes" is chosen. Cases 3 and 9 keep
                    // multi-select mode. Early returns inside cases 6 and 7 skip this line.
                    if (mAction == 1 || mAction == 2 || mAction == 5 || mAction == 6
                            || mAction == 7 || mAction == 8) {
                        resetToSinglePickMode();
                    }
                }
            }
        };
    }
}
