/*
 * Keeps per-server sync status for folder pairs and the offline download folder, plus a login
 * session per server, and reports both to two optional UI callbacks. Status queries and session
 * acquisition each run on their own handler thread. startQueryTransferStatusList posts
 * GetTransferStatus messages, which mHandlerCallback turns into database lookups, StatusInfo bit
 * sets and per-folder entries in mPairFolderStatus. connectToNas posts servers that
 * mSessionCallback logs into. Global bits in mGlobalStatus, guarded by mGlobalStatusObj, are ORed
 * into folder statuses computed from the database, and getFinalLinkStatus folds the per-folder
 * entries into one link status. init must be called for transfer events from TransferManager to
 * trigger fresh queries.
 */
package com.zendavel.qsyncpro.transferstatus;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.broadcastreceiver.ConnectivityChangeBroadcastReceiver;
import com.zendavel.qsyncpro.commonType.EnumUtil;
import com.zendavel.qsyncpro.commonType.PairFolderInfo;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;
import com.zendavel.qsyncpro.database.QsyncTransferDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.thread.QCL_EasyHandlerThread;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TransferStatusManager {

    /**
     * Created lazily by getInstance, and the Context of the first call is the one kept.
     */
    private static TransferStatusManager ourInstance;

    private static final int MESSAGE_GET_STATUS = 1;
    private static final int MESSAGE_GET_STATUS_ALL = 2;

    private Context mContext = null;

    private QCL_EasyHandlerThread mEasyHandlerThread;
    private FolderSyncPairManager.UICallback mLinkStatusCallback = null;
    private FolderSyncPairManager.UICallback mPairFolderStatusCallback = null;
    /**
     * Maps the message what code of each pending single-folder query to its server id, so an
     * all-folder query for that server can cancel them; entries leave when the message is handled
     * or cancelled.
     */
    private HashMap<Integer, String> mHandlerWhat = new HashMap<>();
    /**
     * Maps each server id to a map from folder path hashCode to that folder's last computed
     * status; it holds pair folders other than team folders plus one entry for the offline
     * download folder, and getFinalLinkStatus aggregates it.
     */
    private Map<String, Map<Integer, EnumUtil.PAIR_FOLDER_STATUS>> mPairFolderStatus = new HashMap<>();

    /**
     * Last login result per server, saved when onConnectingToNAS finishes with a controller and
     * handed to the link callback.
     */
    private Map<String, QBW_CommandResultController> mLoginNasResultControllerMap = new HashMap<>();
    /**
     * Last session acquired per server; mSessionCallback compares a new sid against it to decide
     * whether the domain list needs updating.
     */
    private Map<String, QCL_Session> mSessionMap = new HashMap<>();
    /**
     * Status bits that apply across servers and folders, ORed into computed folder statuses
     * through StatusInfo.appendGlobalStatus.
     */
    private StatusInfo mGlobalStatus = new StatusInfo();
    /**
     * Lock for mGlobalStatus and for bit reads in StatusInfo.
     */
    private Object mGlobalStatusObj = new Object();
    /**
     * Only the very first status query is sent without delay; later ones wait one second, so
     * requests arriving meanwhile find them pending and are dropped.
     */
    private boolean isFirstQuery = true;

    /**
     * Runs on the status thread for each GetTransferStatus message and recomputes statuses from
     * the transfer database.
     */
    private Handler.Callback mHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The message is being handled, so its what code no longer marks a pending
            // single-folder query.
            mHandlerWhat.remove(msg.what);
            GetTransferStatus data = (GetTransferStatus) msg.obj;
            if (data == null) {
                return true;
            }

            SyncUtils.BreakFlag cancel = new SyncUtils.BreakFlag();
            Context ctx = data.context;
            String serverUniqueId = data.serverUniqueId;
            String rootFolderPath = data.remoteRootDir;
            FolderSyncPairManager.UICallback uiCallback = data.uiCallback;
            if (cancel.isBreakFlag()) {
                return true;
            }
            QsyncTransferDatabaseManager qsyncTransferDatabaseManager = QsyncTransferDatabaseManager.getInstance();

            // A non-null path refreshes just that pair and updates its single entry in the
            // existing map; a null path rebuilds the whole map for the server.
            if (rootFolderPath != null) {
                boolean isSharedFolder = SyncUtils.isQsyncFolder(rootFolderPath);
                FolderSyncPairManager folderSyncPairManager = FolderSyncPairManager.getInstance(ctx);
                PairFolderInfo pairFolderInfo = folderSyncPairManager.getPairFolderInfo(serverUniqueId, rootFolderPath);

                // A path that matches no pair ends the query without touching the map or the link
                // icon.
                if (pairFolderInfo == null) {
                    return true;
                }
                // Disabled pairs skip the database and show ERROR_PAUSED or PAUSE alone; no global
                // bits are added to them.
                if (!pairFolderInfo.enabled) {
                    StatusInfo info = new StatusInfo();
                    if (pairFolderInfo.isErrorPaused()) {
                        info.addGroupStatus(EnumUtil.PAIR_FOLDER_STATUS.ERROR_PAUSED);
                    } else {
                        info.addGroupStatus(EnumUtil.PAIR_FOLDER_STATUS.PAUSE);
                    }
                    updatePairFolderInfoGroupStatus(serverUniqueId, pairFolderInfo, uiCallback, info);
                } else {
                    long start = System.nanoTime();
                    // Distinct raw task status codes for this folder; setPairFolderStatus turns
                    // each one into a bit.
                    List<Integer> statusList = qsyncTransferDatabaseManager.getDistinctTaskStatus(serverUniqueId, isSharedFolder, rootFolderPath);
                    long end = System.nanoTime();
                    long diff = end - start;
                    DebugLog.log("181109 - diffTime:" + diff + ", path:" + rootFolderPath);
                    // No task rows at all is treated as the single status code 2, so the folder
                    // still gets a group status.
                    if (statusList.size() == 0) {
                        statusList.add(2);
                    }

                    // The access-denied bit is global, so it reflects whichever pair was checked
                    // last, and it is set before setPairFolderStatus ORs the global bits in.
                    if (pairFolderInfo.isPermissionDeny()) {
                        mGlobalStatus.addGroupStatus(EnumUtil.PAIR_FOLDER_STATUS.ERROR_ACCESS_DENY);
                    } else {
                        mGlobalStatus.removeGroupStatus(EnumUtil.PAIR_FOLDER_STATUS.ERROR_ACCESS_DENY);
                    }
                    setPairFolderStatus(serverUniqueId, pairFolderInfo, statusList, uiCallback);
                }

                // Update pair folder status.
                final int folderpathHashCode = pairFolderInfo.remotePath.hashCode();

                // Created on demand when no all-folder query has filled this server yet.
                Map<Integer, EnumUtil.PAIR_FOLDER_STATUS> status = mPairFolderStatus.get(serverUniqueId);
                if (status == null) {
                    status = new HashMap<>();
                    mPairFolderStatus.put(serverUniqueId, status);
                }
                status.put(folderpathHashCode, pairFolderInfo.getStatus());

                // The link icon is recomputed from the whole map after every refresh.
                if (mLinkStatusCallback != null) {
                    showLinkStatusIcon(serverUniqueId);
                }
            } else {
                FolderSyncPairManager folderSyncPairManager = FolderSyncPairManager.getInstance(ctx);
                ArrayList<PairFolderInfo> pairFolderInfoList = folderSyncPairManager.getPairFolderInfoList(serverUniqueId);
                // With no pairs, the server's map holds only the offline download folder entry.
                if (pairFolderInfoList == null || pairFolderInfoList.size() == 0) {
                    Map<Integer, EnumUtil.PAIR_FOLDER_STATUS> status = new HashMap<>();
                    getOfflineFolderStatus(serverUniqueId,  qsyncTransferDatabaseManager, status);
                    mPairFolderStatus.put(serverUniqueId, status);
                    if (mLinkStatusCallback != null) {
                        showLinkStatusIcon(serverUniqueId);
                    }
                    return true;
                }

                // A new map replaces the old one wholesale, so removed pairs drop out of the link
                // status.
                Map<Integer, EnumUtil.PAIR_FOLDER_STATUS> status = new HashMap<>();
                for (PairFolderInfo info : pairFolderInfoList) {
                    // Team folders get no status and are not put in the map.
                    if (info.isTeamFolder) {
                        continue;
                    }

                    // isQsyncFolder's result selects the lookup variant passed to
                    // getDistinctTaskStatus for this path.
                    boolean isSharedFolder = SyncUtils.isQsyncFolder(info.remotePath);

                    if (!info.enabled) {
                        StatusInfo pairStatusInfo = new StatusInfo();
                        if (info.isErrorPaused()) {
                            pairStatusInfo.addGroupStatus(EnumUtil.PAIR_FOLDER_STATUS.ERROR_PAUSED);
                        } else {
                            pairStatusInfo.addGroupStatus(EnumUtil.PAIR_FOLDER_STATUS.PAUSE);
                        }
                        updatePairFolderInfoGroupStatus(serverUniqueId, info, uiCallback, pairStatusInfo);
                    } else {
                        long start = System.nanoTime();
                        List<Integer> statusList = qsyncTransferDatabaseManager.getDistinctTaskStatus(serverUniqueId, isSharedFolder, info.remotePath);
                        long end = System.nanoTime();
                        long diff = end - start;
                        DebugLog.log("181109 - diffTime:" + diff + ", path:" + info.remotePath);

                        if (statusList.size() == 0) {
                            statusList.add(2);
                        }

                        if (info.isPermissionDeny()) {
                            mGlobalStatus.addGroupStatus(EnumUtil.PAIR_FOLDER_STATUS.ERROR_ACCESS_DENY);
                        } else {
                            mGlobalStatus.removeGroupStatus(EnumUtil.PAIR_FOLDER_STATUS.ERROR_ACCESS_DENY);
                        }
                        setPairFolderStatus(serverUniqueId, info, statusList, uiCallback);
                    }

                    // Update pair folder status.
                    status.put(info.remotePath.hashCode(), info.getStatus());
                }

                // The offline download folder entry is added after the pair loop.
                getOfflineFolderStatus(serverUniqueId,  qsyncTransferDatabaseManager, status);
                mPairFolderStatus.put(serverUniqueId, status);

                if (mLinkStatusCallback != null) {
                    showLinkStatusIcon(serverUniqueId);
                }
            }


            return true;
        }
    };

    /**
     * Runs on the session thread and ensures a session for the server in msg.obj; arg2 equal to 1
     * forces verification, and a null server ends at once.
     */
    private Handler.Callback mSessionCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            QCL_Server server = (QCL_Server) msg.obj;
            if (server == null)
                return true;

            QBW_CommandResultController controller;
            QCL_Session session;
            String serverUniqueId;

            boolean force = msg.arg2 == 1;
            serverUniqueId = server.getUniqueID();
            controller = new QBW_CommandResultController();
            session = mSessionMap.get(serverUniqueId);

            try {
                // There are three cases: an existing valid session, an invalid one, and none. Only
                // the first shows CONNECTING solely when connectivity changed; the other two
                // always do.
                if (session != null) {
                    if (session.isValid()) { // valid session
                        if (ConnectivityChangeBroadcastReceiver.isConnectionChanged())
                            onConnectingToNAS(true, serverUniqueId, null); // connection change event
                        if (ConnectivityChangeBroadcastReceiver.isConnection()) { // check connected or disconnected
                            QCL_Session resultSession;
                            if (force)
                                resultSession = SessionManager.getSingletonObject().acquireSessionForceVerify(server, controller);
                            else
                                resultSession = SessionManager.getSingletonObject().acquireSession(server, controller);
                            // For a valid session the domain list is updated only when the sid
                            // changed; the other two cases update it for any non-empty sid.
                            if (!TextUtils.isEmpty(resultSession.getSid())) {
                                if (!resultSession.getSid().equals(session.getSid()))
                                    CommonResource.updateDomainList("@TransferStatusManager1", serverUniqueId, resultSession); //connect to server by new sid
                            }
                            // The acquired session replaces the cached one even when its sid is
                            // empty.
                            mSessionMap.put(serverUniqueId, resultSession);
                        } else // disconnected
                            return true;
                    } else { // invalid session
                        onConnectingToNAS(true, serverUniqueId, null);
                        if (ConnectivityChangeBroadcastReceiver.isConnection()) { // check connected or disconnected
                            QCL_Session resultSession;
                            if (force)
                                resultSession = SessionManager.getSingletonObject().acquireSessionForceVerify(server, controller);
                            else
                                resultSession = SessionManager.getSingletonObject().acquireSession(server, controller);
                            if (!TextUtils.isEmpty(resultSession.getSid()))
                                CommonResource.updateDomainList("@TransferStatusManager2", serverUniqueId, resultSession); //connect to server by new sid
                            mSessionMap.put(serverUniqueId, resultSession);
                        } else // disconnected
                            return true;
                    }
                } else {
                    onConnectingToNAS(true, serverUniqueId, null);
                    if (ConnectivityChangeBroadcastReceiver.isConnection()) { // check connected or disconnected
                        QCL_Session resultSession;
                        if (force)
                            resultSession = SessionManager.getSingletonObject().acquireSessionForceVerify(server, controller);
                        else
                            resultSession = SessionManager.getSingletonObject().acquireSession(server, controller);
                        if (!TextUtils.isEmpty(resultSession.getSid()))
                            CommonResource.updateDomainList("@TransferStatusManager3", serverUniqueId, resultSession); //connect to server by new sid
                        mSessionMap.put(serverUniqueId, resultSession);
                    } else // disconnected
                        return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, including the early returns when disconnected and any
                // exception, so the attempt's result always reaches onConnectingToNAS(false) with
                // this controller.
                onConnectingToNAS(false, serverUniqueId, controller);
            }

            return true;
        }
    };

    /**
     * Only item start and status changes trigger work; both re-query the affected root folder once
     * for each registered callback.
     */
    private OnTransferStatusListener mTransferStatusListener = new OnTransferStatusListener() {

        @Override
        public void onTransferStatus(TransferStatusDefineValue.TypeCode type, int remaining, int success, int error, int reason, float speed) {

        }

        @Override
        public void onItemInserted(TransferStatusDefineValue.TypeCode type) {

        }

        @Override
        public void onItemStart(TransferStatusDefineValue.TypeCode type, FileItem task) {
            // A start is handled as a status change with status 0.
            onItemStatusChanged(type, task, 0);
        }

        @Override
        public void onItemStatusChanged(TransferStatusDefineValue.TypeCode type, FileItem task, int status) {
            try {
                String serverUniqueId = task.getServerUniqueId();
                String remoteRootDir = task.getRemotePath();
                // getDid carries the sync type as an ordinal string. Folder-sync tasks are mapped
                // to the pair that contains their path, and that pair's remote path becomes the
                // query root.
                if (task.getDid().equals(String.valueOf(TransferTaskParam.SyncType.FOLDER_SYNC.ordinal()))) {
                    FolderSyncPairManager folderSyncPairManager = FolderSyncPairManager.getInstance(null);
                    PairFolderInfo pairFolderInfo = folderSyncPairManager.searchPairFolderInfo(serverUniqueId, remoteRootDir);
                    // Tasks outside any pair are ignored.
                    if (pairFolderInfo == null) {
                        return;
                    }
                    if (mPairFolderStatusCallback != null) {
                        startQueryTransferStatusList(mContext, serverUniqueId, pairFolderInfo.remotePath, mPairFolderStatusCallback);
                    }
                    if (mLinkStatusCallback != null) {
                        startQueryTransferStatusList(mContext, serverUniqueId, pairFolderInfo.remotePath, mLinkStatusCallback);
                    }
                    return;
                }
                // Offline-browse tasks are queried by their target path; any other type does
                // nothing.
                if (task.getDid().equals(String.valueOf(TransferTaskParam.SyncType.OFFLINE_BROWSE.ordinal()))) {
                    String targetRootDir = task.getTargetPath();
                    if (mPairFolderStatusCallback != null) {
                        startQueryTransferStatusList(mContext, serverUniqueId, targetRootDir, mPairFolderStatusCallback);
                    }
                    if (mLinkStatusCallback != null) {
                        startQueryTransferStatusList(mContext, serverUniqueId, targetRootDir, mLinkStatusCallback);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean onItemProgressChanged(TransferStatusDefineValue.TypeCode type, FileItem task, String fileName, int percent, float speed, long offset, long totalSize) {
            return false;
        }
    };

    /**
     * A bit set of PAIR_FOLDER_STATUS values, where bit n is set when the status with ordinal n is
     * present.
     */
    private class StatusInfo {
        int groupStatus = 0;

        public void addGroupStatus(EnumUtil.PAIR_FOLDER_STATUS status) {
            // For example, ordinal 3 gives bit value 8, so groupStatus 1 becomes 9.
            groupStatus = groupStatus | (1 << status.ordinal());
        }

        public void removeGroupStatus(EnumUtil.PAIR_FOLDER_STATUS status) {
            groupStatus = groupStatus & (~(1 << status.ordinal()));
        }

        /**
         * Merges the current global bits into this set, copying them under the global lock.
         */
        public void appendGlobalStatus() {
            synchronized (mGlobalStatusObj) {
                groupStatus = groupStatus | mGlobalStatus.groupStatus;
            }
        }

        /**
         * Returns the status with the lowest set ordinal. With groupStatus 40 (bits 3 and 5), the
         * status of ordinal 3 is returned. Bits at or above MAX_VALUE's ordinal are not checked,
         * and an empty set gives UNKNOWN.
         */
        public EnumUtil.PAIR_FOLDER_STATUS getPriorityStatus() {
            synchronized (mGlobalStatusObj) {
                try {
                    for (int i = 0; i < EnumUtil.PAIR_FOLDER_STATUS.MAX_VALUE.ordinal(); i++) {
                        if (((groupStatus >> i) & 0x1) == 1) {
                            return EnumUtil.PAIR_FOLDER_STATUS.values()[i];
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return EnumUtil.PAIR_FOLDER_STATUS.UNKNOWN;
        }

        public int getGroupStatus() {
            return groupStatus;
        }

        public boolean isInGroupStatus(EnumUtil.PAIR_FOLDER_STATUS status) {
            synchronized (mGlobalStatusObj) {
                return (groupStatus & (1 << status.ordinal())) > 0;
            }
        }

        public void setGroupStatus(int status){
            this.groupStatus=status;
        }
    }

    /**
     * Message payload for one status query; a null remoteRootDir means all pairs of the server.
     */
    private class GetTransferStatus {
        SyncUtils.BreakFlag mCancel = new SyncUtils.BreakFlag();
        private Context context;
        private String serverUniqueId;
        private String remoteRootDir;
        private FolderSyncPairManager.UICallback uiCallback;

        public GetTransferStatus(Context context, String serverUniqueId, String remotePath, FolderSyncPairManager.UICallback uiCallback) {
            this.context = context;
            this.serverUniqueId = serverUniqueId;
            this.remoteRootDir = remotePath;
            this.uiCallback = uiCallback;
        }
    }

    private QCL_EasyHandlerThread mAcquireSessionThread;

    /**
     * Status queries and session acquisition run on separate handler threads, each driven by its
     * own callback.
     */
    private TransferStatusManager(Context context) {
        mContext = context;

        mEasyHandlerThread = new QCL_EasyHandlerThread("TransferStatusManager.HandlerThread", 5, 60000, mHandlerCallback);
        mAcquireSessionThread = new QCL_EasyHandlerThread("TransferStatusManager.AcquireSessionThread", 5, 180000, mSessionCallback);
    }

    /**
     * Lazy singleton; calls after the first ignore their context argument.
     */
    public static TransferStatusManager getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new TransferStatusManager(context);
        }
        return ourInstance;
    }

    /**
     * Registers the transfer listener; without it, status is refreshed only by explicit calls.
     */
    public final void init() {
        startUpdateProgress();
    }

    /**
     * Computed fresh on the calling thread from the cached per-folder map and global bits, which
     * also reads the pair and offline counts.
     */
    public EnumUtil.PAIR_FOLDER_STATUS getBufferedLinkStatus(String serverUniqueId) {
        return getFinalLinkStatus(serverUniqueId);
    }

    /**
     * Null until a login attempt for the server has finished with a controller.
     */
    public QBW_CommandResultController getBufferedLoginErrorCode(String serverUniqueId) {
        return mLoginNasResultControllerMap.get(serverUniqueId);
    }

    public QCL_Session getBufferedSession(String serverUniqueId) {
        return mSessionMap.get(serverUniqueId);
    }

    /**
     * With the cached session gone, the next session request treats the server as having none and
     * marks it CONNECTING.
     */
    public void removeBufferedSession(String serverUniqueId) {
        if (serverUniqueId == null)
            return;
        mSessionMap.remove(serverUniqueId);
    }

    private void showLinkStatusIcon(String serverUniqueId) {
        EnumUtil.PAIR_FOLDER_STATUS linkStatus = getFinalLinkStatus(serverUniqueId);

        if (mLinkStatusCallback != null) {
            mLinkStatusCallback.onUpdateUILinkStatus(serverUniqueId, linkStatus, mLoginNasResultControllerMap.get(serverUniqueId));
        }
    }

    /**
     * Acts only when the link shows DISCONNECT while the given login succeeded (error code 0) and
     * the network is up. It then drops the global DISCONNECT bit and re-queries all pairs, so the
     * folder entries are recomputed without it.
     */
    void verifyNetworkConnectionAndLinkStatus(Context context, String serverUniqueId, QBW_CommandResultController controller){
        EnumUtil.PAIR_FOLDER_STATUS linkStatus = getFinalLinkStatus(serverUniqueId);
        boolean isAvailableState = linkStatus == EnumUtil.PAIR_FOLDER_STATUS.DISCONNECT && controller.getErrorCode() == 0;

        if (isAvailableState && QCL_NetworkCheck.networkIsAvailable(context)){
            // Clear the stale disconnect state and refresh the status for the UI.
            mGlobalStatus.removeGroupStatus(EnumUtil.PAIR_FOLDER_STATUS.DISCONNECT);
            if (mPairFolderStatusCallback != null) {
                startQueryTransferStatusList(mContext, serverUniqueId, null, mPairFolderStatusCallback);
            }
            if (mLinkStatusCallback != null) {
                mLinkStatusCallback.onUpdateUiRemoteServerConnect(controller);
                startQueryTransferStatusList(mContext, serverUniqueId, null, mLinkStatusCallback);
            }
        }
    }

    /**
     * With no map for the server yet, the result is INFO merged with the global bits and picked by
     * lowest ordinal; otherwise each status in the map is counted and a fixed order decides.
     */
    private EnumUtil.PAIR_FOLDER_STATUS getFinalLinkStatus(String serverUniqueId) {
        Map<Integer, EnumUtil.PAIR_FOLDER_STATUS> status = mPairFolderStatus.get(serverUniqueId);
        if (status == null) {
            StatusInfo tempStatus = new StatusInfo();
            tempStatus.addGroupStatus(EnumUtil.PAIR_FOLDER_STATUS.INFO);
            tempStatus.appendGlobalStatus();

            EnumUtil.PAIR_FOLDER_STATUS finalLinkStatus = tempStatus.getPriorityStatus();
            DebugLog.log("finalLinkStatus@1:" + finalLinkStatus);
            return finalLinkStatus;
        } else {
            // Counts per status ordinal; for example, two SYNCED folders and one ERROR folder put
            // 2 and 1 in those slots.
            int [] statusList = new int[EnumUtil.PAIR_FOLDER_STATUS.values().length];
            Collection<EnumUtil.PAIR_FOLDER_STATUS> tempList = status.values();
            for (EnumUtil.PAIR_FOLDER_STATUS s : tempList) {
                statusList[s.ordinal()]++;
            }

            FolderSyncPairManager folderSyncPairManager = FolderSyncPairManager.getInstance(mContext);
            int pairNum = folderSyncPairManager.getPairFolderCount(serverUniqueId);

            EnumUtil.PAIR_FOLDER_STATUS finalLinkStatus = EnumUtil.PAIR_FOLDER_STATUS.INFO;
            // All pairs paused is checked first. After that the chain runs top down, so one
            // DISCONNECT folder outranks any number of SYNCING ones, and INFO remains when nothing
            // matches.
            if (isLinkStatusPause(pairNum, statusList, serverUniqueId)) {
                finalLinkStatus = EnumUtil.PAIR_FOLDER_STATUS.PAUSE;
            } else if (statusList[EnumUtil.PAIR_FOLDER_STATUS.DISCONNECT.ordinal()] > 0) {
                finalLinkStatus = EnumUtil.PAIR_FOLDER_STATUS.DISCONNECT;
            } else if (statusList[EnumUtil.PAIR_FOLDER_STATUS.CONNECTING.ordinal()] > 0) {
                finalLinkStatus = EnumUtil.PAIR_FOLDER_STATUS.CONNECTING;
            } else if (statusList[EnumUtil.PAIR_FOLDER_STATUS.SYNCING.ordinal()] > 0) {
                finalLinkStatus = EnumUtil.PAIR_FOLDER_STATUS.SYNCING;
            } else if (statusList[EnumUtil.PAIR_FOLDER_STATUS.WARING.ordinal()] > 0) {
                finalLinkStatus = EnumUtil.PAIR_FOLDER_STATUS.WARING;
            } else if (statusList[EnumUtil.PAIR_FOLDER_STATUS.ERROR_GLOBAL.ordinal()] > 0) {
                finalLinkStatus = EnumUtil.PAIR_FOLDER_STATUS.ERROR_GLOBAL;
            } else if (statusList[EnumUtil.PAIR_FOLDER_STATUS.ERROR_PAUSED.ordinal()] > 0) {
                finalLinkStatus = EnumUtil.PAIR_FOLDER_STATUS.ERROR_PAUSED;
            } else if (statusList[EnumUtil.PAIR_FOLDER_STATUS.ERROR_ACCESS_DENY.ordinal()] > 0) {
                finalLinkStatus = EnumUtil.PAIR_FOLDER_STATUS.ERROR_ACCESS_DENY;
            } else if (statusList[EnumUtil.PAIR_FOLDER_STATUS.ERROR_MANUALLY_BUT_SHOW_SYNCED.ordinal()] > 0) {
                finalLinkStatus = EnumUtil.PAIR_FOLDER_STATUS.ERROR_MANUALLY_BUT_SHOW_SYNCED;
            } else if (statusList[EnumUtil.PAIR_FOLDER_STATUS.ERROR.ordinal()] > 0) {
                finalLinkStatus = EnumUtil.PAIR_FOLDER_STATUS.ERROR;
            } else if (statusList[EnumUtil.PAIR_FOLDER_STATUS.SYNCED.ordinal()] > 0) {
                finalLinkStatus = EnumUtil.PAIR_FOLDER_STATUS.SYNCED;
            }

            DebugLog.log("finalLinkStatus@2:" + finalLinkStatus);
            return finalLinkStatus;
        }
    }

    private boolean isLinkStatusPause(int folderSyncNrOfPairs, int[] statusList, String serverUniqueId) {
        // Any offline files keep the link from showing as paused.
        long offlineCount = OfflineFileInfoDatabaseManager.getInstance().getOfflineCount(serverUniqueId);
        if (offlineCount > 0) {
            return false;
        }

        // Zero pairs never counts as paused, which keeps a zero pause count from matching.
        if (folderSyncNrOfPairs <= 0) {
            return false;
        }
        // Example: three pairs with two PAUSE and one ERROR_PAUSED give 3, equal to the pair
        // count, so the link shows PAUSE; one SYNCED among them would give 2 and fail.
        int pauseStatusCount = statusList[EnumUtil.PAIR_FOLDER_STATUS.PAUSE.ordinal()] +
                statusList[EnumUtil.PAIR_FOLDER_STATUS.ERROR_PAUSED.ordinal()];

        return (pauseStatusCount == folderSyncNrOfPairs);
    }


    /**
     * Computes the offline download folder's status and stores it in the given map under the
     * hashCode of that folder's path.
     */
    private void getOfflineFolderStatus(String serverUniqueId, QsyncTransferDatabaseManager qsyncTransferDatabaseManager, Map<Integer, EnumUtil.PAIR_FOLDER_STATUS> status) {
        String destPath = CommonResource.getDownloadDestFolderPath(mContext, "", serverUniqueId, true);

        List<Integer> statusList = qsyncTransferDatabaseManager.getDistinctTaskStatusOffline(serverUniqueId, destPath);
        synchronized (mGlobalStatusObj) {
            StatusInfo tempStatus = new StatusInfo();
            // With no offline tasks only the global bits remain, and with none of those either,
            // the status is UNKNOWN.
            for (Integer st : statusList) {
                EnumUtil.PAIR_FOLDER_STATUS s = FileListDefineValue.getStatusGroup(st);
                tempStatus.addGroupStatus(s);
            }
            tempStatus.appendGlobalStatus();
            EnumUtil.PAIR_FOLDER_STATUS itemStatus = tempStatus.getPriorityStatus();

            int destPathHashCode = destPath.hashCode();
            status.put(destPathHashCode, itemStatus);
        }
    }

    /**
     * Prefers the pair-folder callback, then the link callback; with neither, the query still runs
     * and updates the map, just without a per-pair UI call.
     */
    public final void startQueryTransferStatusList(Context context, String serverUniqueId, String remoteRootDir) {
        FolderSyncPairManager.UICallback uiCallback;
        uiCallback = (mPairFolderStatusCallback != null) ? mPairFolderStatusCallback : ((mLinkStatusCallback != null) ? mLinkStatusCallback : null);
        startQueryTransferStatusList(context, serverUniqueId, remoteRootDir, uiCallback);
    }

    /**
     * Coalesces status queries on the status thread; a null remoteRootDir asks for every pair of
     * the server.
     */
    public final void startQueryTransferStatusList(Context context, String serverUniqueId, String remoteRootDir,
                                                   FolderSyncPairManager.UICallback uiCallback) {
        try {
            Handler handler = mEasyHandlerThread.useHandler();
            String key = "1" + serverUniqueId + remoteRootDir;
            // Per-folder queries use a hash of the server id and path as their what code so
            // duplicates can be found, while all-folder queries share MESSAGE_GET_STATUS_ALL.
            int what = remoteRootDir == null ? MESSAGE_GET_STATUS_ALL : key.hashCode();
            // While any all-folder query is pending, every new request is dropped, whatever its
            // server.
            if (handler.hasMessages(MESSAGE_GET_STATUS_ALL))
                return;

            // An all-folder query makes this server's pending single-folder queries redundant, so
            // they leave both the queue and mHandlerWhat; a single-folder query already queued
            // with the same code is dropped instead.
            if (remoteRootDir == null) {
                List<Integer> removeList = new ArrayList<>();
                synchronized (mHandlerWhat) {
                    for (Integer w : mHandlerWhat.keySet()) {
                        if (mHandlerWhat.get(w) != null && mHandlerWhat.get(w).equals(serverUniqueId))
                            removeList.add(w);
                    }
                    if (removeList.size() > 0) {
                        for (Integer w : removeList) {
                            handler.removeMessages(w);
                            mHandlerWhat.remove(w);
                        }
                    }
                }
            } else if (handler.hasMessages(what))
                return;
            if (remoteRootDir == null) {
                what = MESSAGE_GET_STATUS_ALL;
            } else {
                synchronized (mHandlerWhat) {
                    // Recorded so that a later all-folder query can find and cancel it.
                    mHandlerWhat.put(what, serverUniqueId);
                }
            }

            Message msg = handler.obtainMessage(what, 0, 0, new GetTransferStatus(context, serverUniqueId, remoteRootDir, uiCallback));
            // Example: two status events for the same folder within one second post a single
            // message, because the second finds the first pending and returns.
            if (isFirstQuery) {
                handler.sendMessage(msg);
                isFirstQuery = false;
            } else {
                handler.sendMessageDelayed(msg, 1 * 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns raw database codes into group bits via FileListDefineValue.getStatusGroup, adds the
     * global bits and applies the result; null input does nothing.
     */
    private void setPairFolderStatus(String serverUniqueId, PairFolderInfo pairFolderInfo,
                                     List<Integer> statusList, FolderSyncPairManager.UICallback uiCallback) {
        if (pairFolderInfo == null || statusList == null) {
            return;
        }

        StatusInfo tempStatus = new StatusInfo();
        for (Integer s : statusList) {
            EnumUtil.PAIR_FOLDER_STATUS status = FileListDefineValue.getStatusGroup(s);
            tempStatus.addGroupStatus(status);
        }
        tempStatus.appendGlobalStatus();
        updatePairFolderInfoGroupStatus(serverUniqueId, pairFolderInfo, uiCallback, tempStatus);
    }

    /**
     * Writes the bit set and its lowest-ordinal status into the PairFolderInfo object itself,
     * which is where the handler then reads getStatus from, and notifies the callback.
     */
    private void updatePairFolderInfoGroupStatus(String serverUniqueId, PairFolderInfo pairFolderInfo, FolderSyncPairManager.UICallback uiCallback, StatusInfo tempStatus) {
        int groupStatus;
        synchronized (mGlobalStatusObj) {
            groupStatus = tempStatus.getGroupStatus();
        }
        // A negative value, which arises only with bit 31 set, leaves the pair unchanged.
        if (groupStatus >= 0) {
            pairFolderInfo.setGroupStatus(groupStatus);
            EnumUtil.PAIR_FOLDER_STATUS status = tempStatus.getPriorityStatus();
            pairFolderInfo.setStatus(status);
            if (uiCallback != null) {
                uiCallback.onUpdateUI(serverUniqueId, pairFolderInfo);
            }
        }
    }

    /**
     * One slot per callback kind; unregistering clears the slot whatever callback is passed.
     */
    public void setLinkStatusUICallback(FolderSyncPairManager.UICallback uiCallback, boolean isRegister) {
        mLinkStatusCallback = isRegister ? uiCallback : null;
    }

    public void setPairFolderStatusUICallback(FolderSyncPairManager.UICallback uiCallback, boolean isRegister) {
        mPairFolderStatusCallback = isRegister ? uiCallback : null;
    }

    private void startUpdateProgress() {
        TransferManager.getInstance().setOnTransferStatusListener(mTransferStatusListener, true);
    }

    /**
     * Removes the listener that init registered.
     */
    private void stopUpdateProgress() {
        TransferManager.getInstance().setOnTransferStatusListener(mTransferStatusListener, false);
    }
    /**
     * Notify Global Status when network change.
     * @param isConnect - true(connect), false(disconnect).
     */
    public void onNetworkChanged(boolean isConnect) {
        // Only DISCONNECT is toggled; other global bits keep their state.
        synchronized (mGlobalStatusObj) {
            if (isConnect) {
                mGlobalStatus.removeGroupStatus(EnumUtil.PAIR_FOLDER_STATUS.DISCONNECT);
            } else {
                mGlobalStatus.addGroupStatus(EnumUtil.PAIR_FOLDER_STATUS.DISCONNECT);
            }
        }
        if (mPairFolderStatusCallback != null) {
            // The callback's getServerUniqueId picks which server gets the all-folder refresh.
            String rootFolderPath = mPairFolderStatusCallback.getServerUniqueId();
            startQueryTransferStatusList(mContext, rootFolderPath, null, mPairFolderStatusCallback);
        }
        if (mLinkStatusCallback != null) {
            String rootFolderPath = mLinkStatusCallback.getServerUniqueId();
            startQueryTransferStatusList(mContext, rootFolderPath, null, mLinkStatusCallback);
        }
    }

    /**
     * Updates global bits for a login attempt. With connectivity, connecting=true marks
     * CONNECTING, and connecting=false ends it and sets or clears ERROR_GLOBAL from the
     * controller; without connectivity it marks DISCONNECT. Both callbacks then get an all-folder
     * refresh for the server.
     */
    private void onConnectingToNAS(boolean connecting, String serverUniqueId, QBW_CommandResultController controller){
        synchronized (mGlobalStatusObj) {
            // Without connectivity only DISCONNECT is set, so a CONNECTING bit set earlier stays
            // until a later call made with connectivity.
            if (ConnectivityChangeBroadcastReceiver.isConnection()) {
                if (connecting) {
                    mGlobalStatus.removeGroupStatus(EnumUtil.PAIR_FOLDER_STATUS.DISCONNECT);
                    mGlobalStatus.addGroupStatus(EnumUtil.PAIR_FOLDER_STATUS.CONNECTING);
                } else {
                    mGlobalStatus.removeGroupStatus(EnumUtil.PAIR_FOLDER_STATUS.CONNECTING);
                    if (controller != null){
                        // Saved before the result check, so getBufferedLoginErrorCode reports
                        // failures too.
                        mLoginNasResultControllerMap.put(serverUniqueId, controller);
                        // Success clears the global error and disconnect bits only if the network
                        // is available; a null controller, a non-zero code or no network each set
                        // ERROR_GLOBAL.
                        if (controller.getErrorCode() == 0) {
                            if (QCL_NetworkCheck.networkIsAvailable(mContext)) {
                                mGlobalStatus.removeGroupStatus(EnumUtil.PAIR_FOLDER_STATUS.ERROR_GLOBAL);
                                mGlobalStatus.removeGroupStatus(EnumUtil.PAIR_FOLDER_STATUS.DISCONNECT);
                            } else
                                mGlobalStatus.addGroupStatus(EnumUtil.PAIR_FOLDER_STATUS.ERROR_GLOBAL);
                        } else
                            mGlobalStatus.addGroupStatus(EnumUtil.PAIR_FOLDER_STATUS.ERROR_GLOBAL);
                    } else
                        mGlobalStatus.addGroupStatus(EnumUtil.PAIR_FOLDER_STATUS.ERROR_GLOBAL);
                }
            } else {
                mGlobalStatus.addGroupStatus(EnumUtil.PAIR_FOLDER_STATUS.DISCONNECT);
            }
        }
        if (mPairFolderStatusCallback != null) {
            startQueryTransferStatusList(mContext, serverUniqueId, null, mPairFolderStatusCallback);
        }
        if (mLinkStatusCallback != null) {
            // The controller is null on the connecting=true calls.
            mLinkStatusCallback.onUpdateUiRemoteServerConnect(controller);
            startQueryTransferStatusList(mContext, serverUniqueId, null, mLinkStatusCallback);
        }
    }

    /**
     * Looks up the stored server by id, with force off; a missing server ends at the null check in
     * the overload.
     */
    public void connectToNas(String serverUniqueId, boolean hasUI) {
        QBW_ServerController servCtrl = new QBW_ServerController(mContext);
        QCL_Server server = servCtrl.getServer(serverUniqueId);
        connectToNas(server, hasUI, false);
    }

    public void connectToNas(QCL_Server server, boolean hasUI, boolean force) {
        if (server == null)
            return;
        Handler handler = mAcquireSessionThread.useHandler();
        // At most one session request is queued, with hasUI in arg1 and force in arg2; while one
        // waits, a connectivity change only shows CONNECTING right away.
        if (!handler.hasMessages(0))
            handler.sendMessage(handler.obtainMessage(0, hasUI ? 1 : 0, force ? 1 : 0, server));
        else if (ConnectivityChangeBroadcastReceiver.isConnectionChanged())
            onConnectingToNAS(true, server.getUniqueID(), null);
    }
}
