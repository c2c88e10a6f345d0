/*
 * Holds one server-side move job, identified by a process id, together with its source,
 * destination and file list, all set through the nested Builder. queryStatus asks ListController
 * for the job's state and stores it in the inherited state field, but only once checkPrecondition
 * passes; cancel sends its request without that check. The task creates its own
 * BackgroundMoveTaskItemDrawer at construction, and that drawer reads the getters here to fill
 * list rows and the detail dialog.
 */
package com.zendavel.qsyncpro.common.backgroundtask.impl;

import android.content.Context;

import com.zendavel.qsyncpro.common.backgroundtask.BackgroundTaskItemDrawer;
import com.zendavel.qsyncpro.controller.ListController;
import com.lanmetro.common.library.datastruct.QCL_Session;

import java.util.ArrayList;

public class BackgroundMoveTask extends BackgroundTaskBase{
    private String from;
    private String to;
    private ArrayList<String> files;
    private BackgroundMoveTaskItemDrawer mDrawer;
    /**
     * Changed only through setEndOfTask; nothing in this class reads it.
     */
    private boolean isEndOfTask = false;

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    /**
     * getSource and getDestination return the same fields as getFrom and getTo.
     */
    public String getSource() {
        return from;
    }

    public String getDestination() {
        return to;
    }

    public boolean isEndOfTask() {
        return isEndOfTask;
    }

    public void setEndOfTask(boolean endOfTask) {
        isEndOfTask = endOfTask;
    }

    public ArrayList<String> getFiles() {
        return files;
    }

    public BackgroundMoveTask(Builder builder)
    {
        super(builder.session, builder.pid, builder.startTime);
        this.context = builder.context;
        this.from = builder.from;
        this.to = builder.to;
        // The builder's list object is taken as is, so calling setFileList on the same builder
        // after build clears and refills this task's list too.
        this.files = builder.files;
        mDrawer = new BackgroundMoveTaskItemDrawer(this);
    }

    @Override
    public void queryStatus() {
        if(!checkPrecondition())
            return;
        // When the check fails the previous state is kept, which for a new task is the initial
        // NasDaemonTaskState created in the base class.
        this.state = ListController.getMoveStatus(this.context, this.session, String.valueOf(this.pid));
    }

    @Override
    public void cancel() {
        ListController.cancelMoveTask(this.context, this.session, String.valueOf(this.pid));
    }


    @Override
    public BackgroundTaskItemDrawer getItemDrawer() {
        return mDrawer;
    }

    /**
     * Returns false for a null session, a negative pid, an empty source, destination or start
     * time, or a null or empty file list. With the Builder defaults (null session, pid -1, empty
     * strings, null list) every one of these checks fails, so each field must be set.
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
         * Copies the entries into a list owned by the builder, replacing any earlier ones; a null
         * argument makes addAll throw NullPointerException.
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

        public BackgroundMoveTask build()
        {
            return new BackgroundMoveTask(this);
        }
    }
}
