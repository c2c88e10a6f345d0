/*
 * Represents an archive extraction running on the server, keyed by process id, with source,
 * destination, file list and start time set through the nested Builder. queryStatus polls
 * ZipController for the extract state and stores it once checkPrecondition confirms every field is
 * set, and hasCompleted reads the stored status. cancel asks ZipController to stop the job without
 * that check. The task's own BackgroundUnzipTaskItemDrawer is made at construction for the list
 * UI.
 */
package com.zendavel.qsyncpro.common.backgroundtask.impl;

import android.content.Context;

import com.zendavel.qsyncpro.common.backgroundtask.BackgroundTaskItemDrawer;
import com.zendavel.qsyncpro.controller.ZipController;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class BackgroundUnzipTask extends BackgroundTaskBase {
    private String from;
    private String to;
    private ArrayList<String> files;
    private BackgroundUnzipTaskItemDrawer mDrawer;

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public ArrayList<String> getFiles() {
        return files;
    }

    public BackgroundUnzipTask(Builder builder)
    {
        super(builder.session, builder.pid, builder.startTime);
        this.context = builder.context;
        this.from = builder.from;
        this.to = builder.to;
        // This is the same list object the builder holds, so another setFileList call on that
        // builder after build clears and refills it.
        this.files = builder.files;
        mDrawer = new BackgroundUnzipTaskItemDrawer(this);
    }

    @Override
    public void queryStatus() {
        if(!checkPrecondition())
        {
            // Logs and returns without touching state, so a task with missing fields keeps its
            // last or initial state on every poll.
            DebugLog.log("~NO!!!");
            return;
        }
        state = ZipController.getExtractStatus(this.context, this.session, String.valueOf(this.pid));
    }

    @Override
    public void cancel() {
        ZipController.cancelExtractTask(this.context, this.session, String.valueOf(this.pid));
    }

    @Override
    public BackgroundTaskItemDrawer getItemDrawer() {
        return mDrawer;
    }

    /**
     * Reflects only the last polled state, so it stays false until queryStatus has stored a status
     * of 1.
     */
    public boolean hasCompleted()
    {
        // status 1: finished
        return (this.state.getStatus() == 1);
    }

    /**
     * Applies the same rules as the move task: a null session, a pid below 0, an empty source,
     * destination or start time, or a null or empty file list fails. The Builder defaults fail all
     * of them.
     */
    private boolean checkPrecondition()
    {
        if(this.session == null)
            return false;
        if(this.pid < 0)
            return false;
        if(this.from.isEmpty())
            return false;
        if(this.to.isEmpty())
            return false;
        if(this.files == null || this.files.size() == 0)
            return false;
        if(this.startTime.isEmpty())
            return false;
        return true;
    }

    public static class Builder {
        private Context context;
        private QCL_Session session;
        private int pid;
        private String startTime;
        private String from;
        private String to;
        private ArrayList<String> files;
        public Builder()
        {
            this.session = null;
            this.pid = -1;
            this.startTime = "";
            this.from = "";
            this.to = "";
        }

        public Builder setContext(Context context)
        {
            this.context = context;
            return this;
        }

        public Builder setSession(QCL_Session session)
        {
            this.session = new QCL_Session(session);
            return this;
        }

        public Builder setPid(int pid)
        {
            this.pid = pid;
            return this;
        }

        public Builder setSource(String from)
        {
            this.from = from;
            return this;
        }

        public Builder setDestination(String to)
        {
            this.to = to;
            return this;
        }

        public Builder setStartTime(String startTime)
        {
            this.startTime = startTime;
            return this;
        }

        /**
         * Replaces rather than appends: calling it with [a, b] and then with [c] leaves only c.
         */
        public Builder setFileList(ArrayList<String> files)
        {
            if(this.files == null)
                this.files = new ArrayList<String>();
            else
                this.files.clear();
            this.files.addAll(files);
            return this;
        }

        public BackgroundUnzipTask build()
        {
            return new BackgroundUnzipTask(this);
        }
    }
}
