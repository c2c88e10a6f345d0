package com.zendavel.qsyncpro.nasfilelist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.util.HttpRequestUtil;
import com.zendavel.qsyncpro.commonType.EnumUtil;
import com.zendavel.qsyncpro.commonType.PairFolderInfo;
import com.zendavel.qsyncpro.database.QsyncLogDatabaseManager;
import com.zendavel.qsyncpro.database.QsyncLogPauseDatabaseManager;
import com.zendavel.qsyncpro.database.SmartDeleteDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.filestation.CgiResult;
import com.zendavel.qsyncpro.filestation.HttpRequestConfig;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsyncpro.transferstatus.SessionManager;
import com.zendavel.qsyncpro.transferstatus.SyncFileConflictPolicy;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue;
import com.zendavel.qsyncpro.transferstatus.TransferTaskParam;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The sync event log and its processing. Every change to sync, found on the device or fetched
 * from the NAS's sync log, is one row of the event log (QsyncLogDatabaseManager, a
 * qbox_get_sync_log.Data each). A row with a log id came from the NAS side (the NAS's log id, or
 * generateRemoteQsyncLogId for one the app made) and is carried out on the device; a row without
 * one happened on the device and is carried out on the NAS. Processing turns the rows, oldest
 * first, into SyncFileManager requests (transfer tasks); a row stays until its task ends
 * (TransferTaskListener) and goes when it is done or cannot be done, or stays for the next round
 * when the task asks to keep it. Rows of a paused pair wait in the pause table
 * (QsyncLogPauseDatabaseManager) until the pair resumes. Action codes: 4 download, 8 move, 9
 * copy, 10 delete, 11 rename, 12 new folder, 13 extract, 14 upload (new or changed file), 27
 * compress, 120 offline download, 121 offline change, 122/123 conflict rename on the NAS / on the
 * device, 124 delete of a pair's items, 125 leave a team folder, 126 unshare a team folder.
 *
 * NAS requests (on qsyncsrv.cgi or utilRequest.cgi by the sync service version):
 * func=qbox_get_sync_log&sid&path&lower&upper&limit (the NAS's changes at or below path with
 * lower &lt; log id &lt;= upper, oldest first, limit a page: {status,end,number,data}),
 * func=qbox_sync_start&channel and func=qbox_sync_done&number around a round of processing.
 */
public class FolderSyncManager {

    private static final String TAG = "FolderSyncManager - ";
    private static final int SYNC_LOG_PAGE = 500;
    private static final int MAX_SYNC_LOG_PAGES = 200;
    private static final long PROCESS_DELAY_MS = 1000;

    /**
     * What became of an event log row handed to a request or a task: SUBMIT_OK the task runs
     * (or ran); SUBMIT_ERR_KEEP_LOG try again later; the others drop the row (nothing to do, or it
     * cannot be done); SUBMIT_NONE nothing was submitted.
     */
    public enum SubmitTaskResult {
        SUBMIT_NONE,
        SUBMIT_OK,
        SUBMIT_ERR_DROP_LOG,
        SUBMIT_ERR_KEEP_LOG,
        SUBMIT_ERR_FILE_NOT_EXIST_REMOTE,
        SUBMIT_ERR_FILE_NOT_EXIST_LOCAL
    }

    /**
     * Told when a round of event log processing asked for at enqueueTime has ended.
     */
    public interface IFolderSyncListener {
        void onCompleteSyncLog(long enqueueTime);
    }

    private static FolderSyncManager sInstance = null;
    private static final AtomicLong sRemoteLogId = new AtomicLong(System.currentTimeMillis());

    private final Context mContext;
    private final ExecutorService mWorker;
    private final ScheduledExecutorService mScheduler;
    private final Object mLock = new Object();
    /** Rows handed to tasks that have not ended: row id to its NAS path. */
    private final Map<Long, String> mInFlight = new HashMap<>();
    /** Row ids to "action|path|old path", to drop repeated rows of one change. */
    private final Map<Long, String> mInFlightKeys = new HashMap<>();
    /** Raised by stopAllProcessQsyncLog: rounds asked for before it do nothing. */
    private final AtomicLong mGeneration = new AtomicLong(0);
    private ScheduledFuture<?> mScheduledProcess = null;

    private final TransferTaskParam.TransferTaskListener mTaskListener = new TransferTaskParam.TransferTaskListener() {
        @Override
        public void onTaskComplete(FileItem fileItem, long qsyncLogId, SubmitTaskResult result) {
            synchronized (mLock) {
                mInFlight.remove(qsyncLogId);
                mInFlightKeys.remove(qsyncLogId);
            }
            if (result != SubmitTaskResult.SUBMIT_ERR_KEEP_LOG) {
                QsyncLogDatabaseManager.getInstance().delete(qsyncLogId);
            }
            DebugLog.log(TAG + "task of log " + qsyncLogId + " ended: " + result);
        }
    };

    public static synchronized FolderSyncManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FolderSyncManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    private FolderSyncManager(Context context) {
        mContext = context;
        ThreadFactory factory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "FolderSyncManager");
                thread.setDaemon(true);
                return thread;
            }
        };
        mWorker = Executors.newSingleThreadExecutor(factory);
        mScheduler = Executors.newSingleThreadScheduledExecutor(factory);
    }

    /**
     * A log id for a change the app records as coming from the NAS side; never 0 and never one
     * the NAS gives (those are positive).
     */
    public static long generateRemoteQsyncLogId() {
        return -sRemoteLogId.incrementAndGet();
    }

    // ------------------------------------------------------------------ writing the log

    /**
     * The event log row of data for the server (the data's own server info first).
     */
    public ContentValues getQsyncLogDBContentValue(qbox_get_sync_log.Data data, QCL_Server server) {
        ContentValues values = new ContentValues();
        String serverUniqueId = data.getServerUniqueId();
        String nasUid = data.getNasUid();
        String nasUserId = data.getNasUserId();
        if (server != null) {
            serverUniqueId = SyncUtils.isStringNotEmpty(serverUniqueId) ? serverUniqueId : server.getUniqueID();
            nasUid = SyncUtils.isStringNotEmpty(nasUid) ? nasUid : server.getNASUid();
            nasUserId = SyncUtils.isStringNotEmpty(nasUserId) ? nasUserId : server.getNasUserId();
        }
        values.put("server_uid", serverUniqueId);
        values.put("nas_uid", nasUid);
        values.put("NasUserUid", nasUserId);
        values.put("log_id", data.getLog_id());
        values.put("user", data.getUser());
        values.put("old_filepath", data.getOld_filepath());
        values.put("filepath", data.getFilepath());
        values.put("file_local_path", data.getFileLocalPath());
        values.put("display_path", data.getDisplayPath());
        values.put("size", data.getsize());
        values.put("mtime", data.getmtime());
        values.put("action", data.getAction());
        values.put("isfolder", data.getIsfolder());
        values.put("device", data.getDevice());
        TransferTaskParam.SyncType syncType = data.getSyncType() == null ? TransferTaskParam.SyncType.FOLDER_SYNC : data.getSyncType();
        values.put("sync_type", syncType.ordinal());
        return values;
    }

    /**
     * Adds one change to the event log of the server and has it processed soon.
     */
    public void insertEventLogToDb(String caller, qbox_get_sync_log.Data data, String serverUniqueId) {
        if (data == null) {
            return;
        }
        ContentValues values = getQsyncLogDBContentValue(data, getServer(serverUniqueId));
        fillServer(values, serverUniqueId);
        long id = QsyncLogDatabaseManager.getInstance().insert(values);
        DebugLog.log(TAG + caller + " logged " + data.getAction() + " " + data.getFilepath() + " (" + id + ")");
        scheduleProcess();
    }

    /**
     * Adds the changes, in order, to the event log of the server and has them processed soon.
     */
    public void insertEventLogToDb(String caller, ArrayList<qbox_get_sync_log.Data> dataList, String serverUniqueId) {
        if (dataList == null || dataList.isEmpty()) {
            return;
        }
        QCL_Server server = getServer(serverUniqueId);
        List<ContentValues> valuesList = new ArrayList<>();
        for (qbox_get_sync_log.Data data : dataList) {
            if (data != null) {
                valuesList.add(getQsyncLogDBContentValue(data, server));
            }
        }
        insertEventLogToDb(caller, valuesList, serverUniqueId);
    }

    /**
     * Adds rows made by getQsyncLogDBContentValue, in order, and has them processed soon.
     */
    public void insertEventLogToDb(String caller, List<ContentValues> valuesList, String serverUniqueId) {
        if (valuesList == null || valuesList.isEmpty()) {
            return;
        }
        for (ContentValues values : valuesList) {
            fillServer(values, serverUniqueId);
        }
        int count = QsyncLogDatabaseManager.getInstance().insert(valuesList);
        DebugLog.log(TAG + caller + " logged " + count + " changes");
        scheduleProcess();
    }

    private static void fillServer(ContentValues values, String serverUniqueId) {
        if (!SyncUtils.isStringNotEmpty(values.getAsString("server_uid")) && serverUniqueId != null) {
            values.put("server_uid", serverUniqueId);
        }
    }

    private QCL_Server getServer(String serverUniqueId) {
        if (!SyncUtils.isStringNotEmpty(serverUniqueId)) {
            return null;
        }
        QBW_ServerController controller = new QBW_ServerController(mContext);
        QCL_Server server = controller.getMonitorServer(serverUniqueId, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
        return server != null ? server : controller.getServer(serverUniqueId);
    }

    private void scheduleProcess() {
        synchronized (mLock) {
            if (mScheduledProcess != null && !mScheduledProcess.isDone()) {
                return;
            }
            mScheduledProcess = mScheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    processQsyncLog(null);
                }
            }, PROCESS_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    // ------------------------------------------------------------------ NAS side

    /**
     * Stores the NAS log id up to which the pair's changes are in the event log.
     */
    public void updateCurrentMaxQsyncLogId(String serverUniqueId, String remotePath, long maxLogId) {
        FolderSyncPairManager pairManager = FolderSyncPairManager.getInstance(mContext);
        if (pairManager.getPairFolderInfo(serverUniqueId, remotePath) == null) {
            DebugLog.log(TAG + "no pair " + remotePath + ", max log not stored");
            return;
        }
        pairManager.updateMaxQsyncIdByRemotePath(serverUniqueId, remotePath, maxLogId);
    }

    /**
     * Fetches the NAS's changes of the pair remoteDir (local folder localDir) after prevMaxLog up
     * to maxLogId into the event log, stores maxLogId when all came, then processes the log (the
     * listener is told when done).
     */
    public void requestGetQsyncLog(final QCL_Session session, IFolderSyncListener listener, final long maxLogId, final String remoteDir,
                                   final String localDir, final long prevMaxLog) {
        final long generation = mGeneration.get();
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                if (generation != mGeneration.get() || session == null || session.getServer() == null) {
                    return;
                }
                String serverUniqueId = session.getServer().getUniqueID();
                if (fetchSyncLog(session, serverUniqueId, maxLogId, remoteDir, localDir, prevMaxLog)) {
                    updateCurrentMaxQsyncLogId(serverUniqueId, remoteDir, maxLogId);
                }
            }
        });
        processQsyncLog(listener);
    }

    /**
     * Reads the NAS's sync log pages into the event log; true when every page came.
     */
    private boolean fetchSyncLog(QCL_Session session, String serverUniqueId, long maxLogId, String remoteDir, String localDir, long prevMaxLog) {
        QCL_Server server = session.getServer();
        String root = SyncUtils.formatDir(remoteDir);
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        long lower = prevMaxLog;
        for (int page = 0; page < MAX_SYNC_LOG_PAGES; page++) {
            QBW_CommandResultController commandResult = new QBW_CommandResultController();
            String reply;
            try {
                String url = cgiUrl(session) + "func=qbox_get_sync_log&sid=" + session.getSid()
                        + "&path=" + URLEncoder.encode(root, "UTF-8") + "&lower=" + lower + "&upper=" + maxLogId
                        + "&limit=" + SYNC_LOG_PAGE;
                reply = HttpRequestUtil.get(mContext, url, HttpRequestUtil.DEFAULT_CONNECT_TIMEOUT, server, commandResult);
            } catch (Exception e) {
                DebugLog.log(e);
                return false;
            }
            qbox_get_sync_log syncLog;
            try {
                syncLog = mapper.readValue(reply, qbox_get_sync_log.class);
            } catch (Exception e) {
                DebugLog.log(TAG + "sync log reply of " + root + " not read: " + e);
                return false;
            }
            if (syncLog.getStatus() != 1) {
                DebugLog.log(TAG + "sync log of " + root + ", status:" + syncLog.getStatus());
                return false;
            }
            List<qbox_get_sync_log.Data> dataList = syncLog.getData() == null ? new ArrayList<qbox_get_sync_log.Data>() : syncLog.getData();
            List<ContentValues> rows = new ArrayList<>();
            for (qbox_get_sync_log.Data data : dataList) {
                lower = Math.max(lower, data.getLog_id());
                qbox_get_sync_log.Data row = toEventRow(serverUniqueId, root, localDir, data);
                if (row != null) {
                    row.setServerInfo(serverUniqueId, server.getNASUid(), server.getNasUserId());
                    rows.add(getQsyncLogDBContentValue(row, server));
                }
            }
            if (!rows.isEmpty()) {
                QsyncLogDatabaseManager.getInstance().insert(rows);
            }
            DebugLog.log(TAG + "sync log of " + root + ": " + dataList.size() + " changes, " + rows.size() + " to sync");
            if (syncLog.getEnd() == 1 || dataList.isEmpty() || lower >= maxLogId) {
                return true;
            }
        }
        return false;
    }

    /**
     * The event row of one NAS change of the pair root, or null when it needs nothing: paths in the
     * app's form (see toSharedPath), a move or rename across the pair's border becoming a delete
     * or a new item, the local path mapped through the pair.
     */
    private qbox_get_sync_log.Data toEventRow(String serverUniqueId, String root, String localDir, qbox_get_sync_log.Data data) {
        boolean isFolder = data.getIsfolder() == 1;
        String path = toSharedPath(serverUniqueId, data.getFilepath(), isFolder);
        String oldPath = SyncUtils.isStringNotEmpty(data.getOld_filepath()) ? toSharedPath(serverUniqueId, data.getOld_filepath(), isFolder) : "";
        int action = data.getAction();
        boolean inPair = isBelow(path, root);
        boolean oldInPair = isBelow(oldPath, root);
        if (action == 8 || action == 11) {
            if (oldInPair && !inPair) {
                action = 10;
                path = oldPath;
                oldPath = "";
                inPair = true;
            } else if (!oldInPair && inPair) {
                action = isFolder ? 12 : 14;
                oldPath = "";
            }
        }
        if (!inPair || SyncUtils.formatDir(path).equals(root)) {
            return null;
        }
        String folder = isFolder ? SyncUtils.formatDir(path) : FilenameUtils.getFullPath(path);
        if (FilterDirManager.getInstance(mContext).isPathInBlackList(serverUniqueId, folder, true)) {
            DebugLog.log(TAG + "NAS change in a folder left out of sync: " + path);
            return null;
        }
        if (SmartDeleteDatabaseManager.getInstance().queryItem(serverUniqueId, path)) {
            // Removed from the device by smart delete: sync leaves it out until it is fetched.
            DebugLog.log(TAG + "NAS change of an item kept by smart delete: " + path);
            return null;
        }
        String localPath = FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(serverUniqueId, path);
        if (!SyncUtils.isStringNotEmpty(localPath) && SyncUtils.isStringNotEmpty(localDir)) {
            localPath = SyncUtils.formatDir(localDir) + path.substring(root.length());
        }
        String oldLocalPath = SyncUtils.isStringNotEmpty(oldPath) ? FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(serverUniqueId, oldPath) : "";
        if (isAppliedOnDevice(action, isFolder, oldLocalPath, localPath, data)) {
            // E.g. the NAS's log of the app's own upload or rename.
            return null;
        }
        qbox_get_sync_log.Data row = new qbox_get_sync_log.Data(isFolder, action, data.getsize(), data.getmtime(), oldPath, path,
                localPath, "", TransferTaskParam.SyncType.FOLDER_SYNC);
        row.setLog_id(data.getLog_id() != 0 ? data.getLog_id() : generateRemoteQsyncLogId());
        row.setUser(data.getUser());
        row.setDevice(data.getDevice());
        return row;
    }

    /**
     * True when the device already is as the NAS change leaves it: the same file (size, time to
     * the second) or folder there for a new or changed item, nothing there for a delete, and for a
     * move or rename the same there and no longer at the old path (oldLocalPath).
     */
    private static boolean isAppliedOnDevice(int action, boolean isFolder, String oldLocalPath, String localPath, qbox_get_sync_log.Data data) {
        if (!SyncUtils.isStringNotEmpty(localPath)) {
            return false;
        }
        File local = new File(localPath);
        if (action == 10) {
            return !local.exists();
        }
        if (action == 8 || action == 11) {
            return SyncUtils.isStringNotEmpty(oldLocalPath) && !isAppliedOnDevice(14, isFolder, "", oldLocalPath, data)
                    && isAppliedOnDevice(14, isFolder, "", localPath, data);
        }
        if (isFolder) {
            return local.isDirectory();
        }
        if (!local.isFile()) {
            return false;
        }
        try {
            long size = Long.parseLong(data.getsize().trim());
            long mtime = SyncUtils.transferLinuxFileTimeToTimestamp(data.getmtime()) / 1000;
            return local.length() == size && Math.abs(local.lastModified() / 1000 - mtime) <= 1;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A NAS path of the sync log (a real path such as "/share/DataVol1/homes/u/.Qsync/a") in the
     * app's form ("/home/.Qsync/a"): through the real path of a pair (its share's, so mapped to
     * the share's root, as for a pair on a sub-folder), else the NAS's real-path mapping.
     */
    private String toSharedPath(String serverUniqueId, String nasPath, boolean isFolder) {
        String parsed = TeamFolderManager.getQsyncLogParsedPath(isFolder, nasPath);
        FolderSyncPairManager pairManager = FolderSyncPairManager.getInstance(mContext);
        for (PairFolderInfo info : pairManager.getPairFolderInfoList(serverUniqueId)) {
            if (!SyncUtils.isStringNotEmpty(info.nasRealPath)) {
                continue;
            }
            String realRoot = TeamFolderManager.getQsyncLogParsedPath(true, info.nasRealPath);
            if (realRoot.length() > 1 && (parsed.startsWith(realRoot) || SyncUtils.formatDir(parsed).equals(realRoot))) {
                String rest = parsed.length() > realRoot.length() ? parsed.substring(realRoot.length()) : "";
                return SyncUtils.formatDir(SyncUtils.getRootFolder(info.remotePath)) + rest;
            }
        }
        String shared = pairManager.getSharedFolderPathByRealPath(serverUniqueId, parsed);
        return shared == null ? parsed : shared;
    }

    private static boolean isBelow(String path, String root) {
        return SyncUtils.isStringNotEmpty(path) && SyncUtils.formatDir(path).startsWith(root);
    }

    private static String cgiUrl(QCL_Session session) {
        QCL_Server server = session.getServer();
        boolean ssl = server != null && "1".equals(server.getSSL());
        String cgi = HttpRequestConfig.getCgiFile(server == null ? "" : server.getQsyncVersion());
        return (ssl ? "https://" : "http://") + session.getServerHost() + ":" + session.getPortInt() + cgi;
    }

    /**
     * Refreshes the team folders the user accepted after a team-folder change on the NAS
     * (notifyId, the NAS's newest change id), and stores notifyId once they came.
     */
    public void processTeamFolderLog(final String serverUniqueId, final long notifyId, final IFolderSyncListener listener) {
        final long enqueueTime = System.currentTimeMillis();
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    QCL_Server server = getServer(serverUniqueId);
                    if (server == null) {
                        return;
                    }
                    QBW_CommandResultController commandResult = new QBW_CommandResultController();
                    QCL_Session session = SessionManager.getSingletonObject().acquireSession(server, commandResult);
                    if (session == null || !SyncUtils.isStringNotEmpty(session.getSid())) {
                        DebugLog.log(TAG + "team folders not refreshed, no session: " + commandResult.getErrorCode());
                        return;
                    }
                    ArrayList<FileItem> accepted = TeamFolderManager.getInstance().getAcceptTeamFolderList(mContext, session, null, commandResult);
                    if (accepted != null) {
                        TeamFolderManager.getInstance().updateAcceptTeamFolderPref(mContext, serverUniqueId, accepted);
                        FolderSyncPairManager.getInstance(mContext).updateMaxTeamFolderId(serverUniqueId, notifyId);
                        DebugLog.log(TAG + "team folders refreshed: " + accepted.size() + ", notify " + notifyId);
                    }
                } finally {
                    if (listener != null) {
                        listener.onCompleteSyncLog(enqueueTime);
                    }
                }
            }
        });
    }

    // ------------------------------------------------------------------ stopping

    /**
     * Stops processing the changes of the given NAS folders of the server (tasks still running end
     * without a row); with deleteLogs, their rows, waiting or held for a pause, are dropped.
     */
    public void stopProcessQsyncLog(String serverUniqueId, List<String> remotePathList, boolean deleteLogs) {
        if (remotePathList == null || remotePathList.isEmpty()) {
            return;
        }
        List<String> roots = new ArrayList<>();
        for (String path : remotePathList) {
            if (SyncUtils.isStringNotEmpty(path)) {
                roots.add(SyncUtils.formatDir(path));
            }
        }
        synchronized (mLock) {
            List<Long> stopped = new ArrayList<>();
            for (Map.Entry<Long, String> entry : mInFlight.entrySet()) {
                for (String root : roots) {
                    if (isBelow(entry.getValue(), root)) {
                        stopped.add(entry.getKey());
                        break;
                    }
                }
            }
            for (Long id : stopped) {
                mInFlight.remove(id);
                mInFlightKeys.remove(id);
            }
        }
        if (deleteLogs) {
            int count = QsyncLogDatabaseManager.getInstance().deleteFolderSync(serverUniqueId, roots);
            count += QsyncLogPauseDatabaseManager.getInstance().deleteFolderSync(serverUniqueId, roots);
            DebugLog.log(TAG + "stopped " + roots + ", rows dropped:" + count);
        }
    }

    /**
     * Stops all processing: rounds asked for so far do nothing and running tasks are forgotten;
     * the rows stay for a later round.
     */
    public void stopAllProcessQsyncLog() {
        mGeneration.incrementAndGet();
        synchronized (mLock) {
            mInFlight.clear();
            mInFlightKeys.clear();
            if (mScheduledProcess != null) {
                mScheduledProcess.cancel(false);
                mScheduledProcess = null;
            }
        }
        DebugLog.log(TAG + "all processing stopped");
    }

    // ------------------------------------------------------------------ processing

    /**
     * Processes the event log (the folder-sync server's rows, and the offline-browsing rows of the
     * logged-in server) on the worker thread; the listener (may be null) is told when the round has
     * ended.
     */
    public void processQsyncLog(final IFolderSyncListener listener) {
        final long enqueueTime = System.currentTimeMillis();
        final long generation = mGeneration.get();
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (generation == mGeneration.get()) {
                        processRound(generation);
                    }
                } catch (Exception e) {
                    DebugLog.log(e);
                } finally {
                    if (listener != null) {
                        listener.onCompleteSyncLog(enqueueTime);
                    }
                }
            }
        });
    }

    /**
     * A round over the rows of the folder-sync server, then over the offline-browsing rows of the
     * logged-in server when it is another one.
     */
    private void processRound(long generation) {
        String folderSyncServer = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getString("folder_sync_server_uniqueid", "");
        processServer(generation, folderSyncServer, true);
        QCL_Server loginServer = SyncFileManager.getInstance(mContext).getLoginServer();
        if (loginServer != null && !loginServer.getUniqueID().equals(folderSyncServer)) {
            processServer(generation, loginServer.getUniqueID(), false);
        }
    }

    private void processServer(long generation, String serverUniqueId, boolean isFolderSyncServer) {
        QCL_Server server = getServer(serverUniqueId);
        if (server == null) {
            return;
        }
        List<qbox_get_sync_log.Data> rows = readRows(serverUniqueId);
        if (rows.isEmpty()) {
            return;
        }
        FolderSyncPairManager pairManager = FolderSyncPairManager.getInstance(mContext);
        QCL_Session session = null;
        boolean syncStarted = false;
        int submitted = 0;
        for (qbox_get_sync_log.Data row : rows) {
            if (generation != mGeneration.get()) {
                break;
            }
            long id = row.getLogdbId();
            String key = row.getAction() + "|" + row.getFilepath() + "|" + row.getOld_filepath() + "|" + (row.getLog_id() != 0);
            synchronized (mLock) {
                if (mInFlight.containsKey(id)) {
                    continue;
                }
                if (mInFlightKeys.containsValue(key)) {
                    // The same change is on its way already.
                    QsyncLogDatabaseManager.getInstance().delete(id);
                    continue;
                }
            }
            TransferTaskParam.SyncType syncType = row.getSyncType() == null ? TransferTaskParam.SyncType.FOLDER_SYNC : row.getSyncType();
            if (syncType == TransferTaskParam.SyncType.FOLDER_SYNC && !isFolderSyncServer) {
                // Kept until this server is the folder-sync server again.
                continue;
            }
            if (syncType == TransferTaskParam.SyncType.FOLDER_SYNC) {
                PairFolderInfo pair = findPair(pairManager, serverUniqueId, row);
                if (pair == null) {
                    DebugLog.log(TAG + "no pair for " + row.getFilepath() + ", change dropped");
                    QsyncLogDatabaseManager.getInstance().delete(id);
                    continue;
                }
                if (!pair.enabled) {
                    holdForPause(row, server);
                    continue;
                }
            }
            if (!syncStarted) {
                session = SessionManager.getSingletonObject().acquireSession(server, new QBW_CommandResultController());
                setSyncState(session, true, pairManager.getPairFolderCount(serverUniqueId));
                syncStarted = true;
            }
            synchronized (mLock) {
                mInFlight.put(id, row.getFilepath());
                mInFlightKeys.put(id, key);
            }
            SubmitTaskResult result;
            try {
                result = dispatch(server, session, serverUniqueId, syncType, row);
            } catch (Exception e) {
                DebugLog.log(e);
                result = SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
            }
            if (result == SubmitTaskResult.SUBMIT_OK) {
                submitted++;
                continue;
            }
            synchronized (mLock) {
                mInFlight.remove(id);
                mInFlightKeys.remove(id);
            }
            if (result == SubmitTaskResult.SUBMIT_ERR_KEEP_LOG) {
                DebugLog.log(TAG + "change kept for later: " + row.getAction() + " " + row.getFilepath());
                break;
            }
            QsyncLogDatabaseManager.getInstance().delete(id);
            DebugLog.log(TAG + "change dropped (" + result + "): " + row.getAction() + " " + row.getFilepath());
        }
        if (syncStarted) {
            setSyncState(session, false, submitted);
        }
        DebugLog.log(TAG + "round done, rows:" + rows.size() + ", submitted:" + submitted);
    }

    private List<qbox_get_sync_log.Data> readRows(String serverUniqueId) {
        List<qbox_get_sync_log.Data> rows = new ArrayList<>();
        Cursor cursor = QsyncLogDatabaseManager.getInstance().query(serverUniqueId, 0);
        if (cursor == null) {
            return rows;
        }
        try {
            while (cursor.moveToNext()) {
                int syncTypeIndex = cursor.getInt(cursor.getColumnIndexOrThrow("sync_type"));
                TransferTaskParam.SyncType[] types = TransferTaskParam.SyncType.values();
                qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(
                        cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("log_id")),
                        text(cursor, "user"), text(cursor, "old_filepath"), text(cursor, "filepath"),
                        text(cursor, "file_local_path"), text(cursor, "display_path"), text(cursor, "size"), text(cursor, "mtime"),
                        cursor.getInt(cursor.getColumnIndexOrThrow("action")), cursor.getInt(cursor.getColumnIndexOrThrow("isfolder")),
                        text(cursor, "device"),
                        syncTypeIndex >= 0 && syncTypeIndex < types.length ? types[syncTypeIndex] : TransferTaskParam.SyncType.FOLDER_SYNC,
                        text(cursor, "server_uid"));
                data.setServerInfo(text(cursor, "server_uid"), text(cursor, "nas_uid"), text(cursor, "NasUserUid"));
                rows.add(data);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    private static String text(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        String value = index < 0 ? null : cursor.getString(index);
        return value == null ? "" : value;
    }

    private static PairFolderInfo findPair(FolderSyncPairManager pairManager, String serverUniqueId, qbox_get_sync_log.Data row) {
        String path = SyncUtils.isStringNotEmpty(row.getFilepath()) ? row.getFilepath() : row.getOld_filepath();
        if (!SyncUtils.isStringNotEmpty(path)) {
            return null;
        }
        PairFolderInfo best = null;
        for (PairFolderInfo info : pairManager.getPairFolderInfoList(serverUniqueId)) {
            if (isBelow(path, SyncUtils.formatDir(info.remotePath))
                    && (best == null || info.remotePath.length() > best.remotePath.length())) {
                best = info;
            }
        }
        return best;
    }

    /** Moves the row into the pause table until its pair resumes. */
    private void holdForPause(qbox_get_sync_log.Data row, QCL_Server server) {
        ContentValues values = getQsyncLogDBContentValue(row, server);
        if (QsyncLogPauseDatabaseManager.getInstance().insert(values) >= 0) {
            QsyncLogDatabaseManager.getInstance().delete(row.getLogdbId());
        }
    }

    /** Tells the NAS a round of syncing starts (channel: pairs) or is done (number: changes). */
    private void setSyncState(QCL_Session session, boolean start, int count) {
        if (session == null || !SyncUtils.isStringNotEmpty(session.getSid()) || session.getServer() == null) {
            return;
        }
        CgiResult cgiResult = new CgiResult(mContext);
        String port = String.valueOf(session.getPortInt());
        if (start) {
            cgiResult.setSyncStart(session.getServerHost(), port, session.getSid(), count, session.getServer(),
                    HttpRequestUtil.DEFAULT_CONNECT_TIMEOUT, new QBW_CommandResultController());
        } else {
            cgiResult.setSyncDone(session.getServerHost(), port, session.getSid(), count, session.getServer(),
                    HttpRequestUtil.DEFAULT_CONNECT_TIMEOUT, new QBW_CommandResultController());
        }
    }

    /**
     * Hands one row to the request that carries it out.
     */
    private SubmitTaskResult dispatch(QCL_Server server, QCL_Session session, String serverUniqueId, TransferTaskParam.SyncType syncType,
                                      qbox_get_sync_log.Data row) {
        boolean isFolder = row.getIsfolder() == 1;
        String remotePath = isFolder ? SyncUtils.formatDir(row.getFilepath()) : row.getFilepath();
        String oldPath = row.getOld_filepath();
        if (isFolder && SyncUtils.isStringNotEmpty(oldPath)) {
            oldPath = SyncUtils.formatDir(oldPath);
        }
        String localPath = localPathOf(serverUniqueId, syncType, isFolder, remotePath, row.getFileLocalPath());
        String display = row.getDisplayPath() == null ? "" : row.getDisplayPath();
        long id = row.getLogdbId();
        if (!SyncUtils.isStringNotEmpty(remotePath)) {
            return SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
        }
        if (FilterDirManager.getInstance(mContext).isPathInAllFilterList(serverUniqueId, remotePath) == EnumUtil.FilterReason.FILTER_FILE_NAME) {
            // A file the settings' file-name filters name is synced neither way.
            return SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
        }
        SyncFileManager syncFileManager = SyncFileManager.getInstance(mContext);
        switch (row.getAction()) {
            case 122:
            case 123:
                return conflictRename(row.getAction() == 122, server, session, serverUniqueId, syncType, row, isFolder, remotePath, localPath, display);
            case 125:
                return leaveTeamFolder(server, session, serverUniqueId, remotePath);
            case 126:
                return unshareTeamFolder(server, session, remotePath);
            default:
                break;
        }
        if (row.getLog_id() != 0) {
            // A change on the NAS side: carried out on the device.
            switch (row.getAction()) {
                case 8:
                    if (!SyncUtils.isStringNotEmpty(oldPath)) {
                        return SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
                    }
                    return syncFileManager.requestMoveFolderSyncFileAtLocal(server, isFolder, oldPath, remotePath, id, syncType, mTaskListener);
                case 11:
                    if (!SyncUtils.isStringNotEmpty(oldPath)) {
                        return SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
                    }
                    return syncFileManager.requestRenameFolderSyncFileAtLocal(server, isFolder, oldPath, remotePath, id, syncType, mTaskListener);
                case 10: {
                    FileItem item = SyncUtils.genBasicFileItem(true, server, mContext, null, isFolder, remotePath, localPath, display);
                    item.setServerUniqueId(serverUniqueId);
                    if (isFolder) {
                        item.setType(CommonResource.FOLDER_TYPE);
                    }
                    return syncFileManager.requestDeleteFolderSyncFileAtLocal(server, item, id, mTaskListener);
                }
                case 4:
                case 9:
                case 12:
                case 13:
                case 14:
                case 27:
                case 120:
                    if (isFolder) {
                        return syncFileManager.requestMKDirFolderSyncFile(serverUniqueId, true, remotePath, localPath, display, "0",
                                TransferStatusDefineValue.ActionTodo.MKDIR_AT_LOCAL, syncType, id, false, mTaskListener);
                    }
                    return syncFileManager.requestDownloadFolderSyncFile(serverUniqueId, false, remotePath, localPath, display, row.getsize(),
                            TransferStatusDefineValue.ActionTodo.DOWNLOAD, syncType, id, false, mTaskListener);
                default:
                    // Log-ins, shares and other NAS events change no file.
                    return SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
            }
        }
        // A change on the device: carried out on the NAS.
        switch (row.getAction()) {
            case 12:
            case 14:
            case 121:
                if (isFolder) {
                    return syncFileManager.requestUploadFolderSyncFile(serverUniqueId, true, remotePath, localPath, display, 12, syncType,
                            row.getsize(), id, mTaskListener);
                }
                return syncFileManager.requestUploadFolderSyncFile(serverUniqueId, false, FilenameUtils.getFullPath(remotePath), localPath, display,
                        0, syncType, row.getsize(), id, mTaskListener);
            case 10:
            case 124:
                return syncFileManager.requestDeleteFolderSyncFile(serverUniqueId, isFolder, remotePath, localPath, display, syncType,
                        row.getsize(), row.getmtime(), id, false, mTaskListener);
            case 11: {
                String[] oldParts = SyncUtils.getNASPathFormat(oldPath);
                String[] newParts = SyncUtils.getNASPathFormat(remotePath);
                if (oldParts == null || newParts == null) {
                    return SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
                }
                return syncFileManager.requestRenameTask(serverUniqueId, isFolder, oldParts[0], newParts[0], oldParts[1], newParts[1],
                        TransferStatusDefineValue.ActionTodo.RENAME, id, syncType, mTaskListener);
            }
            case 8:
                if (!SyncUtils.isStringNotEmpty(oldPath)) {
                    return SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
                }
                return syncFileManager.requestMoveFolderSyncFile(serverUniqueId, isFolder, oldPath, remotePath, id, syncType, mTaskListener);
            case 4:
            case 120:
                if (isFolder) {
                    return syncFileManager.requestMKDirFolderSyncFile(serverUniqueId, true, remotePath, localPath, display, "0",
                            TransferStatusDefineValue.ActionTodo.MKDIR_AT_LOCAL, syncType, id, false, mTaskListener);
                }
                return syncFileManager.requestDownloadFolderSyncFile(serverUniqueId, false, remotePath, localPath, display, row.getsize(),
                        TransferStatusDefineValue.ActionTodo.DOWNLOAD, syncType, id, false, mTaskListener);
            default:
                return SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
        }
    }

    /**
     * The device path of the row: the one it carries, else through the pair (folder sync) or the
     * server's offline folder (offline browsing).
     */
    private String localPathOf(String serverUniqueId, TransferTaskParam.SyncType syncType, boolean isFolder, String remotePath, String rowLocalPath) {
        if (SyncUtils.isStringNotEmpty(rowLocalPath)) {
            return isFolder ? SyncUtils.formatDir(rowLocalPath) : rowLocalPath;
        }
        if (syncType == TransferTaskParam.SyncType.OFFLINE_BROWSE) {
            String dir = isFolder ? SyncUtils.getParentFolderDir(remotePath) : FilenameUtils.getFullPath(remotePath);
            String name = isFolder ? SyncUtils.getParentFolderName(remotePath) : FilenameUtils.getName(remotePath);
            return SyncUtils.formatPath(isFolder, CommonResource.getDownloadDestFolderPath(mContext, dir, serverUniqueId, true), name);
        }
        return FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(serverUniqueId, remotePath);
    }

    private SubmitTaskResult conflictRename(boolean onNas, QCL_Server server, QCL_Session session, String serverUniqueId,
                                            TransferTaskParam.SyncType syncType, qbox_get_sync_log.Data row, boolean isFolder,
                                            String remotePath, String localPath, String display) {
        if (session == null || !SyncUtils.isStringNotEmpty(session.getSid())) {
            return SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
        }
        FileItem item = SyncUtils.genBasicFileItem(true, server, mContext, null, isFolder, remotePath, localPath, display);
        item.setServerUniqueId(serverUniqueId);
        if (SyncUtils.isStringNotEmpty(row.getsize())) {
            item.setSize(row.getsize());
        }
        if (SyncUtils.isStringNotEmpty(row.getmtime())) {
            item.setTime(row.getmtime());
        }
        SyncFileConflictPolicy policy = SyncFileConflictPolicy.getInstance(mContext);
        return onNas ? policy.requestConflictRenameOnNAS(row.getLogdbId(), item, session, server, syncType, mTaskListener)
                : policy.requestConflictRenameOnLocal(row.getLogdbId(), item, session, server, syncType, mTaskListener);
    }

    /** The user left the team folder on the device (its root was removed): leave it on the NAS. */
    private SubmitTaskResult leaveTeamFolder(QCL_Server server, QCL_Session session, String serverUniqueId, String remotePath) {
        if (session == null || !SyncUtils.isStringNotEmpty(session.getSid())) {
            return SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
        }
        String root = TeamFolderManager.getTeamFolderDir(remotePath);
        String shareId = SyncUtils.formatDirNoEndSeparator(root.substring(Math.min(root.length(), TeamFolderManager.TEAM_FOLDER_PREFIX.length())));
        new CgiResult(mContext).leaveShare(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), "", shareId,
                server, HttpRequestUtil.DEFAULT_CONNECT_TIMEOUT, new QBW_CommandResultController());
        TeamFolderManager.getInstance().removeAcceptTeamFolderPref(mContext, serverUniqueId, true, remotePath);
        return SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
    }

    /** The user removed on the device a folder they shared as a team folder: stop sharing it. */
    private SubmitTaskResult unshareTeamFolder(QCL_Server server, QCL_Session session, String remotePath) {
        if (session == null || !SyncUtils.isStringNotEmpty(session.getSid())) {
            return SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
        }
        new CgiResult(mContext).unshare(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), remotePath,
                server, HttpRequestUtil.DEFAULT_CONNECT_TIMEOUT, new QBW_CommandResultController());
        return SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
    }
}
