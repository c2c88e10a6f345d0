/*
 * Keeps an in-memory queue of transfer tasks for one transfer type, mirrors each task's state into
 * the transfer-status table, and runs at most one task or one upload batch at a time. onInit must
 * run first: it creates the single-thread executor that runs the transfers and the HandlerThread
 * whose handler re-runs scheduleNext after network waits and retry delays, then reloads unfinished
 * rows. scheduleNext picks the first runnable task in list order, applies the network, charging
 * and size rules, and hands the task or batch to the executor. update receives the end of each
 * run, records the outcome through finishTask or onBatchDone, and schedules again. mLock guards
 * the task list, the retry maps, the batch list and the running markers, while listener calls,
 * database writes and cancels happen outside it.
 */
package com.zendavel.qsyncpro.transferstatus;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.common.component.SummaryInfo;
import com.zendavel.qsyncpro.common.util.ItemProcessListenerInterface;
import com.zendavel.qsyncpro.database.QsyncTransferDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncManager;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue.TypeCode;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The queue of one transfer type, owned by TransferService. Tasks (TransferExTask) run one at a
 * time on the queue's thread, oldest first; a sync-upload queue sends several small files of one
 * folder as one multipart batch (TransferMultiPart). Each task has a row in the TransferStatus
 * table, written as its status changes. Before a task starts, the transfer rules of the settings
 * apply: "wifi_only" holds it on mobile data (status 7), "charging_only" holds sync tasks while
 * the device is not charging (114). A failed task (3) is tried again after RETRY_DELAY_MS, up to
 * MAX_AUTO_RETRY times. When the service restarts, the waiting rows of the type are queued again.
 */
final class TransferProcess {

    private static final String TAG = "TransferProcess - ";
    /**
     * Thirty seconds, used both as the wait before a failed task may run again and as the interval
     * at which scheduleNext re-checks a queue that found no network.
     */
    static final long RETRY_DELAY_MS = 30 * 1000;
    /**
     * Traced through finishTask and isRunnable: the first failure sets the count to 1 and the
     * second to 2, and both allow another run; the third sets it to 3, so no retry is posted and
     * isRunnable refuses the task from then on.
     */
    static final int MAX_AUTO_RETRY = 3;
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes; only files at or under this size are offered to a
     * multipart batch.
     */
    private static final long BATCH_MAX_FILE_SIZE = 10 * 1024 * 1024;
    /**
     * Statuses reloaded by onInit, so rows that were queued or transferring when the service
     * stopped come back into the queue.
     */
    private static final int[] EXECUTING_STATUS = {0, 1, 4};
    /**
     * Used with isNot set in startAllIncompleteTasks, so every row whose status is outside this
     * set is reloaded.
     */
    private static final int[] DONE_STATUS = {2, 100, 101, 102, 103};
    /**
     * Shared-preferences file holding the transfer rules (wifi_only, charging_only,
     * limit_transfer_size, the overwrite rules).
     */
    private static final String PREFERENCES_NAME = "qsync_preferences";

    private final Context mContext;
    private final Observer mObserver;
    private final TypeCode mType;
    /**
     * Guards mTaskList, both retry maps, mBatchTasks and the running markers; listener callbacks,
     * database writes and task cancels are kept outside it so they cannot block other callers.
     */
    private final Object mLock = new Object();
    /**
     * Queue order is priority: scheduleNext scans from the start and takes the first runnable
     * task. Done tasks stay here until removed, which is why the counts include them.
     */
    private final ArrayList<TransferExTask> mTaskList = new ArrayList<>();
    /**
     * Failures counted per task by finishTask; an entry is dropped when the task ends in another
     * status, is requeued by hand or is removed.
     */
    private final HashMap<TransferExTask, Integer> mRetryCount = new HashMap<>();
    /**
     * Earliest time in milliseconds at which a failed task may run again; isRunnable compares it
     * with the current time.
     */
    private final HashMap<TransferExTask, Long> mRetryTime = new HashMap<>();
    /**
     * Members of the batch in mRunningBatch; filled by buildBatchLocked and emptied by
     * onBatchDone, so a task here is treated like the running task and is never replaced or
     * requeued.
     */
    private final ArrayList<TransferExTask> mBatchTasks = new ArrayList<>();
    /**
     * At most one of mRunningTask and mRunningBatch is set; scheduleNext does nothing while either
     * is set, which keeps transfers strictly one at a time.
     */
    private TransferExTask mRunningTask = null;
    private TransferMultiPart mRunningBatch = null;
    /**
     * Null before onInit and after onDeInit; scheduleNext reads null as a stopped queue and starts
     * nothing.
     */
    private ExecutorService mExecutor = null;
    private HandlerThread mHandlerThread = null;
    /**
     * Runs on mHandlerThread; used for the delayed re-scheduling and handed to each batch.
     */
    private Handler mHandler = null;
    /**
     * True while onInit reloads rows; scheduleNext starts nothing until it is cleared.
     */
    private volatile boolean mPreparing = false;
    private volatile OnTransferStatusListener mStatusListener = null;
    private volatile ItemProcessListenerInterface mProcessListener = null;

    /**
     * One shared instance so removeCallbacks can drop a pending network re-check before another is
     * posted.
     */
    private final Runnable mScheduleRunnable = new Runnable() {
        @Override
        public void run() {
            scheduleNext();
        }
    };

    /**
     * Creates no threads; tasks can be added but none runs until onInit has set up the executor.
     */
    TransferProcess(Context context, Observer observer, TypeCode type) {
        mContext = context;
        mObserver = observer;
        mType = type;
    }

    /**
     * Starts the queue's threads and queues the type's waiting rows again.
     */
    void onInit() {
        // Executor, handler and mPreparing are set under the lock so a concurrent scheduleNext
        // sees either all of them or none.
        synchronized (mLock) {
            mExecutor = Executors.newSingleThreadExecutor();
            mHandlerThread = new HandlerThread("TransferProcess-" + mType);
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
            // Set before the reload is queued, so a scheduleNext from addProcessItem in the
            // meantime returns without starting anything.
            mPreparing = true;
        }
        // The reload runs on the same single-thread executor as the transfers, so it finishes
        // before any transfer queued later can start.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                TransferManager.notifyTransferCenterPrepare(mType);
                int count = 0;
                try {
                    count = restoreFromDb(EXECUTING_STATUS, false, false);
                } catch (Exception e) {
                    DebugLog.log(e);
                } finally {
                    // Cleared in finally so a failing reload cannot leave the queue blocked for
                    // good.
                    mPreparing = false;
                }
                DebugLog.log(TAG + mType + " restored " + count + " waiting tasks");
                TransferManager.notifyTransferCenterComplete(mType, count);
                // Needed because every scheduleNext called while preparing returned early; this is
                // the first chance to start a task.
                scheduleNext();
            }
        });
    }

    /**
     * Stops every task and the queue's threads.
     */
    void onDeInit() {
        // The executor is taken and cleared under the lock but shut down outside it, so the lock
        // is not held while waiting on the executor.
        ExecutorService executor;
        synchronized (mLock) {
            // Cancels every task in the list, done ones included; the running batch is cancelled
            // on its own because it is not in the list.
            for (TransferExTask task : mTaskList) {
                task.cancel();
            }
            if (mRunningBatch != null) {
                mRunningBatch.cancel();
            }
            executor = mExecutor;
            // With the executor cleared, any later scheduleNext returns at once instead of
            // submitting to a dead executor.
            mExecutor = null;
            if (mHandlerThread != null) {
                // Quitting the looper drops the delayed re-schedules still pending for retries and
                // network waits.
                mHandlerThread.quit();
                mHandlerThread = null;
                mHandler = null;
            }
        }
        if (executor != null) {
            // shutdownNow interrupts the running transfer thread and discards runnables not yet
            // started.
            executor.shutdownNow();
        }
    }

    void setOnStatusListener(OnTransferStatusListener listener) {
        mStatusListener = listener;
    }

    void setOnProcessListener(ItemProcessListenerInterface listener) {
        mProcessListener = listener;
    }

    /**
     * The overwrite rule of the settings for a new task of the type: "upload_rule" and
     * "download_rule" (0 overwrite, 1 skip); sync tasks always replace.
     */
    static QCL_FileTransferPolicy.OverWriteRule getOverwriteRule(Context context, TypeCode type) {
        // For example, upload_rule set to 1 gives SKIP; a missing key reads as 0 and any value
        // other than 1 (say 2) gives OVERWRITE.
        String key;
        if (type == TypeCode.TYPE_UPLOAD || type == TypeCode.TYPE_AUTO_UPLOAD) {
            key = TransferStatusDefineValue.TRANSFER_PREFERENCES_UPLOAD_RULE;
        } else if (type == TypeCode.TYPE_DOWNLOAD) {
            key = TransferStatusDefineValue.TRANSFER_PREFERENCES_DOWNLOAD_RULE;
        } else {
            return QCL_FileTransferPolicy.OverWriteRule.OVERWRITE;
        }
        int rule = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(key, 0);
        return rule == 1 ? QCL_FileTransferPolicy.OverWriteRule.SKIP : QCL_FileTransferPolicy.OverWriteRule.OVERWRITE;
    }

    // ---------------------------------------------------------------------------------------
    // Adding and running tasks

    /**
     * Adds a task for the item. A waiting task of the same item and action is replaced by it.
     * isAddTaskToQueue false keeps the task stopped (5) until it is started.
     */
    FolderSyncManager.SubmitTaskResult addProcessItem(TransferTaskParam param, boolean isAddTaskToQueue,
                                                      QCL_FileTransferPolicy.OverWriteRule rule) {
        // Without a parameter or item nothing is queued or written, and the caller gets the
        // drop-log result.
        if (param == null || param.getFileItem() == null) {
            return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
        }
        TransferExTask task = newTask(param);
        // A null rule counts as OVERWRITE; the task stores the policy as the enum's ordinal.
        task.setOverwritePolicy((rule == null ? QCL_FileTransferPolicy.OverWriteRule.OVERWRITE : rule).ordinal());
        FileItem item = task.getFileItem();
        // An insert time already on the item is kept, so a resubmitted item keeps its place in
        // time in the list.
        if (!SyncUtils.isStringNotEmpty(item.getInsertTime())) {
            item.setInsertTime(QCL_HelperUtil.getUTCDateTimeNow());
        }
        // Completion time is cleared and progress set to -1 so a reused item does not show its
        // last transfer as finished.
        item.setCompleteTime("");
        item.setProgress(-1);
        // Not queued means status 5 and the task waits for startItem; queued keeps status 1 or 4
        // and turns every other status into 0.
        if (!isAddTaskToQueue) {
            item.setTransferStatus(5);
        } else if (item.getTransferStatus() != 1 && item.getTransferStatus() != 4) {
            item.setTransferStatus(0);
        }
        TransferExTask replaced = null;
        synchronized (mLock) {
            for (TransferExTask old : mTaskList) {
                // The running task and batch members are never replaced, and neither are done
                // tasks, so such a duplicate submission is added next to the old task.
                if (old != mRunningTask && !mBatchTasks.contains(old) && isSameTask(old, task)
                        && !FileListDefineValue.isDone(old.getFileItem().getTransferStatus())) {
                    replaced = old;
                    break;
                }
            }
            if (replaced != null) {
                removeTaskLocked(replaced);
                // The new item takes over the old row id, so persist updates that row instead of
                // inserting a second one.
                if (item.getItemId() < 0) {
                    item.setItemId(replaced.getFileItem().getItemId());
                }
            }
            mTaskList.add(task);
        }
        // The replaced task is cancelled only after the lock is released.
        if (replaced != null) {
            replaced.cancel();
        }
        // Writes the row before the listeners hear of it, so a list read from the table already
        // contains the item.
        persist(task);
        OnTransferStatusListener listener = mStatusListener;
        if (listener != null) {
            listener.onItemInserted(mType);
        }
        notifyTransferStatus();
        // A task added stopped is not scheduled; it runs only once startItem or a start-all call
        // requeues it.
        if (isAddTaskToQueue) {
            scheduleNext();
        }
        return FolderSyncManager.SubmitTaskResult.SUBMIT_OK;
    }

    /**
     * Every task gets this queue as its process, the shared observer and a network policy of 1
     * when wifi_only is set at creation; getBlockedStatus also reads the current setting, so
     * either one holds the task on mobile data.
     */
    private TransferExTask newTask(TransferTaskParam param) {
        TransferExTask task = new TransferExTask(mContext, mType, param);
        task.setProcess(this);
        task.addObserver(mObserver);
        boolean wifiOnly = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean("wifi_only", false);
        task.setNetworkPolicy(wifiOnly ? 1 : 0);
        return task;
    }

    /**
     * Two tasks match on the NAS hash of their items, the action and the server id, where a null
     * and an empty server id count as equal.
     */
    private static boolean isSameTask(TransferExTask a, TransferExTask b) {
        return SystemConfig.getNasFileHashCode(a.getFileItem()) == SystemConfig.getNasFileHashCode(b.getFileItem())
                && a.getActionTodo() == b.getActionTodo()
                && equalsText(a.getFileItem().getServerUniqueId(), b.getFileItem().getServerUniqueId());
    }

    private static boolean equalsText(String a, String b) {
        return (a == null ? "" : a).equals(b == null ? "" : b);
    }

    /**
     * A task for a row of the table (restored after a restart, or retried from a list).
     */
    private TransferExTask taskFromRow(FileItem item) {
        // An action name that is not a constant of ActionTodo, or null, falls back to NONE instead
        // of dropping the row.
        TransferStatusDefineValue.ActionTodo action;
        try {
            action = TransferStatusDefineValue.ActionTodo.valueOf(item.getActionTodo());
        } catch (Exception e) {
            action = TransferStatusDefineValue.ActionTodo.NONE;
        }
        TransferTaskParam.SyncType syncType;
        try {
            // The row keeps the sync type as the enum ordinal in text, so "1" gives values()[1];
            // text that is not a number or is out of range gives NOT_SYNC.
            syncType = TransferTaskParam.SyncType.values()[Integer.parseInt(item.getDid())];
        } catch (Exception e) {
            syncType = TransferTaskParam.SyncType.NOT_SYNC;
        }
        // The server is looked up again by the row's unique id.
        QCL_Server server = new QBW_ServerController(mContext).getServer(item.getServerUniqueId());
        TransferTaskParam param = new TransferTaskParam("TransferProcess@restore", action, server, item, item.getTargetPath(),
                syncType, item.getQsyncLogId(), null);
        TransferExTask task = newTask(param);
        // The overwrite policy is not read from the row; the current setting of the type applies.
        task.setOverwritePolicy(getOverwriteRule(mContext, mType).ordinal());
        return task;
    }

    /**
     * Queues the rows of the type whose status is (isNot: is not) one of taskStatus and that have
     * no task yet; requeue makes them waiting. Returns the tasks added.
     */
    private int restoreFromDb(int[] taskStatus, boolean isNot, boolean requeue) {
        // Query by type ordinal and status list, with isNot selecting rows whose status is outside
        // the list; no cursor means nothing is restored.
        Cursor cursor = QsyncTransferDatabaseManager.getInstance().queryTransferStatus(null, mType.ordinal(), taskStatus, isNot, 0);
        if (cursor == null) {
            return 0;
        }
        ArrayList<TransferExTask> restored = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                FileItem item = QsyncTransferDatabaseManager.toFileItem(cursor);
                // Done rows are skipped, and so are rows that already have a task, matched by row
                // id or NAS hash, which keeps a second reload from creating duplicates.
                if (FileListDefineValue.isDone(item.getTransferStatus()) || findTask(item, false) != null) {
                    continue;
                }
                if (requeue) {
                    item.setTransferStatus(0);
                }
                // Progress -1 so a reloaded row does not show the progress it had before.
                item.setProgress(-1);
                restored.add(taskFromRow(item));
            }
        } finally {
            cursor.close();
        }
        // Tasks are built while the cursor is read without the lock and are appended in one step,
        // so the queue never holds part of a reload.
        synchronized (mLock) {
            mTaskList.addAll(restored);
        }
        return restored.size();
    }

    /**
     * Starts the next runnable task when none runs; on a sync-upload queue several small files of
     * one folder go as one multipart batch.
     */
    void scheduleNext() {
        TransferExTask next = null;
        TransferMultiPart batch = null;
        ArrayList<TransferExTask> changed = new ArrayList<>();
        ExecutorService executor;
        boolean waitForNetwork = false;
        // Executor and running state are read under the lock; the listener calls and the submit
        // happen after it is released.
        synchronized (mLock) {
            executor = mExecutor;
            // Returns when the queue is stopped, still reloading, or busy with a task or batch, so
            // only one transfer is ever in flight.
            if (executor == null || mPreparing || mRunningTask != null || mRunningBatch != null) {
                return;
            }
            long now = System.currentTimeMillis();
            for (TransferExTask task : mTaskList) {
                if (!isRunnable(task, now)) {
                    continue;
                }
                int blocked = getBlockedStatus(task);
                // Without network the scan stops at the first runnable task, so the whole queue
                // waits and a re-check is posted below.
                if (blocked < 0) {
                    waitForNetwork = true;
                    break;
                }
                FileItem item = task.getFileItem();
                // A held task is skipped and later tasks may still run; its status is written only
                // when it changes, so repeated passes do not report it again.
                if (blocked > 0) {
                    if (item.getTransferStatus() != blocked) {
                        item.setTransferStatus(blocked);
                        changed.add(task);
                    }
                    continue;
                }
                // A task held before whose rule no longer applies becomes waiting (0) again before
                // it starts.
                if (item.getTransferStatus() == 7 || item.getTransferStatus() == 114) {
                    item.setTransferStatus(0);
                    changed.add(task);
                }
                next = task;
                break;
            }
            if (next != null) {
                // On a sync-upload queue the chosen task may lead a batch; otherwise it runs
                // alone.
                batch = buildBatchLocked(next);
                if (batch != null) {
                    mRunningBatch = batch;
                } else {
                    mRunningTask = next;
                }
            }
        }
        // Status changes found during the scan are written and reported after the lock is
        // released.
        for (TransferExTask task : changed) {
            onTaskStatusChanged(mType, task.getFileItem());
        }
        Handler handler = mHandler;
        // The pending re-check is removed first so at most one network re-check is waiting at any
        // time.
        if (waitForNetwork && handler != null) {
            handler.removeCallbacks(mScheduleRunnable);
            handler.postDelayed(mScheduleRunnable, RETRY_DELAY_MS);
        }
        if (next == null) {
            return;
        }
        final TransferExTask runTask = next;
        final TransferMultiPart runBatch = batch;
        OnTransferStatusListener listener = mStatusListener;
        final ArrayList<TransferExTask> batchTasks = new ArrayList<>();
        if (runBatch == null) {
            // reset prepares a single task before it starts; batch members are written with the
            // status 1 that buildBatchLocked gave them instead.
            runTask.reset();
            if (listener != null) {
                listener.onItemStart(mType, runTask.getFileItem());
            }
        } else {
            synchronized (mLock) {
                batchTasks.addAll(mBatchTasks);
            }
            for (TransferExTask task : batchTasks) {
                persistStatus(task.getFileItem());
                if (listener != null) {
                    listener.onItemStart(mType, task.getFileItem());
                }
            }
        }
        try {
            // The single-thread executor runs the transfer; its end comes back through update.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (runBatch != null) {
                        for (TransferExTask task : batchTasks) {
                            // Each member runs checkNewOnNas before the batch request is sent.
                            task.checkNewOnNas();
                        }
                        runBatch.call();
                    } else {
                        runTask.call();
                    }
                }
            });
        } catch (Exception e) {
            DebugLog.log(TAG + "queue stopped: " + e);
            synchronized (mLock) {
                mRunningTask = null;
                mRunningBatch = null;
                mBatchTasks.clear();
            }
        }
    }

    /**
     * Waiting, held by a rule (re-checked) or failed and due for another try.
     */
    private boolean isRunnable(TransferExTask task, long now) {
        // A task on hold never runs, whatever its status.
        if (task.isOnHold()) {
            return false;
        }
        int status = task.getFileItem().getTransferStatus();
        // Waiting, queued (1, 4) and rule-held (7, 114) statuses count as runnable so held tasks
        // are checked again on each pass.
        if (status == 0 || status == 1 || status == 4 || status == 7 || status == 114) {
            return true;
        }
        // A failed task runs again only below the retry limit and once its retry time has passed;
        // for a failure at time t, a pass at t + 10,000 ms skips it and a pass at or after t +
        // 30,000 ms may take it.
        if (status == 3) {
            Integer count = mRetryCount.get(task);
            Long time = mRetryTime.get(task);
            return (count == null || count < MAX_AUTO_RETRY) && (time == null || now >= time);
        }
        return false;
    }

    /**
     * -1 without network, 7 held for Wi-Fi, 114 held for charging, 115 a sync file over the
     * settings' "limit_transfer_size" (bytes, 200 MB until set; held until the limit changes), 0
     * free to run.
     */
    private int getBlockedStatus(TransferExTask task) {
        // The network is checked first, so -1 wins over every other rule.
        if (!QCL_NetworkCheck.networkIsAvailable(mContext)) {
            return -1;
        }
        SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The task's own policy or the current setting is enough to hold it, and a task started
        // with force3G ignores both.
        boolean wifiOnly = task.getNetworkPolicy() == 1 || preferences.getBoolean("wifi_only", false);
        if (wifiOnly && !task.isForce3GTransfer() && QCL_NetworkCheck.is3GConnected()) {
            return 7;
        }
        // The charging and size rules only hold the two sync types.
        boolean isSync = mType == TypeCode.TYPE_SYNC_UPLOAD || mType == TypeCode.TYPE_SYNC_DOWNLOAD;
        if (isSync && preferences.getBoolean("charging_only", false) && !SyncFileManager.getInstance(mContext).isCharging()) {
            return 114;
        }
        // The default 1024 * 1024 * 200 is 209,715,200 bytes, so a file of size "300000000" gets
        // 115; a size that cannot be parsed counts as 0 and is never held.
        if (isSync && parseSize(task.getFileItem().getSize()) > preferences.getLong("limit_transfer_size", 1024 * 1024 * 200)) {
            return 115;
        }
        return 0;
    }

    /**
     * A batch of first is made when at least two uploads fit (TransferMultiPart's limits): files of
     * folder sync (of pairs that send changes up), not yet retried, in first's folder. Returns null
     * otherwise.
     */
    private TransferMultiPart buildBatchLocked(TransferExTask first) {
        // Only a sync-upload queue builds batches, and only when the first task itself qualifies.
        if (mType != TypeCode.TYPE_SYNC_UPLOAD || !isBatchable(first)) {
            return null;
        }
        long now = System.currentTimeMillis();
        ArrayList<TransferExTask> candidates = new ArrayList<>();
        for (TransferExTask task : mTaskList) {
            // The first task always becomes a candidate; the others must be runnable, batchable
            // and not held.
            if (task == first || (isRunnable(task, now) && isBatchable(task) && getBlockedStatus(task) == 0)) {
                candidates.add(task);
            }
        }
        if (candidates.size() < 2) {
            return null;
        }
        TransferMultiPart batch = new TransferMultiPart(TypeCode.TYPE_SYNC_UPLOAD);
        batch.setParam(mContext, mHandler);
        batch.setProcess(this);
        batch.addObserver(mObserver);
        ArrayList<TransferExTask> inserted = new ArrayList<>();
        // Only candidates in the same folder as the first task, compared after formatDir, go into
        // the batch.
        String dir = first.getFileItem().getDownloadDestPath();
        for (TransferExTask task : candidates) {
            FileItem item = task.getFileItem();
            if (!SyncUtils.formatDir(item.getDownloadDestPath()).equals(SyncUtils.formatDir(dir))
                    || !batch.isCanInsertMultiPartUpload(parseSize(item.getSize()), item.getDownloadDestPath())) {
                continue;
            }
            // Item counts are compared because insertTask may decline the task; only tasks that
            // were really added join the batch.
            int before = batch.getUploadItemCount();
            batch.insertTask(task);
            if (batch.getUploadItemCount() > before) {
                inserted.add(task);
            }
        }
        // With fewer than two files the batch is dropped and the first task runs alone;
        // mBatchTasks is left untouched in that case.
        if (inserted.size() < 2) {
            return null;
        }
        // The batch list is only filled once the batch is certain, while the lock is still held by
        // scheduleNext.
        mBatchTasks.clear();
        mBatchTasks.addAll(inserted);
        for (TransferExTask task : inserted) {
            // Members become status 1 before the lock is released, and scheduleNext writes this
            // status into their rows.
            task.getFileItem().setTransferStatus(1);
        }
        batch.setFakeFileItem(first.getFileItem());
        batch.setEndInsertItem(true);
        return batch;
    }

    /**
     * A task that has failed once is not batchable, so the files of a failed batch are retried one
     * by one.
     */
    private boolean isBatchable(TransferExTask task) {
        FileItem item = task.getFileItem();
        TransferTaskParam param = task.getParam();
        Integer retry = mRetryCount.get(task);
        return task.getActionTodo() == TransferStatusDefineValue.ActionTodo.UPLOAD
                && task.getSyncType() == TransferTaskParam.SyncType.FOLDER_SYNC
                && SyncUtils.isApplyRemoteSyncMethod(task.getSyncMethod())
                && !item.isFolderType()
                && (param == null || param.getCopyMoveToFolderSyncFolder() == TransferStatusDefineValue.ActionTodo.NONE)
                && (retry == null || retry == 0)
                && parseSize(item.getSize()) <= BATCH_MAX_FILE_SIZE;
    }

    /**
     * A null or non-numeric size reads as 0, which lets such a file pass both the size limit and
     * the batch limit.
     */
    private static long parseSize(String size) {
        try {
            return Long.parseLong(size);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A task or batch ended (TransferService routes its result here).
     */
    void update(Observable observable, Object data) {
        // Every ending reaches here, whether from a single task or from a batch, which is a
        // TransferExTask too.
        TransferExTask task = (TransferExTask) observable;
        TaskResult result = (TaskResult) data;
        if (task instanceof TransferMultiPart) {
            onBatchDone((TransferMultiPart) task, result);
            // A batch's members are handled together and then the next task is chosen.
            scheduleNext();
            return;
        }
        boolean known;
        synchronized (mLock) {
            // The running marker is cleared only when it belongs to this task, so a late result of
            // a replaced task cannot clear another one.
            if (mRunningTask == task) {
                mRunningTask = null;
            }
            // A task already removed from the list gets no end handling; only the next task is
            // scheduled.
            known = mTaskList.contains(task);
        }
        if (known) {
            // A task on hold only refreshes the counts; its row and status stay as they are.
            if (task.isOnHold()) {
                notifyTransferStatus();
            } else if (result != null && result.getError() == TaskResult.ReturnCode.CANCELED) {
                persist(task);
                onTaskStatusChanged(mType, task.getFileItem());
            } else {
                finishTask(task);
            }
        }
        // Scheduling runs after every ending, whatever its result.
        scheduleNext();
    }

    private void onBatchDone(TransferMultiPart batch, TaskResult result) {
        ArrayList<TransferExTask> tasks;
        synchronized (mLock) {
            // The members are copied and the batch list emptied under the lock, so the next batch
            // can be built while these are finished.
            tasks = new ArrayList<>(mBatchTasks);
            mBatchTasks.clear();
            if (mRunningBatch == batch) {
                mRunningBatch = null;
            }
        }
        boolean cancelled = result != null && result.getError() == TaskResult.ReturnCode.CANCELED;
        for (TransferExTask task : tasks) {
            FileItem item = task.getFileItem();
            int status = item.getTransferStatus();
            // On cancel, members still at 1 return to 0 so they can run again; members that had
            // already ended keep their status.
            if (cancelled) {
                if (status == 1) {
                    item.setTransferStatus(0);
                }
                persist(task);
                onTaskStatusChanged(mType, item);
                continue;
            }
            // A member still at 1 or 0 had no result of its own and becomes a failure (3), which
            // finishTask counts; it then runs alone because isBatchable refuses tasks with a retry
            // count.
            if (status == 1 || status == 0) {
                // The request failed before the NAS answered for this file.
                item.setTransferStatus(3);
            }
            finishTask(task);
        }
    }

    /**
     * A task reached its end state: the row, the listeners and the sync listener learn it; a
     * failure (3) is tried again later.
     */
    private void finishTask(TransferExTask task) {
        FileItem item = task.getFileItem();
        int status = item.getTransferStatus();
        boolean willRetry = false;
        // Trace of a first failure: no count gives 1, the retry time becomes now + 30,000 ms and 1
        // < 3 allows a retry, so a scheduling pass is posted for that time.
        if (status == 3) {
            synchronized (mLock) {
                Integer count = mRetryCount.get(task);
                int next = count == null ? 1 : count + 1;
                mRetryCount.put(task, next);
                mRetryTime.put(task, System.currentTimeMillis() + RETRY_DELAY_MS);
                willRetry = next < MAX_AUTO_RETRY;
            }
            Handler handler = mHandler;
            if (willRetry && handler != null) {
                handler.postDelayed(mScheduleRunnable, RETRY_DELAY_MS);
            }
        } else {
            synchronized (mLock) {
                mRetryCount.remove(task);
                mRetryTime.remove(task);
            }
        }
        // The completion time is set only for done statuses and only once, so a second write keeps
        // the first time.
        if (FileListDefineValue.isDone(status) && !SyncUtils.isStringNotEmpty(item.getCompleteTime())) {
            item.setCompleteTime(QCL_HelperUtil.getUTCDateTimeNow());
        }
        persist(task);
        onTaskStatusChanged(mType, item);
        TransferTaskParam.TransferTaskListener listener = task.getTransferTaskListener();
        // The sync listener is told once per task and not while an automatic retry is still
        // pending.
        if (listener != null && !task.isListenerNotified() && !willRetry) {
            FolderSyncManager.SubmitTaskResult submit;
            // A status in neither failure group reports OK; a failure of 3 keeps the sync log and
            // every other failure drops it.
            if (!FileListDefineValue.isFailAutoRetry(status) && !FileListDefineValue.isFailManualRetry(status)) {
                submit = FolderSyncManager.SubmitTaskResult.SUBMIT_OK;
            } else if (status == 3) {
                submit = FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
            } else {
                submit = FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
            }
            listener.onTaskComplete(item, task.getQsyncLogId(), submit);
        }
    }

    /**
     * Writes the task's row (not for tasks kept out of the transfer list).
     */
    private void persist(TransferExTask task) {
        TransferTaskParam param = task.getParam();
        // Tasks kept out of the transfer list never get a row, so their item id stays unset.
        if (param != null && !param.isShowInTransferState()) {
            return;
        }
        FileItem item = task.getFileItem();
        ContentValues values = QsyncTransferDatabaseManager.toContentValues(item, task.getServer(), mType.ordinal(),
                task.getSyncType().ordinal(), task.getActionTodo().name());
        QsyncTransferDatabaseManager manager = QsyncTransferDatabaseManager.getInstance();
        // The row is updated by id; when the item has no id or no row was updated, insertOrUpdate
        // writes it and the new id is kept on the item.
        if (item.getItemId() > 0 && manager.updateByDBId(item.getItemId(), values) > 0) {
            return;
        }
        long id = manager.insertOrUpdate(values);
        if (id > 0) {
            item.setItemId((int) id);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Events from the tasks

    /**
     * A task's item changed its status: its row and the listeners follow.
     */
    void onTaskStatusChanged(TypeCode typeCode, FileItem fileItem) {
        // The row is written only when the item is the task's own object, so a look-alike item
        // with the same id or hash cannot overwrite the task's row; the listener is told either
        // way.
        TransferExTask task = findTask(fileItem, false);
        if (task != null && task.getFileItem() == fileItem) {
            TransferTaskParam param = task.getParam();
            if (param == null || param.isShowInTransferState()) {
                persistStatus(fileItem);
            }
        }
        OnTransferStatusListener listener = mStatusListener;
        if (listener != null && fileItem != null) {
            listener.onItemStatusChanged(typeCode, fileItem, fileItem.getTransferStatus());
        }
        notifyTransferStatus();
    }

    /**
     * Only the status and completion time are written; an item without a row id changes nothing in
     * the table.
     */
    private void persistStatus(FileItem fileItem) {
        if (fileItem.getItemId() <= 0) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("task_status", fileItem.getTransferStatus());
        values.put("complete_time", fileItem.getCompleteTime());
        QsyncTransferDatabaseManager.getInstance().updateByDBId(fileItem.getItemId(), values);
    }

    void onTaskProgressChanged(TypeCode typeCode, FileItem fileItem, String serverName, int progress, float speed,
                               long transferredSize, long totalSize) {
        OnTransferStatusListener listener = mStatusListener;
        if (listener != null && fileItem != null) {
            listener.onItemProgressChanged(typeCode, fileItem, serverName, progress, speed, transferredSize, totalSize);
        }
    }

    private void notifyTransferStatus() {
        OnTransferStatusListener listener = mStatusListener;
        if (listener == null) {
            return;
        }
        int[] counts = getCounts();
        // Arguments are passed as done, total, waiting or running, and not done; the failed count
        // is not sent.
        listener.onTransferStatus(mType, counts[1], counts[0], counts[2], counts[3], getTransferRate());
    }

    /**
     * [total, done, waiting or running, not done, failed].
     */
    private int[] getCounts() {
        // Each task counts once in the total and once as done or not done; a not-done task adds to
        // the third or the fifth slot at most.
        int[] counts = new int[5];
        synchronized (mLock) {
            for (TransferExTask task : mTaskList) {
                int status = task.getFileItem().getTransferStatus();
                counts[0]++;
                if (FileListDefineValue.isDone(status)) {
                    counts[1]++;
                } else {
                    counts[3]++;
                    if (FileListDefineValue.isExecuting(status)) {
                        counts[2]++;
                    } else if (FileListDefineValue.isFailAutoRetry(status) || FileListDefineValue.isFailManualRetry(status)) {
                        counts[4]++;
                    }
                }
            }
        }
        return counts;
    }

    private void notifyProcessingComplete() {
        final ItemProcessListenerInterface listener = mProcessListener;
        if (listener != null) {
            // The process listener is always called on the main thread, whatever thread stopped or
            // started the tasks.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onProcessingComplete();
                }
            });
        }
    }

    // ---------------------------------------------------------------------------------------
    // Finding tasks

    /**
     * The task of the item: the same row id, else the same NAS item (of the same server when
     * checkServer).
     */
    private TransferExTask findTask(FileItem fileItem, boolean checkServer) {
        // The item's own object matches first, then its row id when it has one, then its NAS hash;
        // with checkServer false the hash pass can return a task of another server.
        if (fileItem == null) {
            return null;
        }
        synchronized (mLock) {
            for (TransferExTask task : mTaskList) {
                if (task.getFileItem() == fileItem) {
                    return task;
                }
            }
            if (fileItem.getItemId() > 0) {
                for (TransferExTask task : mTaskList) {
                    if (task.getFileItem().getItemId() == fileItem.getItemId()) {
                        return task;
                    }
                }
            }
            int key = SystemConfig.getNasFileHashCode(fileItem);
            for (TransferExTask task : mTaskList) {
                FileItem item = task.getFileItem();
                if (SystemConfig.getNasFileHashCode(item) == key
                        && (!checkServer || equalsText(item.getServerUniqueId(), fileItem.getServerUniqueId()))) {
                    return task;
                }
            }
        }
        return null;
    }

    /**
     * Callers must hold mLock. Clears every trace of the task, including the running marker, but
     * leaves a running batch in place.
     */
    private void removeTaskLocked(TransferExTask task) {
        mTaskList.remove(task);
        mBatchTasks.remove(task);
        mRetryCount.remove(task);
        mRetryTime.remove(task);
        if (mRunningTask == task) {
            mRunningTask = null;
        }
    }

    TransferExTask getTask(FileItem fileItem) {
        return findTask(fileItem, false);
    }

    boolean hasTask(FileItem fileItem) {
        return findTask(fileItem, false) != null;
    }

    @Deprecated
    boolean isInTransferProcessList(FileItem fileItem) {
        return findTask(fileItem, false) != null;
    }

    boolean isFileInfoExist(QCL_Server server, FileItem fileItem) {
        if (fileItem == null) {
            return false;
        }
        // Works on a copy carrying the server's id, so the caller's item is not changed.
        FileItem key = new FileItem(fileItem);
        if (server != null) {
            key.setServerUniqueId(server.getUniqueID());
        }
        return findTask(key, true) != null;
    }

    void notifyTaskManagerThread() {
        scheduleNext();
    }

    // ---------------------------------------------------------------------------------------
    // Starting and stopping

    void startItem(FileItem fileItem, boolean force3G) {
        // An item with no task but with a row id is rebuilt from a copy of the row, so startItem
        // also works on rows not loaded into the queue.
        TransferExTask task = findTask(fileItem, false);
        if (task == null) {
            if (fileItem == null || fileItem.getItemId() <= 0) {
                return;
            }
            task = taskFromRow(new FileItem(fileItem));
            synchronized (mLock) {
                mTaskList.add(task);
            }
        }
        // Requeuing does nothing for the running task or a batch member; its row is still written
        // and its listeners told.
        requeue(task, force3G);
        persist(task);
        onTaskStatusChanged(mType, task.getFileItem());
        notifyProcessingComplete();
        scheduleNext();
    }

    private void requeue(TransferExTask task, boolean force3G) {
        synchronized (mLock) {
            // A task in flight is left as it is, so a start request cannot reset a transfer that
            // is still running.
            if (task == mRunningTask || mBatchTasks.contains(task)) {
                return;
            }
            mRetryCount.remove(task);
            mRetryTime.remove(task);
        }
        // reset clears the task's run state; force3G only ever sets the flag, so once set it stays
        // for later runs.
        task.reset();
        if (force3G) {
            task.setForce3GTransfer(true);
        }
        FileItem item = task.getFileItem();
        item.setTransferStatus(0);
        item.setProgress(-1);
        item.setCompleteTime("");
    }

    /**
     * Stops the item's task (5); notify also tells the listeners.
     */
    void stopItem(FileItem fileItem, boolean notify) {
        TransferExTask task = findTask(fileItem, false);
        // A done task cannot be stopped, so its done status is never overwritten with 5.
        if (task == null || FileListDefineValue.isDone(task.getFileItem().getTransferStatus())) {
            return;
        }
        stopTask(task, 5);
        persist(task);
        if (notify) {
            onTaskStatusChanged(mType, task.getFileItem());
            notifyProcessingComplete();
        }
    }

    /**
     * Cancels a task (its whole batch when it runs in one) and sets the status.
     */
    private void stopTask(TransferExTask task, int status) {
        TransferMultiPart batch = null;
        synchronized (mLock) {
            // A member of the running batch takes the whole batch with it; the other members
            // return to 0 in onBatchDone if the batch reports a cancel.
            if (mBatchTasks.contains(task)) {
                batch = mRunningBatch;
            }
        }
        task.cancel();
        if (batch != null) {
            batch.cancel();
        }
        // The status is set after the cancel, so the stopped task keeps it and onBatchDone does
        // not turn it back to 0.
        task.getFileItem().setTransferStatus(status);
        task.getFileItem().setProgress(-1);
    }

    /**
     * Each task is requeued and written, then the counts and the process listener are updated once
     * for the whole list before scheduling.
     */
    private void startItemList(List<TransferExTask> tasks, boolean force3G) {
        for (TransferExTask task : tasks) {
            requeue(task, force3G);
            persist(task);
        }
        notifyTransferStatus();
        notifyProcessingComplete();
        scheduleNext();
    }

    void startAllIncompleteTasks(boolean force3G) {
        // Every row of the type that is not done and has no task is loaded as waiting first, so
        // stopped and failed rows outside the queue are started too.
        restoreFromDb(DONE_STATUS, true, true);
        ArrayList<TransferExTask> tasks = new ArrayList<>();
        synchronized (mLock) {
            for (TransferExTask task : mTaskList) {
                if (!FileListDefineValue.isDone(task.getFileItem().getTransferStatus()) && !task.isOnHold()) {
                    tasks.add(task);
                }
            }
        }
        startItemList(tasks, force3G);
    }

    /**
     * Skipped tasks (6) run again and replace the existing file.
     */
    void startAllOverwriteSkippedTasks() {
        // Skipped rows are loaded without requeuing so they keep status 6 and are found by the
        // scan below.
        restoreFromDb(new int[]{6}, false, false);
        ArrayList<TransferExTask> tasks = new ArrayList<>();
        synchronized (mLock) {
            for (TransferExTask task : mTaskList) {
                if (task.getFileItem().getTransferStatus() == 6) {
                    // Overwrite is forced because these tasks were skipped for an existing file.
                    task.setOverwritePolicy(QCL_FileTransferPolicy.OverWriteRule.OVERWRITE.ordinal());
                    tasks.add(task);
                }
            }
        }
        startItemList(tasks, false);
    }

    /**
     * Stops every task that is waiting, running or waiting for a retry (5). Returns the tasks
     * stopped.
     */
    int stopAllTasks() {
        // Passes no folder list, so every queue entry is checked.
        return pauseTasks(5, null);
    }

    /**
     * stopAllTasks with the center callback told before (onPrepare) and after (onComplete with
     * the tasks stopped), on the main thread; the work runs in the background.
     */
    void stopAllTasks(final TransferManager.ITransferCenterUICallback callback) {
        // The callback sees onPrepare first and then onComplete with the number of tasks stopped.
        runWithCallback(callback, new Callable<Integer>() {
            @Override
            public Integer call() {
                return stopAllTasks();
            }
        });
    }

    void pauseAllTasks(int autoLogoutStopType) {
        pauseTasks(autoLogoutStopType, null);
    }

    /**
     * Stops the waiting, running and retry-pending tasks, of the NAS folders in files when given,
     * with the status given. Returns the tasks stopped.
     */
    int pauseTasks(int status, List<String> files) {
        ArrayList<TransferExTask> tasks = new ArrayList<>();
        synchronized (mLock) {
            for (TransferExTask task : mTaskList) {
                int taskStatus = task.getFileItem().getTransferStatus();
                // Queued, running and auto-retry failures are stopped; tasks already at the target
                // status are skipped so they are not counted twice.
                if ((FileListDefineValue.isExecuting(taskStatus) || FileListDefineValue.isFailAutoRetry(taskStatus))
                        && taskStatus != status && (files == null || isUnder(task.getFileItem(), files))) {
                    tasks.add(task);
                }
            }
        }
        for (TransferExTask task : tasks) {
            stopTask(task, status);
            persist(task);
            OnTransferStatusListener listener = mStatusListener;
            if (listener != null) {
                // The listener gets the new status directly since persist has already written the
                // row.
                listener.onItemStatusChanged(mType, task.getFileItem(), status);
            }
        }
        notifyTransferStatus();
        notifyProcessingComplete();
        return tasks.size();
    }

    private static boolean isUnder(FileItem item, List<String> folders) {
        // The item's full path matches a folder when it starts with the folder in formatDir form,
        // or when it is that folder itself; null or empty entries are ignored.
        String path = SyncUtils.formatDir(item.getTargetPath()) + item.getName();
        for (String folder : folders) {
            if (folder != null && !folder.isEmpty() && (path.startsWith(SyncUtils.formatDir(folder))
                    || SyncUtils.formatDir(path).equals(SyncUtils.formatDir(folder)))) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Removing tasks

    interface TaskFilter {
        boolean accept(TransferExTask task);
    }

    /**
     * Drops the matching tasks (a running one is cancelled); needDelete also removes their rows.
     * Returns the tasks dropped.
     */
    private int removeTasks(TaskFilter filter, boolean needDelete) {
        ArrayList<TransferExTask> removed = new ArrayList<>();
        synchronized (mLock) {
            // The loop runs over a copy because removeTaskLocked changes mTaskList.
            for (TransferExTask task : new ArrayList<>(mTaskList)) {
                if (filter.accept(task)) {
                    removeTaskLocked(task);
                    removed.add(task);
                }
            }
        }
        ArrayList<Integer> ids = new ArrayList<>();
        for (TransferExTask task : removed) {
            // Tasks are cancelled after the lock is released; only tasks with a row id add to the
            // delete list.
            task.cancel();
            if (task.getFileItem().getItemId() > 0) {
                ids.add(task.getFileItem().getItemId());
            }
        }
        if (needDelete) {
            QsyncTransferDatabaseManager.getInstance().deleteByDBIdList(ids);
        }
        notifyTransferStatus();
        notifyProcessingComplete();
        // Scheduling runs again because the running task may have been among those removed.
        scheduleNext();
        return removed.size();
    }

    /**
     * Drops the item's task; needCheckNasOrigin matches only a task of the item's server.
     */
    void removeProcessItem(FileItem fileItem, boolean needCheckNasOrigin) {
        final TransferExTask task = findTask(fileItem, needCheckNasOrigin);
        if (task == null) {
            return;
        }
        // The filter matches only the task found above, by identity.
        removeTasks(new TaskFilter() {
            @Override
            public boolean accept(TransferExTask candidate) {
                return candidate == task;
            }
        }, false);
    }

    /**
     * Removes the item's row (its row id, else its NAS item and user on the server).
     */
    void deleteFileInfoFromDB(QCL_Server server, FileItem fileItem) {
        if (fileItem == null) {
            return;
        }
        QsyncTransferDatabaseManager manager = QsyncTransferDatabaseManager.getInstance();
        // The row is deleted by id, else by the server's NAS id, NAS user, target path and name;
        // without either, nothing is deleted.
        if (fileItem.getItemId() > 0) {
            ArrayList<Integer> ids = new ArrayList<>();
            ids.add(fileItem.getItemId());
            manager.deleteByDBIdList(ids);
        } else if (server != null) {
            manager.delete(server.getNASUid(), server.getNasUserId(), fileItem.getTargetPath(), fileItem.getName());
        }
    }

    void removeAllCompletedTasks(boolean needDelete) {
        removeTasks(new TaskFilter() {
            @Override
            public boolean accept(TransferExTask task) {
                return FileListDefineValue.isDone(task.getFileItem().getTransferStatus());
            }
        }, false);
        // The done rows of the type are deleted in one query after the queue has dropped its done
        // tasks.
        if (needDelete) {
            QsyncTransferDatabaseManager.getInstance().deleteTransferStatus(mType.ordinal(), true);
        }
    }

    void removeAllServerTasks(final QCL_Server server, boolean needDelete) {
        if (server == null) {
            return;
        }
        removeTasks(new TaskFilter() {
            @Override
            public boolean accept(TransferExTask task) {
                // Tasks match on the server's unique id, with null and empty ids equal.
                return equalsText(task.getFileItem().getServerUniqueId(), server.getUniqueID());
            }
        }, needDelete);
    }

    void removeCurrentNasUserAllTasks(final QCL_Server server, boolean needDelete) {
        if (server == null) {
            return;
        }
        removeTasks(new TaskFilter() {
            @Override
            public boolean accept(TransferExTask task) {
                QCL_Server taskServer = task.getServer();
                // A task without a server never matches; the NAS id and NAS user must both match.
                return taskServer != null && equalsText(taskServer.getNASUid(), server.getNASUid())
                        && equalsText(taskServer.getNasUserId(), server.getNasUserId());
            }
        }, needDelete);
    }

    void removeAllTasks(boolean needDelete) {
        removeTasks(new TaskFilter() {
            @Override
            public boolean accept(TransferExTask task) {
                return true;
            }
        }, false);
        // Both calls together delete every row of the type, done and not done.
        if (needDelete) {
            QsyncTransferDatabaseManager manager = QsyncTransferDatabaseManager.getInstance();
            manager.deleteTransferStatus(mType.ordinal(), true);
            manager.deleteTransferStatus(mType.ordinal(), false);
        }
    }

    /**
     * Drops every task not done and removes the type's rows not done (the incomplete list);
     * needDelete removes the done rows too. The callback hears onPrepare, then onComplete with
     * the rows removed, on the main thread.
     */
    void removeIncompleteTasks(final boolean needDelete, TransferManager.ITransferCenterUICallback callback) {
        // The work runs on its own thread; onComplete reports rows deleted, not tasks dropped.
        runWithCallback(callback, new Callable<Integer>() {
            @Override
            public Integer call() {
                removeTasks(new TaskFilter() {
                    @Override
                    public boolean accept(TransferExTask task) {
                        return !FileListDefineValue.isDone(task.getFileItem().getTransferStatus());
                    }
                }, false);
                QsyncTransferDatabaseManager manager = QsyncTransferDatabaseManager.getInstance();
                int rows = manager.deleteTransferStatus(mType.ordinal(), false);
                if (needDelete) {
                    rows += manager.deleteTransferStatus(mType.ordinal(), true);
                }
                return rows;
            }
        });
    }

    private void runWithCallback(final TransferManager.ITransferCenterUICallback callback, final Callable<Integer> work) {
        // onPrepare is posted before the worker starts, so on the main thread it always runs
        // before onComplete.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onPrepare(mType);
                }
            });
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                try {
                    // A failing job reports 0 to the callback instead of skipping onComplete.
                    count = work.call();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
                final int affected = count;
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onComplete(mType, affected);
                        }
                    });
                }
            }
        }, "TransferProcess-" + mType + "-remove").start();
    }

    void removeAllFolderSyncItems(final String serverId) {
        removeTasks(new TaskFilter() {
            @Override
            public boolean accept(TransferExTask task) {
                // Only folder-sync tasks of the given server id are dropped; their rows stay.
                return task.getSyncType() == TransferTaskParam.SyncType.FOLDER_SYNC
                        && equalsText(task.getFileItem().getServerUniqueId(), serverId);
            }
        }, false);
    }

    /**
     * Drops the server's folder-sync tasks inside the NAS folder (a pair folder being removed or
     * rescanned); needDelete also removes their rows.
     */
    void removeFolderSyncItems(final String serverId, boolean needDelete, final String folderPath) {
        // The one folder is wrapped in a list so isUnder can be used as for pauseTasks.
        final ArrayList<String> folders = new ArrayList<>();
        folders.add(folderPath);
        removeTasks(new TaskFilter() {
            @Override
            public boolean accept(TransferExTask task) {
                return task.getSyncType() == TransferTaskParam.SyncType.FOLDER_SYNC
                        && equalsText(task.getFileItem().getServerUniqueId(), serverId)
                        && isUnder(task.getFileItem(), folders);
            }
        }, needDelete);
    }

    // ---------------------------------------------------------------------------------------
    // Task changes from the settings

    void updateAllIncompleteTaskOverwritePolicy() {
        // Every task not yet done, the running one included, takes the current setting of the
        // type.
        int rule = getOverwriteRule(mContext, mType).ordinal();
        synchronized (mLock) {
            for (TransferExTask task : mTaskList) {
                if (!FileListDefineValue.isDone(task.getFileItem().getTransferStatus())) {
                    task.setOverwritePolicy(rule);
                }
            }
        }
    }

    /**
     * Moves the download folder of every waiting or failed download into path: the last folder of
     * its destination (the NAS's own folder) is kept under the new folder. overwrite lets them
     * replace files there.
     */
    void changeAllIncompleteTaskDownloadPath(String path, boolean overwrite) {
        // Only download queues move files, and an empty or null path changes nothing.
        if (path == null || path.isEmpty() || (mType != TypeCode.TYPE_DOWNLOAD && mType != TypeCode.TYPE_SYNC_DOWNLOAD)) {
            return;
        }
        ArrayList<TransferExTask> tasks = new ArrayList<>();
        synchronized (mLock) {
            for (TransferExTask task : mTaskList) {
                // The running task is left alone so its destination does not change under it.
                if (task != mRunningTask && !FileListDefineValue.isDone(task.getFileItem().getTransferStatus())) {
                    tasks.add(task);
                }
            }
        }
        for (TransferExTask task : tasks) {
            FileItem item = task.getFileItem();
            // The last segment of the destination is kept: for a destination ending in
            // Download/NAS1 the kept part is NAS1, and a destination with no '/' is kept whole.
            String dest = SyncUtils.formatDirNoEndSeparator(SyncUtils.formatDir(item.getDownloadDestPath()));
            String lastFolder = dest.substring(dest.lastIndexOf('/') + 1);
            // An empty last segment adds no sub-folder, so the files go straight into the new
            // folder.
            item.setDownloadDestPath(SyncUtils.formatDir(path) + (lastFolder.isEmpty() ? "" : lastFolder + "/"));
            if (overwrite) {
                task.setOverwritePolicy(QCL_FileTransferPolicy.OverWriteRule.OVERWRITE.ordinal());
            }
            persist(task);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Queries

    /**
     * Writes the running task's status into its row and tells the listeners its progress, so
     * lists read from the table show it at once.
     */
    void updateTransferringStatusNow() {
        // Covers a running single task and every member of a running batch.
        ArrayList<TransferExTask> running = new ArrayList<>();
        synchronized (mLock) {
            if (mRunningTask != null) {
                running.add(mRunningTask);
            }
            running.addAll(mBatchTasks);
        }
        for (TransferExTask task : running) {
            persistStatus(task.getFileItem());
            FileItem item = task.getFileItem();
            // Progress is read from the item, and speed and byte counts from the task.
            onTaskProgressChanged(mType, item, item.getServerName(), item.getProgress(), task.getAverageSpeed(),
                    task.getTransferredBytes(), task.getTotalBytes());
        }
    }

    /**
     * Sends the queue's counts and the running task's progress again; false when no listener is
     * set.
     */
    boolean notifyProgressData() {
        // With no listener set nothing is sent and the caller gets false.
        if (mStatusListener == null) {
            return false;
        }
        notifyTransferStatus();
        updateTransferringStatusNow();
        return true;
    }

    String getServerName(FileItem fileItem) {
        TransferExTask task = findTask(fileItem, false);
        if (task == null) {
            return "";
        }
        QCL_Server server = task.getServer();
        // The task's server name wins; the name on the item is used when the task has no server.
        return server != null ? server.getName() : task.getFileItem().getServerName();
    }

    int getProgress(FileItem fileItem) {
        TransferExTask task = findTask(fileItem, false);
        // -1 means no task for the item; the byte counts below report 0 in that case.
        return task == null ? -1 : task.getFileItem().getProgress();
    }

    float getAverageSpeed(FileItem fileItem) {
        TransferExTask task = findTask(fileItem, false);
        return task == null ? -1 : task.getAverageSpeed();
    }

    long getTransferredFileLengthInBytes(FileItem fileItem) {
        TransferExTask task = findTask(fileItem, false);
        return task == null ? 0 : task.getFileItem().getTransferredSize();
    }

    long getTotalFileLengthInBytes(FileItem fileItem) {
        TransferExTask task = findTask(fileItem, false);
        return task == null ? 0 : task.getFileItem().getTransferTotalSize();
    }

    String getInsertTime(FileItem fileItem) {
        TransferExTask task = findTask(fileItem, false);
        return task == null ? "" : task.getFileItem().getInsertTime();
    }

    int getFileTotalCount() {
        return getCounts()[0];
    }

    int getFileCompletedCount() {
        return getCounts()[1];
    }

    int getFileWaitingCount() {
        return getCounts()[2];
    }

    int getFileIncompleteCount() {
        return getCounts()[3];
    }

    int getFileFailedCount() {
        return getCounts()[4];
    }

    /**
     * Tasks waiting or running.
     */
    int getTransferringTotal() {
        return getCounts()[2];
    }

    /**
     * Drops the done tasks from the queue (their rows stay), so the queue's counts start again.
     */
    void setTransferringCompleted() {
        // Only the in-memory tasks go; the rows of done tasks stay in the table.
        synchronized (mLock) {
            for (TransferExTask task : new ArrayList<>(mTaskList)) {
                if (FileListDefineValue.isDone(task.getFileItem().getTransferStatus())) {
                    removeTaskLocked(task);
                }
            }
        }
        notifyTransferStatus();
    }

    /**
     * Bytes per second of the running transfer, 0 when none runs.
     */
    float getTransferRate() {
        // A running single task gives its speed; a batch only counts while it still has members.
        synchronized (mLock) {
            if (mRunningTask != null) {
                return mRunningTask.getAverageSpeed();
            }
            return mBatchTasks.isEmpty() || mRunningBatch == null ? 0f : mRunningBatch.getAverageSpeed();
        }
    }

    /**
     * True while onInit is still reloading rows, so callers can tell an empty queue from one still
     * loading.
     */
    boolean isOnTasksPreparing() {
        return mPreparing;
    }

    /**
     * A task runs or waits to run.
     */
    boolean isTaskExecuting() {
        // The running markers count first; otherwise any task in an executing status that is not
        // on hold counts.
        synchronized (mLock) {
            if (mRunningTask != null || mRunningBatch != null) {
                return true;
            }
            for (TransferExTask task : mTaskList) {
                if (FileListDefineValue.isExecuting(task.getFileItem().getTransferStatus()) && !task.isOnHold()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null server matches every task; done tasks never count.
     */
    boolean hasTasks(QCL_Server server) {
        synchronized (mLock) {
            for (TransferExTask task : mTaskList) {
                if (!FileListDefineValue.isDone(task.getFileItem().getTransferStatus())
                        && (server == null || equalsText(task.getFileItem().getServerUniqueId(), server.getUniqueID()))) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean stopProcessingNotification() {
        // True when no task runs or waits to run.
        return !isTaskExecuting();
    }

    /**
     * The items of the tasks waiting or running, in queue order.
     */
    ArrayList<FileItem> getTransferringProcessList() {
        ArrayList<FileItem> list = new ArrayList<>();
        synchronized (mLock) {
            for (TransferExTask task : mTaskList) {
                // The list is rebuilt on each call and holds the queue's own item objects.
                if (FileListDefineValue.isExecuting(task.getFileItem().getTransferStatus())) {
                    list.add(task.getFileItem());
                }
            }
        }
        return list;
    }

    ArrayList<FileItem> getTransferProcessList() {
        ArrayList<FileItem> list = new ArrayList<>();
        synchronized (mLock) {
            for (TransferExTask task : mTaskList) {
                list.add(task.getFileItem());
            }
        }
        return list;
    }

    long runningTransferTaskCount() {
        return getTransferringProcessList().size();
    }

    /**
     * The list is rebuilt on each call, so an index can point at another item once tasks end; an
     * index out of range gives null.
     */
    FileItem runningTransferTask(long index) {
        ArrayList<FileItem> list = getTransferringProcessList();
        return index >= 0 && index < list.size() ? list.get((int) index) : null;
    }

    SummaryInfo getTransferProcessStatusInfo() {
        // Counts are passed as done, total, waiting or running, and not done, followed by the
        // current rate, all as strings.
        int[] counts = getCounts();
        return new SummaryInfo(mContext, Integer.toString(counts[1]), Integer.toString(counts[0]), Integer.toString(counts[2]),
                Integer.toString(counts[3]), Float.toString(getTransferRate()));
    }
}
