/*
 * Describes an on-the-fly transcode job by process id, user name, host and resolution, built with
 * the nested Builder. Its start time is always empty and queryStatus does nothing, so its state
 * stays whatever the base class created or setState last assigned. Only cancel reaches the server,
 * through VideoTranscodeController. A matching BackgroundOnlineTranscodeTaskItemDrawer is created
 * at construction and returned by both getDrawer and getItemDrawer.
 */
package com.zendavel.qsyncpro.common.backgroundtask.impl;

import android.content.Context;

import com.zendavel.qsyncpro.common.backgroundtask.BackgroundTaskItemDrawer;
import com.zendavel.qsyncpro.controller.VideoTranscodeController;
import com.lanmetro.common.library.datastruct.QCL_Session;

public class BackgroundOnlineTranscodeTask extends BackgroundTaskBase {
    private String username = "";
    private String host = "";
    private String resolution = "";
    private BackgroundOnlineTranscodeTaskItemDrawer mDrawer;

    public String getUsername() {
        return username;
    }

    public String getHost() {
        return host;
    }

    public String getResolution() {
        return resolution;
    }

    public BackgroundOnlineTranscodeTaskItemDrawer getDrawer() {
        return mDrawer;
    }


    public BackgroundOnlineTranscodeTask(Builder builder)
    {
        // Passes an empty start time because this builder has no way to set one.
        super(builder.session, builder.pid, "");
        this.context = builder.context;
        this.username = builder.username;
        this.host = builder.host;
        this.resolution = builder.resolution;
        mDrawer = new BackgroundOnlineTranscodeTaskItemDrawer(this);
    }

    /**
     * Does nothing, so polling this task never changes its state.
     */
    @Override
    public void queryStatus() {
    }

    @Override
    public void cancel() {
        // The pid is sent as text, so a builder that never called setPid sends "-1".
        VideoTranscodeController.cancelOnTheFlyTranscode(this.context, this.session, String.valueOf(this.pid));
    }

    @Override
    public BackgroundTaskItemDrawer getItemDrawer() {
        return mDrawer;
    }

    public static class Builder {
        private Context context;
        private QCL_Session session;
        private int pid;
        private String username;
        private String host;
        private String resolution;

        /**
         * With these defaults an unset text field shows as blank in the drawer rather than as
         * null, while the pid stays -1 and the session null.
         */
        public Builder()
        {
            this.session = null;
            this.pid = -1;
            this.username = "";
            this.host = "";
            this.resolution = "";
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

        public Builder setUsername(String username)
        {
            this.username = username;
            return this;
        }

        public Builder setHost(String host)
        {
            this.host = host;
            return this;
        }

        public Builder setResolution(String resolution)
        {
            this.resolution = resolution;
            return this;
        }

        public BackgroundOnlineTranscodeTask build()
        {
            return new BackgroundOnlineTranscodeTask(this);
        }
    }
}
