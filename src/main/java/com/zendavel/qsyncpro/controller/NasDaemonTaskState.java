package com.zendavel.qsyncpro.controller;

/**
 * The state of a NAS operation, most of all of a background (daemon) task the NAS runs for a
 * copy, move, delete, compress or extract: its pid, status, progress and current file name.
 * Status -1 means not known yet (not asked); 1 is done, other values are the NAS's result or
 * error codes. The NAS controllers fill it in.
 */
public class NasDaemonTaskState {

    private int mStatus = -1;
    private int mPid = -1;
    private int mPercent = 0;
    private String mFilename = "";
    private boolean mProcessing = false;

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    /**
     * The NAS's id of the background task, -1 when none was started.
     */
    public int getPid() {
        return mPid;
    }

    public void setPid(int pid) {
        mPid = pid;
    }

    /**
     * Progress of the background task, 0 to 100.
     */
    public int getPercent() {
        return mPercent;
    }

    public void setPercent(int percent) {
        mPercent = percent;
    }

    /**
     * The file the background task works on now.
     */
    public String getFilename() {
        return mFilename;
    }

    public void setFilename(String filename) {
        mFilename = filename == null ? "" : filename;
    }

    /**
     * True while the NAS still runs the task.
     */
    public boolean isProcessing() {
        return mProcessing;
    }

    public void setProcessing(boolean processing) {
        mProcessing = processing;
    }

    /**
     * Ended, with a known result.
     */
    public boolean hasCompleted() {
        return !mProcessing && mStatus != -1;
    }

    /**
     * Ended with success (status 1).
     */
    public boolean isSuccess() {
        return !mProcessing && mStatus == 1;
    }
}
