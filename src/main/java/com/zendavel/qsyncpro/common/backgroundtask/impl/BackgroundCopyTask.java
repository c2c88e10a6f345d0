/*
 * Represents one copy job tracked through ListController by session and pid, together with its
 * source, destination, file list and start time, all gathered through Builder. queryStatus
 * replaces the inherited state with the result of getCopyStatus, but only when every field is
 * filled in. cancel forwards the pid without that check. Each task owns one
 * BackgroundCopyTaskItemDrawer that renders it.
 */
package com.zendavel.qsyncpro.common.backgroundtask.impl;

import android.content.Context;

import com.zendavel.qsyncpro.common.backgroundtask.BackgroundTaskItemDrawer;
import com.zendavel.qsyncpro.controller.ListController;
import com.lanmetro.common.library.datastruct.QCL_Session;

import java.util.ArrayList;

public class BackgroundCopyTask extends BackgroundTaskBase {
    private BackgroundCopyTaskItemDrawer mDrawer = null;

    private String from;
    private String to;
    private ArrayList<String> files;
    private boolean isEndOfTask = false;

    public BackgroundCopyTask(Builder builder) {
        super(builder.session, builder.pid, builder.startTime);

        // Unlike the delete task, no state comes from the builder, so the initial state is
        // whatever the base constructor leaves.
        this.context = builder.context;

        this.from = builder.from;
        this.to = builder.to;

        // Takes the builder's own list, not a copy. Tasks built from one builder share it, and a
        // later setFileList on that builder clears and refills it.
        this.files = builder.files;

        mDrawer = new BackgroundCopyTaskItemDrawer(this);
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

    @Override
    public void queryStatus() {
        boolean checkResult = checkPrecondition();
        if (checkResult == false) return;
        // The pid goes out as a decimal string. When preconditions fail, the previous state stays
        // in place.
        state = ListController.getCopyStatus(context, session, String.valueOf(pid));
    }

    @Override
    public void cancel() {
        // Sent even when pid is still -1, because no precondition check runs here.
        ListController.cancelCopyTask(context, session, String.valueOf(pid));
    }

    @Override
    public BackgroundTaskItemDrawer getItemDrawer() {
        return mDrawer;
    }

    /**
     * pid must be set because the builder default is -1, and start time must be set because it
     * defaults to empty. from and to are assumed non-null.
     */
    private boolean checkPrecondition() {
        if (session == null) return false;
        if (pid < 0) return false;
        if (from.isEmpty()) return false;
        if (to.isEmpty()) return false;
        if (files == null || files.size() == 0) return false;
        if (startTime.isEmpty()) return false;

        return true;
    }

    public static class Builder {
        private QCL_Session session = null;
        private Context context = null;

        private int pid = -1;

        private String startTime = "";

        // Copy/Move
        private String from = "";
        private String to = "";
        private ArrayList<String> files = null;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setSession(QCL_Session session) {
            // Stores a new QCL_Session built from the argument, so the task does not hold the
            // caller's object.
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
         * Copies the given entries into the builder's list; a null argument throws from addAll.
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

        public BackgroundCopyTask build() {
            return new BackgroundCopyTask(this);
        }
    }
}
