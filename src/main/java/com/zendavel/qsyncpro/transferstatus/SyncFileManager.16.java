package com.zendavel.qsyncpro.transferstatus;
import android.content.Context;

import com.zendavel.qsyncpro.QsyncApplication;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.NotificationMgr;
import com.zendavel.qsyncpro.commonType.EnumUtil;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncManager;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.lanmetro.base.ui.widget.dialog.QBU_ProgressDialog;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Cancel;
import com.lanmetro.common.library.threadpool.QCL_ThreadPool;
import com.lanmetro.debugtools.DebugLog;
import java.util.ArrayList;

public class SyncFileManager {

    public interface OnSetFolderSync {
        public void onStopFinish(String uniqueServerId, boolean cancelStopFolderSync, boolean isDeleteAllFolderSync);
    }

    private Context mContext = null;
    private QBU_ProgressDialog mQBU_ProgressDialog = null;

    private OnSetFolderSync mISetStartFolderSync = null;

    /**
     * Pool job whose mTaskType picks the work: 1 starts syncing each folder, 2 stops monitoring,
     * and 3 and 4 scan each folder, with 4 also finishing a migration. The per-folder lists are
     * read by the same index i, so entry i of each list describes one folder pair.
     */
    private class FolderSyncTask extends QCL_ThreadPool.QCL_Job {
        private String mServerUniqueId = null;
        private int mTaskType;
        private ArrayList<String> mLocalDirList = new ArrayList<String>();
        private ArrayList<String> mRemoteDirList = new ArrayList<String>();
        private ArrayList<String> mRemoteRootDirList = new ArrayList<String>();
        private ArrayList<EnumUtil.SyncMethod> mSyncMethodList = new ArrayList<EnumUtil.SyncMethod>();
        private ArrayList<Boolean> mSyncEnabledList = new ArrayList<Boolean>();
        private ArrayList<Long> mQsyncLogMaxLogIdList = new ArrayList<Long>();
        private OnSetFolderSync mOnSetFolderSync = null;
        private boolean mIsDeleteAllFolderSyncFlag = false;
        private boolean mIsDeleteServer = false;
        private boolean mTest = false;
        private boolean mIsHideDialog = false;
        private QBW_CommandResultController commandResult = new QBW_CommandResultController();

        @Override
        public Long call() throws Exception {
            // Cancelling from the progress dialog cancels commandResult. The folder loops check
            // that after every folder, and the sync calls receive it too.
            QCL_Cancel cancel = new QCL_Cancel();
            cancel.setOnCancelListener(new QCL_Cancel.OnCancelListener() {
                @Override
                public void onCancel() {
                    DebugLog.log("Progress dialog on cancel");
                    if (commandResult != null) {
                        commandResult.cancel();
                    }
                }
            });

            // Sums of the three per-folder counters returned by the sync calls
            int[] result = null;

            try {
                switch (mTaskType) {
                    // Case 1 reports to the outer mISetStartFolderSync, not the task's own
                    // mOnSetFolderSync.
                    case 1:
                        result = new int[0];
                        try {
                            if (mQBU_ProgressDialog == null) {
                                mQBU_ProgressDialog = new QBU_ProgressDialog(mContext);
                                mQBU_ProgressDialog.setDialogParam(mContext.getString(R.string.start_prepare_sync), mContext.getString(R.string.qbu_start), true, true, false,
                                        5664788, QsyncApplication.mAppContext.getString(R.string.synchronization),
                                        90101,
                                        R.drawable.ic_launcher_qsync, R.string.hide, null, 0, null, 0, null, cancel);
                                mQBU_ProgressDialog.show();
                            }

                            // Three counters are summed over the enabled folders only. An all-zero
                            // total is what triggers the sync-complete notification.
                            result = new int[3];
                            for (int i = 0; i < mRemoteDirList.size(); i++) {
                                String strRemoteDir = null;
                                try {
                                    strRemoteDir = mRemoteDirList.get(i);
                                    if (mSyncEnabledList.get(i)) {
                                        FolderSyncPairManager.getInstance(mContext).updatePairFolderInfoSyncingStatus(mServerUniqueId, strRemoteDir, true);
                                        int[] startResult = doFolderSyncStart(mLocalDirList.get(i), strRemoteDir, mSyncMethodList.get(i), commandResult);
                                        result[0] += startResult[0];
                                        result[1] += startResult[1];
                                        result[2] += startResult[2];
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    // The syncing flag is cleared for every index, including
                                    // disabled folders and folders whose sync threw. This ensures
                                    // none stays marked as syncing.
                                    FolderSyncPairManager.getInstance(mContext).updatePairFolderInfoSyncingStatus(mServerUniqueId, strRemoteDir, false);
                                    // stop with the remaining folders once cancelled
                                    if (commandResult.isCancelled()) {
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            DebugLog.log(e);
                        } finally {
                            // The dialog is closed, the init-scan flag is written and the listener
                            // is told only when getIsEndTask() returns true.
                            boolean isEndTask = getIsEndTask();
                            if (!mTest) {
                                if (mQBU_ProgressDialog != null) {
                                    if (isEndTask) {
                                        mQBU_ProgressDialog.setDialogTerminated();
                                        mQBU_ProgressDialog = null;

                                        //notify sync complete
                                        if (result[0] + result[1] + result[2] == 0) {
                                            NotificationMgr.getInstance().showSyncCompleteNotification(mContext, true);
                                        }

                                    }
                                }
                            }
                            if (isEndTask) {
                                // This flag is set once the task ends, whether or not it was
                                // cancelled.
                                mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).edit().putBoolean("folder_sync_init_scan_ok", true).commit();
                            }
                            if (mISetStartFolderSync != null && isEndTask) {
                                // The listener learns whether the run was cancelled, so it can
                                // tell a stop apart from a finished sync.
                                mISetStartFolderSync.onStopFinish(mServerUniqueId, commandResult.isCancelled(), mIsDeleteAllFolderSyncFlag);
                            }
                        }
                        break;
                    case 2:
                        StopMonitorFolderSync(mServerUniqueId, mOnSetFolderSync, mRemoteRootDirList, mRemoteDirList, mIsDeleteAllFolderSyncFlag, mIsDeleteServer);
                        break;
                    case 3:
                    case 4:
                        result = new int[0];
                        try {
                            // In test mode no dialog is created, and the finally block never
                            // closes one.
                            if (!mTest && mQBU_ProgressDialog == null) {
                                mQBU_ProgressDialog = new QBU_ProgressDialog(mContext);
                                mQBU_ProgressDialog.setDialogParam(mContext.getString(R.string.start_prepare_sync), mContext.getString(R.string.qbu_start), true, true, true,
                                        5664788, QsyncApplication.mAppContext.getString(R.string.synchronization),
                                        90101,
                                        R.drawable.ic_launcher_qsync, R.string.hide, null, 0, null, 0, null, cancel);
                                // When hidden, only the notification shows and the dialog stays
                                // off screen.
                                if (mIsHideDialog) {
                                    mQBU_ProgressDialog.showNotificationAndHideDialog();
                                } else {
                                    mQBU_ProgressDialog.show();
                                }
                            }
                            // The syncing notification appears only when there is at least one
                            // folder to scan.
                            if (mRemoteDirList.size() > 0) {
                                NotificationMgr.getInstance().showTransferNotification(mContext, 5664784,
                                        null, mContext.getString(R.string.str_syncing), android.R.drawable.ic_popup_sync, false);
                            }

                            result = new int[3];
                            for (int i = 0; i < mRemoteDirList.size(); i++) {
                                // The loop stops at the shortest of the remote, root and enabled
                                // lists, so a shorter root or enabled list ends the scan early
                                // instead of throwing.
                                if (i >= mRemoteRootDirList.size() || i >= mSyncEnabledList.size()) {
                                    break;
                                }

                                String strRemoteRootDir = null;
                                try {
                                    String strRemoteDir = mRemoteDirList.get(i);
                                    strRemoteRootDir = mRemoteRootDirList.get(i);
                                    if (mSyncEnabledList.get(i)) {
                                        // Here the syncing flag is keyed by the root dir. Case 1
                                        // keys it by the remote dir.
                                        FolderSyncPairManager.getInstance(mContext).updatePairFolderInfoSyncingStatus(mServerUniqueId, strRemoteRootDir, true);
                                        int[] scanResult = doFolderSyncScan(true, mLocalDirList.get(i), strRemoteRootDir, strRemoteDir, mSyncMethodList.get(i), commandResult);
                                        result[0] += scanResult[0];
                                        result[1] += scanResult[1];
                                        result[2] += scanResult[2];
                                        // An empty or null log-id list skips this update. A
                                        // non-empty one must have an entry for every index i that
                                        // is scanned.
                                        if (mQsyncLogMaxLogIdList != null && mQsyncLogMaxLogIdList.size() > 0) {
                                            FolderSyncManager.getInstance(mContext).updateCurrentMaxQsyncLogId(mServerUniqueId, strRemoteDir, mQsyncLogMaxLogIdList.get(i));
                                        }
                                    }
                                } catch (Exception e) {
                                    DebugLog.log(e);
                                } finally {
                                    FolderSyncPairManager.getInstance(mContext).updatePairFolderInfoSyncingStatus(mServerUniqueId, strRemoteRootDir, false);
                                    // stop with the remaining folders once cancelled
                                    if (commandResult.isCancelled()) {
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            boolean isEndTask = getIsEndTask();
                            if (!mTest) {
                                if (mQBU_ProgressDialog != null) {
                                    if (isEndTask) {
                                        mQBU_ProgressDialog.setDialogTerminated();
                                        mQBU_ProgressDialog = null;

                                        //notify sync complete
                                        if (result[0] + result[1] + result[2] == 0) {
                                            NotificationMgr.getInstance().showSyncCompleteNotification(mContext, true);
                                        }
                                        // Migration is completed only after the dialog has been
                                        // closed, and only for type 4.
                                        if (mTaskType == 4) {
                                            completeMigrate();
                                        }
                                    }
                                }
                            }
                            if (mOnSetFolderSync != null && isEndTask) {
                                mOnSetFolderSync.onStopFinish(mServerUniqueId, commandResult.isCancelled(), mIsDeleteAllFolderSyncFlag);
                            }
                        }
                        break;
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }

            return null;
        }
    }
}
