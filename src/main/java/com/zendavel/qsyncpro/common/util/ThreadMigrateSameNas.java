/*
 * Switches the app's sync state, on its own thread, from one stored server entry to another. run
 * stops sync-log processing and sync transfers and pauses the old server's sync pairs. It then
 * copies the old server's Qid, device id, cloud-device belong type and mycloudnas value into the
 * new server, overwrites the stored entry under the old unique id, and resumes the paused pairs. A
 * two-step progress dialog is shown meanwhile, and the callback is told of the start and of the
 * end with result 1 or -1.
 */
package com.zendavel.qsyncpro.common.util;

import android.content.Context;

import com.google.common.collect.ImmutableMap;
import com.zendavel.qsyncpro.QsyncApplication;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.database.BlackListDatabaseManager;
import com.zendavel.qsyncpro.database.FileUpdateCenterDatabaseManager;
import com.zendavel.qsyncpro.database.KeepFileDateTimeDatabaseManager;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;
import com.zendavel.qsyncpro.database.QsyncLogDatabaseManager;
import com.zendavel.qsyncpro.database.QsyncLogPauseDatabaseManager;
import com.zendavel.qsyncpro.database.QsyncTransferDatabaseManager;
import com.zendavel.qsyncpro.database.SmartDeleteDatabaseManager;
import com.zendavel.qsyncpro.database.SyncedViewDatabaseManager;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncManager;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.zendavel.qsyncpro.nasfilelist.IThreadCallback;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.TransferManager;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue;
import com.lanmetro.base.ui.widget.dialog.QBU_ProgressDialog;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Cancel;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class ThreadMigrateSameNas extends Thread {
    private Context mContext = null;
    private IThreadCallback mThreadCallback = null;
    private QCL_Server oldServer;
    private QCL_Server newServer;

    /**
     * Number of progress steps; setProgress divides by it for the percentage and shows it as the
     * denominator in the message.
     */
    private static int DIALOG_MAX_PROGRESS = 2;
    /**
     * Created by startProgressDialog and cleared by endProgressDialog; setProgress uses it without
     * a null check, so the dialog must exist first.
     */
    private QBU_ProgressDialog mQBU_ProgressDialog = null;
    /**
     * The last step set through setProgress, passed to onThreadCompleted. It is 0 if the failure
     * came before step 1, 1 if it came during stopping or pausing, and 2 if it came while updating
     * or resuming.
     */
    private int mStep = 0;

    /**
     * Only stores the arguments, and the work happens in run once the thread is started. The
     * callback may be null, in which case nothing is reported.
     */
    public ThreadMigrateSameNas(Context context, QCL_Server oldServer, QCL_Server newServer, IThreadCallback sti) {
        super();
        this.mContext = context;
        this.mThreadCallback = sti;
        this.oldServer = oldServer;
        this.newServer = newServer;
    }

    @Override
    public void run() {
        // The thread was built without a Runnable, so Thread.run does nothing here.
        super.run();
        if (mThreadCallback != null) {
            mThreadCallback.onThreadStart();
        }
        QCL_Cancel cancel = new QCL_Cancel();
        boolean success = false;
        try {
            startProgressDialog(cancel);
            setProgress(1);

            // close all qsynclog actions
            FolderSyncManager.getInstance(mContext).stopAllProcessQsyncLog();

            // close all transfer task
            TransferManager.getInstance().stopAllTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC);

            FolderSyncPairManager fspm = FolderSyncPairManager.getInstance(mContext);

            // pause sync pair for old server
            ArrayList<String> pausePairList = fspm.getPairFolderRemoteList(oldServer.getUniqueID());
            // The list of paused remote folders is kept so that exactly these pairs are resumed
            // later. Each pair is paused under the old server's unique id.
            for (String pausePair : pausePairList) {
                fspm.pausePairFolder(oldServer.getUniqueID(), null, pausePair);
            }

            setProgress(2);

            // carry these ids over from the old server to the new one
            newServer.setQid(oldServer.getQid());
            newServer.setDeviceId(oldServer.getDeviceId());
            newServer.setCloudDeviceBelongType(oldServer.getCloudDeviceBelongType());
            newServer.setMycloudnas(oldServer.getMycloudnas());

            // update new server to db.
            QBW_ServerController qbwServerController = new QBW_ServerController(mContext);
            // Finds the stored entry by the old unique id and replaces it with newServer. This
            // must come after the id copies above, or the stored server would lack them.
            qbwServerController.updateServer(oldServer.getUniqueID(), newServer);
            // Registers monitoring of the new server only when the name from
            // QCL_HelperUtil.getVlinkAppPackageName differs, ignoring case, from the name compared
            // here.
            if (!QCL_HelperUtil.getVlinkAppPackageName(mContext).equalsIgnoreCase("com.zendavel.qsync")) {
                qbwServerController.newMonitorServer(newServer);
            }

            // resume the paused sync pairs
            fspm.resumePairFolder(oldServer.getUniqueID(), false, null, pausePairList, true);
            success = true;
        } catch (Exception e) {
            // The exception is printed and not rethrown, so the caller learns of the failure only
            // through the -1 result.
            e.printStackTrace();
        } finally {
            // Runs on both success and failure: the dialog is closed, and the callback gets
            // newServer, 1 or -1, and the last step reached.
            endProgressDialog();
            if (mThreadCallback != null) {
                mThreadCallback.onThreadCompleted(newServer, success ? 1 : -1, mStep);
            }
        }
    }

    private void startProgressDialog(QCL_Cancel cancel) {
        // Builds and shows the dialog once; while one exists, further calls do nothing.
        if (mQBU_ProgressDialog == null) {
            mQBU_ProgressDialog = new QBU_ProgressDialog(mContext);
            // notification id and channel id of the ongoing progress notification
            mQBU_ProgressDialog.setDialogParam(mContext.getString(R.string.dialogProcessing)
                    , mContext.getString(R.string.qbu_start)
                    , true, true, false
                    , 5664788
                    , QsyncApplication.mAppContext.getString(R.string.synchronization)
                    , 90107
                    , R.drawable.ic_launcher_qsync
                    , R.string.hide
                    , null
                    , 0, null, 0, null, cancel);
            mQBU_ProgressDialog.show();
        }
    }

    private void endProgressDialog() {
        if (mQBU_ProgressDialog != null) {
            mQBU_ProgressDialog.setDialogTerminated();
            // Cleared after termination so that a later startProgressDialog builds a fresh dialog.
            mQBU_ProgressDialog = null;
        }
    }

    private void setProgress(int step) {
        // A step above the maximum is ignored and leaves mStep unchanged.
        if (step > DIALOG_MAX_PROGRESS) {
            return;
        }
        mStep = step;
        // The percentage is step / max * 100, rounded: step 1 of 2 gives 50, and step 2 gives 100.
        long per = Math.round((Double.valueOf(step) / Double.valueOf(DIALOG_MAX_PROGRESS)) * 100);
        mQBU_ProgressDialog.setDialogProgress((int) per);
        // Appends the step directly to the processing string with no space, followed by "/2".
        String msg = mContext.getString(R.string.dialogProcessing) + step + "/" + DIALOG_MAX_PROGRESS;
        mQBU_ProgressDialog.setDialogMessage(msg);
    }

    /**
     * Moves rows in the sync databases from the old server to the new one. Each table is updated
     * by its own manager in turn, with a match condition and a map of new column values, and each
     * row count is logged. Returns false for a null server or for any exception, which also stops
     * the remaining updates; returns true once all updates have run.
     */
    private boolean changeIdsFromDB(QCL_Server oldServer, QCL_Server newServer) {
        try {
            if(oldServer == null|| newServer ==null){
                return false;
            }
            //BlackListDatabase_Table
            ImmutableMap<String, String> blackListQueryCondition = ImmutableMap.of("server_uid", oldServer.getUniqueID());
            ImmutableMap<String, String> blackListUpdate = ImmutableMap.of("server_uid", newServer.getUniqueID());
            int count = BlackListDatabaseManager.getInstance().updateServerUniqueId("BlackList", blackListQueryCondition, blackListUpdate);
            DebugLog.log("Update BlackListDatabase, count:" + count);

            //FileUpdateCenter_Table
            ImmutableMap<String, String> fileUpdateCenterQueryCondition = ImmutableMap.of("server_unique_id", oldServer.getUniqueID());
            // This table also takes the new NAS uid, NAS user id and server name, and it is
            // matched on server_unique_id rather than server_uid as in BlackList.
            ImmutableMap<String, String> fileUpdateCenterUpdate = ImmutableMap.of("server_unique_id", newServer.getUniqueID()
                    , "nas_uid", newServer.getNASUid()
                    , "NasUserUid", newServer.getNasUserId()
                    , "server_name", newServer.getName());
            count = FileUpdateCenterDatabaseManager.getInstance().updateServerUniqueId("FileUpdateCenter", fileUpdateCenterQueryCondition, fileUpdateCenterUpdate);
            DebugLog.log("Update FileUpdateCenterDatabase, count:" + count);

            //KeepFileDateTimeDatabase_Table
            ImmutableMap<String, String> keepFileDateTimeQueryCondition = ImmutableMap.of("nas_uid", oldServer.getNASUid());
            ImmutableMap<String, String> keepFileDateTimeUpdate = ImmutableMap.of("nas_uid", newServer.getNASUid());
            count = KeepFileDateTimeDatabaseManager.getInstance().updateServerUniqueId("KeepFileDateTime", keepFileDateTimeQueryCondition, keepFileDateTimeUpdate);
            DebugLog.log("Update KeepFileDateTime, count:" + count);
            //OfflineFileInfoDatabase_Table
            ImmutableMap<String, String> offlineQueryCondition = ImmutableMap.of("server_unique_id", oldServer.getUniqueID());
            ImmutableMap<String, String> offlineUpdate = ImmutableMap.of("server_unique_id", newServer.getUniqueID()
                    , "nas_uid", newServer.getNASUid()
                    , "NasUserUid", newServer.getNasUserId()
                    , "server_name", newServer.getName());
            count = OfflineFileInfoDatabaseManager.getInstance().updateServerUniqueId("OfflineFileInfoTable", offlineQueryCondition, offlineUpdate);
            DebugLog.log("Update OfflineFileInfo, count:" + count);
            //Qsynclog_Table
            ImmutableMap<String, String> qsynclogQueryCondition = ImmutableMap.of("server_uid", oldServer.getUniqueID());
            // The sync-log tables get the new NAS uid and user id but no server name.
            ImmutableMap<String, String> qsynclogUpdate = ImmutableMap.of("server_uid", newServer.getUniqueID()
                    , "nas_uid", newServer.getNASUid()
                    , "NasUserUid", newServer.getNasUserId());
            count = QsyncLogDatabaseManager.getInstance().updateServerUniqueId("Qsynclog", qsynclogQueryCondition, qsynclogUpdate);
            DebugLog.log("Update QsyncLog, count:" + count);
            //QsynclogPause_Table
            ImmutableMap<String, String> qsynclogPauseQueryCondition = ImmutableMap.of("server_uid", oldServer.getUniqueID());
            ImmutableMap<String, String> qsynclogPauseUpdate = ImmutableMap.of("server_uid", newServer.getUniqueID()
                    , "nas_uid", newServer.getNASUid()
                    , "NasUserUid", newServer.getNasUserId());
            count = QsyncLogPauseDatabaseManager.getInstance().updateServerUniqueId("QsynclogPause", qsynclogPauseQueryCondition, qsynclogPauseUpdate);
            DebugLog.log("Update QsynclogPause, count:" + count);
            //SmartDelete_Table
            ImmutableMap<String, String> smartDeleteQueryCondition = ImmutableMap.of("server_uid", oldServer.getUniqueID());
            ImmutableMap<String, String> smartDeleteUpdate = ImmutableMap.of("server_uid", newServer.getUniqueID());
            count = SmartDeleteDatabaseManager.getInstance().updateServerUniqueId("SmartDelete", smartDeleteQueryCondition, smartDeleteUpdate);
            DebugLog.log("Update SmartDelete, count:" + count);
            //SyncedView_Table
            ImmutableMap<String, String> syncviewQueryCondition = ImmutableMap.of("server_unique_id", oldServer.getUniqueID());
            ImmutableMap<String, String> syncviewUpdate = ImmutableMap.of("server_unique_id", newServer.getUniqueID()
                    , "nas_uid", newServer.getNASUid()
                    , "NasUserUid", newServer.getNasUserId()
                    , "server_name", newServer.getName());
            count = SyncedViewDatabaseManager.getInstance().updateServerUniqueId("SyncedViewInfoTable", syncviewQueryCondition, syncviewUpdate);
            DebugLog.log("Update SyncedView, count:" + count);
            //TransferStatus_Table
            ImmutableMap<String, String> tranferQueryCondition = ImmutableMap.of("server_unique_id", oldServer.getUniqueID());
            ImmutableMap<String, String> tranferUpdate = ImmutableMap.of("server_unique_id", newServer.getUniqueID()
                    , "nas_uid", newServer.getNASUid()
                    , "NasUserUid", newServer.getNasUserId()
                    , "server_name", newServer.getName());
            count = QsyncTransferDatabaseManager.getInstance().updateServerUniqueId("TransferStatus", tranferQueryCondition, tranferUpdate);
            DebugLog.log("Update TransferStatus, count:" + count);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void moveOfflineBrowsingDestFolder(String oldPath, String newPath) {
        // Both paths are resolved to full download destination folders with identical arguments
        // apart from the relative path. The move then goes through SyncFileManager's
        // notTriggerEventMove.
        String oldFullPath = CommonResource.getDownloadDestFolderPath(mContext, "", oldPath, true);
        String newFullPath = CommonResource.getDownloadDestFolderPath(mContext, "", newPath, true);
        SyncFileManager.getInstance(mContext).notTriggerEventMove(oldFullPath, newFullPath, true);
    }
}
