/*
 * Builds one task-list row by inflating its layout into itself and keeping references to the child
 * views. The task's item drawer then fills the row through the setters, each writing to one view.
 * setData stores the task as the row's tag, so code holding the row can get the task back with
 * getTag(). The show methods toggle whole sections between visible and gone.
 */
package com.zendavel.qsyncpro.common.uicomponent;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.backgroundtask.BackgroundTask;

/**
 * A row of the background task list (copy, move, delete, zip, unzip on the NAS), filled by the
 * task's item drawer: icon, task, NAS, source and destination folders, start time, progress and
 * status. The row's tag is its task.
 */
public class BackgroundTaskListItem extends LinearLayout {

    private ImageView mImage;
    private TextView mTaskType;
    private TextView mNasName;
    private View mFromLayout;
    private TextView mFrom;
    private View mToLayout;
    private TextView mTo;
    private TextView mStartTime;
    private ProgressBar mProgress;
    private TextView mStatus;

    /**
     * Delegates with null attributes, for rows built in code rather than from XML.
     */
    public BackgroundTaskListItem(Context context) {
        this(context, null);
    }

    public BackgroundTaskListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // With this as the root, the layout's views become children of the row, so the lookups
        // below can find them; they must run after this call.
        inflate(context, R.layout.background_task_list_item, this);
        mImage = findViewById(R.id.background_task_icon);
        mTaskType = findViewById(R.id.background_task_type);
        mNasName = findViewById(R.id.background_task_nas_name);
        // Whole from/to sections are kept, not only their text views, so showFrom and showTo can
        // hide a label and its value together.
        mFromLayout = findViewById(R.id.background_task_from_layout);
        mFrom = findViewById(R.id.background_task_from);
        mToLayout = findViewById(R.id.background_task_to_layout);
        mTo = findViewById(R.id.background_task_to);
        mStartTime = findViewById(R.id.background_task_start_time);
        mProgress = findViewById(R.id.background_task_progress);
        mStatus = findViewById(R.id.background_task_status);
    }

    public void setData(BackgroundTask task) {
        // Replaces any tag set before.
        setTag(task);
    }

    public void setImage(Drawable drawable) {
        mImage.setImageDrawable(drawable);
    }

    public void setNasName(String name) {
        mNasName.setText(name);
    }

    public void setTaskType(String taskType) {
        mTaskType.setText(taskType);
    }

    public void setFrom(String from) {
        mFrom.setText(from);
    }

    public void setTo(String to) {
        mTo.setText(to);
    }

    public void showFrom(boolean show) {
        // GONE rather than INVISIBLE frees the section's space, so the lines below move up.
        mFromLayout.setVisibility(show ? VISIBLE : GONE);
    }

    public void showTo(boolean show) {
        mToLayout.setVisibility(show ? VISIBLE : GONE);
    }

    public void setTextStartTime(String startTime) {
        mStartTime.setText(startTime);
    }

    public void showProgress(boolean show) {
        // Hiding uses GONE, so the row takes no space for the bar.
        mProgress.setVisibility(show ? VISIBLE : GONE);
    }

    /** Percent, 0 to 100. */
    public void setProgress(int percent) {
        mProgress.setProgress(percent);
    }

    public void setTextStatus(String status) {
        mStatus.setText(status);
    }
}
