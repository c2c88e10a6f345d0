/*
 * Represents one delete job tracked through ListController by session and pid, built through
 * Builder like the copy task but also taking an initial NasDaemonTaskState from the builder.
 * queryStatus replaces that state with getDeleteStatus when session, source, files and start time
 * are present; pid and destination are not checked. cancel forwards the pid unconditionally, and
 * each task owns one BackgroundDeleteTaskItemDrawer.
 */
package com.zendavel.qsyncpro.common.backgroundtask.impl;

import android.content.Context;

import com.zendavel.qsyncpro.common.backgroundtask.BackgroundTaskItemDrawer;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.controller.NasDaemonTaskState;
import com.lanmetro.common.library.datastruct.QCL_Session;

import java.util.ArrayList;

public class BackgroundDeleteTask extends BackgroundTaskBase {
    private BackgroundDeleteTaskItemDrawer mDrawer = null;

    private String from;
    private String to;
    private ArrayList<String> files;

    public BackgroundDeleteTask(Builder builder) {
        super(builder.session, builder.pid, builder.startTime);

        this.context = builder.context;

        this.from = builder.from;
        this.to = builder.to;
        // Shares the builder's list rather than copying it, as in the copy task.
        this.files = builder.files;
        // Installs the builder's state, which is a fresh NasDaemonTaskState unless setState
        // supplied one, so the task has a state object before the first query.
        this.state = builder.state;

        mDrawer = new BackgroundDeleteTaskItemDrawer(this);
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public ArrayList<String> getFiles() {
        return files;
    }

    @Override
    public void queryStatus() {
        boolean checkResult = checkPrecondition();
        if (checkResult == false) return;
        // Replaces the state only when preconditions hold. The pid goes as a decimal string and
        // may be -1, since it is not checked.
        state = ListController.getDeleteStatus(context, session, String.valueOf(pid));
    }

    @Override
    public void cancel() {
        ListController.cancelDeleteTask(context, session, String.valueOf(pid));
    }

    @Override
    public BackgroundTaskItemDrawer getItemDrawer() {
        return mDrawer;
    }

    /**
     * Unlike the copy check, pid and destination may be unset.
     */
    private boolean checkPrecondition() {
        if (session == null) return false;
        if (from.isEmpty()) return false;
        if (files == null || files.size() == 0) return false;
        if (startTime.isEmpty()) return false;

        return true;
    }

    public static class Builder {
        private QCL_Session session = null;
        private Context context = null;

        private int pid = -1;

        private String startTime = "";

        private String from = "";
        private String to = "";
        private ArrayList<String> files = null;

        private NasDaemonTaskState state = new NasDaemonTaskState();

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setSession(QCL_Session session) {
            // Stores a new QCL_Session built from the argument, not the caller's object.
            this.session = new QCL_Session(session);
            return this;
        }

        public Builder setPid(int pid) {
            this.pid = pid;
            return this;
        }

        public Builder setSource(String from) {
            this.from = from;
            return this;
        }

        public Builder setDestination(String to) {
            this.to = to;
            return this;
        }

        public Builder setStartTime(String startTime) {
            this.startTime = startTime;
            return this;
        }

        /**
         * Replaces the builder list's contents; a null argument throws from addAll.
         */
        public Builder setFileList(ArrayList<String> files) {
            if (this.files == null) {
                this.files = new ArrayList<String>();
            } else {
                this.files.clear();
            }

            this.files.addAll(files);
            return this;
        }

        public Builder setState(NasDaemonTaskState state) {
            // Kept by reference: the task holds this same object until a query that passes the
            // checks replaces it.
            this.state = state;
            return this;
        }
        public BackgroundDeleteTask build() {
            return new BackgroundDeleteTask(this);
        }
    }
}
