/*
 * Describes one server-side compression job, identified by session and pid, with its source
 * folder, destination folder and file list. A Builder collects these values, and build hands them
 * to the constructor, which also creates the matching BackgroundZipTaskItemDrawer. queryStatus
 * asks ZipController for the job status and stores it in the inherited state, which hasCompleted
 * and the drawer read. cancel asks ZipController to stop the job.
 */
package com.zendavel.qsyncpro.common.backgroundtask.impl;

import android.content.Context;

import com.zendavel.qsyncpro.common.backgroundtask.BackgroundTaskItemDrawer;
import com.zendavel.qsyncpro.controller.ZipController;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class BackgroundZipTask extends BackgroundTaskBase {
	// source folder
	private String from = "";
	// destination folder
	private String to = "";

	private ArrayList<String> files = null;

	private BackgroundZipTaskItemDrawer mDrawer = null;

	public static class Builder {
		private Context context = null;
		private QCL_Session session = null;
		/**
		 * Stays -1 unless setPid is called, and checkPrecondition rejects -1.
		 */
		private int pid = -1;
		private String startTime = "";
		private String from = "";
		private String to = "";
		private ArrayList<String> files = null;

		public Builder() {

		}

		public Builder setContext(Context context) {
			this.context = context;
			return this;
		}

		public Builder setSession(QCL_Session session) {
			// Stores a new QCL_Session built from the argument rather than the caller's object.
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

		public Builder setStartTime(String time) {
			this.startTime = time;
			return this;
		}

		public Builder setFileList(ArrayList<String> files) {
			// Copies the elements into a list owned by the builder; a null argument throws
			// NullPointerException from addAll. The built task keeps this same list, so a later
			// setFileList on the same builder also changes an earlier task's files.
			if (this.files == null)
				this.files = new ArrayList<>();
			else
				this.files.clear();
			this.files.addAll(files);
			return this;
		}

		public BackgroundZipTask build() {
			return new BackgroundZipTask(this);
		}
	}

	public BackgroundZipTask(Builder builder) {
		super(builder.session, builder.pid, builder.startTime);
		context = builder.context;
		from = builder.from;
		to = builder.to;
		files = builder.files;
		mDrawer = new BackgroundZipTaskItemDrawer(this);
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
		// If a required field is missing, the call only logs and returns, and state keeps its
		// previous value.
		if (checkPrecondition() == false) {
			DebugLog.log("~NO!!!");
			return;
		}

		// The pid is sent as its decimal string, so 42 becomes "42".
		state = ZipController.getCompressStatus(context, session, String.valueOf(pid));
	}

	@Override
	public void cancel() {
		// Unlike queryStatus, this does not run checkPrecondition first.
		ZipController.cancelCompressTask(context, session, String.valueOf(pid));
	}

	@Override
	public BackgroundTaskItemDrawer getItemDrawer() {
		return mDrawer;
	}

	public boolean hasCompleted() {
		// Only status 1 counts as completed; any other value, including -1, counts as not
		// completed.
		return state.getStatus() == 1;
	}

	/**
	 * True only when session is set, pid is zero or more, from, to and startTime are non-empty,
	 * and the file list has at least one entry.
	 */
	private boolean checkPrecondition() {
		if (session == null)
			return false;
		if (pid < 0)
			return false;
		if (from.isEmpty())
			return false;
		if (to.isEmpty())
			return false;
		if (files == null)
			return false;
		if (files.size() == 0)
			return false;
		if (startTime.isEmpty())
			return false;

		return true;
	}
}
