/*
 * Renders a BackgroundMoveTask as a BackgroundTaskListItem row with a progress bar while the move
 * runs, and shows a detail dialog with the source, destination and every file. setContext and
 * setView must both be called before draw, which otherwise returns null; drawDetail needs only the
 * context and task. The move icon lives in a static drawable shared across instances and is loaded
 * from the first context given to setContext.
 */
package com.zendavel.qsyncpro.common.backgroundtask.impl;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.backgroundtask.BackgroundTaskItemDrawer;
import com.zendavel.qsyncpro.common.uicomponent.BackgroundTaskListItem;

import java.util.ArrayList;

public class BackgroundMoveTaskItemDrawer implements BackgroundTaskItemDrawer {
    private Context mContext;
    private BackgroundMoveTask mTask;
    private BackgroundTaskListItem mView;
    private static Drawable mDrawable;

    public BackgroundMoveTaskItemDrawer(BackgroundMoveTask task)
    {
        mTask = task;
    }

    @Override
    public void setContext(Context context) {
        mContext = context;
        if(mDrawable == null)
            mDrawable = context.getResources().getDrawable(R.drawable.icon_move);
    }

    @Override
    public void setView(View view) {
        // Only a BackgroundTaskListItem is accepted; any other view type fails the cast here.
        mView = (BackgroundTaskListItem)view;
    }

    @Override
    public View draw() {
        if(mContext == null)
            return null;
        if(mTask == null)
            return null;
        if(mView == null)
            return null;

        mView.setImage(mDrawable);
        mView.setData(mTask);
        mView.setNasName(mTask.getSession().getServer().getName());
        ArrayList<String> files = mTask.getFiles();
        // The task type label is updated only when files exist, so a null or empty list leaves the
        // view's earlier label in place.
        if(files != null && files.size()>0)
        {
            String message = mContext.getResources().getString(R.string.move) + " " + mTask.getFiles().size() + " "+ mContext.getResources().getString(R.string.str_items_with_parenthesis);
            mView.setTaskType(message);
        }
        mView.setFrom(mTask.getFrom());
        mView.setTo(mTask.getTo());
        mView.showFrom(false);
        mView.showTo(false);
        mView.setTextStartTime(mTask.getStartTime());
        // Hidden first so that only the processing branch below turns the bar back on; a view
        // drawn earlier for a running task would otherwise keep showing its old bar.
        mView.showProgress(false);
        // status -1: not yet known
        if(mTask.getState().getStatus() == -1)
        {
            mView.setTextStatus(mContext.getResources().getString(R.string.loading));
        }
        else if(mTask.getState().isProcessing())
        {
            // While processing, the state's percent is copied into the row's progress bar, so a
            // state at 40 shows the bar at 40.
            mView.setTextStatus(mContext.getResources().getString(R.string.str_moving));
            mView.setProgress(mTask.getState().getPercent());
            mView.showProgress(true);
        }
        else if(mTask.getState().isSuccess())
        {
            mView.setTextStatus(mContext.getResources().getString(R.string.str_message_succeeded));
        }
        else
        {
            // The checks run in order (-1, then processing, then success), and any state that
            // matches none of them is shown as failed.
            mView.setTextStatus(mContext.getResources().getString(R.string.str_message_failed));
        }

        return mView;
    }

    @Override
    public View drawDetail() {
        if(mContext == null)
            return null;
        if(mTask == null)
            return null;
        View generalDialog = View.inflate(mContext, R.layout.widget_background_task_detail, null);
        if(generalDialog == null)
            return null;

        final ImageView imageViewListItemIcon = (ImageView)generalDialog.findViewById(R.id.imageView_ListItem_Icon);
        final TextView textViewTaskType = (TextView)generalDialog.findViewById(R.id.textView_TaskType);
        final TextView textViewNASName = (TextView)generalDialog.findViewById(R.id.textView_NASName);
        final TextView textViewStartTime = (TextView)generalDialog.findViewById(R.id.textView_StartTime);
        final TextView textViewSourceFolderTitle = (TextView)generalDialog.findViewById(R.id.textView_SourceFolderTitle);
        final TextView textViewSourceFolder = (TextView)generalDialog.findViewById(R.id.textView_SourceFolder);
        final TextView textViewDestinationFolderTitle = (TextView)generalDialog.findViewById(R.id.textView_DestinationFolderTitle);
        final TextView textViewDestinationFolder = (TextView)generalDialog.findViewById(R.id.textView_DestinationFolder);
        final LinearLayout linearLayoutInfo = (LinearLayout)generalDialog.findViewById(R.id.linearLayout_DetailInfo);

        imageViewListItemIcon.setImageDrawable(mDrawable);
        // getFiles() is read without a null check here, so the detail dialog needs a file list set
        // on the task.
        String message = mContext.getResources().getString(R.string.move) + " " + mTask.getFiles().size() + " " + mContext.getResources().getString(R.string.str_items_with_parenthesis);
        textViewTaskType.setText(message);
        textViewNASName.setText(mTask.getSession().getServer().getName());
        textViewStartTime.setText(mTask.getStartTime());
        textViewSourceFolder.setText(mTask.getFrom());
        // Unlike the delete detail, the destination row stays visible and shows the target folder.
        textViewDestinationFolder.setText(mTask.getTo());

        // The files are listed in task order, one black TextView each, under the detail info
        // layout.
        for(String file : mTask.getFiles())
        {
            TextView textViewItem = new TextView(mContext);
            textViewItem.setTextColor(Color.BLACK);
            textViewItem.setText(file);
            linearLayoutInfo.addView(textViewItem);
        }

        Dialog generalNotificationDialog = new Dialog(mContext, R.style.TransparentBackgroundDialogTheme);
        generalNotificationDialog.setContentView(generalDialog);
        generalNotificationDialog.setCancelable(true);
        generalNotificationDialog.setCanceledOnTouchOutside(true);
        generalNotificationDialog.show();
        // Returns null even after showing the dialog; the dialog itself closes on back or on a
        // touch outside it.
        return null;
    }
}
