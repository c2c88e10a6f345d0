package com.zendavel.qsyncpro.nasfilelist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Toast;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsyncpro.common.viewholder.ViewHolder;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import org.talraren.filemanager.util.MimeTypes;

/**
 * Search results list that supports multi-selection, with bulk actions for delete, offline
 * browsing and cancelling offline browsing on the selected items.
 */
public class AdvancedSearchFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener {
    private MimeTypes                           mMimeTypes;
    private Thread                              openThread;
    private boolean                             refreshFlag             = false;

    private ProgressBar                         progress;
    private FileItem                            currentFile;
    private Dialog                              dialog;


    private android.view.View.OnClickListener   multiEvent              = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // Copies the selection at click time, so the background loop works on a fixed set even
            // after resetToSinglePickMode changes the selection state.
            final Hashtable<Integer, Boolean> checkList = new Hashtable<>(getSelectItemPosition());
            final ArrayList<String> name = new ArrayList<>();
            final ArrayList<String> paths = new ArrayList<>();
            final ArrayList<String> typeList = new ArrayList<>();
            final ArrayList<FileItem> items = new ArrayList<>();
            // The action code comes from the clicked view's tag: 0 deletes, 6 sets offline
            // browsing, 7 cancels it. A view with no tag fails here on unboxing.
            final int action = (Integer) arg0.getTag();
            // Gathering runs on a worker thread behind a loading dialog, and results go back to
            // the UI thread below.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mActivity && !mActivity.isDestroyed()) {
                                CommonResource.showLoadingProgressDialog(mActivity, false, false);
                            }
                        }
                    });
                    long totalSelectedFileSize = 0;
                    String checkPath = "";

                    // Hashtable key order is not position order, so the lists are not sorted by
                    // row. They stay index-aligned because each selected position appends to all
                    // four in the same pass.
                    for (Iterator<Integer> it = checkList.keySet().iterator(); it.hasNext(); ) {
                        Integer i = (Integer) it.next();
                        // A failure for one position is logged and the loop moves on. The size is
                        // read after the lists are filled, so a failure there still leaves that
                        // entry in every list.
                        try {
                            if (checkList.get(i) == true) {
                                name.add(mFileList.get(i).getName());
                                typeList.add(mFileList.get(i).getType());
                                items.add(mFileList.get(i));
                                if (checkPath.equals("")) {
                                    checkPath = mFileList.get(i).getName();
                                }
                                // A result with no search path of its own falls back to the folder
                                // the search was started from.
                                if (mFileList.get(i).getSearchPath() == null || mFileList.get(i).getSearchPath().equals("")) {
                                    paths.add(CommonResource.getCurrentSearchFolderPath());
                                } else {
                                    paths.add(mFileList.get(i).getSearchPath());
                                }

                                DebugLog.log("i: " + i + ", mFileList.get(i).getSize(): " + mFileList.get(i).getSize());
                                totalSelectedFileSize = totalSelectedFileSize + Long.valueOf(mFileList.get(i).getSize());
                                DebugLog.log("totalSelectedFileSize: " + totalSelectedFileSize);
                            }
                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                    }
                    // The activity may have been destroyed while the worker ran, so the UI work is
                    // guarded.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mActivity && !mActivity.isDestroyed()) {
                                CommonResource.dismissLoadingProgressDialog();

                                // The hosting activity has to implement IServer; any other host
                                // fails with a ClassCastException.
                                final QCL_Server SelServer = ((IServer) mActivity).getServer();

                                // With nothing gathered, no action runs, but the second switch
                                // below still resets pick mode for actions 6 and 7.
                                if (name.size() > 0) {
                                    switch (action) {
                                        // DELETE
                                        case 0:

                                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                            builder.setTitle(R.string.delete).setMessage(R.string.areYouSure);
                                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int button) {
                                                }
                                            });

                                            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    try {

                                                        refreshFlag = true;

                                                        Bundle bundle = new Bundle();
                                                        // The paths, names and types lists are parallel by
                                                        // index, and the deletion task relies on that.
                                                        bundle.putStringArrayList("multiDeletePaths", paths);
                                                        bundle.putStringArrayList("multiDeleteNames", name);
                                                        bundle.putStringArrayList("itemTypes", typeList);
                                                        BackgroundOperationTask MultiOparation_task = new BackgroundOperationTask(CommonResource.getCurrentSearchFolderPath(), bundle);
                                                        MultiOparation_task.execute("doMultipleDeletion");

                                                    } catch (Exception e) {
                                                        DebugLog.log(e);
                                                    } finally {


                                                        // Runs whether or not the task started. Cancel does
                                                        // nothing, so the list stays in multi-pick mode
                                                        // after a cancel.
                                                        resetToSinglePickMode();
                                                    }


                                                }
                                            }).show();
                                            break;
                                        // OFFLINE BROWSING
                                        case 6:
                                            // Both checks are read before the reset on the next
                                            // line so they reflect the selection being acted on.
                                            // The branch depends on whether any tracked position
                                            // holds state 2.
                                            boolean containsOfflineItem = getItemAsOfflinePosition().contains((byte) 2);
                                            boolean containsItemNotSelected = isContainsItemNotSelected();

                                            resetToSinglePickMode();
                                            if (containsOfflineItem) {
                                                ArrayList<String> list = new ArrayList<String>();

                                                for (FileItem item : items) {
                                                    // Folder paths go through SyncUtils.formatDir. File
                                                    // paths are target path plus name as is.
                                                    String path = CommonResource.isFolderType(item.getType()) ?
                                                            (SyncUtils.formatDir((item.getTargetPath() + item.getName()))) : (item.getTargetPath() + item.getName());

                                                    // Only items not yet set for offline browsing are
                                                    // queued.
                                                    if (!FileDetailsController.isOfflineBrowsingFile(mActivity, item, mServer)) {
                                                        list.add(path);
                                                    }
                                                }
                                                if (list.size() == 0) {
                                                    // all selected-item is offline
                                                    ShowSimpleDialog(mActivity, getString(R.string.aboutNote),
                                                            getString(R.string.all_selected_item_was_offline));
                                                    // Returning here exits the whole UI runnable and
                                                    // skips the trailing switch. Pick mode was already
                                                    // reset above.
                                                    return;
                                                }
                                                doOfflineBrowsingByFolderFileMix(list, false, SelServer, new IThreadComplete() {
                                                    @Override
                                                    public void onCompleted(Object result) {
                                                        // The result is the count of items with nothing to
                                                        // take offline. A non-zero count only shows a
                                                        // notice. The callback may run off the UI thread,
                                                        // hence runOnUiThread.
                                                        int noServerFileFoundCount = (Integer) result;
                                                        if (noServerFileFoundCount > 0 && mActivity != null) {
                                                            mActivity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (null != mActivity && !mActivity.isDestroyed()) {
                                                                        Toast.makeText(mActivity, getString(R.string.folder_is_empty_do_not_set_offline), Toast.LENGTH_LONG).show();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                            } else {
                                                if (!containsItemNotSelected) {
                                                    // that means all selected-item is offline
                                                    ShowSimpleDialog(mActivity, getString(R.string.aboutNote),
                                                            getString(R.string.all_selected_item_was_offline));
                                                    return;
                                                }
                                                doOfflineBrowsingMulti(false, SelServer, items, new IThreadComplete() {
                                                    @Override
                                                    public void onCompleted(Object result) {
                                                        mIOnListItemListener.onListRefresh(true);
                                                        int noServerFileFoundCount = (Integer) result;
                                                        if (noServerFileFoundCount > 0 && mActivity != null) {
                                                            mActivity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (null != mActivity && !mActivity.isDestroyed()) {
                                                                        Toast.makeText(mActivity, getString(R.string.folder_is_empty_do_not_set_offline), Toast.LENGTH_LONG).show();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                            }
                                            break;
                                        // DON'T BROWSE OFFLINE
                                        case 7:
                                            // The branch depends on whether any tracked position
                                            // holds state 2.
                                            Hashtable<Integer, Byte> mHashtable = getItemAsOfflinePosition();
                                            containsOfflineItem = mHashtable.contains((byte) 2);
                                            mHashtable.contains((byte) 1);


                                            // Pick mode is reset before the dialogs below, so a
                                            // "No" answer still leaves single-pick mode.
                                            resetToSinglePickMode();
                                            if (containsOfflineItem) {


                                                ArrayList<String> remotePathList = new ArrayList<>();
                                                long accumulateFolderContentSize = 0;
                                                String path;
                                                for (FileItem item : items) {
                                                    if (CommonResource.isFolderType(item.getType())) {
                                                        String formattedPath = SyncUtils.formatDir((item.getTargetPath() + item.getName()));
                                                        path = formattedPath;

                                                        // For folders, the local offline copy's item count
                                                        // is added. A folder can then keep the action going
                                                        // even when it is not itself flagged offline.
                                                        String offlineFilePath = CommonResource.getDownloadDestFolderPath(mActivity, formattedPath, mServer.getUniqueID(), true);

                                                        accumulateFolderContentSize += QCL_StorageHelper.getFolderItems(mActivity, offlineFilePath);
                                                    } else {
                                                        path = (item.getTargetPath() + item.getName());
                                                    }
                                                    if (FileDetailsController.isOfflineBrowsingFile(mActivity, item, mServer)) {
                                                        remotePathList.add(path);
                                                    }
                                                }
                                                // Aborts only when no item is flagged and no folder
                                                // has local content. Example: two unflagged folders
                                                // with 3 and 0 local items give a sum of 3, so the
                                                // dialog still shows with an empty path list.
                                                if (remotePathList.size() == 0 && accumulateFolderContentSize == 0) {
                                                    // none of the selected items is offline
                                                    ShowSimpleDialog(mActivity, getString(R.string.aboutNote),
                                                            getString(R.string.all_selected_item_was_not_offline));
                                                    return;
                                                }

                                                // Cancelling offline browsing needs explicit
                                                // confirmation. The "No" button has no listener and
                                                // simply closes the dialog.
                                                QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.notification_cancel_Title), getString(R.string.cancel_offline_message),
                                                        false, "", null
                                                        , R.string.str_yes, R.string.str_no,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                doOfflineBrowsingByFolderFileMix(remotePathList, true, SelServer, new IThreadComplete() {
                                                                    @Override
                                                                    public void onCompleted(Object result) {
                                                                        mIOnListItemListener.onListRefresh(true);
                                                                        if (mActivity != null) {
                                                                            mActivity.runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    if (null != mActivity && !mActivity.isDestroyed()) {
                                                                                        Toast.makeText(mActivity, mActivity.
                                                                                                getString(R.string.cancel_offline_file_success), Toast.LENGTH_LONG).show();
                                                                                    }
                                                                                }
                                                                            });
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        },
                                                        null);

                                            } else {
                                                QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.notification_cancel_Title), getString(R.string.cancel_offline_message),
                                                        false, "", null
                                                        , R.string.str_yes, R.string.str_no,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                doOfflineBrowsingMulti(true, SelServer, items, new IThreadComplete() {
                                                                    @Override
                                                                    public void onCompleted(Object result) {
                                                                        mIOnListItemListener.onListRefresh(true);
                                                                        if (mActivity != null) {
                                                                            mActivity.runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    if (null != mActivity && !mActivity.isDestroyed()) {
                                                                                        Toast.makeText(mActivity, mActivity.
                                                                                                getString(R.string.cancel_offline_file_success), Toast.LENGTH_LONG).show();
                                                                                    }
                                                                                }
                                                                            });
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        },
                                                        null);
                                            }
                                            break;
                                    }
                                }
                                // Actions 6 and 7 reset pick mode here even when nothing was
                                // gathered. Delete resets only in its confirm handler.
                                switch (action) {
                                    case 6:
                                    case 7:
                                        resetToSinglePickMode();
                                        break;
                                }
                            }
                        }
                    });

                    // Only the snapshot copy is cleared. The fragment's own selection is left to
                    // resetToSinglePickMode.
                    checkList.clear();
                }
            }).start();

        }
    };


    /**
     * Row click in multi-pick mode. The checkbox is toggled only when a row view is given; the
     * stored selection state is updated either way.
     */
    AdapterView.OnItemClickListener onUpdateItemCheckedStatusEvent = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
            if (arg1 != null) {
                ViewHolder vh = (ViewHolder) arg1.getTag();
                CheckBox cb = vh.cBox;
                cb.toggle();
            }

            OfflineFileInfoDatabaseManager tempOfflineFileInfoDBManager = OfflineFileInfoDatabaseManager.getInstance();
            FileItem item = mFileList.get(pos);
            boolean isDownloadedFile;
            // Without a server, the offline lookup uses only the item's path and name.
            if (null != mServer)
                isDownloadedFile = tempOfflineFileInfoDBManager.queryFileExist(mServer.getUniqueID(), mServer.getNASUid(), mServer.getNasUserId(), item.getTargetPath(), item.getName());
            else
                isDownloadedFile = tempOfflineFileInfoDBManager.queryFileExist(null, null, null, item.getTargetPath(), item.getName());
            // The id argument carries the checked flag: above 0 means checked (state 1), otherwise
            // unchecked (state 0).
            setItemAsOfflinePosition(pos, id > 0 ? (byte) 1 : (byte) 0, isDownloadedFile);

            if (id > 0) {
                setSelectItemPosition(pos);
            } else {
                removeSelectItemPosition(pos);
            }

            int selectCount = getSelectItemCount();

            selectCountChanged(selectCount);

        }
    };
    boolean downloadFlag = false;
    File downloadFile = null;

    /**
     * Created in a field initializer, so it uses the looper of the thread that builds the
     * fragment. It runs when a download for opening completes.
     */
    private Handler dismissDialog = new Handler() {
        public void handleMessage(Message msg) {
            // The flags are cleared first so they end up false even if a later step throws.
            downloadFlag = false;
            ListController.isloading = false;

            // In get-content mode the file goes back to the caller with RESULT_OK (-1) and the
            // activity closes, instead of opening a viewer.
            if (SystemConfig.ACTION_GET_CONTENT == 1) {
                Intent data = new Intent();
                Bundle extras = new Bundle();
                data.putExtras(extras);


                data.setData(QCL_Uri.fromFile(downloadFile, getContext(), data));
                mActivity.setResult(-1, data);
                // progress and dialog have to be non-null here; they are dismissed right before
                // the activity finishes.
                if (openThread != null) openThread.interrupt();
                progress.setProgress(100);
                dialog.dismiss();
                mActivity.finish();
            } else {
                Intent newIntent = new Intent(Intent.ACTION_VIEW);
                Uri localFileUri = QCL_Uri.fromFile(downloadFile, getContext(), newIntent);
                // The value holds the MIME type derived from the file name, not an extension.
                String extension = mMimeTypes.getMimeType(downloadFile.getName());
                newIntent.setDataAndType(localFileUri, extension);
                try {
                    startActivity(newIntent);

                    // With what 0 and a document item, the file is also handed to
                    // openWithOtherAPP. This runs only if the viewer launch did not throw.
                    if (msg.what == 0) {
                        if (currentFile.getType().equals(CommonResource.DOCUMENT_TYPE)) {
                            UploadDocumentTypeFile.getInstance().openWithOtherAPP(mActivity, downloadFile, extension);
                        }
                    }

                } catch (ActivityNotFoundException e) {
                    // No app handles this MIME type. The cleanup below still runs.
                    Toast.makeText(mActivity, R.string.application_not_available, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
                // The same cleanup follows every outcome of the viewer launch.
                if (openThread != null) openThread.interrupt();
                progress.setProgress(100);
                dialog.dismiss();
            }
        }
    };

    /**
     * Wraps updateProgress so it can be posted as a Runnable.
     */
    private Runnable update_progress = new Runnable() {
        public void run() {
            updateProgress();
        }
    };


}
