/*
 * Uploads a batch of small local files from one folder to a NAS in a single multipart HTTP POST,
 * then records each file's outcome. Callers add per-file tasks with insertTask, using
 * isCanInsertMultiPartUpload and isCanMultiPartUpload to decide when the batch is full, meaning 10
 * files or 10 MiB, or when the folder changes. call() then runs the upload and passes the result
 * to observers. The batch state (mFileItemList, count, size, localDir) is built up by insertTask
 * and emptied by clearData after every run and on cancel. The server's per-file results are
 * matched to mFileItemList by position.
 */
package com.zendavel.qsyncpro.transferstatus;

import android.content.Context;
import android.os.Handler;

import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.common.util.HttpRequestUtil;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.jsonTypeRef.get_multipart_upload;
import com.zendavel.qsyncpro.nasfilelist.FileUpdateCenterFragment;
import com.zendavel.qsyncpro.nasfilelist.IOnListItemListener;
import com.zendavel.qsyncpro.nasfilelist.TeamFolderManager;
import com.zendavel.qsyncpro.uploadfile.MultiPartUtility;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;

final class TransferMultiPart extends TransferExTask {

    /**
     * Tag values for setMultiPartUploadResult; call() attaches
     * UpdateResultAfterMultipartItemExecuted to every result it publishes.
     */
    public static final int UpdateResultAsMultipartItem = 1;
    public static final int UpdateResultAfterMultipartItemExecuted = 2;
    /**
     * Static, so one lock is shared by every instance that reads or writes the JSON snapshot file.
     */
    private final static Object locker = new Object();
    /**
     * File that writeJson fills with mFileItemList and readJson loads it back from.
     */
    private static String jsonPairFolderStorePath = "/storage/emulated/0/Android/data/com.zendavel.qsyncpro/multipart";
    private Context mContext;
    private Handler mHandler;
    /**
     * Items to send, in insertion order; the server's files array is read back against this list
     * by index.
     */
    private ArrayList<FileItem> mFileItemList = new ArrayList<>();
    private ArrayList<TransferExTask> mTaskList = new ArrayList<>();
    private FileItem fakeFileItem = null;

    /**
     * Download destination path of the first item in the batch; later items must come from this
     * same folder.
     */
    private String localDir;
    /**
     * Running byte total and item count of the batch, compared against the 10 MiB and 10-file
     * limits.
     */
    private long size = 0L;
    private int count = 0;
    /**
     * Most recently posted runnable, kept so it can be removed before a new one is posted.
     */
    private UpdateDetectFileChangeRunnable updateDetectFileChangeRunnable = null;
    /**
     * Set by cancel() and checked between files and after the run, so a cancelled run is reported
     * as CANCELED.
     */
    private boolean mCancel = false;
    private QBW_CommandResultController qbwCommandResultController = new QBW_CommandResultController();
    /**
     * Kept as a field so cancel() can abort the request while it is in flight.
     */
    private MultiPartUtility multipart = null;
    private boolean endInsertItem = false;

    /**
     * True only while call() is running; getExecutingItem exposes it.
     */
    private boolean executingItem = false;

    /**
     * Every batch is an upload within a folder sync, whatever actionType is passed.
     */
    public TransferMultiPart(TransferStatusDefineValue.TypeCode actionType) {
        super(actionType);
        mActionTodo = TransferStatusDefineValue.ActionTodo.UPLOAD;
        setSyncType(TransferTaskParam.SyncType.FOLDER_SYNC);
    }

    public boolean getExecutingItem() {
        return executingItem;
    }

    public void setParam(Context context, Handler handler) {
        this.mContext = context;
        this.mHandler = handler;
    }

    public void setFakeFileItem(FileItem fileItem) {
        fakeFileItem = fileItem;
    }

    public FileItem getFakeFileItem() {
        return fakeFileItem;
    }

    /**
     * Stops an in-progress run in three ways: it sets the flag checked in the loops, cancels the
     * controller used to acquire the session, and aborts the multipart request. It then empties
     * the batch.
     */
    public void cancel() {
        mCancel = true;
        qbwCommandResultController.cancel();
        if (multipart != null)
            multipart.onCancel();

        clearData();
    }

    public void setEndInsertItem(boolean value) {
        this.endInsertItem = value;
    }

    public boolean isEndInsertItem() {
        return endInsertItem;
    }

    /**
     * Null tasks and tasks without a file item are ignored. An item whose NAS hash equals one
     * already queued is dropped without changing count or size. For example, inserting three
     * distinct 1 MiB files gives count 3 and size 3145728.
     */
    public void insertTask(TransferExTask transferExTask) {
        if (transferExTask == null || transferExTask.getFileItem() == null)
            return;

        // A blank size becomes "0" so that the Long.parseLong below does not fail on it.
        if (!SyncUtils.isStringNotEmpty(transferExTask.getFileItem().getSize()))
            transferExTask.getFileItem().setSize("0");

        // count is 0 only for the first item after construction or clearData, so that item fixes
        // the batch folder.
        if (count == 0) {
            localDir = transferExTask.getFileItem().getDownloadDestPath();
        }

        int hash = SystemConfig.getNasFileHashCode(transferExTask.getFileItem());
        for (FileItem fileItem : mFileItemList
        ) {
            if (SystemConfig.getNasFileHashCode(fileItem) == hash)
                return;
        }
        mFileItemList.add(transferExTask.getFileItem());
        mTaskList.add(transferExTask);
        // The size string must be a decimal number, otherwise parseLong throws
        // NumberFormatException.
        size += Long.parseLong(transferExTask.getFileItem().getSize());
        count++;
    }

    /**
     * Returns false for an empty batch. Otherwise it returns true when any of these hold: 10 or
     * more files, at least 10485760 bytes, dir formats to a different path than localDir, or
     * isEndItem is false. For example, 3 files of 2 MiB in total from the same folder with
     * isEndItem true give false, and the same batch with isEndItem false gives true.
     */
    public boolean isCanMultiPartUpload(String dir, boolean isEndItem) {
        if (count == 0)
            return false;

        String originDir = SyncUtils.formatDir(dir);
        if (count >= 10 || size >= 10 * 1024 * 1024 || !originDir.equals(localDir) || !isEndItem)
            return true;
        else
            return false;
    }

    /**
     * Checks whether one more file fits. For example, with 9 files totalling 9 MiB, adding a 2 MiB
     * file reaches 11 MiB, which is over 10485760 bytes, so this returns false. A 10th file of 512
     * KiB from the same folder returns true.
     */
    public boolean isCanInsertMultiPartUpload(long size, String dir) {
        if (count + 1 > 10)
            return false;
        if (this.size + size > 10 * 1024 * 1024)
            return false;
        if (count > 0 && localDir != null && !SyncUtils.formatDir(dir).equals(localDir))
            return false;
        return true;
    }

    /**
     * Always publishes a result. A cancel turns the result into CANCELED with notChange set, and
     * any exception becomes FAILED. The finally block tags the result and notifies observers on
     * every path.
     */
    @Override
    public TaskResult call() {

        TaskResult taskResult = null;
        try {
            executingItem = true;
            taskResult = executeMultiPartUpload();
            if (mCancel) {
                taskResult.setNotChange(true);
                taskResult.setError(TaskResult.ReturnCode.CANCELED);
            }
        } catch (Exception e) {
            e.printStackTrace();
            taskResult = new TaskResult();
            taskResult.setError(TaskResult.ReturnCode.FAILED);
        } finally {
            executingItem = false;
            taskResult.setMultiPartUploadResult(UpdateResultAfterMultipartItemExecuted);
            // Observable delivers to observers only after setChanged, so notifyObservers alone
            // would send nothing.
            setChanged();
            notifyObservers(taskResult);
        }

        return taskResult;
    }

    /**
     * The server, session and destination folder all come from the first item, so the whole batch
     * is assumed to share them. An empty batch returns SUCCESS with notChange and sends no
     * request.
     */
    private TaskResult executeMultiPartUpload() {
        TaskResult taskResult = new TaskResult();
        if (mFileItemList == null || mFileItemList.size() == 0) {
            taskResult.setError(TaskResult.ReturnCode.SUCCESS);
            taskResult.setNotChange(true);
            DebugLog.log("FileItemList is null or 0");
            return taskResult;
        }
        // The controller is reused across runs and cancel() cancels it, so it is reset before this
        // run acquires a session with it.
        qbwCommandResultController.reset();
        FileItem fileItem = mFileItemList.get(0);
        String uniqueId = fileItem.getServerUniqueId();
        String targetDir = fileItem.getTargetPath();
        QBW_ServerController serverController = new QBW_ServerController(mContext);
        QCL_Server server = serverController.getServer(uniqueId);
        QCL_Session session = SessionManager.getSingletonObject().acquireSession(server, qbwCommandResultController);
        String dstFolderPath = SyncUtils.formatDir(targetDir);

        // One-element array used as an out parameter that getNasFileInfo fills with a status code.
        int[] status = new int[1];
        SyncProcessHelper.getInstance(mContext).getNasFileInfo(true, dstFolderPath, "", session, status, null);
        // status 5: destination folder missing on the NAS, create it level by level
        if (status[0] == 5) {
            DebugLog.log("[MULTIPART] : request Create folder task, dstFolderPath:"+dstFolderPath);
            String folderName = "";
            String folderDir = dstFolderPath;
            // Each pass creates one folder level with addFolder and moves folderDir up one level,
            // stopping at the root. The addFolder return codes are only logged.
            while (!SyncUtils.isAtRootFolder(folderDir)) {
                folderName = SyncUtils.getParentFolderName(folderDir);
                folderDir = SyncUtils.getParentFolderDir(folderDir);
                int code = ListController.addFolder(session, folderDir, folderName, null);
                DebugLog.log("[MULTIPART] : Create folder task, status:" + code + ", root:" + folderDir + ", name:" + folderName);
            }

        }

        // Upload endpoint built from the session's scheme, host and port.
        String requestURL = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/qsync/upload.php";
        String destPath = SyncUtils.formatDirNoEndSeparator(dstFolderPath);
        try {
            HttpRequestUtil.replaceBlank(URLEncoder.encode(destPath, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            // The request is sent in this order: sid, one dest_path, then for each file its file
            // part followed by its mtime.
            multipart = new MultiPartUtility(requestURL, "UTF-8", mPercentageCallback);
            multipart.addFormField("sid", session.getSid());
            multipart.addFormField("dest_path[]", destPath);

            for (FileItem item : mFileItemList
            ) {
                if (mCancel) {
                    return taskResult;
                }
                if (item != null) {
                    File uploadFile = new File(item.getDownloadDestPath() + item.getName());

                    multipart.addFilePart("files[]", uploadFile, item);
                    // lastModified is in milliseconds, so 1700000000123 becomes 1700000000. A
                    // missing file gives 0.
                    multipart.addFormField("mtime[]", String.valueOf(uploadFile.lastModified() / 1000));
                }
            }
            multipart.addFormField("mtime[]", String.valueOf(0));

            // Sends the request and returns the response body that is parsed below.
            String response = multipart.finish();

            ObjectMapper mapper = new ObjectMapper();
            // The parsing is lenient: unknown keys are ignored and key case does not matter.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            get_multipart_upload result = mapper.readValue(response, get_multipart_upload.class);
            DebugLog.log("[MULTIPART] : Do MultiPart upload, response :" + response);

            // Only when the overall status is OK are the per-file entries read. Any other status
            // marks every item in the batch as failed.
            if (result.getStatus() == MultiPartCGIResult.OK.getValue()) {
                int files_num = 0;
                for (get_multipart_upload.files files : result.getFiles()
                ) {

                    if (mCancel) {
                        return taskResult;
                    }
                    TaskResult fileTaskResult = new TaskResult();
                    // The n-th response entry is taken to describe the n-th queued item. If there
                    // are more entries than items, get throws, and the catch below reports FAILED.
                    FileItem transferFile = mFileItemList.get(files_num);
                    // EXIST is handled the same as OK, so a file already on the NAS counts as
                    // uploaded.
                    if (files.getStatus() == MultiPartCGIResult.OK.getValue() ||
                            files.getStatus() == MultiPartCGIResult.EXIST.getValue()) {
                        // getDid is parsed as an ordinal of SyncType. A non-number or an
                        // out-of-range value throws, and that exception becomes FAILED.
                        TransferTaskParam.SyncType type = TransferTaskParam.SyncType.values()[Integer.valueOf(transferFile.getDid())];
                        // Success passes transfer status 2; the failure paths below pass 3.
                        updateDatabase(transferFile, server, transferFile.getQsyncLogId(), type, 2);
                        updateTransferUI(transferFile);
                        updateFileUpdateCenter(transferFile, type, transferFile.isNew());
                        updateCompareFile(transferFile);
                    } else {
                        DebugLog.log("[MULTIPART] : upload fail1, path :" + transferFile.getTargetPath() + transferFile.getName());
                        TransferStatusDefineValue.ProcessCode processCode = TransferStatusDefineValue.ProcessCode.FAILED;

                        setTaskResultError(transferFile, fileTaskResult, TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, processCode);
                        TransferTaskParam.SyncType type = TransferTaskParam.SyncType.values()[Integer.valueOf(transferFile.getDid())];
                        updateDatabase(transferFile, server, transferFile.getQsyncLogId(), type, 3);
                    }
                    files_num++;
                }
            } else {
                for (FileItem transferFile : mFileItemList
                ) {
                    if (mCancel) {
                        return taskResult;
                    }
                    TaskResult fileTaskResult = new TaskResult();
                    DebugLog.log("[MULTIPART] : upload fail2, path :" + transferFile.getTargetPath() + transferFile.getName());
                    TransferStatusDefineValue.ProcessCode processCode = TransferStatusDefineValue.ProcessCode.FAILED;
                    setTaskResultError(transferFile, fileTaskResult, TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, processCode);
                    TransferTaskParam.SyncType type = TransferTaskParam.SyncType.values()[Integer.valueOf(transferFile.getDid())];
                    updateDatabase(transferFile, server, transferFile.getQsyncLogId(), type, 3);
                }
            }
        } catch (SocketTimeoutException util) {
            DebugLog.log(util);
            taskResult.setError(TaskResult.ReturnCode.FAILED);
            return taskResult;
        } catch (ConnectException util) {
            DebugLog.log(util);
            taskResult.setError(TaskResult.ReturnCode.FAILED);
            return taskResult;
        } catch (Exception util) {
            DebugLog.log(util);
            taskResult.setError(TaskResult.ReturnCode.FAILED);
            return taskResult;
        } finally {
            // Runs on every exit, including the early returns on cancel, so the batch is empty
            // after each run.
            clearData();
        }
        // Overall SUCCESS means the request completed; failures of single files are recorded only
        // through setTaskResultError and updateDatabase.
        taskResult.setError(TaskResult.ReturnCode.SUCCESS);
        return taskResult;
    }

    private void clearData() {
        localDir = "";
        mFileItemList.clear();
        size = 0L;
        count = 0;
        endInsertItem = false;
    }

    /**
     * Stamps the completion time and status, then writes the offline table. If a NAS list listener
     * is registered, it is told to refresh the thumbnail. The method then writes the transfer
     * status and raises a status change. If the file's local info is found, its time and size are
     * refreshed in tables 5, 4 and 6.
     */
    private void updateDatabase(FileItem fileItem, QCL_Server server, long qsyncLogId, TransferTaskParam.SyncType syncType, int syncStatus) {
        SyncProcessHelper syncProcessHelper = SyncProcessHelper.getInstance(mContext);
        fileItem.setCompleteTime(QCL_HelperUtil.getUTCDateTimeNow());
        fileItem.setTransferStatus(syncStatus);
        syncProcessHelper.updateOfflineTableTransferStatus(mContext, server, fileItem);

        //update thumbnail
        IOnListItemListener nasFileListItemListener = SyncFileManager.getInstance(mContext).getOnNasFileListItemListener();
        if (nasFileListItemListener != null) {
            nasFileListItemListener.onListSubThumbnailChanged(fileItem);
        }
        TransferManager.getInstance().updateTransferStatusToDb(fileItem, qsyncLogId,
                server, TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, syncType);

        setTransferStatusChanged(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, fileItem);
        FileItem localFileItem = syncProcessHelper.getLocalActualFileInfo(fileItem.getTargetPath(), fileItem.getName(), server);
        if (localFileItem != null) {
            // The item's time is set to the local modification time so that it matches the value
            // written to each table.
            localFileItem.setTime(localFileItem.getLocalLastModifyTime());
            syncProcessHelper.updateTableTimeAndSize(mContext, 5, server, localFileItem, localFileItem.getLocalLastModifyTime(),
                    syncType, TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);
            syncProcessHelper.updateTableTimeAndSize(mContext, 4, server, localFileItem, localFileItem.getLocalLastModifyTime(),
                    syncType, TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);
            syncProcessHelper.updateTableTimeAndSize(mContext, 6, server, localFileItem, localFileItem.getLocalLastModifyTime(),
                    syncType, TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);
        }

    }

    /**
     * Logs the upload to the update center, as FILE_ADDED for new files and FILE_EDITED otherwise.
     */
    private void updateFileUpdateCenter(FileItem transferFile, TransferTaskParam.SyncType syncType, boolean isNew) {
        QBW_ServerController serverController = new QBW_ServerController(mContext);
        QCL_Server server = serverController.getServer(transferFile.getServerUniqueId());
        TransferStatusDefineValue.ActionTodo action = TransferStatusDefineValue.ActionTodo.UPLOAD;
        int displayAction = FileUpdateCenterFragment.LogDisplayAction.FILE_EDITED.ordinal();
        if (isNew) {
            displayAction = FileUpdateCenterFragment.LogDisplayAction.FILE_ADDED.ordinal();
        } else {
            displayAction = FileUpdateCenterFragment.LogDisplayAction.FILE_EDITED.ordinal();
        }
        insertLogToFileUpdateCenter(mContext, TransferStatusDefineValue.TypeCode.TYPE_UPLOAD,
                transferFile, server, 1, action, displayAction, syncType.ordinal(), null);
    }

    private void updateCompareFile(FileItem transferFile) {

        String root = transferFile.getTargetPath();
        if (root.contains("qtf://")) {
            root = TeamFolderManager.getTeamFolderDir(root);
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(updateDetectFileChangeRunnable);
            updateDetectFileChangeRunnable = new UpdateDetectFileChangeRunnable(mContext, transferFile.getServerUniqueId(), root);
            mHandler.postDelayed(updateDetectFileChangeRunnable, 1000);
        }
    }


    /**
     * Count of the batch being built; it returns to 0 after each run or cancel.
     */
    public int getUploadItemCount() {
        return count;
    }

    private void updateTransferUI(FileItem fileItem) {

    }

    /**
     * Writes mFileItemList as pretty-printed JSON under the shared lock. IO errors are only
     * printed.
     */
    private void writeJson() {
        synchronized (locker) {
            ObjectMapper mapper = new ObjectMapper();
            ObjectWriter writer = mapper.writer(new DefaultPrettyPrinter());
            File file = new File(jsonPairFolderStorePath);
            try {
                writer.writeValue(file, mFileItemList);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }


    }

    /**
     * Replaces mFileItemList with the saved array. It resets count, size and localDir at the first
     * element and then adds up each item. The file is made read-only while it is read and writable
     * again in finally.
     */
    private void readJson() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
        File file = new File(jsonPairFolderStorePath);
        if (file.exists()) {
            file.setReadOnly();
            try {
                synchronized (locker) {

                    FileItem[] fileItem = mapper.readValue(file, FileItem[].class);
                    mFileItemList.clear();
                    int index = 0;
                    for (FileItem fileItem1 : fileItem
                    ) {
                        if (index == 0) {
                            count = 0;
                            size = 0L;
                            localDir = fileItem1.getDownloadDestPath();
                        }

                        mFileItemList.add(fileItem1);
                        count++;
                        size += Long.parseLong(fileItem1.getSize());
                        index++;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                file.setWritable(true);
            }
            DebugLog.log("count:" + count);
        }

    }

    /**
     * Forwards per-file progress from MultiPartUtility as a sync-upload progress change for that
     * file.
     */
    private MultiPartUtility.IPercentageCallback mPercentageCallback = new MultiPartUtility.IPercentageCallback()
    {
        @Override
        public void onPercentageChanged(FileItem fileItem, int percentOfTransfer, float speedKBPerSecond, long transferredLength, long entityLength) {
            setTransferProgressChanged(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, fileItem, fileItem.getServerName(), percentOfTransfer, speedKBPerSecond, transferredLength, entityLength);
        }
    };

    /**
     * Status codes returned by the upload CGI; only OK and EXIST are compared in this class.
     */
    private enum MultiPartCGIResult {
        OK(1),
        EXIST(-1),
        AUTH_FAIL(3),
        PERMISSION_DENY(4),
        INVALID_PATH(12);

        private int value;

        MultiPartCGIResult(int i) {
            value = i;
        }

        public int getValue() {
            return value;
        }
    }
}
