package com.zendavel.qsyncpro.common.uicomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.backgroundtask.BackgroundTask;

/**
 * A row of the background task list for a video the NAS transcodes on the fly: who watches it,
 * from which host, at which resolution. The row's tag is its task.
 */
public class TranscodeTaskListItem extends LinearLayout {

    private TextView mUsername;
    private TextView mHost;
    private TextView mResolution;

    public TranscodeTaskListItem(Context context) {
        this(context, null);
    }

    public TranscodeTaskListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.transcode_task_list_item, this);
        mUsername = findViewById(R.id.transcode_task_username);
        mHost = findViewById(R.id.transcode_task_host);
        mResolution = findViewById(R.id.transcode_task_resolution);
    }

    public void setData(BackgroundTask task) {
        setTag(task);
    }

    public void setUsername(String username) {
        mUsername.setText(username);
    }

    public void setHost(String host) {
        mHost.setText(host);
    }

    public void setResolution(String resolution) {
        mResolution.setText(resolution);
    }
}
