/*
 * Keeps a process-wide list of background tasks and runs their status polling and cancellation on
 * two fixed pools of three threads each, which initialize creates on demand. Callers add tasks and
 * call startUpdateStatus to queue a self-rescheduling poller for each unfinished task. Registered
 * listeners hear of each add, remove, cancel and poll result. A poller queries its task, notifies
 * listeners, and while updates stay on, sleeps an interval from RETRY_INTERVAL_IN_SECONDS and then
 * requeues itself, stopping once the task reports a final state. stopUpdateStatus shuts polling
 * down only after every listener has unregistered, and every task must extend BackgroundTaskBase
 * because the manager casts to it to read state.
 */
package com.zendavel.qsyncpro.common.backgroundtask;

import com.zendavel.qsyncpro.common.backgroundtask.impl.BackgroundTaskBase;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackgroundTaskManager {
    /**
     * Created on the first getInstance call; FINALIZER also reads it to tear the manager down.
     */
    private static BackgroundTaskManager instance = null;

    private static final int DEFAULT_THREAD_POOL_SIZE = 3;
    private List<BackgroundTask> taskList;
    private Executor updateTaskExecutor;
    private Executor operateTaskExecutor;
    /**
     * Copy-on-write so pool threads can walk it in notifyStatusUpdateListener without the manager
     * lock, even while listeners are being added or removed.
     */
    private CopyOnWriteArrayList<StatusUpdateListener> mStatusUpdateListenerList = new CopyOnWriteArrayList<StatusUpdateListener>();
    /**
     * Gates polling: pollers notify listeners and requeue themselves only while this is true.
     * startUpdateStatus sets it; stopUpdateStatus and deinitialize clear it.
     */
    private boolean doUpdateTaskStatus = false;

    /**
     * Wait in seconds before each repeat poll of one task, indexed by that poller's own retry
     * count and held at the last entry once it is reached. Example: waits 1 to 5 are 2 s each,
     * wait 6 is 3 s, from the 63rd wait on every wait is 610 s, and the index stops growing at the
     * last of the 67 entries.
     */
    public static final int RETRY_INTERVAL_IN_SECONDS[] = {
            2, 2, 2, 2, 2,
            3, 3, 3, 3, 3,
            5, 5, 5, 5, 5,
            8, 8, 8, 8, 8,
            13, 13, 13, 13, 13,
            21, 21, 21, 21, 21,
            34, 34, 34, 34, 34,
            55, 55, 55, 55, 55,
            89, 89, 89, 89, 89,
            89, 144, 144, 144, 144,
            144, 233, 233, 233, 233,
            233, 377, 377, 377, 377,
            377, 377, 610, 610, 610,
            610, 610
    };

    private BackgroundTaskManager() {
    }

    /**
     * Lazy singleton; synchronized on the class so two threads cannot each build a manager.
     */
    public synchronized static BackgroundTaskManager getInstance() {
        if (instance == null) {
            instance = new BackgroundTaskManager();
        }
        return instance;
    }

    /**
     * Appends even if the task is already listed, so the same task can appear twice, and tells
     * listeners on the caller's thread. Nothing polls the new task until updateStatus or
     * startUpdateStatus runs.
     */
    public synchronized boolean add(BackgroundTask task) {
        initialize();
        boolean result = taskList.add(task);
        notifyStatusUpdateListener(task);
        return result;
    }

    /**
     * Removes the first occurrence, then cancels it asynchronously on the operate pool. Listeners
     * hear of the task twice: at once on the caller's thread, and again on a pool thread after
     * cancel returns. If the task is not listed, returns false and cancels nothing.
     */
    public synchronized boolean remove(BackgroundTask task) {
        initialize();
        int index = taskList.indexOf(task);
        if (index == -1) return false;
        if (index >= taskList.size()) return false;
        BackgroundTask removedTask = taskList.remove(index);

        if (removedTask != null) {
            operateTaskExecutor.execute(new CancelTaskRunnable(removedTask));
        }
        notifyStatusUpdateListener(task);
        return true;
    }

    /**
     * Runs a task's cancel off the caller's thread and notifies listeners only after that call
     * returns.
     */
    private class CancelTaskRunnable implements Runnable {
        BackgroundTask mTask = null;
        public CancelTaskRunnable(BackgroundTask task) {
            mTask = task;
        }
        @Override
        public void run() {
            if(mTask != null) {
                mTask.cancel();
                notifyStatusUpdateListener(mTask);
            }
        }
    }

    /**
     * Queues a cancel but keeps the task listed. A true result only means the task was found and
     * the request was queued, not that the cancel worked.
     */
    public synchronized boolean cancel(BackgroundTask task) {
        initialize();
        int index = taskList.indexOf(task);
        if (index == -1) return false;
        if (index >= taskList.size()) return false;
        operateTaskExecutor.execute(new CancelTaskRunnable(task));
        return true;
    }

    /**
     * Turns polling on, then queues pollers; returns false, as updateStatus does.
     */
    public synchronized boolean startUpdateStatus() {
        doUpdateTaskStatus = true;
        return updateStatus();
    }

    /**
     * Queues one QueryTaskStatusRunnable for each task whose status is still -1 or that is still
     * processing, and skips the rest. Each call queues new pollers, so two calls give an
     * unfinished task two pollers. Always returns false.
     */
    public synchronized boolean updateStatus() {
        initialize();
        Iterator<BackgroundTask> it = taskList.iterator();
        while (it.hasNext()) {
            BackgroundTask task = it.next();
            if (((BackgroundTaskBase) task).getState().getStatus() != -1 && ((BackgroundTaskBase) task).isProcessing() == false) {
                continue;
            }

            updateTaskExecutor.execute(new QueryTaskStatusRunnable(task));
        }

        return false;
    }

    private class QueryTaskStatusRunnable implements Runnable {
        /**
         * Position in RETRY_INTERVAL_IN_SECONDS. It persists across requeues because the same
         * runnable instance is resubmitted.
         */
        private int mRetryThresholdIndex = 0;
        BackgroundTask mTask = null;

        public QueryTaskStatusRunnable(BackgroundTask task) {
            mTask = task;
        }

        @Override
        public void run() {
            if (mTask != null) {
                mTask.queryStatus();
                // With updates off, the task is still queried once, but listeners are not told and
                // the poller ends.
                if (doUpdateTaskStatus) {
                    notifyStatusUpdateListener(mTask);
                    // Same finished test as updateStatus: a status other than -1, with no
                    // processing, ends this poller.
                    if (((BackgroundTaskBase) mTask).getState().getStatus() != -1 && ((BackgroundTaskBase) mTask).isProcessing() == false) {
                        return;
                    }

                    try {
                        // The sleep holds one of the three update threads, so at most three
                        // pollers wait at once while others sit in the queue.
                        Thread.sleep(RETRY_INTERVAL_IN_SECONDS[mRetryThresholdIndex] * 1000);
                        if (mRetryThresholdIndex < RETRY_INTERVAL_IN_SECONDS.length - 1) {
                            mRetryThresholdIndex += 1;
                        }

                        // Requeues at the tail of the queue, so pollers for different tasks take
                        // turns on the three threads.
                        if (doUpdateTaskStatus && updateTaskExecutor != null) {
                            if (!((ExecutorService) updateTaskExecutor).isShutdown()) {
                                updateTaskExecutor.execute(this);
                            }
                        }
                    } catch (InterruptedException e) {
                        // shutdownNow interrupts a sleeping poller, which then ends without
                        // requeuing.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Refuses while any listener is still registered. Otherwise it clears the flag and shuts the
     * update pool down, interrupting sleeping pollers, and nulls the pool so the next initialize
     * builds a new one. Returns false in both cases, so the result does not tell whether polling
     * stopped.
     */
    public synchronized boolean stopUpdateStatus() {
        if (mStatusUpdateListenerList.size() > 0) return false;
        doUpdateTaskStatus = false;
        if (updateTaskExecutor != null) {
            ((ExecutorService) updateTaskExecutor).shutdownNow();
            updateTaskExecutor = null;
        }
        return false;
    }

    /**
     * true registers the listener once, ignoring duplicates; false unregisters it.
     */
    public synchronized void setStatusUpdateListener(StatusUpdateListener listener, boolean booleanAction) {
        if (booleanAction == false) {
            mStatusUpdateListenerList.remove(listener);
        } else {
            if (mStatusUpdateListenerList.contains(listener) == false) {
                mStatusUpdateListenerList.add(listener);
            }
        }
    }

    /**
     * True only when the task sits at the final index, false when it is not listed. Unlike most
     * methods here, it does not call initialize first.
     */
    public synchronized boolean isLastElement(BackgroundTask task) {
        boolean result = false;
        int index = taskList.indexOf(task);
        if (index == -1) return result;
        if (index >= taskList.size()) return result;

        if (index == (taskList.size() - 1)) {
            result = true;
        }
        return result;
    }

    public synchronized int getIncompleteTaskCount() {
        initialize();
        int count = 0;
        Iterator<BackgroundTask> iterator = taskList.iterator();
        while (iterator.hasNext()) {
            BackgroundTask task = iterator.next();
            // A task counts as incomplete when its status is anything but 1 or when it is still
            // processing, so a status of -1 counts here.
            if (((BackgroundTaskBase) task).getState().getStatus() != 1 || ((BackgroundTaskBase) task).getState().isProcessing()) {
                count++;
            }
        }
        return count;
    }

    public synchronized int getCompletedTaskCount() {
        initialize();
        int count = 0;
        Iterator<BackgroundTask> iterator = taskList.iterator();
        while (iterator.hasNext()) {
            BackgroundTask task = iterator.next();
            if (((BackgroundTaskBase) task).getState().hasCompleted()) {
                count++;
            }
        }
        return count;
    }

    public synchronized int getRunningTaskCount() {
        initialize();
        int count = 0;
        Iterator<BackgroundTask> iterator = taskList.iterator();
        while (iterator.hasNext()) {
            BackgroundTask task = iterator.next();
            if (((BackgroundTaskBase) task).getState().isProcessing()) {
                count++;
            }
        }
        return count;
    }

    public synchronized int getTotalTaskCount() {
        initialize();
        return taskList.size();
    }

    /**
     * Returns a snapshot copied under the manager lock, which is empty before any initialize.
     * Changing the snapshot does not change the manager's list.
     */
    public synchronized ArrayList<BackgroundTask> getTaskList() {
        ArrayList<BackgroundTask> copiedTaskList = new ArrayList<>();
        if (taskList != null) {
            copiedTaskList.addAll(taskList);
        }
        return copiedTaskList;
    }

    /**
     * Builds whatever is missing: the task list and two fixed pools of three threads with
     * unbounded queues. Most public methods run it first, which is how the update pool comes back
     * after stopUpdateStatus.
     */
    private synchronized void initialize() {
        if (taskList == null) {
            taskList = Collections.synchronizedList(new ArrayList<BackgroundTask>());
        }
        if (updateTaskExecutor == null) {
            BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
            updateTaskExecutor = new ThreadPoolExecutor(DEFAULT_THREAD_POOL_SIZE, DEFAULT_THREAD_POOL_SIZE, 0L, TimeUnit.MILLISECONDS, workQueue);
        }
        if (operateTaskExecutor == null) {
            BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
            operateTaskExecutor = new ThreadPoolExecutor(DEFAULT_THREAD_POOL_SIZE, DEFAULT_THREAD_POOL_SIZE, 0L, TimeUnit.MILLISECONDS, workQueue);
        }
    }

    /**
     * Stops both pools, interrupting their threads, and drops every task; only FINALIZER calls it.
     */
    private synchronized void deinitialize() {
        doUpdateTaskStatus = false;
        if (operateTaskExecutor != null) {
            ((ExecutorService) operateTaskExecutor).shutdownNow();
            operateTaskExecutor = null;
        }
        if (updateTaskExecutor != null) {
            ((ExecutorService) updateTaskExecutor).shutdownNow();
            updateTaskExecutor = null;
        }

        if (taskList != null) {
            taskList.clear();
            taskList = null;
        }
    }

    /**
     * Its finalize runs only if this static object is garbage collected, which for a static field
     * happens once the class is unloaded. It then tears down the singleton.
     */
    private static final Object FINALIZER = new Object() {
        @Override
        protected void finalize() throws Throwable {
            DebugLog.log(BackgroundTaskManager.class.getClass().getName() + " being unloaded!!!");
            if (instance != null) {
                instance.deinitialize();
            }
            super.finalize();
        }
    };

    /**
     * Not synchronized: it runs on whichever thread reports, which is a pool thread for polls and
     * cancels, so listeners must not assume the caller's thread. The copy-on-write iterator walks
     * a snapshot, so a listener may unregister from inside onUpdate.
     */
    private void notifyStatusUpdateListener(BackgroundTask task) {
        if (mStatusUpdateListenerList.size() <= 0) return;
        Iterator<StatusUpdateListener> iter = mStatusUpdateListenerList.iterator();
        while (iter.hasNext()) {
            StatusUpdateListener listener = iter.next();
            if (listener != null) {
                listener.onUpdate(task);
            }
        }
    }
}
