package com.lanmetro.common.library.threadpool;

import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A pool of named jobs. Each job is submitted under a name or an id and a group number; waiting
 * jobs run in submission order, except that {@link #setPriorityFirstByGroupId(int)} moves the
 * waiting jobs of one group ahead of the others. Workers are started as jobs arrive and end when
 * nothing is left to run.
 */
public class QCL_ThreadPool {
    private static final String TAG = "QCL_ThreadPool - ";

    private final Object mLock = new Object();
    private final String mPoolName;
    private final int mMaxThreads;
    private final LinkedList<JobCallable> mWaiting = new LinkedList<>();
    private final List<JobCallable> mRunning = new ArrayList<>();
    private int mWorkerCount = 0;
    private int mThreadIndex = 0;
    private boolean mShutdown = false;

    /**
     * @param poolName     names the worker threads
     * @param singleThread true runs one job at a time, in order; false runs as many at once as
     *                     there are processors
     */
    public QCL_ThreadPool(String poolName, boolean singleThread) {
        mPoolName = poolName;
        mMaxThreads = singleThread ? 1 : Math.max(1, Runtime.getRuntime().availableProcessors());
    }

    /**
     * Queues a job under a name. Ignored once the pool is shut down.
     */
    public void SubmitJob(String name, int groupId, JobCallable job) {
        submit(name, name == null ? 0 : name.hashCode(), groupId, job);
    }

    /**
     * Queues a job under an id. Ignored once the pool is shut down.
     */
    public void SubmitJob(long id, int groupId, JobCallable job) {
        submit(null, id, groupId, job);
    }

    private void submit(String name, long id, int groupId, JobCallable job) {
        if (job == null) {
            return;
        }
        synchronized (mLock) {
            if (mShutdown) {
                DebugLog.log(TAG + mPoolName + " is shut down, job dropped: " + (name != null ? name : id));
                return;
            }
            job.mPool = this;
            job.mName = name;
            job.mId = id;
            job.mGroupId = groupId;
            job.mInterrupted = false;
            mWaiting.add(job);
            if (mWorkerCount < mMaxThreads) {
                mWorkerCount++;
                Thread worker = new Thread(new Worker(), mPoolName + "-" + (++mThreadIndex));
                worker.start();
            }
        }
    }

    /**
     * True when a job of this name is waiting or running.
     */
    public boolean hasThreadByName(String name) {
        synchronized (mLock) {
            return findByName(mWaiting, name) != null || findByName(mRunning, name) != null;
        }
    }

    /**
     * True when a job submitted under this id is waiting or running.
     */
    public boolean hasThreadById(long id) {
        synchronized (mLock) {
            for (JobCallable job : mWaiting) {
                if (job.mName == null && job.mId == id) {
                    return true;
                }
            }
            for (JobCallable job : mRunning) {
                if (job.mName == null && job.mId == id) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Number of jobs waiting or running.
     */
    public int getExecutingSize() {
        synchronized (mLock) {
            return mWaiting.size() + mRunning.size();
        }
    }

    /**
     * Moves the waiting jobs of the group ahead of the other waiting jobs, keeping their order.
     */
    public void setPriorityFirstByGroupId(int groupId) {
        synchronized (mLock) {
            LinkedList<JobCallable> first = new LinkedList<>();
            Iterator<JobCallable> it = mWaiting.iterator();
            while (it.hasNext()) {
                JobCallable job = it.next();
                if (job.mGroupId == groupId) {
                    first.add(job);
                    it.remove();
                }
            }
            mWaiting.addAll(0, first);
        }
    }

    /**
     * Drops the waiting jobs of this name and interrupts the running ones. Returns true when a
     * job was found.
     */
    public boolean shutdownNowByName(String name) {
        List<JobCallable> toInterrupt = new ArrayList<>();
        boolean found = false;
        synchronized (mLock) {
            Iterator<JobCallable> it = mWaiting.iterator();
            while (it.hasNext()) {
                JobCallable job = it.next();
                if (name != null && name.equals(job.mName)) {
                    it.remove();
                    job.mInterrupted = true;
                    found = true;
                }
            }
            for (JobCallable job : mRunning) {
                if (name != null && name.equals(job.mName)) {
                    toInterrupt.add(job);
                    found = true;
                }
            }
        }
        for (JobCallable job : toInterrupt) {
            job.interrupt(true);
        }
        return found;
    }

    /**
     * Stops taking jobs, drops the waiting ones and interrupts the running ones.
     */
    public void shutdownNow() {
        List<JobCallable> toInterrupt;
        synchronized (mLock) {
            mShutdown = true;
            for (JobCallable job : mWaiting) {
                job.mInterrupted = true;
            }
            mWaiting.clear();
            toInterrupt = new ArrayList<>(mRunning);
        }
        for (JobCallable job : toInterrupt) {
            job.interrupt(true);
        }
    }

    public boolean isShutdown() {
        synchronized (mLock) {
            return mShutdown;
        }
    }

    private static JobCallable findByName(List<JobCallable> jobs, String name) {
        if (name == null) {
            return null;
        }
        for (JobCallable job : jobs) {
            if (name.equals(job.mName)) {
                return job;
            }
        }
        return null;
    }

    /** True when no job of the same name is waiting behind this one. */
    private boolean isLast(JobCallable job) {
        synchronized (mLock) {
            for (JobCallable waiting : mWaiting) {
                if (waiting != job && (job.mName != null ? job.mName.equals(waiting.mName)
                        : (waiting.mName == null && waiting.mId == job.mId))) {
                    return false;
                }
            }
            return true;
        }
    }

    private class Worker implements Runnable {
        @Override
        public void run() {
            while (true) {
                JobCallable job;
                int waiting;
                int running;
                synchronized (mLock) {
                    job = mWaiting.poll();
                    if (job == null) {
                        mWorkerCount--;
                        return;
                    }
                    job.mThread = Thread.currentThread();
                    mRunning.add(job);
                    waiting = mWaiting.size();
                    running = mRunning.size();
                }
                try {
                    if (job instanceof QCL_Job) {
                        ((QCL_Job) job).onThreadStart(job.mId, waiting, running);
                    }
                    if (!job.mInterrupted) {
                        job.call();
                    }
                } catch (Throwable e) {
                    DebugLog.log(TAG + mPoolName + " job failed: " + e);
                    DebugLog.log(e);
                } finally {
                    synchronized (mLock) {
                        mRunning.remove(job);
                        job.mThread = null;
                    }
                    // An interrupt meant for the job must not reach the next one.
                    Thread.interrupted();
                }
            }
        }
    }

    /**
     * A job of the pool: call() does the work on a worker thread.
     */
    public abstract static class JobCallable implements Callable<Long> {
        private volatile QCL_ThreadPool mPool;
        private volatile String mName;
        private volatile long mId;
        private volatile int mGroupId;
        private volatile boolean mInterrupted = false;
        private volatile Thread mThread;

        /**
         * Asks the job to stop. With mayInterruptIfRunning, a running job's thread is
         * interrupted; subclasses also cancel their own work here.
         */
        public void interrupt(boolean mayInterruptIfRunning) {
            mInterrupted = true;
            Thread thread = mThread;
            if (mayInterruptIfRunning && thread != null) {
                thread.interrupt();
            }
        }

        /**
         * True when no job of the same name (or id) is waiting behind this one, so a burst of
         * repeated jobs can leave the work to the last of them.
         */
        protected boolean isLastTask() {
            QCL_ThreadPool pool = mPool;
            return pool == null || pool.isLast(this);
        }
    }

    /**
     * A job told when it starts.
     */
    public abstract static class QCL_Job extends JobCallable {
        /**
         * Called on the worker thread just before call().
         *
         * @param id      the id the job was submitted under (a name's hash code for named jobs)
         * @param waiting jobs still waiting
         * @param running jobs running, this one included
         */
        public abstract void onThreadStart(long id, int waiting, int running);
    }
}
