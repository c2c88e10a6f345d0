/*
 * Shows a BackgroundUnzipTask as a row in the background-task list and as a detail popup. The
 * owner passes a Context through setContext and a recycled BackgroundTaskListItem through setView.
 * draw then copies the task's server name, file count, start time and status into that view.
 * drawDetail instead builds its own layout that lists every file name and shows it in a dialog.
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

public class BackgroundUnzipTaskItemDrawer implements BackgroundTaskItemDrawer {
	private BackgroundUnzipTask mTask = null;
	private BackgroundTaskListItem mView = null;
	private Context mContext = null;

	/**
	 * Static, so every instance shares it: it is loaded on the first setContext call of any
	 * instance and reused after that.
	 */
	static private Drawable mDrawable = null;

	public BackgroundUnzipTaskItemDrawer(BackgroundUnzipTask task) {
		mTask = task;
	}

	/**
	 * Must run before draw or drawDetail, since both return null while no Context is set.
	 */
	public void setContext(Context context) {
		mContext = context;
		if (mDrawable == null) {
			mDrawable = context.getResources().getDrawable(R.drawable.icon_unzip_task);
		}
	}

	public void setView(View view) {
		// The cast requires a BackgroundTaskListItem; any other View type throws
		// ClassCastException.
		mView = (BackgroundTaskListItem) view;
	}

	/**
	 * Returns null until context, task and view are all set; otherwise it fills in and returns the
	 * same view given to setView.
	 */
	public View draw() {
		if (mContext == null)
			return null;
		if (mTask == null)
			return null;
		if (mView == null)
			return null;
		mView.setImage(mDrawable);
		mView.setData(mTask);
		mView.setNasName(mTask.getSession().getServer().getName());

		// For 3 files the label is str_extract, a space, 3, a space, then
		// str_items_with_parenthesis. With a null or empty list the label is left unchanged, so a
		// reused view keeps its earlier text.
		ArrayList<String> files = mTask.getFiles();
		if (files != null && files.size() > 0) {
			String str = mContext.getResources().getString(R.string.str_extract)+" "
					+ mTask.getFiles().size() + " "
					+ mContext.getResources().getString(R.string.str_items_with_parenthesis);
			mView.setTaskType(str);
		}
		mView.setFrom(mTask.getFrom());
		mView.setTo(mTask.getTo());
		// The paths are stored on the view but hidden in the list row.
		mView.showFrom(false);
		mView.showTo(false);
		mView.setTextStartTime(mTask.getStartTime());

		// The bar is hidden first so that a recycled view only shows it while this task is
		// processing.
		mView.showProgress(false); 
		// Status -1 shows the loading text. Otherwise a processing state shows the extracting text
		// with its percent, and any other state shows success or failure depending on
		// hasCompleted.
		if (mTask.getState().getStatus() == -1) {
			mView.setTextStatus(mContext.getResources().getString(R.string.loading));
		} else {
			if (mTask.getState().isProcessing()) {
				mView.setTextStatus(mContext.getResources().getString(R.string.str_extracting));
				mView.setProgress(mTask.getState().getPercent());
				mView.showProgress(true);
			} else {
				if (mTask.hasCompleted()) {
					mView.setTextStatus(mContext.getResources().getString(R.string.str_message_succeeded));
				} else {
					mView.setTextStatus(mContext.getResources().getString(R.string.str_message_failed));
				}
			}
		}

		return mView;
	}

	public View drawDetail() {
		if (mContext == null)
			return null;
		if (mTask == null)
			return null;

		// A fresh layout with no parent is inflated on each call, so the detail never alters the
		// list row.
		View contentView = View.inflate(mContext, R.layout.widget_background_task_detail, null);

		if (contentView == null)
			return null;

		ImageView iconImageView = (ImageView) contentView
				.findViewById(R.id.imageView_ListItem_Icon);
		TextView taskTypeTextView = (TextView) contentView
				.findViewById(R.id.textView_TaskType);
		TextView nasNameTextView = (TextView) contentView
				.findViewById(R.id.textView_NASName);
		TextView startTimeTextView = (TextView) contentView
				.findViewById(R.id.textView_StartTime);
		TextView sourceFolderTitleTextView = (TextView) contentView
				.findViewById(R.id.textView_SourceFolderTitle);
		TextView sourceFolderTextView = (TextView) contentView
				.findViewById(R.id.textView_SourceFolder);
		TextView destinationFolderTitleTextView = (TextView) contentView
				.findViewById(R.id.textView_DestinationFolderTitle);
		TextView destinationFolderTextView = (TextView) contentView
				.findViewById(R.id.textView_DestinationFolder);
		LinearLayout layoutDetailInfo= (LinearLayout) contentView.findViewById(R.id.linearLayout_DetailInfo);


		iconImageView.setImageDrawable(mDrawable);
		taskTypeTextView.setText(mContext.getResources().getString(R.string.str_extract)+" "
				+ mTask.getFiles().size() + " "
				+ mContext.getResources().getString(R.string.str_items_with_parenthesis));
		nasNameTextView.setText(mTask.getSession().getServer().getName());
		startTimeTextView.setText(mTask.getStartTime());
		sourceFolderTextView.setText(mTask.getFrom());
		destinationFolderTextView.setText(mTask.getTo());

		// Expects getFiles() to be non-null; each name becomes a black TextView appended in list
		// order.
		for (String fileName : mTask.getFiles()) {
			TextView tv = new TextView(mContext);
			tv.setTextColor(Color.BLACK);
			tv.setText(fileName);
			layoutDetailInfo.addView(tv);
		}

		// The dialog can be closed with back or by touching outside it.
		Dialog d = new Dialog(mContext, R.style.TransparentBackgroundDialogTheme);
		d.setContentView(contentView);
		d.setCancelable(true);
		d.setCanceledOnTouchOutside(true);
		d.show();

		// The visible result is the dialog shown above, so callers always get null.
		return null;
	}
}
