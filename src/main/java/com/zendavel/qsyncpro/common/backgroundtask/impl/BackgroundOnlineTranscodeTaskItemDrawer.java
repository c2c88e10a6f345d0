/*
 * Fills a TranscodeTaskListItem row with the user name, host and resolution of a
 * BackgroundOnlineTranscodeTask. draw returns null until setContext and setView have both been
 * called, and the context is only checked, never used for resources. drawDetail always returns
 * null and shows nothing.
 */
package com.zendavel.qsyncpro.common.backgroundtask.impl;

import android.content.Context;
import android.view.View;

import com.zendavel.qsyncpro.common.backgroundtask.BackgroundTaskItemDrawer;
import com.zendavel.qsyncpro.common.uicomponent.TranscodeTaskListItem;

public class BackgroundOnlineTranscodeTaskItemDrawer implements BackgroundTaskItemDrawer {
    private Context mContext;
    private BackgroundOnlineTranscodeTask mTask;
    private TranscodeTaskListItem mView;

    public BackgroundOnlineTranscodeTaskItemDrawer(BackgroundOnlineTranscodeTask task)
    {
        mTask = task;
    }

    @Override
    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public void setView(View view) {
        // Any view that is not a TranscodeTaskListItem throws ClassCastException here.
        mView = (TranscodeTaskListItem)view;
    }

    @Override
    public View draw() {
        if(mContext == null)
            return null;
        if(mTask == null)
            return null;
        if(mView == null)
            return null;

        mView.setData(mTask);
        mView.setUsername(mTask.getUsername());
        mView.setHost(mTask.getHost());
        mView.setResolution(mTask.getResolution());
        return mView;
    }

    @Override
    public View drawDetail() {
        return null;
    }
}
