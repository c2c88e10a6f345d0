/*
 * Fills a supplied BackgroundTaskListItem row for a copy task and, on request, opens a dialog that
 * lists the task's details and files. setContext must run before draw or drawDetail, and setView
 * before draw, or they return null. The copy icon is cached in a static field, loaded once through
 * the first context supplied and shared by every drawer.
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

public class BackgroundCopyTaskItemDrawer implements BackgroundTaskItemDrawer {
    private BackgroundCopyTask mTask = null;
    private BackgroundTaskListItem mView = null;
    private Context mContext = null;

    private static Drawable mDrawable = null;


    public BackgroundCopyTaskItemDrawer(BackgroundCopyTask task) {
        this.mTask = task;
    }

    @Override
    public void setContext(Context context) {
        mContext = context;
        if (mDrawable == null) {
            mDrawable = mContext.getResources().getDrawable(R.drawable.icon_copy);
        }
    }

    @Override
    public void setView(View v) {
        // Throws ClassCastException for any view that is not a BackgroundTaskListItem.
        mView = (BackgroundTaskListItem) v;
    }

    @Override
    public View draw() {
        if (mContext == null) return null;
        if (mTask == null) return null;
        if (mView == null) return null;

        mView.setImage(mDrawable);
        mView.setData(mTask);

        mView.setNasName(mTask.getSession().getServer().getName());

        ArrayList<String> files = mTask.getFiles();
        // Without files, the task type text is not set, so the view keeps whatever it showed
        // before. Example: three files give the copy label, then 3, then the items label,
        // separated by spaces.
        if (files != null && files.size() > 0) {
            String itemAndQuantity = mContext.getResources().getString(R.string.copy) + " " + mTask.getFiles().size() + " " + mContext.getResources().getString(R.string.str_items_with_parenthesis);
            mView.setTaskType(itemAndQuantity);
        }
        mView.setFrom(mTask.getFrom());
        mView.setTo(mTask.getTo());

        // Source and destination are filled in but hidden in the row; only the detail dialog shows
        // them.
        mView.showFrom(false);
        mView.showTo(false);
        mView.setTextStartTime(mTask.getStartTime());
        // Progress stays hidden unless the task is processing.
        mView.showProgress(false);
        // Status -1 shows the loading text. Processing shows the copying text with the percent.
        // Any other state shows success or failure, based on isSuccess.
        if (mTask.getState().getStatus() == -1) {
            mView.setTextStatus(mContext.getResources().getString(R.string.loading));
        } else if (mTask.getState().isProcessing()) {
            mView.setTextStatus(mContext.getResources().getString(R.string.str_copying));
            mView.setProgress(mTask.getState().getPercent());
            mView.showProgress(true);
        } else {
            if (mTask.getState().isSuccess()) {
                mView.setTextStatus(mContext.getResources().getString(R.string.str_message_succeeded));
            } else {
                mView.setTextStatus(mContext.getResources().getString(R.string.str_message_failed));
            }
        }

        return mView;
    }

    @Override
    public View drawDetail() {
        if (mContext == null) return null;
        if (mTask == null) return null;

        // Inflated without a parent; the dialog below becomes its container.
        View detailLayout = View.inflate(mContext, R.layout.widget_background_task_detail, null);

        if (detailLayout == null) return null;

        ImageView imageView_ListItem_Icon = (ImageView) detailLayout.findViewById(R.id.imageView_ListItem_Icon);
        TextView textView_TaskType = (TextView) detailLayout.findViewById(R.id.textView_TaskType);
        TextView textView_NASName = (TextView) detailLayout.findViewById(R.id.textView_NASName);
        TextView textView_StartTime = (TextView) detailLayout.findViewById(R.id.textView_StartTime);
        TextView textView_SourceFolderTitle = (TextView) detailLayout.findViewById(R.id.textView_SourceFolderTitle);
        TextView textView_SourceFolder = (TextView) detailLayout.findViewById(R.id.textView_SourceFolder);
        TextView textView_DestinationFolderTitle = (TextView) detailLayout.findViewById(R.id.textView_DestinationFolderTitle);
        TextView textView_DestinationFolder = (TextView) detailLayout.findViewById(R.id.textView_DestinationFolder);
        LinearLayout linearLayout_DetailInfo = (LinearLayout) detailLayout.findViewById(R.id.linearLayout_DetailInfo);

        imageView_ListItem_Icon.setImageDrawable(mDrawable);
        // Needs a non-null file list, because both this count and the loop below read it directly.
        String itemAndQuantity = mContext.getResources().getString(R.string.copy) + " " + mTask.getFiles().size() + " " + mContext.getResources().getString(R.string.str_items_with_parenthesis);
        textView_TaskType.setText(itemAndQuantity);
        textView_NASName.setText(mTask.getSession().getServer().getName());
        textView_StartTime.setText(mTask.getStartTime());

        textView_SourceFolder.setText(mTask.getFrom());
        textView_DestinationFolder.setText(mTask.getTo());

        // Adds one black TextView per file, below the fixed fields and in file list order.
        for (String file : mTask.getFiles()) {
            TextView fileNameTextView = new TextView(mContext);
            fileNameTextView.setTextColor(Color.BLACK);
            fileNameTextView.setText(file);
            linearLayout_DetailInfo.addView(fileNameTextView);
        }

        // The dialog is shown here and can be dismissed with back or a touch outside. The method
        // returns null, so callers get no view back.
        Dialog detailInfoDialog = new Dialog(mContext, R.style.TransparentBackgroundDialogTheme);
        detailInfoDialog.setContentView(detailLayout);
        detailInfoDialog.setCancelable(true);
        detailInfoDialog.setCanceledOnTouchOutside(true);
        detailInfoDialog.show();
        return null;
    }
}
