/*
 * Runs one queued transfer job. call() turns the task's ActionTodo into an upload, a download or a
 * SyncFileManager action, and those branches end in finish or setTaskResultError, which set the
 * item's transfer status and the TaskResult's code. Uploads post the local file to upload.php
 * through MultiPartUtility and read a JSON reply. Downloads stream the NAS reply into a temporary
 * file that then replaces the local file. Progress and status go to the owning TransferProcess
 * while the work runs, and the TaskResult goes to observers when call() ends, and again when a
 * conflict held for the user is settled through the IFileOperation callbacks. cancel() may come
 * from another thread, so the flag and the live request objects are volatile and are checked again
 * between steps.
 */
package com.zendavel.qsyncpro.transferstatus;

import android.content.ContentValues;
import android.content.Context;

import com.zendavel.qsyncpro.commonType.EnumUtil;
import com.zendavel.qsyncpro.commonType.PairFolderInfo;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.controller.NasDaemonTaskState;
import com.zendavel.qsyncpro.database.FileUpdateCenterDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.filestation.CgiResult;
import com.zendavel.qsyncpro.jsonTypeRef.get_multipart_upload;
import com.zendavel.qsyncpro.nasfilelist.FileUpdateCenterFragment;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncManager;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.zendavel.qsyncpro.process.SyncProcessDefineValue;
import com.zendavel.qsyncpro.uploadfile.MultiPartUtility;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * One transfer task of a TransferProcess queue: uploads or downloads one item over HTTP (the
 * multipart upload.php and the download function of the NAS), or runs the sync engine's task body
 * for the action (SyncFileManager: NAS or local mkdir, delete, rename, move). The outcome is left
 * in the item's transfer status and the TaskResult, which observers (the TransferService) receive
 * when call() ends. Sync uploads and downloads check first whether both sides changed, and hand a
 * conflict to SyncFileConflictPolicy.
 */
public class TransferExTask extends TransferTask implements SyncFileConflictPolicy.IFileOperation {

    private static final String TAG = "TransferExTask - ";
    /**
     * Size of each chunk read from the download reply and written to the temporary file: 16 KiB.
     */
    private static final int BUFFER_SIZE = 16 * 1024;

    /**
     * Passed as the type code in progress and status reports and in update-center rows, and
     * decides the direction in isUploadType.
     */
    private final TransferStatusDefineValue.TypeCode mActionType;
    protected Context mContext;
    private TransferTaskParam mParam;
    private FileItem mFileItem;
    private QCL_Server mServer;
    private TransferTaskParam.SyncType mSyncType = TransferTaskParam.SyncType.NOT_SYNC;
    /**
     * An ordinal compared with OVERWRITE. Any other value makes a non-sync transfer stop with
     * status 6 when the target already exists, instead of replacing it.
     */
    private int mOverwritePolicy = QCL_FileTransferPolicy.OverWriteRule.OVERWRITE.ordinal();
    /**
     * 1 waits for Wi-Fi, 0 takes any network.
     */
    private int mNetworkPolicy = 0;
    /**
     * Set by cancel(), possibly from another thread, and read by call(), doUpload and the download
     * copy loop. Only reset() clears it.
     */
    private volatile boolean mCancelled = false;
    /**
     * A conflict waits for the user's choice; the task is neither queued nor done.
     */
    private volatile boolean mOnHold = false;
    /**
     * The conflict policy already told the task listener.
     */
    private boolean mListenerNotified = false;
    /**
     * The queue running this task. Status and progress reports are dropped while it is null.
     */
    private TransferProcess mProcess = null;
    /**
     * Shared by session acquisition and NAS file lookups so that cancel() can stop whichever of
     * them is running. execute() resets it on every run.
     */
    private final QBW_CommandResultController mCommandResultController = new QBW_CommandResultController();
    /**
     * The live upload and download requests are kept only while call() runs, so that cancel() can
     * abort them. call() clears both in its finally block.
     */
    private volatile MultiPartUtility mMultiPart = null;
    private volatile HttpURLConnection mConnection = null;
    /**
     * Byte counts of the current transfer. They are written by setTransferProgressChanged and by
     * the transfer methods, and read through the package getters.
     */
    private volatile long mTransferredBytes = 0;
    private volatile long mTotalBytes = 0;

    /**
     * A task without parameters, for subclasses that run their own job (TransferMultiPart).
     */
    public TransferExTask(TransferStatusDefineValue.TypeCode actionType) {
        super();
        mActionType = actionType;
    }

    /**
     * Needs a non-null param, because its item and server are read at once. The item is stamped
     * with the sync type ordinal as text, the log id and the action type ordinal. Server id and
     * name are filled only when the item has none, so values already on the item win.
     */
    TransferExTask(Context context, TransferStatusDefineValue.TypeCode actionType, TransferTaskParam param) {
        this(actionType);
        mContext = context;
        mParam = param;
        mFileItem = param.getFileItem();
        mServer = param.getServer();
        mSyncType = param.getSyncType();
        // mActionTodo is a TransferTask field; execute() reads it on every run.
        mActionTodo = param.getActionTodo();
        if (mFileItem != null) {
            mFileItem.setDid(String.valueOf(mSyncType.ordinal()));
            mFileItem.setQsyncLogId(param.getQsyncLogId());
            mFileItem.setActionType(actionType.ordinal());
            if (mServer != null && (mFileItem.getServerUniqueId() == null || mFileItem.getServerUniqueId().isEmpty())) {
                mFileItem.setServerUniqueId(mServer.getUniqueID());
            }
            if (mServer != null && (mFileItem.getServerName() == null || mFileItem.getServerName().isEmpty())) {
                mFileItem.setServerName(mServer.getName());
            }
        }
    }

    @Override
    protected TransferStatusDefineValue.TypeCode getActionType() {
        return mActionType;
    }

    public FileItem getFileItem() {
        return mFileItem;
    }

    TransferTaskParam getParam() {
        return mParam;
    }

    QCL_Server getServer() {
        return mServer;
    }

    TransferTaskParam.SyncType getSyncType() {
        return mSyncType;
    }

    public void setSyncType(TransferTaskParam.SyncType syncType) {
        mSyncType = syncType;
    }

    public long getQsyncLogId() {
        // 0 when the task has no parameters, as with the one-argument constructor.
        return mParam == null ? 0 : mParam.getQsyncLogId();
    }

    public TransferTaskParam.TransferTaskListener getTransferTaskListener() {
        return mParam == null ? null : mParam.getTransferTaskListener();
    }

    /**
     * An OverWriteRule ordinal (QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE replaces).
     */
    public void setOverwritePolicy(int overwritePolicy) {
        mOverwritePolicy = overwritePolicy;
    }

    /**
     * 1 waits for Wi-Fi, 0 takes any network.
     */
    public void setNetworkPolicy(int networkPolicy) {
        mNetworkPolicy = networkPolicy;
    }

    int getNetworkPolicy() {
        return mNetworkPolicy;
    }

    public void setForce3GTransfer(boolean force3GTransfer) {
        mForce3GTransfer = force3GTransfer;
    }

    boolean isForce3GTransfer() {
        return mForce3GTransfer;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    boolean isOnHold() {
        return mOnHold;
    }

    boolean isListenerNotified() {
        return mListenerNotified;
    }

    void setProcess(TransferProcess process) {
        mProcess = process;
    }

    long getTransferredBytes() {
        return mTransferredBytes;
    }

    long getTotalBytes() {
        return mTotalBytes;
    }

    float getAverageSpeed() {
        // The last speed handed to setTransferProgressChanged, in bytes per second; reset() sets
        // it back to 0.
        return mAverageTransferSpeedInBytesPerSecond;
    }

    /**
     * Stops the task: a running request is dropped, a waiting one will not start.
     */
    void cancel() {
        // The flag goes first, so that the checks between steps and the copy loop see it even when
        // no request object is set yet.
        mCancelled = true;
        mCommandResultController.cancel();
        // Each volatile field is read once into a local. If call() clears the field in its finally
        // block between the null check and the use, this still cannot throw a
        // NullPointerException.
        MultiPartUtility multiPart = mMultiPart;
        if (multiPart != null) {
            multiPart.onCancel();
        }
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Makes a stopped or finished task runnable again.
     */
    void reset() {
        // Without clearing the flag, call() would return CANCELED at once. The hold and listener
        // flags also start fresh for the next run.
        mCancelled = false;
        mOnHold = false;
        mListenerNotified = false;
        // Undoes cancel() on the shared controller, so that the next run's session and lookup
        // requests are not stopped.
        mCommandResultController.reset();
        // Progress restarts from zero. mTotalBytes is set again when the next upload or download
        // starts.
        mTransferredBytes = 0;
        mAverageTransferSpeedInBytesPerSecond = 0;
    }

    @Override
    public TaskResult call() {
        TaskResult result = new TaskResult();
        try {
            // A task cancelled before it starts reports CANCELED with nothing changed and runs no
            // step.
            if (mCancelled) {
                result.setError(TaskResult.ReturnCode.CANCELED);
                result.setNotChange(true);
            } else {
                execute(result);
                // A cancel during execute wins over whatever execute left, so even a SUCCESS set
                // by finish is replaced by CANCELED.
                if (mCancelled) {
                    result.setError(TaskResult.ReturnCode.CANCELED);
                }
            }
        } catch (Exception e) {
            // Any exception from a step, such as a failed request or an upload reply that cannot
            // be parsed, ends as FAILED with item status 3.
            DebugLog.log(e);
            setTaskResultError(mFileItem, result, mActionType, TransferStatusDefineValue.ProcessCode.FAILED);
        } finally {
            // Clearing the request references keeps a later cancel() from touching a finished
            // connection. Observers get the result on every path, including after an exception.
            mConnection = null;
            mMultiPart = null;
            setChanged();
            notifyObservers(result);
        }
        return result;
    }

    private void execute(TaskResult result) throws Exception {
        // Cleared on every run, so that cancel state left on the shared controller does not stop
        // this run's requests.
        mCommandResultController.reset();
        TransferStatusDefineValue.ActionTodo action = mActionTodo;
        // NONE and UPLOAD_CONFIG carry no action of their own, so the task's type code picks the
        // direction. For example, TYPE_AUTO_UPLOAD becomes UPLOAD, and any type not listed in
        // isUploadType becomes DOWNLOAD.
        if (action == TransferStatusDefineValue.ActionTodo.NONE || action == TransferStatusDefineValue.ActionTodo.UPLOAD_CONFIG) {
            action = isUploadType() ? TransferStatusDefineValue.ActionTodo.UPLOAD : TransferStatusDefineValue.ActionTodo.DOWNLOAD;
        }
        // Read once here and passed to each SyncFileManager call below. The upload and download
        // paths look it up again themselves.
        EnumUtil.SyncMethod syncMethod = getSyncMethod();
        SyncFileManager syncFileManager = SyncFileManager.getInstance(mContext);
        switch (action) {
            case UPLOAD:
            // COPY_AT_LOCAL takes the upload path; copyIntoFolderSyncFolder puts the file in place
            // first when the parameters ask for it.
            case COPY_AT_LOCAL:
                doUpload(result, true);
                break;
            case DOWNLOAD:
                doDownload(result, true);
                break;
            case MKDIR:
                // 103 is the status writeUpdateCenterLog logs as an added folder or file. A failed
                // remote mkdir gives 3, a failure retried later.
                finish(result, syncFileManager.mkdirForRemote(mFileItem, mServer, syncMethod) ? 103 : 3);
                break;
            case MKDIR_AT_LOCAL:
                // A failed local mkdir gives 107 instead of the retried 3.
                finish(result, syncFileManager.mkdirForLocal(mFileItem, mSyncType, syncMethod) ? 103 : 107);
                break;
            case DELETE: {
                NasDaemonTaskState state = syncFileManager.deleteFolderSyncFile(mServer, mFileItem, mSyncType, syncMethod,
                        true, mParam.isSmartDeleteRestoreItem());
                int status = state.getStatus();
                // Daemon state 1 gives 101 (logged as deleted), -1 gives the retried 3, 5 or 7
                // give 109 (a missing item), and any other state gives 105. For example, state 7
                // gives 109.
                finish(result, status == 1 ? 101 : status == -1 ? 3 : (status == 5 || status == 7) ? 109 : 105);
                break;
            }
            case DELETE_AT_LOCAL: {
                int status = syncFileManager.deleteForLocal(mParam.getCaller(), mFileItem, mServer, syncMethod);
                // Local delete states 1 and 5 both count as deleted (101); every other state gives
                // 3.
                finish(result, (status == 1 || status == 5) ? 101 : 3);
                break;
            }
            case RENAME:
                // A remote rename that returns true gives 100, which is logged as renamed; false
                // gives 104.
                finish(result, syncFileManager.renameTask(mServer, mFileItem, getQsyncLogId(), mSyncType, syncMethod) ? 100 : 104);
                break;
            case RENAME_AT_LOCAL: {
                int status = syncFileManager.renameTaskForLocal(mFileItem, mServer, getQsyncLogId(), mSyncType, syncMethod);
                // A local rename state of 1 gives 100, 5 gives 109 as a missing item, and anything
                // else gives 3.
                finish(result, status == 1 ? 100 : status == 5 ? 109 : 3);
                break;
            }
            case MOVE: {
                // A one-slot array passed for the daemon state; this method does not read it
                // afterwards.
                NasDaemonTaskState[] responseStatus = new NasDaemonTaskState[]{new NasDaemonTaskState()};
                FolderSyncManager.SubmitTaskResult submit = syncFileManager.moveFolderSyncFile(mFileItem, mServer, getQsyncLogId(),
                        mSyncType, syncMethod, responseStatus);
                // SUBMIT_OK gives 102, logged as moved. SUBMIT_ERR_KEEP_LOG gives the retried 3,
                // and any other result gives 106.
                finish(result, submit == FolderSyncManager.SubmitTaskResult.SUBMIT_OK ? 102
                        : submit == FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_KEEP_LOG ? 3 : 106);
                break;
            }
            case MOVE_AT_LOCAL: {
                FolderSyncManager.SubmitTaskResult submit = syncFileManager.moveTaskForLocal(mFileItem, mServer, getQsyncLogId(), mSyncType, syncMethod);
                // The local move uses the same mapping as MOVE.
                finish(result, submit == FolderSyncManager.SubmitTaskResult.SUBMIT_OK ? 102
                        : submit == FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_KEEP_LOG ? 3 : 106);
                break;
            }
            default:
                // Any other action fails with status 3.
                finish(result, 3);
                break;
        }
    }

    /**
     * Sets the item's final status; done statuses and notes (isFailManualRetry false) give
     * SUCCESS, others FAILED. A done task that changed nothing writes no update-center row.
     */
    private void finish(TaskResult result, int status) {
        // The status is written before the result code is derived, so the item and the result
        // always agree.
        mFileItem.setTransferStatus(status);
        boolean success = !FileListDefineValue.isFailAutoRetry(status) && !FileListDefineValue.isFailManualRetry(status);
        result.setError(success ? TaskResult.ReturnCode.SUCCESS : TaskResult.ReturnCode.FAILED);
        // Only done statuses stamp the completion time, in UTC. notChange is read here, so callers
        // that want no update-center row must set it before calling finish, as the upload and
        // download paths do.
        if (FileListDefineValue.isDone(status)) {
            mFileItem.setCompleteTime(QCL_HelperUtil.getUTCDateTimeNow());
            if (!result.isNotChange()) {
                writeUpdateCenterLog();
            }
        }
    }

    private boolean isUploadType() {
        // Exactly these three type codes count as uploads. They decide the fallback action in
        // execute() and the side written by writeUpdateCenterLog.
        return mActionType == TransferStatusDefineValue.TypeCode.TYPE_UPLOAD
                || mActionType == TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD
                || mActionType == TransferStatusDefineValue.TypeCode.TYPE_AUTO_UPLOAD;
    }

    private boolean isSyncTask() {
        // Folder sync and offline browse are the sync tasks. Only they check for conflicts, honour
        // the pair's sync method, use SyncFileManager's notTriggerEvent file operations, and
        // update the synced state and the update center.
        return mSyncType == TransferTaskParam.SyncType.FOLDER_SYNC || mSyncType == TransferTaskParam.SyncType.OFFLINE_BROWSE;
    }

    /**
     * The sync method of the item's pair folder; Both outside folder sync.
     */
    EnumUtil.SyncMethod getSyncMethod() {
        // Only folder-sync items with a target path look up their pair, keyed by the item's server
        // id and its formatted target path. A missing pair, or a pair without a method, falls back
        // to Both.
        if (mSyncType == TransferTaskParam.SyncType.FOLDER_SYNC && mFileItem != null && mFileItem.getTargetPath() != null) {
            PairFolderInfo info = FolderSyncPairManager.getInstance(mContext).searchPairFolderInfo(mFileItem.getServerUniqueId(),
                    SyncUtils.formatDir(mFileItem.getTargetPath()));
            if (info != null && info.syncMethod != null) {
                return info.syncMethod;
            }
        }
        return EnumUtil.SyncMethod.Both;
    }

    /**
     * A session of the task's server, or null with the item's status set (9 no login, 3 no
     * network, both retried).
     */
    private QCL_Session acquireSession(TaskResult result) {
        // The shared controller is passed so that cancel() can stop the login wait; its error code
        // is logged when no session comes back.
        QCL_Session session = SessionManager.getSingletonObject().acquireSession(mServer, mCommandResultController);
        // A session with an empty sid counts as no session.
        if (session == null || session.getSid() == null || session.getSid().isEmpty()) {
            DebugLog.log(TAG + "no session, errorCode:" + mCommandResultController.getErrorCode());
            // With the network up, the failure is taken as a login problem (9); otherwise it is
            // taken as no network (3).
            finish(result, QCL_NetworkCheck.networkIsAvailable(mContext) ? 9 : 3);
            return null;
        }
        return session;
    }

    /**
     * Marks the item new while the NAS has no such file yet, as doUpload does: a batched upload
     * (TransferMultiPart) writes its update-center row from it.
     */
    void checkNewOnNas() {
        // Uses the same session rule as acquireSession but leaves the item's status alone. Without
        // a session, the item's new flag stays as it was.
        QCL_Session session = SessionManager.getSingletonObject().acquireSession(mServer, mCommandResultController);
        if (session == null || session.getSid() == null || session.getSid().isEmpty()) {
            return;
        }
        int[] nasStatus = new int[1];
        FileItem nasItem = SyncProcessHelper.getInstance(mContext).getNasFileInfo(mFileItem, session, nasStatus, mCommandResultController);
        // The code treats lookup status 2 together with a returned item as present on the NAS. Any
        // other combination marks the item new.
        mFileItem.setNew(!(nasStatus[0] == 2 && nasItem != null));
    }

    /**
     * Uploads the item's local file into its NAS folder with the multipart upload. checkConflict:
     * a sync upload first compares the NAS file and the last synced state.
     */
    private void doUpload(TaskResult result, boolean checkConflict) throws Exception {
        // The download destination folder doubles as the upload source folder; the file is looked
        // up there under the item's name.
        File localFile = new File(SyncUtils.formatDir(mFileItem.getDownloadDestPath()) + mFileItem.getName());
        // Runs before the existence check below, so a file the app copies or moves in counts as
        // present.
        copyIntoFolderSyncFolder(localFile);
        // Checked before anything touches the NAS. Non-sync uploads ignore the pair's method.
        if (isSyncTask() && !SyncUtils.isApplyRemoteSyncMethod(getSyncMethod())) {
            // A download-only pair leaves the NAS as it is.
            result.setNotChange(true);
            finish(result, 2);
            return;
        }
        // 109 is the missing-item status; no session is taken for a source that is gone.
        if (!localFile.exists()) {
            finish(result, 109);
            return;
        }
        // Folders are not uploaded. mkdirForRemote creates the folder named by the item, with
        // method Both, since the pair check above has already passed.
        if (mFileItem.isFolderType() || localFile.isDirectory()) {
            boolean created = SyncFileManager.getInstance(mContext).mkdirForRemote(folderItem(), mServer, EnumUtil.SyncMethod.Both);
            finish(result, created ? 103 : 3);
            return;
        }
        // acquireSession has already set the failure status when it returns null.
        QCL_Session session = acquireSession(result);
        if (session == null) {
            return;
        }
        int[] nasStatus = new int[1];
        FileItem nasItem = SyncProcessHelper.getInstance(mContext).getNasFileInfo(mFileItem, session, nasStatus, mCommandResultController);
        // Lookup status 2 with a returned item counts as present, as in checkNewOnNas.
        boolean nasExists = nasStatus[0] == 2 && nasItem != null;
        // A second pass after a conflict choice (checkConflict false) skips the comparison and
        // overwrites the NAS file.
        if (nasExists && checkConflict) {
            if (isSyncTask()) {
                FileItem localItem = FileItem.valueOf(localFile);
                copyNasKey(localItem);
                // EQUAL means there is nothing to send. The item is marked not new and the result
                // not changed, so finish(2) writes no update-center row.
                if (SyncProcessHelper.getInstance(mContext).checkFile(localItem, nasItem) == SyncProcessDefineValue.CompareResult.EQUAL) {
                    mFileItem.setNew(false);
                    result.setNotChange(true);
                    finish(result, 2);
                    return;
                }
                // The synced record holds the NAS time seen at the last sync. If the NAS time has
                // moved since, both sides changed. For example, synced "1500000000" and NAS
                // "1500000000000" fall in the same second, so the local file is uploaded, while
                // NAS "1500000060" is a conflict. Without a synced time there is no conflict
                // check.
                FileItem syncedItem = SyncProcessHelper.getInstance(mContext).getSyncedViewInfo(mFileItem.getTargetPath(), mFileItem.getName(), mServer);
                if (syncedItem != null && SyncUtils.isStringNotEmpty(syncedItem.getTime()) && !sameSecond(syncedItem.getTime(), nasItem.getTime())) {
                    handleConflict(session, result);
                    return;
                }
            } else if (mOverwritePolicy != QCL_FileTransferPolicy.OverWriteRule.OVERWRITE.ordinal()) {
                // A non-sync upload onto an existing NAS file, under any policy but OVERWRITE,
                // stops with status 6 and sends nothing.
                finish(result, 6);
                return;
            }
        }
        // Kept for writeUpdateCenterLog: status 2 on a new item is logged as added, otherwise as
        // edited.
        mFileItem.setNew(!nasExists);
        // Missing target folders are made before the upload. A cancel during that work is checked
        // right after, so no upload starts.
        createNasFolder(session);
        if (mCancelled) {
            return;
        }
        // Status 1 is reported to the queue before the request, so the item shows its running
        // state during the upload.
        mFileItem.setTransferStatus(1);
        notifyStatusChanged();
        String requestURL = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/qsync/upload.php";
        // Set from the file length so that getTotalBytes is right before the first progress
        // callback.
        mTotalBytes = localFile.length();
        long start = System.currentTimeMillis();
        // The callback forwards each percentage change to setTransferProgressChanged, which
        // updates the item and tells the queue.
        MultiPartUtility multiPart = new MultiPartUtility(requestURL, "UTF-8", new MultiPartUtility.IPercentageCallback() {
            @Override
            public void onPercentageChanged(FileItem fileItem, int percentOfTransfer, float speedKBPerSecond, long transferredLength, long entityLength) {
                setTransferProgressChanged(mActionType, fileItem, fileItem.getServerName(), percentOfTransfer, speedKBPerSecond,
                        transferredLength, entityLength);
            }
        });
        // Published before any part is written, so that cancel() can call onCancel on a running
        // upload.
        mMultiPart = multiPart;
        multiPart.addFormField("sid", session.getSid());
        // dest_path is the target folder without its trailing separator.
        multiPart.addFormField("dest_path[]", SyncUtils.formatDirNoEndSeparator(SyncUtils.formatDir(mFileItem.getTargetPath())));
        multiPart.addFilePart("files[]", localFile, mFileItem);
        // The local modification time is sent in seconds; for example, 1500000000123 ms is sent as
        // 1500000000. The second mtime[] value is 0.
        multiPart.addFormField("mtime[]", String.valueOf(localFile.lastModified() / 1000));
        multiPart.addFormField("mtime[]", String.valueOf(0));
        // Sends the request and returns the reply body. A failing request throws up to call(),
        // which gives the item status 3.
        String response = multiPart.finish();
        DebugLog.log(TAG + "upload " + mFileItem.getTargetPath() + mFileItem.getName() + ", response:" + response + ", time(ms):"
                + (System.currentTimeMillis() - start));
        ObjectMapper mapper = new ObjectMapper();
        // Unknown reply fields are ignored, so extra fields from the NAS do not fail the parse; a
        // reply that cannot be parsed still throws.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        get_multipart_upload reply = mapper.readValue(response, get_multipart_upload.class);
        // The first file entry's status is used; an empty file list falls back to the overall
        // status.
        int fileStatus = reply.getFiles().isEmpty() ? reply.getStatus() : reply.getFiles().get(0).getStatus();
        // Success needs overall status 1 and a file status of 1 or -1.
        if (reply.getStatus() == 1 && (fileStatus == 1 || fileStatus == -1)) {
            // The item takes the uploaded file's own time and size, so the synced view written
            // next matches the local file.
            mFileItem.setLocalLastModifyTime(String.valueOf(localFile.lastModified()));
            mFileItem.setSize(String.valueOf(localFile.length()));
            // The NAS keeps the time sent with the file, in seconds.
            mFileItem.setTime(String.valueOf(localFile.lastModified() / 1000));
            // finish runs before updateSyncedState, so the item already has status 2 and its
            // completion time when it is copied into the synced tables.
            finish(result, 2);
            updateSyncedState();
        } else {
            // A failed overall status wins over the file status. For example, overall 1 with file
            // status 4 gives PERMISSION_DENY, which setTaskResultError turns into item status 8;
            // code 12 gives 111; anything else gives 3.
            int code = reply.getStatus() != 1 ? reply.getStatus() : fileStatus;
            TransferStatusDefineValue.ProcessCode processCode = code == 3 ? TransferStatusDefineValue.ProcessCode.FAILED
                    : code == 4 ? TransferStatusDefineValue.ProcessCode.UPLOAD_STATUS_PERMISSION_DENY
                    : code == 12 ? TransferStatusDefineValue.ProcessCode.UPLOAD_STATUS_ILLEGAL_NAME
                    : TransferStatusDefineValue.ProcessCode.FAILED;
            setTaskResultError(mFileItem, result, mActionType, processCode);
        }
    }

    /**
     * A file copied or moved into a folder sync folder by the app (item path the source) is put in
     * place first, without it counting as a local change.
     */
    private void copyIntoFolderSyncFolder(File destination) {
        // A task without parameters copies nothing.
        TransferStatusDefineValue.ActionTodo copyMove = mParam == null ? TransferStatusDefineValue.ActionTodo.NONE
                : mParam.getCopyMoveToFolderSyncFolder();
        String source = mFileItem.getPath();
        // Nothing is done without a source, when source and destination are the same path, or when
        // the source is not a regular file. The last case also covers a source that an earlier run
        // already moved.
        if (copyMove == TransferStatusDefineValue.ActionTodo.NONE || source == null || source.isEmpty()
                || source.equals(destination.getPath()) || !new File(source).isFile()) {
            return;
        }
        SyncFileManager syncFileManager = SyncFileManager.getInstance(mContext);
        // MOVE_AT_LOCAL moves the source; any other requested action copies it.
        if (copyMove == TransferStatusDefineValue.ActionTodo.MOVE_AT_LOCAL) {
            syncFileManager.notTriggerEventMove(source, destination.getPath(), false);
        } else {
            syncFileManager.notTriggerEventCopy(source, destination.getPath(), false);
        }
    }

    /**
     * Creates the item's NAS folder, level by level, when it is missing.
     */
    private void createNasFolder(QCL_Session session) {
        // Looks up the folder itself with an empty name. Only status 5, which the code treats as
        // absent, leads to creating anything.
        String folderDir = SyncUtils.formatDir(mFileItem.getTargetPath());
        int[] status = new int[1];
        SyncProcessHelper.getInstance(mContext).getNasFileInfo(true, folderDir, "", session, status, null);
        if (status[0] != 5) {
            return;
        }
        ArrayList<String[]> levels = new ArrayList<>();
        // Walks up to the root, recording each level as its parent folder and its name. Inserting
        // at index 0 reverses the walk, so addFolder runs outermost first and each parent exists
        // before its child.
        while (!SyncUtils.isAtRootFolder(folderDir)) {
            levels.add(0, new String[]{SyncUtils.getParentFolderDir(folderDir), SyncUtils.getParentFolderName(folderDir)});
            folderDir = SyncUtils.getParentFolderDir(folderDir);
        }
        for (String[] level : levels) {
            // Each level's result is only logged; a level that fails or already exists does not
            // stop the loop.
            int code = ListController.addFolder(session, level[0], level[1], null);
            DebugLog.log(TAG + "create folder, status:" + code + ", root:" + level[0] + ", name:" + level[1]);
        }
    }

    /**
     * The NAS folder of a folder item as an item of its own, for mkdirForRemote.
     */
    private FileItem folderItem() {
        // Works on a copy so the queued item keeps its own paths. The target path becomes the old
        // target plus the name and a trailing slash, so mkdirForRemote creates the folder itself.
        FileItem item = new FileItem(mFileItem);
        item.setTargetPathAndDisplayPath(SyncUtils.formatDir(mFileItem.getTargetPath()) + mFileItem.getName() + "/",
                mFileItem.getDisplayPath());
        return item;
    }

    private void copyNasKey(FileItem localItem) {
        // The local item takes the NAS path and server id, so checkFile compares both sides under
        // the same key.
        localItem.setTargetPathAndDisplayPath(mFileItem.getTargetPath(), mFileItem.getDisplayPath());
        localItem.setServerUniqueId(mFileItem.getServerUniqueId());
    }

    /**
     * Downloads the item's NAS file into its local folder, through a temporary file that replaces
     * the local file at the end. checkConflict: a sync download first compares the local file and
     * the last synced state.
     */
    private void doDownload(TaskResult result, boolean checkConflict) throws Exception {
        // Downloads honour the pair's sync method before any NAS request.
        if (isSyncTask() && !SyncUtils.isApplyLocalSyncMethod(getSyncMethod())) {
            // An upload-only pair leaves the device as it is.
            result.setNotChange(true);
            finish(result, 2);
            return;
        }
        String localDir = SyncUtils.formatDir(mFileItem.getDownloadDestPath());
        File localFile = new File(localDir + mFileItem.getName());
        SyncFileManager syncFileManager = SyncFileManager.getInstance(mContext);
        if (mFileItem.isFolderType()) {
            // For non-sync tasks an existing directory counts as created; sync tasks go through
            // notTriggerEventCreate. Failure gives 107, as a failed local mkdir does in execute.
            boolean created = isSyncTask() ? syncFileManager.notTriggerEventCreate(localFile.getPath(), true)
                    : (localFile.isDirectory() || localFile.mkdirs());
            finish(result, created ? 103 : 107);
            return;
        }
        QCL_Session session = acquireSession(result);
        if (session == null) {
            return;
        }
        // Read before the download, so the new flag and the conflict check see the state before
        // the temporary file replaces it.
        boolean localExists = localFile.exists();
        if (isSyncTask()) {
            int[] nasStatus = new int[1];
            FileItem nasItem = SyncProcessHelper.getInstance(mContext).getNasFileInfo(mFileItem, session, nasStatus, mCommandResultController);
            // Lookup status 5, treated as absent, means the NAS file is gone. The item gets the
            // missing-item status 109 and nothing is downloaded.
            if (nasStatus[0] == 5) {
                finish(result, 109);
                return;
            }
            // The NAS time is kept on the item so the finished local copy can take it below.
            if (nasStatus[0] == 2 && SyncUtils.isStringNotEmpty(nasItem.getTime())) {
                mFileItem.setTime(nasItem.getTime());
            }
            // A local file that does not exist cannot conflict. A pass after a conflict choice
            // (checkConflict false) skips the comparison.
            if (localExists && checkConflict) {
                FileItem localItem = FileItem.valueOf(localFile);
                copyNasKey(localItem);
                // EQUAL sides: nothing is downloaded and the result is marked not changed.
                if (SyncProcessHelper.getInstance(mContext).checkFile(localItem, nasItem) == SyncProcessDefineValue.CompareResult.EQUAL) {
                    result.setNotChange(true);
                    finish(result, 2);
                    return;
                }
                FileItem syncedItem = SyncProcessHelper.getInstance(mContext).getSyncedViewInfo(mFileItem.getTargetPath(), mFileItem.getName(), mServer);
                // This check is on the local side: the synced record's local modification time
                // against the file's current one, compared to the same second in either unit. A
                // local file changed since the last sync, with the NAS changed too, is a conflict.
                if (syncedItem != null && SyncUtils.isStringNotEmpty(syncedItem.getLocalLastModifyTime())
                        && !sameSecond(syncedItem.getLocalLastModifyTime(), String.valueOf(localFile.lastModified()))) {
                    handleConflict(session, result);
                    return;
                }
            }
        } else if (localExists && checkConflict && mOverwritePolicy != QCL_FileTransferPolicy.OverWriteRule.OVERWRITE.ordinal()) {
            // A non-sync download over an existing local file, under any policy but OVERWRITE,
            // stops with status 6.
            finish(result, 6);
            return;
        }
        // True when no local file existed before; writeUpdateCenterLog reads it.
        mFileItem.setNew(!localExists);
        File folder = new File(localDir);
        if (!folder.isDirectory()) {
            // A missing local folder is created; if that fails, the status is 16, no local
            // permission.
            boolean created = isSyncTask() ? syncFileManager.notTriggerEventCreate(localDir, true) : folder.mkdirs();
            if (!created) {
                finish(result, 16);
                return;
            }
        }
        // Status 4 is reported before the request, as status 1 is for uploads.
        mFileItem.setTransferStatus(4);
        notifyStatusChanged();
        // The reply is written to a temporary path built from the local folder and the name, so a
        // cut-off download never leaves a partial file where the local file is.
        File tempFile = new File(SyncUtils.getDownloadTempPath(localDir, mFileItem.getName()));
        // Folder and name are encoded separately with encode().
        HttpURLConnection connection = CgiResult.genPostUrlDownloadOneFile(session, encode(SyncUtils.formatDir(mFileItem.getTargetPath())),
                encode(mFileItem.getName()));
        if (connection == null) {
            finish(result, 3);
            return;
        }
        // Published so that cancel() can disconnect while the reply is being read.
        mConnection = connection;
        try {
            int code = connection.getResponseCode();
            String contentType = connection.getContentType();
            // A 200 reply with a JSON content type is an error reply, not file data, and gives
            // 109. Any non-200 code gives 3.
            if (code != HttpURLConnection.HTTP_OK || (contentType != null && contentType.contains("json"))) {
                DebugLog.log(TAG + "download " + mFileItem.getTargetPath() + mFileItem.getName() + " refused, HTTP " + code);
                finish(result, code == HttpURLConnection.HTTP_OK ? 109 : 3);
                return;
            }
            // A missing length (-1) becomes 0, which writeStream treats as unknown.
            mTotalBytes = Math.max(connection.getContentLength(), 0);
            // A cancelled copy deletes the partial temporary file and returns without a status;
            // call() then reports CANCELED.
            if (!writeStream(connection.getInputStream(), tempFile)) {
                tempFile.delete();
                return;
            }
        } finally {
            // Disconnect runs on every exit from the block, including an exception.
            connection.disconnect();
        }
        // Sync tasks swap the file through SyncFileManager's notTriggerEvent calls, in this order:
        // announce the download, delete the old file, move the temporary file into place.
        if (isSyncTask()) {
            syncFileManager.notTriggerEventDownload(localFile.getPath(), false, true);
            if (localFile.exists()) {
                syncFileManager.notTriggerEventDelete(localFile.getPath(), false);
            }
            syncFileManager.notTriggerEventMove(tempFile.getPath(), localFile.getPath(), false);
        } else {
            // The old file is deleted before renameTo, which may fail onto an existing file. A
            // failed rename drops the temporary file and gives 16.
            if (localFile.exists()) {
                localFile.delete();
            }
            if (!tempFile.renameTo(localFile)) {
                tempFile.delete();
                finish(result, 16);
                return;
            }
        }
        // The local copy takes the NAS file's time, so both sides compare equal later.
        long nasTime = parseTime(mFileItem.getTime());
        if (nasTime > 0) {
            if (isSyncTask()) {
                syncFileManager.notTriggerEventSetLastModifiedTime(localFile.getPath(), nasTime);
            } else {
                localFile.setLastModified(nasTime);
            }
        }
        // Read back from the file after setting it, so the stored value is the time the file
        // system actually kept.
        mFileItem.setLocalLastModifyTime(String.valueOf(localFile.lastModified()));
        // Same order as the upload: status and completion time first, then the synced tables.
        finish(result, 2);
        updateSyncedState();
    }

    /**
     * A time in seconds or milliseconds as milliseconds; 0 when it is not a number.
     */
    private static long parseTime(String time) {
        try {
            // toSeconds followed by multiplying by 1000 puts both units on one scale: "1500000000"
            // and "1500000000123" both give 1500000000000, dropping the milliseconds. Null or
            // non-numeric text lands in the catch and gives 0.
            return toSeconds(Long.parseLong(time.trim())) * 1000;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Copies the reply into the file, reporting progress; false when cancelled.
     */
    private boolean writeStream(InputStream in, File file) throws IOException {
        long start = System.currentTimeMillis();
        int lastPercent = -1;
        // The output stream is opened before the try. Both streams are closed in finally on every
        // exit, including a cancel.
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            long written = 0;
            while ((read = in.read(buffer)) != -1) {
                // Checked after each read, so a cancel stops the copy within one buffer; the chunk
                // just read is not written.
                if (mCancelled) {
                    return false;
                }
                out.write(buffer, 0, read);
                written += read;
                // With an unknown length the total follows written, so the percent is 100 from the
                // first chunk and is reported only once.
                long total = mTotalBytes > 0 ? mTotalBytes : written;
                // For example, 4096 of 16384 bytes gives 25. The max with 1 guards against a total
                // of zero.
                int percent = (int) (written * 100 / Math.max(total, 1));
                // Reports only when the whole percent changes, at most 101 times for a known
                // length.
                if (percent != lastPercent) {
                    lastPercent = percent;
                    // Average bytes per second since start; for example, 32768 bytes after 2000 ms
                    // gives 16384. The max with 1 avoids dividing by zero in the first
                    // millisecond.
                    float speed = written * 1000f / Math.max(1, System.currentTimeMillis() - start);
                    setTransferProgressChanged(mActionType, mFileItem, mFileItem.getServerName(), percent, speed, written, total);
                }
            }
            // A cancel that arrives after the last read still turns the copy into a failure.
            return !mCancelled;
        } finally {
            out.close();
            in.close();
        }
    }

    /**
     * Two times, each in seconds or milliseconds, fall in the same second.
     */
    private static boolean sameSecond(String a, String b) {
        try {
            // Each side is normalised with toSeconds, so seconds and milliseconds can be compared:
            // "1500000000" and "1500000000999" fall in the same second.
            long timeA = Long.parseLong(a.trim());
            long timeB = Long.parseLong(b.trim());
            return toSeconds(timeA) == toSeconds(timeB);
        } catch (Exception e) {
            // Text that is not a number is compared as it is; a null first argument gives false.
            return a != null && a.equals(b);
        }
    }

    private static long toSeconds(long time) {
        // Values above 100000000000 are taken as milliseconds and divided by 1000; smaller values
        // are already seconds. For example, 1500000000123 gives 1500000000, while 1500000000 stays
        // as it is.
        return time > 100000000000L ? time / 1000 : time;
    }

    private static String encode(String text) throws IOException {
        // URLEncoder writes a space as '+' and a literal '+' as %2B, so replacing '+' afterwards
        // changes only spaces: "a b+c" becomes "a%20b%2Bc".
        return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
    }

    /**
     * After a sync transfer: the offline table, the synced view and the table times follow the
     * item, as they do after a multipart batch.
     */
    private void updateSyncedState() {
        // Only sync tasks with a server keep synced state.
        if (!isSyncTask() || mServer == null) {
            return;
        }
        SyncProcessHelper helper = SyncProcessHelper.getInstance(mContext);
        // The offline table status and the synced view follow the item first. The table times are
        // then taken from the actual local file info.
        helper.updateOfflineTableTransferStatus(mContext, mServer, mFileItem);
        helper.insertFileItemToSyncedView(mContext, mServer, mFileItem, mSyncType);
        FileItem localItem = helper.getLocalActualFileInfo(mFileItem.getTargetPath(), mFileItem.getName(), mServer);
        if (localItem != null) {
            // The local modification time also serves as the item's time for the table updates
            // below.
            localItem.setTime(localItem.getLocalLastModifyTime());
            // The same time and size are written to tables 5, 4 and 6, in that order.
            for (int table : new int[]{5, 4, 6}) {
                helper.updateTableTimeAndSize(mContext, table, mServer, localItem, localItem.getLocalLastModifyTime(), mSyncType, mActionType);
            }
        }
    }

    /**
     * Both sides changed: the conflict policy decides. Policies 1 and 2 rename (the policy tells
     * the listener and logs the event), 3 and 4 come back through doActionUpload or
     * doActionDownload, 5 waits for the user's choice.
     */
    private void handleConflict(QCL_Session session, TaskResult result) {
        SyncFileConflictPolicy conflictPolicy = SyncFileConflictPolicy.getInstance(mContext);
        EnumUtil.SyncMethod syncMethod = getSyncMethod();
        // The policy is chosen from the session and the pair's sync method.
        int policy = conflictPolicy.getConflictPolicy(session, syncMethod);
        DebugLog.log(TAG + "conflict at " + mFileItem.getTargetPath() + mFileItem.getName() + ", policy:" + policy);
        // Policy 5 puts the task on hold with SUCCESS and nothing changed, so call() reports it
        // without calling finish. Observers are told again when doActionUpload, doActionDownload
        // or doActionResult ends the hold.
        if (policy == 5) {
            mOnHold = true;
            result.setNotChange(true);
            result.setError(TaskResult.ReturnCode.SUCCESS);
        } else if (policy == 1 || policy == 2) {
            // The flag is set only when there is a listener to tell. Policy 1 ends with status 123
            // and policy 2 with 122, before the conflict policy runs.
            mListenerNotified = getTransferTaskListener() != null;
            finish(result, policy == 1 ? 123 : 122);
        }
        // Every policy value, including 5 and values outside 1 to 5, reaches the conflict policy
        // with the same result object; this task is passed both as the task and as the file
        // operation.
        conflictPolicy.handleConflict(this, policy, session, mFileItem, mActionType, mSyncType, syncMethod, result, this);
    }

    /**
     * The policy keeps the local file: it is uploaded. When the user chose later, the task ends
     * here and reports to its observers.
     */
    @Override
    public void doActionUpload(FileItem fileItem, TaskResult teskResult, boolean nCMD) {
        // Only the result argument is used: the task's own item is uploaded, and the item argument
        // and nCMD are ignored.
        runConflictChoice(teskResult, true);
    }

    /**
     * The policy keeps the NAS file: it is downloaded over the local one.
     */
    @Override
    public void doActionDownload(FileItem fileItem, TaskResult teskResult, boolean nCMD) {
        // As for the upload: the task's own item is downloaded, and only the result argument is
        // used.
        runConflictChoice(teskResult, false);
    }

    /**
     * The policy found both sides equal: the item's status as it set it.
     */
    @Override
    public void doActionResult(FileItem fileItem, TaskResult teskResult, boolean nCMD) {
        // The hold is cleared before finish. Observers are told here only after a hold, since
        // otherwise call()'s finally block reports.
        boolean wasOnHold = mOnHold;
        mOnHold = false;
        // The status the policy left on the item becomes the final one; finish derives the result
        // code and the update-center row from it.
        finish(teskResult, fileItem.getTransferStatus());
        if (wasOnHold) {
            setChanged();
            notifyObservers(teskResult);
        }
    }

    private void runConflictChoice(TaskResult result, boolean upload) {
        // Clears the hold and its not-changed flag, so finish can write the update-center row for
        // the chosen transfer.
        boolean wasOnHold = mOnHold;
        mOnHold = false;
        result.setNotChange(false);
        try {
            // checkConflict false transfers the chosen side without comparing again, so the choice
            // cannot lead back into a conflict.
            if (upload) {
                doUpload(result, false);
            } else {
                doDownload(result, false);
            }
        } catch (Exception e) {
            // Exceptions are caught here because, after a hold, no call() is running to catch
            // them.
            DebugLog.log(e);
            setTaskResultError(mFileItem, result, mActionType, TransferStatusDefineValue.ProcessCode.FAILED);
        }
        // Only a settled hold notifies here; during call(), its finally block does it.
        if (wasOnHold) {
            setChanged();
            notifyObservers(result);
        }
    }

    /**
     * Marks the item failed: FAILED in the result and the item's status for the process code
     * (3 a failure retried later, 8 no permission, 110 quota, 109 missing item, 16 no local
     * permission, 111 illegal name or NAS-side problem); observers of the queue are told.
     */
    public void setTaskResultError(FileItem fileItem, TaskResult taskResult, TransferStatusDefineValue.TypeCode typeCode,
                                   TransferStatusDefineValue.ProcessCode processCode) {
        int status;
        // A null process code counts as FAILED, giving status 3.
        switch (processCode == null ? TransferStatusDefineValue.ProcessCode.FAILED : processCode) {
            case UPLOAD_STATUS_PERMISSION_DENY:
            case UPLOAD_STATUS_REMOTE_FOLDER_QUOTA_OR_PERMISSION_ERROR:
                status = 8;
                break;
            case UPLOAD_STATUS_QUOTA_ERROR:
                status = 110;
                break;
            case UPLOAD_STATUS_ITEM_NOT_EXIST:
                status = 109;
                break;
            case FAILED_NO_SYSTEM_PERMISSION:
                status = 16;
                break;
            case UPLOAD_STATUS_ILLEGAL_NAME:
            case UPLOAD_STATUS_NAS_FILE_ABNORMAL:
                status = 111;
                break;
            default:
                status = 3;
                break;
        }
        // Both the result and the item may be null; each is updated only when present.
        if (taskResult != null) {
            taskResult.setError(TaskResult.ReturnCode.FAILED);
        }
        if (fileItem != null) {
            fileItem.setTransferStatus(status);
            // The queue is told of the failure status straight away, before call() ends.
            setTransferStatusChanged(typeCode, fileItem);
        }
    }

    /**
     * Tells the owning queue that the item's status changed.
     */
    public void setTransferStatusChanged(TransferStatusDefineValue.TypeCode typeCode, FileItem fileItem) {
        // Read once, so a concurrent setProcess cannot change it between the check and the call.
        TransferProcess process = mProcess;
        if (process != null) {
            process.onTaskStatusChanged(typeCode, fileItem);
        }
    }

    private void notifyStatusChanged() {
        setTransferStatusChanged(mActionType, mFileItem);
    }

    /**
     * Tells the owning queue how far the item's transfer is (speed in bytes per second).
     */
    public void setTransferProgressChanged(TransferStatusDefineValue.TypeCode typeCode, FileItem fileItem, String serverName, int progress,
                                           float speed, long transferredSize, long totalSize) {
        // These fields feed getTransferredBytes, getTotalBytes and getAverageSpeed, and are
        // updated even when there is no item or queue.
        mTransferredBytes = transferredSize;
        mTotalBytes = totalSize;
        mAverageTransferSpeedInBytesPerSecond = speed;
        if (fileItem != null) {
            fileItem.setProgress(progress);
            fileItem.setTransferRate(speed);
            fileItem.setTransferredSize(transferredSize);
            fileItem.setTransferTotalSize(totalSize);
        }
        // Read once, as in setTransferStatusChanged; without a queue the progress is only stored.
        TransferProcess process = mProcess;
        if (process != null) {
            process.onTaskProgressChanged(typeCode, fileItem, serverName, progress, speed, transferredSize, totalSize);
        }
    }

    /**
     * The update-center entry of a finished sync action of this task.
     */
    private void writeUpdateCenterLog() {
        // Only sync tasks log. finish has already skipped tasks that changed nothing.
        if (!isSyncTask()) {
            return;
        }
        boolean isFolder = mFileItem.isFolderType();
        FileUpdateCenterFragment.LogDisplayAction display;
        // Upload types log the change as made on the device (1), all other types as made on the
        // NAS (2).
        int updateAt = isUploadType() ? 1 : 2;
        // Status 2 always gets a file display, even for a folder item. For example, status 2 on an
        // item that did not exist on the target side logs FILE_ADDED. Statuses without a display
        // write no row.
        switch (mFileItem.getTransferStatus()) {
            case 100:
                display = isFolder ? FileUpdateCenterFragment.LogDisplayAction.FOLDER_RENAMED : FileUpdateCenterFragment.LogDisplayAction.FILE_RENAMED;
                break;
            case 101:
                display = isFolder ? FileUpdateCenterFragment.LogDisplayAction.FOLDER_DELETED : FileUpdateCenterFragment.LogDisplayAction.FILE_DELETED;
                break;
            case 102:
                display = isFolder ? FileUpdateCenterFragment.LogDisplayAction.FOLDER_MOVED : FileUpdateCenterFragment.LogDisplayAction.FILE_MOVED;
                break;
            case 103:
                display = isFolder ? FileUpdateCenterFragment.LogDisplayAction.FOLDER_ADDED : FileUpdateCenterFragment.LogDisplayAction.FILE_ADDED;
                break;
            case 2:
                display = mFileItem.isNew() ? FileUpdateCenterFragment.LogDisplayAction.FILE_ADDED : FileUpdateCenterFragment.LogDisplayAction.FILE_EDITED;
                break;
            default:
                return;
        }
        // completeTime is null, so the row gets the current UTC time.
        insertLogToFileUpdateCenter(mContext, mActionType, mFileItem, mServer, updateAt, mActionTodo, display.ordinal(),
                mSyncType.ordinal(), null);
    }

    /**
     * Adds an update-center log row for the item.
     *
     * @param updateAt      the side the change came from: 1 the device, 2 the NAS
     * @param actionDisplay a FileUpdateCenterFragment.LogDisplayAction ordinal
     * @param syncType      a TransferTaskParam.SyncType ordinal
     * @param completeTime  the time in milliseconds as text; null for now
     */
    public static long insertLogToFileUpdateCenter(Context context, TransferStatusDefineValue.TypeCode typeCode, FileItem fileItem,
                                                   QCL_Server server, int updateAt, TransferStatusDefineValue.ActionTodo actionTodo,
                                                   int actionDisplay, int syncType, String completeTime) {
        // Without an item there is no row, and -1 is returned.
        if (fileItem == null) {
            return -1;
        }
        ContentValues values = new ContentValues();
        String serverUniqueId = fileItem.getServerUniqueId();
        // The item's own server id wins; the server's id is the fallback for an empty one.
        if ((serverUniqueId == null || serverUniqueId.isEmpty()) && server != null) {
            serverUniqueId = server.getUniqueID();
        }
        values.put("server_unique_id", serverUniqueId);
        // For the name the order is reversed: the server's name wins over the item's.
        values.put("server_name", server != null ? server.getName() : fileItem.getServerName());
        values.put("file_name", fileItem.getName());
        values.put("extension", fileItem.getExtension());
        values.put("file_size", fileItem.getSize());
        values.put("from_path", fileItem.getTargetPath());
        values.put("to_path", fileItem.getDownloadDestPath());
        values.put("display_path", fileItem.getDisplayPath());
        // A null action or type falls back to NONE or TYPE_UNKNOW, so both columns always hold an
        // ordinal.
        values.put("task_todo", (actionTodo == null ? TransferStatusDefineValue.ActionTodo.NONE : actionTodo).ordinal());
        values.put("action_type", (typeCode == null ? TransferStatusDefineValue.TypeCode.TYPE_UNKNOW : typeCode).ordinal());
        values.put("action_display", actionDisplay);
        values.put("content_type", fileItem.getType());
        values.put("complete_time", completeTime != null ? completeTime : QCL_HelperUtil.getUTCDateTimeNow());
        values.put("update_at", updateAt);
        // The NAS ids are written only when a server is given.
        if (server != null) {
            values.put("nas_uid", server.getNASUid());
            values.put("NasUserUid", server.getNasUserId());
        }
        values.put("folder_sync_type", syncType);
        // The new row's id is returned; writeUpdateCenterLog does not use it.
        long id = FileUpdateCenterDatabaseManager.getInstance().insert(values);
        DebugLog.log(TAG + "update center log " + id + ": " + fileItem.getTargetPath() + fileItem.getName() + ", display:" + actionDisplay);
        return id;
    }
}
