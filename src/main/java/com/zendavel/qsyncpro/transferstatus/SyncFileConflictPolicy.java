/*
 * Resolves sync conflicts between a local file and its NAS copy by picking a numeric policy and
 * acting on it. handleConflict either runs the matching action through the caller's IFileOperation
 * or writes a rename event log. For policy 5 it queues the conflict instead, and each offer to
 * that queue fires a callback that posts a delayed message to a main-thread Handler, which shows a
 * choice dialog for the queue head. The user's choice is mapped back to a policy and fed into
 * handleConflict again on a worker thread, optionally saved per server and applied to every queued
 * conflict. Policies come from the NAS over HTTP GET requests or, when those fail, from the local
 * server profile database, and one shared instance holds the queue, its hash-code set and the
 * dialog flag.
 */
package com.zendavel.qsyncpro.transferstatus;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;

import com.zendavel.qsyncpro.Interface.ISetCallback;
import com.zendavel.qsyncpro.QsyncApplication;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.commonType.EnumUtil.SyncMethod;
import com.zendavel.qsyncpro.controller.AuthController;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.filestation.HttpRequestConfig;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_get_sync_log.Data;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncActivity;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncManager;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncManager.SubmitTaskResult;
import com.zendavel.qsyncpro.preference.PreferenceDefineValue;
import com.zendavel.qsyncpro.process.SyncProcessDefineValue;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue.ActionTodo;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue.TypeCode;
import com.zendavel.qsyncpro.transferstatus.TransferTaskParam.SyncType;
import com.zendavel.qsyncpro.transferstatus.TransferTaskParam.TransferTaskListener;
import com.lanmetro.base.ui.widget.dialog.QBU_UtilViewHolder;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.database.QCL_ServerProfileListDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.talraren.util.FileSizeConvert;

/**
 * Obtained through getInstance; the Context passed on the first call is kept and used by every
 * later call.
 */
public class SyncFileConflictPolicy {
    /**
     * Milliseconds handed to getRequest by every NAS call in this class; the connect timeout uses
     * it unchanged.
     */
    private static final int DEFAULT_TIMEOUT = 30000;
    /**
     * Compared with session.getSSL() to choose HttpsURLConnection over HttpURLConnection; the same
     * prefix also starts every URL built here.
     */
    private static final String SSLON = "https://";
    /**
     * The only message the Handler reacts to; it is posted by the queue callback and after each
     * single, non-remembered choice.
     */
    private final static int MESSAGE_SHOW_OPTION_DIALOG = 1;
    /**
     * Callbacks through which handleConflict hands a file back to the caller's transfer code;
     * every call made from this class passes true as the last argument.
     */
    public interface IFileOperation
    {
        void doActionDownload(FileItem fileItem, TaskResult teskResult, boolean nCMD);
        void doActionUpload(FileItem fileItem, TaskResult teskResult, boolean nCMD);
        void doActionResult(FileItem fileItem, TaskResult teskResult, boolean nCMD);
    }
    /**
     * NAS conflict settings filled by getNASSetting from two responses; getConflictPolicy reads
     * only isCentralControlMode, isUseCentralControlConflictPolicy and nasConflicPolicy.
     */
    public static class ConflictPolicyItem {
        public boolean isCentralControlMode = false;
        public boolean isUseCentralControlConflictPolicy = false;
        public boolean isSetCentralControlPasswd = false;
        /**
         * Default "0"; overwritten with the "privilege" value of the "conflict Policy" entry when
         * the device config contains one.
         */
        public String isPrivilege = "0";
        /**
         * Numeric policy as text from the device config; it stays null if no "conflict Policy"
         * entry is found.
         */
        public String nasConflicPolicy;
        public String centralControlPasswd;
    }

    /**
     * Created lazily by the first getInstance call and never replaced afterwards.
     */
    private static SyncFileConflictPolicy sInstance = null;
    private Context mContext = null;
    /**
     * True while a dialog is shown or its show message is pending, so further inserts post no
     * second message; cleared by either dialog button.
     */
    private AtomicBoolean isShowConflictDialog = new AtomicBoolean(false);
    /**
     * Runs after every offer to mTaskQueue. The 500 ms delay lets more conflicts land in the queue
     * before the dialog reads its head, and offers during that wait find the flag already set and
     * post nothing.
     */
    private ISetCallback mSetCallback = new ISetCallback()
    {
        @Override
        public void onInsert(Object log)
        {
            if(!mTaskQueue.isEmpty() && !isShowConflictDialog.get())
            {
                isShowConflictDialog.set(true);
                mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_OPTION_DIALOG, 500);
            }
        }
    };
    /**
     * FIFO of conflicts waiting for a user choice; only policy 5 in handleConflict adds to it.
     */
    private ConcurrentLinkedQueueExt<TaskActionItem> mTaskQueue = new ConcurrentLinkedQueueExt<>(mSetCallback);
    /**
     * Hash codes of the queued items, kept in step with mTaskQueue so a second conflict for the
     * same NAS file is not queued twice.
     */
    private HashSet<Integer> mTaskQueueItemHashCode = new HashSet<>();

    /**
     * Holds everything handleConflict needs to run again once the user picks a policy; mSession
     * may be swapped for a fresh session before that run.
     */
    static class TaskActionItem {
        public TaskActionItem(TransferExTask object, int conflictPolicy, QCL_Session session, FileItem fileItem,
                              TaskResult teskResult, TypeCode typeCode, SyncType syncType, SyncMethod syncMethod, IFileOperation IFileOperation)
        {
            this.transferExTask = object;
            // Computed once from the FileItem and used as the dedupe key in
            // mTaskQueueItemHashCode.
            itemHashCode = SystemConfig.getNasFileHashCode(fileItem);
            this.conflictPolicy = conflictPolicy;
            mFileItem = fileItem;
            mSession = session;
            mTeskResult = teskResult;
            mTypeCode = typeCode;
            mSyncType = syncType;
            this.syncMethod = syncMethod;
            mIFileOperation = IFileOperation;
        }
        int itemHashCode;
        TransferExTask transferExTask;
        FileItem mFileItem;
        QCL_Session mSession;
        TaskResult mTeskResult;
        TypeCode mTypeCode;
        SyncType mSyncType;
        SyncMethod syncMethod;
        IFileOperation mIFileOperation;
        /**
         * Policy that was in force when the item was queued; the rerun passes the user's selection
         * instead.
         */
        int conflictPolicy;
    }
    private SyncFileConflictPolicy(Context context) {
        mContext = context;
    }

    /**
     * Later calls ignore their Context argument and return the first instance.
     */
    public static SyncFileConflictPolicy getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SyncFileConflictPolicy(context);
        }
        return sInstance;
    }

    /**
     * Drops the conflict when an item with the same file hash code is already queued. Otherwise it
     * offers the item, which through ConcurrentLinkedQueueExt fires mSetCallback and may schedule
     * the dialog.
     */
    private void enqueueConflict(TransferExTask object, int conflictPolicy, QCL_Session session, FileItem fileItem,
                                 TypeCode typeCode, SyncType syncType, SyncMethod syncMethod, TaskResult teskResult, IFileOperation IFileOperation)
    {
        TaskActionItem taskActionItem = new TaskActionItem(object, conflictPolicy, session, fileItem, teskResult, typeCode, syncType, syncMethod, IFileOperation);
        if(!mTaskQueueItemHashCode.contains(taskActionItem.itemHashCode))
        {
            mTaskQueue.offer(taskActionItem);
            mTaskQueueItemHashCode.add(taskActionItem.itemHashCode);
        }
    }

    /**
     * Removes the head and releases its hash code, so the same file can be queued again later;
     * returns null when the queue is empty.
     */
    private TaskActionItem dequeueConflict()
    {
        if(mTaskQueue == null)
        {
            return null;
        }

        TaskActionItem taskActionItem = mTaskQueue.poll();
        if(taskActionItem == null)
        {
            return null;
        }

        mTaskQueueItemHashCode.remove(taskActionItem.itemHashCode);
        return taskActionItem;
    }

    /**
     * Empties the hash set and the queue together so they stay consistent; used when one
     * remembered choice is applied to every waiting conflict.
     */
    private void dequeueAllConflict()
    {
        mTaskQueueItemHashCode.clear();
        mTaskQueue.clear();
    }

    /**
     * Synchronized so the dialog worker thread and transfer callers don't run conflict actions at
     * the same time. A policy of 0 means it is looked up for this session and sync method.
     */
    protected synchronized void handleConflict( TransferExTask object, int conflictPolicy, QCL_Session session, FileItem fileItem,
                                                TypeCode typeCode, SyncType syncType, SyncMethod syncMethod, TaskResult teskResult, IFileOperation IFileOperation )
    {
        if( conflictPolicy == 0 ) {
            conflictPolicy = getConflictPolicy( session, syncMethod );
        }

        DebugLog.log("handleConflict, conflictPolicy:" + conflictPolicy + ", localPath:" + fileItem.getDownloadDestPath() + ", remotePath:" + fileItem.getTargetPath());
        // Meaning follows from the cases: 5 asks the user, 4 leads to downloads, 3 to uploads, and
        // 2 and 1 only record a rename event log; any other value does nothing.
        switch (conflictPolicy)
        {
            case 5:
                enqueueConflict(object, conflictPolicy, session, fileItem, typeCode, syncType, syncMethod, teskResult, IFileOperation);
                break;
            // A download conflict always fetches the NAS copy. An upload conflict downloads only
            // when the two copies differ; otherwise the item is reported done with transfer status
            // 2 and SUCCESS.
            case 4:
                if (typeCode == TypeCode.TYPE_SYNC_DOWNLOAD) {
                    fileItem.setActionTodo(String.valueOf(ActionTodo.DOWNLOAD));
                    IFileOperation.doActionDownload(fileItem, teskResult, true);
                }
                else if (typeCode == TypeCode.TYPE_SYNC_UPLOAD) {
                    if( isLocalFileEqualNasFile(session, fileItem) )
                    {
                        fileItem.setTransferStatus(2);
                        teskResult.setError(TaskResult.ReturnCode.SUCCESS);
                        IFileOperation.doActionResult(fileItem, teskResult, true);
                    }
                    else
                    {
                        fileItem.setActionTodo(String.valueOf(ActionTodo.DOWNLOAD));
                        IFileOperation.doActionDownload(fileItem, teskResult, true);
                    }
                }
                break;
            // Mirror of case 4: an upload conflict always uploads the local copy, while a download
            // conflict uploads only when the copies differ.
            case 3:
                if(typeCode == TypeCode.TYPE_SYNC_DOWNLOAD)
                {
                    if( isLocalFileEqualNasFile(session, fileItem) )
                    {
                        fileItem.setTransferStatus(2);
                        teskResult.setError(TaskResult.ReturnCode.SUCCESS);
                        IFileOperation.doActionResult(fileItem, teskResult, true);
                    }
                    else
                    {
                        IFileOperation.doActionUpload(fileItem, teskResult, true);
                    }
                }
                else if(typeCode == TypeCode.TYPE_SYNC_UPLOAD)
                {
                    IFileOperation.doActionUpload(fileItem, teskResult, true);
                }
                break;
            // Completes the running task through its listener unless it was cancelled, then
            // inserts a "Conflict.Rename.On.NAS" event log; no file is renamed or transferred in
            // this method.
            case 2:
            {
                boolean isFolder = CommonResource.isFolderType( fileItem.getType());
                String remotePath = SyncUtils.formatPath( fileItem.getTargetPath(), fileItem.getName() );
                String localPath = SyncUtils.formatPath( fileItem.getDownloadDestPath(), fileItem.getName() );
                // A cancelled task gets no completion callback, but the event log below is still
                // written.
                if( object != null && object.isCancelled() == false ) {
                    TransferTaskListener listener = object.getTransferTaskListener();
                    if( listener != null ) {
                        listener.onTaskComplete( fileItem, object.getQsyncLogId(), SubmitTaskResult.SUBMIT_OK );
                    }
                }
                Data data = new Data( isFolder, 122, fileItem.getSize(), fileItem.getTime(), "", remotePath, localPath, fileItem.getDisplayPath(), syncType );
                data.setRemoteLogId();
                FolderSyncManager.getInstance( mContext ).insertEventLogToDb( "Conflict.Rename.On.NAS", data, fileItem.getServerUniqueId() );
            }
                break;
            // Same flow as case 2, but the event log is "Conflict.Rename.On.Local" with its own
            // type code.
            case 1:
            {
                boolean isFolder = CommonResource.isFolderType( fileItem.getType());
                String remotePath = SyncUtils.formatPath( fileItem.getTargetPath(), fileItem.getName() );
                String localPath = SyncUtils.formatPath( fileItem.getDownloadDestPath(), fileItem.getName() );
                if( object != null && object.isCancelled() == false ) {
                    TransferTaskListener listener = object.getTransferTaskListener();
                    if( listener != null ) {
                        listener.onTaskComplete( fileItem, object.getQsyncLogId(), SubmitTaskResult.SUBMIT_OK );
                    }
                }
                Data data = new Data( isFolder, 123, fileItem.getSize(), fileItem.getTime(), "", remotePath, localPath, fileItem.getDisplayPath(), syncType );
                data.setRemoteLogId();
                FolderSyncManager.getInstance( mContext ).insertEventLogToDb( "Conflict.Rename.On.Local", data, fileItem.getServerUniqueId() );
            }
                break;
        }
    }

    /**
     * Fetches the NAS's current info for the same file and compares it with the local item through
     * checkFile. Only CompareResult.EQUAL counts as equal, so every other result makes the caller
     * transfer the file.
     */
    private boolean isLocalFileEqualNasFile(QCL_Session session, FileItem fileItem) {
        final QBW_CommandResultController resultController = new QBW_CommandResultController();
        // serialNumber and resultController are out-parameters that getNasFileInfo requires; this
        // method never reads them afterwards.
        final int[] serialNumber = new int[1];
        final FileItem nasFileItem = SyncProcessHelper.getInstance(mContext).getNasFileInfo( fileItem, session, serialNumber, resultController );
        SyncProcessDefineValue.CompareResult compareResult = SyncProcessHelper.getInstance(mContext).checkFile(fileItem, nasFileItem);
        return compareResult == SyncProcessDefineValue.CompareResult.EQUAL;
    }

    /**
     * Keeps both copies by renaming the NAS file to a free name. The local file is then uploaded
     * under the original name and the renamed NAS file downloaded next to it, both requests
     * sharing taskId and listener.
     */
    public FolderSyncManager.SubmitTaskResult requestConflictRenameOnNAS(long taskId, FileItem fileItem, QCL_Session session, QCL_Server server, SyncType syncType, TransferTaskParam.TransferTaskListener listener)
    {
        boolean isFolder = CommonResource.isFolderType( fileItem.getType());
        // The new name is chosen so that it is unused in the target directory on the NAS.
        String newName = SyncUtils.getNewNameWhenConflictAtRemote(isFolder, fileItem.getTargetPath(), fileItem.getName(), true, mContext, session, null );
        // This runs before the sync type check below, so the NAS rename happens even when that
        // check returns SUBMIT_ERR_DROP_LOG.
        ListController.rename( session, fileItem.getTargetPath(), fileItem.getName(), newName, null);
        int jsonTypeRefCode = 0;
        // Only FOLDER_SYNC and OFFLINE_BROWSE are handled; each maps to its own json type code,
        // which is passed to the upload request.
        if( syncType == SyncType.FOLDER_SYNC )
        {
            jsonTypeRefCode = 14;
        }
        else if( syncType == SyncType.OFFLINE_BROWSE )
        {
            jsonTypeRefCode = 121;
            // Offline-browse items get their local folder recomputed from the NAS target path and
            // server id, so the local paths below point into that download folder.
            fileItem.setDownloadDestPath(CommonResource.getDownloadDestFolderPath(mContext, fileItem.getTargetPath(), server.getUniqueID(), true));
        }
        else
        {
            DebugLog.log("requestConflictRenameOnNAS, type error drop log, type:" + syncType );
            return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
        }

        // The remote log id is the NAS directory of the item, formatted as a directory path.
        String remoteLogId = SyncUtils.formatDir( fileItem.getTargetPath() );
        String localPath = SyncUtils.formatPath( fileItem.getDownloadDestPath(), fileItem.getName() );
        SyncProcessHelper.getInstance( mContext ).removeSyncedViewInfo( remoteLogId, fileItem.getName(), session.getServer() );
        SyncFileManager.getInstance( mContext ).requestUploadFolderSyncFile( fileItem.getServerUniqueId(), isFolder, remoteLogId, localPath, fileItem.getDisplayPath(), jsonTypeRefCode, syncType, fileItem.getSize(), taskId, listener );

        // The download pair uses newName on both sides, so the renamed NAS copy lands locally
        // under the same new name.
        String downloadSource = SyncUtils.formatPath( fileItem.getTargetPath(), newName );
        String downloadDest = SyncUtils.formatPath( fileItem.getDownloadDestPath(), newName );
        SyncFileManager.getInstance( mContext).requestDownloadFolderSyncFile( fileItem.getServerUniqueId(), isFolder, downloadSource, downloadDest, fileItem.getDisplayPath(), fileItem.getSize(), ActionTodo.DOWNLOAD, syncType, taskId, false, listener );

        return SubmitTaskResult.SUBMIT_OK;
    }

    /**
     * Keeps both copies the other way round: the local file is moved to a new name, recorded in
     * the database and uploaded under that name. The NAS original is then downloaded back to the
     * original local name.
     */
    public FolderSyncManager.SubmitTaskResult requestConflictRenameOnLocal(long taskId, FileItem fileItem, QCL_Session session, QCL_Server server, SyncType syncType, TransferTaskParam.TransferTaskListener listener ) {
        boolean isFolder = CommonResource.isFolderType( fileItem.getType() );

        int jsonTypeRefCode = 0;
        // Starts from the item's local path; folders are formatted as directories first.
        String oriLocalPath = fileItem.getPath();
        if ( isFolder )
            oriLocalPath = SyncUtils.formatDir( oriLocalPath );

        String localPath = "";
        // For folder sync the local directory is the prefix that FilenameUtils.getFullPath
        // returns, up to and including the last separator, e.g. "/sdcard/Sync/a.txt" gives
        // "/sdcard/Sync/". For types other than these two it stays "".
        if( syncType == SyncType.FOLDER_SYNC ) {
            jsonTypeRefCode = 14;
            localPath = FilenameUtils.getFullPath( oriLocalPath );
        } else if ( syncType == SyncType.OFFLINE_BROWSE ){
            jsonTypeRefCode = 121;
            localPath = CommonResource.getDownloadDestFolderPath(mContext, fileItem.getTargetPath(), server.getUniqueID(), true);
        }

        // The new name must be free locally and, through the second call seeded with it, free on
        // the NAS as well; the NAS-safe name is the one used from here on.
        String newName = SyncUtils.getNewNameWhenConflictAtLocal(isFolder, localPath, fileItem.getName());
        String newRemoteName = SyncUtils.getNewNameWhenConflictAtRemote(isFolder, fileItem.getTargetPath(), newName, false, mContext, session, null );
        // oriLocalPath is reused to hold the destination path with the new name, while localPath
        // now points at the existing file under the original name.
        oriLocalPath = SyncUtils.formatPath(localPath, newRemoteName);
        localPath = SyncUtils.formatPath(localPath, fileItem.getName());
        QCL_File file = new QCL_File(mContext, localPath);
        // When the file is missing, nothing is moved or queued and SUBMIT_ERR_FILE_NOT_EXIST_LOCAL
        // is returned.
        if (file.exists()) {
            SyncFileManager.getInstance(mContext).notTriggerEventMove(localPath, oriLocalPath, isFolder);
            // A copy of the item describes the moved file under its new path and name with
            // transfer status 2. It is inserted as an upload entry, and the original item's local
            // entry is then removed.
            FileItem tempItem = new FileItem(fileItem);
            tempItem.setOriginalPath(oriLocalPath);
            tempItem.setPath(oriLocalPath);
            tempItem.setName(newRemoteName);
            tempItem.setTransferStatus(2);
            SyncProcessHelper syncProcessHelper = SyncProcessHelper.getInstance(mContext);
            syncProcessHelper.insertFileItemIntoDb( mContext, server, tempItem, syncType, TypeCode.TYPE_SYNC_UPLOAD);
            // The moved entry is stamped with the original item's local modify time.
            syncProcessHelper.updateTableTimeAndSize( mContext, 4, server, tempItem, fileItem.getLocalLastModifyTime(), syncType, TypeCode.TYPE_SYNC_UPLOAD );
            syncProcessHelper.removeFileInfoByLocal(fileItem, server);
        } else {
            return SubmitTaskResult.SUBMIT_ERR_FILE_NOT_EXIST_LOCAL;
        }

        // This second type check runs after the local move and the database updates, so an
        // unsupported type returns SUBMIT_ERR_DROP_LOG with those already done.
        String remoteLogId = ""; // remote path
        if( syncType == SyncType.FOLDER_SYNC ) {
            remoteLogId = SyncUtils.formatDir( fileItem.getTargetPath() );
        } else if ( syncType == SyncType.OFFLINE_BROWSE ){
            fileItem.setDownloadDestPath(CommonResource.getDownloadDestFolderPath(mContext, fileItem.getTargetPath(), server.getUniqueID(), true));
            remoteLogId = SyncUtils.formatDir( fileItem.getTargetPath() );
        } else {
            DebugLog.log("requestConflictRenameOnLocal, type error drop log, type:" + syncType );
            return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
        }

        // The upload source is the renamed file inside the item's download destination folder.
        String source = SyncUtils.formatPath(fileItem.getDownloadDestPath(), newRemoteName);
        SyncFileManager.getInstance(mContext).requestUploadFolderSyncFile(fileItem.getServerUniqueId(), isFolder, remoteLogId, source, fileItem.getDisplayPath(), jsonTypeRefCode, syncType, fileItem.getSize(), taskId, listener );

        // The download pair keeps the original name, so the original local path is filled again
        // from the NAS copy.
        String downloadSource = SyncUtils.formatPath( fileItem.getTargetPath(), fileItem.getName() );
        String downloadDest = SyncUtils.formatPath( fileItem.getDownloadDestPath(), fileItem.getName() );
        SyncFileManager.getInstance( mContext ).requestDownloadFolderSyncFile( fileItem.getServerUniqueId(), isFolder, downloadSource, downloadDest, fileItem.getDisplayPath(), fileItem.getSize(), ActionTodo.DOWNLOAD, syncType, taskId, false, listener );
        return FolderSyncManager.SubmitTaskResult.SUBMIT_OK;
    }

    /**
     * Decision order: no session or server gives 5, and no network, NAS firmware below 4.0.0 or
     * unreadable NAS settings fall back to the stored local policy. Otherwise the NAS settings
     * decide between its own value and the local one. Example: central control on, client policy
     * not allowed, NAS value "1", DownloadOnly: 1 is parsed, then mapped to 5, so the user is
     * asked.
     */
    public synchronized int getConflictPolicy(QCL_Session session, SyncMethod syncMethod) {
        String serverUniqueId;
        if ( session == null || session.getServer() == null) {
            return 5;
        }

        serverUniqueId = session.getServer().getUniqueID();
        if (!QCL_NetworkCheck.networkIsAvailable(mContext)) {
            DebugLog.log("Network is not available, use local policy");
            return getLocalConflictPolicy(serverUniqueId, syncMethod); // Use local policy;
        }

        // Sessions whose firmware fails the "4.0.0" check never contact the NAS in this method.
        if (!QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
            DebugLog.log("Firmware version invalidate, version:" + session.getFirmwareVersion());
            return getLocalConflictPolicy(serverUniqueId, syncMethod); // Use local policy;
        }

        ConflictPolicyItem conflictPolicy = getNASSetting(session);
        if (conflictPolicy == null) {
            return getLocalConflictPolicy(serverUniqueId, syncMethod); // Use local policy;
        }

        int policy = 0;
        // Outside central control the local policy always applies; inside it, the ACL flag chooses
        // between the local policy and the NAS value.
        if (conflictPolicy.isCentralControlMode) {
            if (conflictPolicy.isUseCentralControlConflictPolicy) {// Support Central control
                // policy, Use local
                // policy
                policy = getLocalConflictPolicy(serverUniqueId, syncMethod);
            } else {
                // nasConflicPolicy is text from the device config and is parsed into the numeric
                // policy here.
                policy = Integer.parseInt(conflictPolicy.nasConflicPolicy);
            }
        } else {
            policy = getLocalConflictPolicy(serverUniqueId, syncMethod);
        }

        // Also applied to a local policy that was already mapped; mapping twice gives the same
        // result because 5 is never remapped.
        policy = getPolicyBySyncMethod(syncMethod, policy);
        DebugLog.log("getConflictPolicy:" + policy);
        return policy;
    }

    /**
     * In handleConflict 3 leads to uploads and 4 to downloads. DownloadOnly therefore replaces 1
     * and 3 with 5, and UploadOnly replaces 2 and 4 with 5; e.g. UploadOnly with 4 returns 5, with
     * 3 returns 3. Other methods pass the value through.
     */
    private int getPolicyBySyncMethod(SyncMethod syncMethod, int policy)
    {
        switch (syncMethod) {
            case DownloadOnly:
                if (policy == 1
                        || policy == 3) {
                    policy = 5;
                }
                break;
            case UploadOnly:
                if (policy == 2
                        || policy == 4) {
                    policy = 5;
                }
                break;
            default:
                break;
        }

        return policy;
    }

    /**
     * Two GETs: the device config supplies the password flag, the password and the "conflict
     * Policy" value and privilege. The config ACL supplies "manager mode" and whether the conflict
     * policy is left to the client. Any exception yields null, which getConflictPolicy treats as
     * use the local policy.
     */
    public ConflictPolicyItem getNASSetting(QCL_Session session) {
        ConflictPolicyItem conflictPolicy = new ConflictPolicyItem();
        try {
            String cgiFile = HttpRequestConfig
                    .getCgiFile(session.getServer().getQsyncVersion());
            final String destUrl = session.getSSL() + session.getServerHost()
                    + session.getPort() + cgiFile
                    + "func=qbox_get_device_config&sid=" + session.getSid()
                    + "&get_template=1&get_all=1";

            DebugLog.log("destUrl: " + destUrl);

            String response = getRequest(destUrl, session, DEFAULT_TIMEOUT);
            // If getRequest failed, the response is "" and the JSONObject constructor below throws
            // into the catch.
            DebugLog.log("response length: " + response.length());
            JSONObject json = new JSONObject(response);
            conflictPolicy.isSetCentralControlPasswd = json
                    .getString("use_manager_password").equals("1") ? true : false;
            conflictPolicy.centralControlPasswd = json
                    .getString("password");
            JSONArray array = null;
            array = new JSONArray(json.getString("config").toString());
            // Every entry is scanned; if the key occurs more than once, the last one wins.
            for (int i = 0; i < array.length(); i++) {
                json = array.getJSONObject(i);
                if ("conflict Policy".equals(json.getString("key"))) {
                    conflictPolicy.nasConflicPolicy = json.getString("value");
                    conflictPolicy.isPrivilege = json.getString("privilege");
                }
            }

            final String destUrl2 = session.getSSL() + session.getServerHost()
                    + session.getPort() + cgiFile
                    + "func=qbox_get_config_acl&sid=" + session.getSid();
            DebugLog.log("destUrl: " + destUrl2);

            String response2 = getRequest(destUrl2, session, DEFAULT_TIMEOUT);
            DebugLog.log("response: " + response2);
            JSONObject json2 = new JSONObject(response2);

            // In the ACL response the same "conflict Policy" key carries a "1"/other flag rather
            // than a policy number.
            JSONArray array2 = null;
            array2 = new JSONArray(json2.getString("config").toString());

            for (int i = 0; i < array2.length(); i++) {
                json2 = array2.getJSONObject(i);
                if ("manager mode".equals(json2.getString("key"))) {
                    conflictPolicy.isCentralControlMode = json2.getString("value").equals("1") ? true : false;
                }
                if ("conflict Policy".equals(json2.getString("key"))) {
                    conflictPolicy.isUseCentralControlConflictPolicy = json2.getString("value").equals("1") ? true : false;
                }
            }
        } catch (Exception e) {
            DebugLog.log("getNASSetting: " + e.getStackTrace());
            return null;
        }

        return conflictPolicy;
    }

    /**
     * Sends the same device config request as getNASSetting but reads only the password flag; any
     * failure counts as no password set.
     */
    public boolean getIsSetCentralControlPasswd(QCL_Session session) {
        try {
            String cgiFile = HttpRequestConfig
                    .getCgiFile(session.getServer().getQsyncVersion());
            final String destUrl = session.getSSL() + session.getServerHost()
                    + session.getPort() + cgiFile
                    + "func=qbox_get_device_config&sid=" + session.getSid()
                    + "&get_template=1&get_all=1";

            DebugLog.log("destUrl: " + destUrl);
            String response = getRequest(destUrl, session, DEFAULT_TIMEOUT);
            DebugLog.log("response length: " + response.length());
            JSONObject json = new JSONObject(response);
            return json.getString("use_manager_password").equals("1") ? true
                    : false;
        } catch (Exception e) {
            DebugLog.log("getNASSetting: " + e.getStackTrace());
            return false;
        }
    }

    /**
     * The password is Base64-encoded and sent as a query parameter. The NAS reports success with
     * auth_result "0"; any failure or other value returns false.
     */
    public boolean getIsInputedCentralPasswdValid(QCL_Session session, String passwd) {
        Base64 decoder = new Base64();
        // getBytes uses the platform default charset before encoding.
        String authPass = new String(decoder.encode(passwd.getBytes()));
        try {
            String cgiFile = HttpRequestConfig
                    .getCgiFile(session.getServer().getQsyncVersion());
            final String destUrl = session.getSSL() + session.getServerHost()
                    + session.getPort() + cgiFile
                    + "func=qbox_auth_config_password&sid=" + session.getSid()
                    + "&password=" + authPass;

            // The password part of the URL is kept out of the log
            DebugLog.log("destUrl: " + destUrl.substring(0, destUrl.indexOf("&password=")));

            String response = getRequest(destUrl, session, DEFAULT_TIMEOUT);
            DebugLog.log("response: " + response);
            JSONObject json = new JSONObject(response);
            return json.getString("auth_result").equals("0") ? true : false;
        } catch (Exception e) {
            DebugLog.log("getNASSetting: " + e.getStackTrace());
            return false;
        }
    }

    /**
     * Writes one ACL entry (section Policy, key "conflict Policy" with its space URL-encoded,
     * value "1" or "0") and returns true only when the reply's status is "0".
     */
    public boolean setClientPolicyInCentralControl(QCL_Session session, boolean isSetClientPolicyInCentralControl) {
        String iivalue = "0";
        if (isSetClientPolicyInCentralControl) {
            iivalue = "1";
        }

        try {
            String cgiFile = HttpRequestConfig
                    .getCgiFile(session.getServer().getQsyncVersion());
            final String destUrl = session.getSSL() 
                    + session.getServerHost()
                    + session.getPort()
                    + cgiFile
                    + "func=qbox_set_config_acl&config_number=2&sid="
                    + session.getSid()
                    + "&section0=Policy"
                    + "&key0=conflict%20Policy&value0=" + iivalue;
            
            DebugLog.log("destUrl: " + destUrl);

            String response = getRequest(destUrl, session, DEFAULT_TIMEOUT);
            DebugLog.log("response: " + response);
            JSONObject json = new JSONObject(response);
            return json.getString("status").equals("0") ? true : false;
        } catch (Exception e) {
            DebugLog.log("getNASSetting: " + e.getStackTrace());
            return false;
        }
    }

    /**
     * Reads the per-server conflict_policy column. When there is no row, 5 is stored and used, so
     * later reads find a value; the result is then mapped through getPolicyBySyncMethod.
     */
    private int getLocalConflictPolicy(String serverUniqueID, SyncMethod syncMethod) {
        QCL_ServerProfileListDatabaseManager dbManager = new QCL_ServerProfileListDatabaseManager(
                mContext);
        ContentValues cv = dbManager.query(serverUniqueID,
                "conflict_policy");
        int policy = 5;
        if (cv != null) {
            policy = cv
                    .getAsInteger("conflict_policy");
        } else {
            ContentValues values = new ContentValues();
            values.put("conflict_policy",
                    5);
            dbManager.insertOrUpdate(values, serverUniqueID);
        }
        policy = getPolicyBySyncMethod(syncMethod, policy);
        return policy;
    }

    // timeout is in milliseconds; the read timeout is twice as long
    private String getRequest(String uri, QCL_Session session, int timeout) {
        // Stays null until a connection is being read, so a failure before that point makes the
        // method return the empty string.
        BufferedReader reader = null;
        StringBuilder result = null;

        try {
            String serverUniqueID = "";
            if (session.getServer() != null)
                serverUniqueID = session.getServer().getUniqueID();

            // The HTTPS branch applies the server profile's connection info, including its
            // certificate-pass flag, before connecting; without a server profile it calls
            // setConnectionPass instead.
            if (session.getSSL().equals(SSLON)) {
                HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(uri).openConnection();
                if ( session.getServer() != null )
                    CommonResource.setConnectionInfo(urlConnection, session.getServer().getUniqueID(), session.getServer().isSslCertificatePass(), null );
                else
                    CommonResource.setConnectionPass( urlConnection, null );

                urlConnection.setUseCaches(false);
                urlConnection.setDoOutput(false);
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("User-Agent",
                        "QNAP Qsync for Android " + QsyncApplication.getVersion());
                // X-Forwarded-For is added only when a non-empty value is known for this server
                // and URL.
                String xForward = AuthController.getXForwardIpByServerUniqueId(serverUniqueID, uri);
                if (xForward != null && xForward.length() > 0) {
                    urlConnection.setRequestProperty("X-Forwarded-For", xForward);
                }
                urlConnection.setConnectTimeout(timeout);
                urlConnection.setReadTimeout(timeout * 2);
                urlConnection.connect();
                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            } else {
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(uri).openConnection();
                urlConnection.setUseCaches(false);
                urlConnection.setDoOutput(false);
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("User-Agent",
                        "QNAP Qsync for Android " + QsyncApplication.getVersion());
                String xForward = AuthController.getXForwardIpByServerUniqueId(serverUniqueID, uri);
                if (xForward != null && xForward.length() > 0) {
                    urlConnection.setRequestProperty("X-Forwarded-For", xForward);
                }
                urlConnection.setConnectTimeout(timeout);
                urlConnection.setReadTimeout(timeout * 2);
                urlConnection.connect();
                // Only the plain HTTP branch reads and logs the status code. Both branches then
                // read the body through getInputStream, which throws for error status codes, and
                // that lands in the catch.
                int code = urlConnection.getResponseCode();
                DebugLog.log("Connection_response_code" + code);
                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            }

            // Each line is appended with "\n", so a non-empty result ends with a newline; the JSON
            // parsing done by the callers ignores it.
            result = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line).append("\n");
            }
            reader.close();
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return result != null ? result.toString() : "";
    }

    /**
     * Runs on a new thread because session checks and conflict actions make network calls. Every
     * item in the list gets the same menu position, mapped through the item's own sync method, and
     * a null or empty list is logged and ignored.
     */
    private void onHandlePositiveButtonOnClickListener( final int pos, final List<TaskActionItem> taskActionItemList) {
        if( taskActionItemList == null || taskActionItemList.size() == 0 )
        {
            DebugLog.log("HandlePositiveButtonOnClick error, taskActionItem:" + taskActionItemList );
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                AuthController authController = new AuthController(mContext);
                for(TaskActionItem taskActionItem : taskActionItemList)
                {
                    if(taskActionItem == null)
                    {
                        continue;
                    }

                    if(taskActionItem.mFileItem == null)
                    {
                        continue;
                    }

                    // A session that fails verification is replaced by one acquired for the
                    // monitor server found from the server id and the sync type ordinal. Items
                    // left with no session or an empty sid are skipped.
                    boolean verify = authController.verify(taskActionItem.mSession, null);
                    if (!verify) {
                        QCL_Server monitorQnapServer = new QBW_ServerController(mContext).getMonitorServer(taskActionItem.mFileItem.getServerUniqueId(), taskActionItem.mSyncType.ordinal());
                        taskActionItem.mSession = QBW_SessionManager.getSingletonObject().acquireSession(monitorQnapServer, false, new QBW_CommandResultController());
                    }

                    if(taskActionItem.mSession == null || taskActionItem.mSession.getSid().length() <= 0)
                    {
                        continue;
                    }

                    // A result of 0 or less is logged and the item skipped, leaving its conflict
                    // unresolved.
                    int selectedPolicy = getMenuOptionMappingPolicy(taskActionItem.syncMethod, pos);
                    DebugLog.log("selectedPolicy:" + selectedPolicy);
                    if ( selectedPolicy <= 0 ) {
                        DebugLog.log("HandlePositiveButtonOnClick policy error, Policy:" + selectedPolicy );
                        continue;
                    }

                    // The selected policy is non-zero, so handleConflict uses it directly instead
                    // of looking one up; a mapped 5 here would queue the item again.
                    handleConflict( taskActionItem.transferExTask, selectedPolicy, taskActionItem.mSession, taskActionItem.mFileItem, taskActionItem.mTypeCode, taskActionItem.mSyncType, taskActionItem.syncMethod, taskActionItem.mTeskResult, taskActionItem.mIFileOperation );
                }
            }
        }).start();
    }

    /**
     * The dialog position indexes the option array for the same sync method that
     * setConflictOptionBySyncMethod used to build the menu. Each array must therefore list
     * policies in menu order: two entries for DownloadOnly and UploadOnly, four otherwise.
     */
    private int getMenuOptionMappingPolicy( SyncMethod syncMode, int pos )
    {
        int policy = 0;
        switch (syncMode) {
            case DownloadOnly:
                policy = PreferenceDefineValue.mOptionOrderUserSelectDownloadOnly[pos];
                break;
            case UploadOnly:
                policy = PreferenceDefineValue.mOptionOrderUserSelectUploadOnly[pos];
                break;
            default:
                policy = PreferenceDefineValue.mOptionOrderUserSelect[pos];
                break;
        }

        return policy;
    }
    /**
     * Fills the menu texts and matching icon ids in the same order; the index of each entry is the
     * position later passed to getMenuOptionMappingPolicy. Any null argument leaves both lists
     * unchanged.
     */
    private void setConflictOptionBySyncMethod(SyncMethod syncMode, ArrayList<HashMap<String, Object>> menuItems, ArrayList<Integer> iconResIds )
    {
        if( syncMode == null || menuItems == null || iconResIds == null )
        {
            return;
        }

        switch (syncMode) {
            case DownloadOnly:
                String str_rename_local_file = mContext.getString(R.string.rename_local_file);
                String str_replace_local_file_with_nas_file = mContext.getString(R.string.replace_local_file_with_file_on_the_nas);
                menuItems.add(createAlertDialogChoiceItem(str_rename_local_file));
                menuItems.add(createAlertDialogChoiceItem(str_replace_local_file_with_nas_file));

                // Icon ids are collected as strings and parsed back into Integer values. The array
                // is sized from the list, so with two icons the loop fills resId2[0] and
                // resId2[1].
                String[] array_resId2 = {};
                List<String> list_resId2 = new ArrayList<>(Arrays.asList(array_resId2));
                list_resId2.add(String.valueOf(R.drawable.ab_ic_action_copy));
                list_resId2.add(String.valueOf(R.drawable.icon_download_status));
                array_resId2 = new String[list_resId2.size()];
                Integer[] resId2 = new Integer[array_resId2.length];
                for (int i = 0; i < array_resId2.length; i++) {
                    resId2[i] = Integer.valueOf(Integer.parseInt(list_resId2.get(i)));
                }
                iconResIds.addAll(Arrays.asList(resId2));
                break;
            case UploadOnly:
                String str_rename_file_on_the_nas = mContext.getString(R.string.rename_file_on_the_nas);
                String str_replace_nas_file_with_local_file = mContext.getString(R.string.replace_file_on_the_nas_with_local_file);
                menuItems.add(createAlertDialogChoiceItem(str_rename_file_on_the_nas));
                menuItems.add(createAlertDialogChoiceItem(str_replace_nas_file_with_local_file));
                String[] array_resId = {};
                List<String> list_resId = new ArrayList<>(Arrays.asList(array_resId));
                list_resId.add(String.valueOf(R.drawable.ab_ic_action_copy));
                list_resId.add(String.valueOf(R.drawable.icon_upload_status));
                array_resId = new String[list_resId.size()];
                Integer[] resId = new Integer[array_resId.length];
                for (int i = 0; i < array_resId.length; i++) {
                    resId[i] = Integer.valueOf(Integer.parseInt(list_resId.get(i)));
                }
                iconResIds.addAll(Arrays.asList(resId));
                break;
            // Any other sync method shows all four choices, and the two rename entries share the
            // copy icon. The String variables assigned here are the ones declared in the earlier
            // cases, which Java allows because a switch body is one scope.
            default:
                str_rename_file_on_the_nas = mContext.getString(R.string.rename_file_on_the_nas);
                str_rename_local_file = mContext.getString(R.string.rename_local_file);
                str_replace_nas_file_with_local_file = mContext.getString(R.string.replace_file_on_the_nas_with_local_file);
                str_replace_local_file_with_nas_file = mContext.getString(R.string.replace_local_file_with_file_on_the_nas);
                menuItems.add(createAlertDialogChoiceItem(str_rename_file_on_the_nas));
                menuItems.add(createAlertDialogChoiceItem(str_rename_local_file));
                menuItems.add(createAlertDialogChoiceItem(str_replace_nas_file_with_local_file));
                menuItems.add(createAlertDialogChoiceItem(str_replace_local_file_with_nas_file));

                String[] array_resId3 = {};
                List<String> list_resId3 = new ArrayList<>(Arrays.asList(array_resId3));
                list_resId3.add(String.valueOf(R.drawable.ab_ic_action_copy));
                list_resId3.add(String.valueOf(R.drawable.ab_ic_action_copy));
                list_resId3.add(String.valueOf(R.drawable.icon_upload_status));
                list_resId3.add(String.valueOf(R.drawable.icon_download_status));
                array_resId3 = new String[list_resId3.size()];
                Integer[] resId3 = new Integer[array_resId3.length];
                for (int i = 0; i < array_resId3.length; i++) {
                    resId3[i] = Integer.valueOf(Integer.parseInt(list_resId3.get(i)));
                }
                iconResIds.addAll(Arrays.asList(resId3));
                break;
        }
    }

    /**
     * Each menu entry is a map with the single key "item_master_info" holding the text the dialog
     * shows.
     */
    private HashMap<String, Object> createAlertDialogChoiceItem(String iconText) {
        HashMap<String, Object> masterItem = new HashMap<>();
        masterItem.put("item_master_info", iconText);
        return masterItem;
    }

    /**
     * Bound to the main looper so the dialog is always built on the UI thread, whichever thread
     * offered to the queue.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()){

        @Override
        public void handleMessage( final Message msg )
        {
            switch (msg.what)
            {
                case MESSAGE_SHOW_OPTION_DIALOG:
                    // true means the message is fully handled; false falls through to the default
                    // Handler processing.
                    if(showConflictDialog())
                    {
                        return;
                    }
                    break;
            }

            super.handleMessage(msg);
        }

        // Shows the dialog for the head of the queue without removing it; the item leaves the
        // queue only on a positive choice. Returns false after showing, and true when there is no
        // head or the size is null.
        private boolean showConflictDialog()
        {
            final boolean[] isRememberSelect = new boolean[1];
            final ArrayList<HashMap<String, Object>> menuItems = new ArrayList<>();
            ArrayList<Integer> res = new ArrayList<>();
            // peek keeps the item queued while the dialog is open, so new conflicts are appended
            // behind it.
            TaskActionItem taskActionItem = mTaskQueue.peek();
            if(taskActionItem == null)
            {
                if(!mTaskQueue.isEmpty() && !isShowConflictDialog.get())
                {
                    isShowConflictDialog.set(true);
                    mHandler.removeMessages(MESSAGE_SHOW_OPTION_DIALOG);
                    mHandler.sendEmptyMessage(MESSAGE_SHOW_OPTION_DIALOG);
                }
                return true;
            }

            setConflictOptionBySyncMethod(taskActionItem.syncMethod, menuItems, res);
            final FileItem fileItem = taskActionItem.mFileItem;
            String localPath = fileItem.getDownloadDestPath();
            String remoteFileName = fileItem.getName();
            // The modify time shown defaults to "0"; otherwise the file's time string is turned
            // into a timestamp and formatted.
            String fileMTime = "0";
            if( !fileItem.getTime().isEmpty()) {
                fileMTime = QCL_HelperUtil.transferTimeFormat( SyncUtils.transferLinuxFileTimeToTimestamp( fileItem.getTime() ) );
            }
            // A null size returns without showing any dialog; an empty size is shown as zero
            // bytes.
            String fileSize = fileItem.getSize();
            if( fileSize == null )
                return true;
            else {
                if( fileSize.isEmpty())
                    fileSize = "0";
                fileSize = FileSizeConvert.convertToStringRepresentation( Long.parseLong( fileSize ) );
            }
            // The dialog body lists folder, name, modify time and size of the conflicting file.
            // The listeners that follow handle the remember checkbox, Cancel and, last, a choice.
            QBU_DialogManagerV2.showMultiItemDialogByHandler(mContext, "[" + mContext.getString(R.string.appName) + "] " + mContext.getString( R.string.file_content_conflict ),
                    mContext.getString(R.string.find_different_content_file_how_to_handle),
                    mContext.getString(R.string.str_folder_path) + " : " + localPath + "\n"
                            + mContext.getString(R.string.str_file_name) + " : " + remoteFileName + "\n"
                            + mContext.getString(R.string.str_date_modified) + " : " + fileMTime + "\n"
                            + mContext.getString(R.string.str_file_size) + " : " + fileSize + "\n",
                    menuItems, res, true, false, null,
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // isRememberSelect is a one-element array so this listener can change
                            // it and the click handler can read it later.
                            if (isChecked) {
                                isRememberSelect[0] = true;
                                QBU_DialogMgr.getInstance().showHideMultiItemDialogListItemFootView(true, null, mContext.getString(R.string.reset_conflict_setting_for_saved));
                            } else {
                                isRememberSelect[0] = false;
                                QBU_DialogMgr.getInstance().showHideMultiItemDialogListItemFootView(false, null, null);
                            }
                        }
                    }
                    ,new View.OnClickListener() { // Action Cancel
                        @Override
                        public void onClick(View v) {
                            // Cancel closes the dialog and clears the flag but leaves the item
                            // queued; the dialog only comes back when a later offer fires
                            // mSetCallback.
                            QBU_DialogMgr.getInstance().closeDialog();
                            isShowConflictDialog.set(false);
                        }
                    }
                    , false, null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            QBU_DialogMgr.getInstance().closeDialog();
                            // The top activity is finished unless it is FolderSyncActivity.
                            Activity activity = QBU_DialogMgr.getInstance().getTopActivity();
                            if (activity != null && !(activity instanceof FolderSyncActivity)) {
                                activity.finish();
                            }
                            int position = -1;
                            // The chosen row's index comes from the QBU_UtilViewHolder tag on the
                            // clicked view; without it, position stays -1 and nothing else is
                            // done.
                            QBU_UtilViewHolder holder = (QBU_UtilViewHolder) v.getTag();
                            if (holder != null) {
                                position = holder.position;
                            }
                            isShowConflictDialog.set(false);

                            if (position < 0) {
                                DebugLog.log("holder Position error, Position:" + position );
                                return;
                            }

                            // With remember checked, the mapped policy is stored for the head
                            // item's server. Every queued item, head included, is then copied, the
                            // queue and hash set are emptied, and all of them are processed with
                            // the same position.
                            if (isRememberSelect[0]){
                                ContentValues values = new ContentValues();
                                values.put("conflict_policy", getMenuOptionMappingPolicy( taskActionItem.syncMethod, position));
                                QCL_ServerProfileListDatabaseManager serverProfileListDatabaseManager = new QCL_ServerProfileListDatabaseManager(mContext);
                                serverProfileListDatabaseManager.update(values, taskActionItem.mFileItem.getServerUniqueId());

                                List<TaskActionItem> taskActionItemList = Collections.synchronizedList(new ArrayList<TaskActionItem>());
                                taskActionItemList.addAll(mTaskQueue);
                                dequeueAllConflict();
                                onHandlePositiveButtonOnClickListener(position, taskActionItemList);
                            }
                            else
                            {
                                // Without remember, only the head is removed and processed; if
                                // more remain, the next dialog is posted at once with the flag set
                                // again.
                                TaskActionItem taskActionItem = dequeueConflict();
                                if(taskActionItem != null)
                                {
                                    onHandlePositiveButtonOnClickListener(position, Arrays.asList(taskActionItem));
                                    if(!mTaskQueue.isEmpty() && !isShowConflictDialog.get())
                                    {
                                        isShowConflictDialog.set(true);
                                        mHandler.removeMessages(MESSAGE_SHOW_OPTION_DIALOG);
                                        mHandler.sendEmptyMessage(MESSAGE_SHOW_OPTION_DIALOG);
                                    }
                                }
                            }
                        }
                    }, 3 );
            return false;
        }
    };

    /**
     * A ConcurrentLinkedQueue whose offer also notifies a callback; the callback runs on the
     * offering thread.
     */
    private class ConcurrentLinkedQueueExt<E> extends ConcurrentLinkedQueue<E>
    {
        private ISetCallback SetCallback = null;

        public ConcurrentLinkedQueueExt(ISetCallback callback) {
            super();
            SetCallback = callback;
        }

        @Override
        public boolean offer(E log) {
            // The element is inserted first, so onInsert already sees a non-empty queue; the
            // result of super.offer is returned unchanged.
            boolean iRtn = super.offer(log);
            if(SetCallback != null)
                SetCallback.onInsert(log);
            return iRtn;
        }
    }
}
