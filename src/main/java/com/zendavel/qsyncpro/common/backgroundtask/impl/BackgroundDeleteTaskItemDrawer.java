/*
 * Renders a BackgroundDeleteTask into a BackgroundTaskListItem row and, on request, into a detail
 * dialog that lists the files to delete. The task is given at construction. setContext and setView
 * must both be called before draw, which returns null while the context, task or view is missing;
 * drawDetail needs only the context and task. The delete icon is held in a static drawable shared
 * by every instance of this class, so the first context passed to setContext decides which
 * resources supply it.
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

public class BackgroundDeleteTaskItemDrawer implements BackgroundTaskItemDrawer {
    private Context mContext;
    private BackgroundDeleteTask mTask;
    private BackgroundTaskListItem mView;
    private static Drawable mDrawable;

    public BackgroundDeleteTaskItemDrawer(BackgroundDeleteTask task)
    {
        mTask = task;
    }

    @Override
    public void setContext(Context context) {
        mContext = context;
        if(mDrawable == null)
            mDrawable = context.getResources().getDrawable(R.drawable.icon_delete);
    }

    @Override
    public void setView(View view) {
        // The cast is unchecked, so any view that is not a BackgroundTaskListItem throws
        // ClassCastException here rather than later in draw.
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

        // The row's image, data, server name, paths, start time and status are rewritten on each
        // call. The task type text is set only when the task has files, and otherwise keeps
        // whatever the view showed before.
        mView.setImage(mDrawable);
        mView.setData(mTask);
        mView.setNasName(mTask.getSession().getServer().getName());
        ArrayList<String> files = mTask.getFiles();
        if(files != null && files.size()>0)
        {
            String message = mContext.getResources().getString(R.string.delete) + " " + mTask.getFiles().size() + " "+ mContext.getResources().getString(R.string.str_items_with_parenthesis);
            mView.setTaskType(message);
        }
        mView.setFrom(mTask.getFrom());
        mView.setTo(mTask.getTo());
        // Delete rows hide both path fields and the progress bar even though the paths are set
        // above.
        mView.showFrom(false);
        mView.showTo(false);
        mView.setTextStartTime(mTask.getStartTime());
        mView.showProgress(false);
        // status codes: -1 loading, 1 succeeded, 6 processing
        if(mTask.getState().getStatus() == -1)
        {
            mView.setTextStatus(mContext.getResources().getString(R.string.loading));
        }
        else if(mTask.getState().getStatus() == 1)
        {
            mView.setTextStatus(mContext.getResources().getString(R.string.str_message_succeeded));
        }
        else if(mTask.getState().getStatus() == 6)
        {
            mView.setTextStatus(mContext.getResources().getString(R.string.dialogProcessing));
        }
        else
        {
            // Any status other than -1, 1 or 6, including unknown codes, is shown as failed.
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
        // Each call inflates a new layout and shows a new dialog; nothing from an earlier call is
        // reused.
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
        // With three files this reads as the delete string, a space, 3, a space, then the items
        // string. getFiles() is used directly here, so the task must have a file list before the
        // detail is opened.
        String message = mContext.getResources().getString(R.string.delete) + " " + mTask.getFiles().size() + " "+ mContext.getResources().getString(R.string.str_items_with_parenthesis);
        textViewTaskType.setText(message);
        textViewNASName.setText(mTask.getSession().getServer().getName());
        textViewStartTime.setText(mTask.getStartTime());
        textViewSourceFolder.setText(mTask.getFrom());
        // A delete has no destination, so both destination views are hidden while the source title
        // stays visible.
        textViewDestinationFolderTitle.setVisibility(View.GONE);
        textViewDestinationFolder.setVisibility(View.GONE);

        // Each file path becomes its own black TextView, appended to the detail info layout in
        // list order.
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
        // The dialog is shown as a side effect and null is returned, so the result does not tell
        // success apart from the early returns.
        return null;
    }
}
