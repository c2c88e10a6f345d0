/*
 * Holds the fields every background task shares (context, session, pid, start time and the latest
 * NasDaemonTaskState) and gives no-op queryStatus and cancel methods plus a null item drawer for
 * subclasses to override. Subclasses set context themselves after calling the constructor and
 * write state from their own queryStatus.
 */
package com.zendavel.qsyncpro.common.backgroundtask.impl;

import android.content.Context;

import com.zendavel.qsyncpro.common.backgroundtask.BackgroundTask;
import com.zendavel.qsyncpro.common.backgroundtask.BackgroundTaskItemDrawer;
import com.zendavel.qsyncpro.controller.NasDaemonTaskState;
import com.lanmetro.common.library.datastruct.QCL_Session;

public class BackgroundTaskBase implements BackgroundTask {
    protected Context context;
    protected QCL_Session session = new QCL_Session();
    protected int pid = -1;
    protected String startTime = "";
    protected NasDaemonTaskState state = new NasDaemonTaskState();

    public QCL_Session getSession() {
        // Hands out a new QCL_Session built from the stored one instead of the stored reference.
        return new QCL_Session(session);
    }

    public int getPid() {
        return pid;
    }

    public String getStartTime() {
        return startTime;
    }

    public NasDaemonTaskState getState()
    {
        return state;
    }

    public void setState(NasDaemonTaskState state)
    {
        this.state = state;
    }

    public boolean isProcessing()
    {
        // state is used without a check, so this throws NullPointerException if setState was given
        // null.
        return this.state.isProcessing();
    }

    public BackgroundTaskBase(QCL_Session session, int pid, String startTime)
    {
        // Overwrites the default new QCL_Session() above, so a null argument leaves session null;
        // the subclasses' checkPrecondition tests for that.
        this.session = session;
        this.pid = pid;
        this.startTime = startTime;
    }

    @Override
    public void queryStatus() {

    }

    @Override
    public void cancel() {

    }


    @Override
    public BackgroundTaskItemDrawer getItemDrawer() {
        return null;
    }
}
