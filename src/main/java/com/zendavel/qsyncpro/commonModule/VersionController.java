/*
 * Runs the app's one-off data migrations in numbered steps and records progress in the
 * "pref_version_control" entry of the "qsync_preferences" store. checkUpdate compares that stored
 * number with the target read from the VERSION_CTL string resource. It then calls doUpdate once
 * per step, raising and saving the stored number after each success, so a later run resumes at the
 * first unfinished step. The progress dialog and the closing toast are posted to the main looper
 * through a Handler, while the steps themselves run on whichever thread called checkUpdate. The
 * mUpdateTaskSilence flag, set inside doUpdate, is read by the final posted task to decide whether
 * a toast appears.
 */
package com.zendavel.qsyncpro.commonModule;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import com.zendavel.qsyncpro.QsyncApplication;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.common.util.NotificationUtil;
import com.zendavel.qsyncpro.database.BlackListDatabaseManager;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;
import com.zendavel.qsyncpro.database.QsyncTransferDatabaseManager;
import com.zendavel.qsyncpro.database.SyncedViewDatabaseManager;
import com.zendavel.qsyncpro.nasfilelist.FilterDirManager;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.zendavel.qsyncpro.transferstatus.DetectFileChange;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.lanmetro.base.ui.widget.dialog.QBU_ProgressDialog;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.debugtools.DebugLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.commons.io.FileUtils;

public final class VersionController {
	private Context mContext;
	/**
	 * Created by the first posted task and cleared by whichever closing task runs, so a later call
	 * can show a new dialog.
	 */
	private QBU_ProgressDialog mQBU_ProgressDialog = null;
	/**
	 * Version assumed when nothing is stored yet, so a fresh install runs only the steps from 3
	 * upward.
	 */
	private static int INIT_VERSION = 3;
	/**
	 * Written by each step in doUpdate; the value left by the last step run decides the closing
	 * delay and whether the done toast appears.
	 */
	private boolean mUpdateTaskSilence = false;

	public VersionController(Context context) {
		this.mContext = context;
	}

	public void checkUpdate() {
		// The target version; the resource text must parse as an integer or Integer.valueOf throws
		// NumberFormatException.
		final int LATEST_VERSION = Integer.valueOf(mContext.getString(R.string.VERSION_CTL));
        SharedPreferences settings = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        int current_version = Integer.valueOf(mContext.getString(R.string.VERSION_CTL));
		int init_version = INIT_VERSION;
		// With no stored entry, INIT_VERSION is saved at once, so even if a step then fails, the
		// next run starts from that stored value.
		if (settings.contains("pref_version_control")) {
			current_version = settings.getInt("pref_version_control", current_version);
		} else {
			current_version = init_version;
			settings.edit().putInt("pref_version_control", init_version).commit();
		}

		if (LATEST_VERSION == current_version) {
			return;
		}

		Handler handler = new Handler(mContext.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				if (mQBU_ProgressDialog == null) {
					mQBU_ProgressDialog = new QBU_ProgressDialog(mContext);
					mQBU_ProgressDialog.setDialogParam(mContext.getString(R.string.version_ctl_dialog_title),
							mContext.getString(R.string.version_ctl_dialog_message),
							true, true, false, 5664788, QsyncApplication.mAppContext.getString(R.string.synchronization),
							90103, R.drawable.ic_notification_qsync,0, null, 0, null, 0, null, null);
					mQBU_ProgressDialog.show();
				}
			}
		});

		// Example: stored 1 and target 4 runs doUpdate(1), (2) and (3), saving 2, 3 and 4 in turn.
		// A stored number above the target never reaches it; doUpdate then falls to its default
		// case and the loop ends through the failure branch.
		while (LATEST_VERSION != current_version) {
			if (doUpdate(current_version)) {
				final int old_version = current_version;
				final int new_version = ++current_version;
				DebugLog.log(String.format("Version Control success, from %d to %d, target:%d", old_version, new_version, LATEST_VERSION));

				// commit writes synchronously, so progress from this step survives even if a later
				// step stops the run.
				settings.edit().putInt("pref_version_control", new_version).commit();
			} else {
				// The failed step's number stays stored, so the next checkUpdate retries from it;
				// the dialog is closed and the failure toast shown two seconds later.
				handler.postDelayed(new Runnable() {
					public void run() {
						if (mQBU_ProgressDialog != null) {
                            mQBU_ProgressDialog.setDialogTerminated();
							mQBU_ProgressDialog = null;
						}
						Toast.makeText(mContext, mContext.getString(R.string.version_ctl_dialog_message_fail), Toast.LENGTH_LONG).show();
					}
				}, 2000);
				return;
			}
		}

		// Silent runs close the dialog at once with no toast; otherwise it closes after 10000 ms
		// and shows the done toast. In the 1-to-4 example case 3 runs last and sets silence, so no
		// toast appears.
		handler.postDelayed(new Runnable() {
			public void run() {
				if (mQBU_ProgressDialog != null) {
					mQBU_ProgressDialog.setDialogTerminated();
					mQBU_ProgressDialog = null;
				}
				if (!mUpdateTaskSilence) {
					Toast.makeText(mContext, mContext.getString(R.string.version_ctl_dialog_message_done), Toast.LENGTH_LONG).show();
				}
			}
		}, mUpdateTaskSilence ? 0 : 8000 + 2000);

	}

	/**
	 * Drops a server's blacklist entries that the pair manager reports as a sync pair's remote
	 * folder or that pass isFolderSyncRemoteFolderContain; a null list does nothing.
	 */
	private void doDeleteBlackListByServerUniqueId(String serverUniqueId, ArrayList<String> blackLists) {
		if (blackLists == null)
			return;

		FolderSyncPairManager folderSyncPairManager = FolderSyncPairManager.getInstance(mContext);
		for (String blackList : blackLists) {
			if (folderSyncPairManager.isFolderSyncRemoteFolder(serverUniqueId, blackList)
					|| folderSyncPairManager.isFolderSyncRemoteFolderContain(serverUniqueId, blackList)) {
				BlackListDatabaseManager.getInstance().deleteBlackList(mContext, serverUniqueId, blackList, false);
			}
		}

	}

	/**
	 * Runs the single migration numbered ver and returns whether checkUpdate may advance; any
	 * number other than 0 to 3 returns false, which stops checkUpdate.
	 */
	private boolean doUpdate(int ver) {
		boolean successFlag = true;

		switch (ver) {
			// Converts the date-time column to timestamps in three tables in order; the first
			// failure breaks out with successFlag false, leaving the later tables unconverted.
			case 0: {
				successFlag = OfflineFileInfoDatabaseManager.getInstance().transferDataTimeToTimestamp("OfflineFileInfoTable");
				if (!successFlag) {
					DebugLog.log("Update transferDataTimeToTimestamp OfflineFileInfoDatabase fail");
					break;
				}

				successFlag = SyncedViewDatabaseManager.getInstance().transferDataTimeToTimestamp("SyncedViewInfoTable");
				if (!successFlag) {
					DebugLog.log("Update transferDataTimeToTimestamp SyncedViewDatabase fail");
					break;
				}

				successFlag = QsyncTransferDatabaseManager.getInstance().transferDataTimeToTimestamp("TransferStatus");
				if (!successFlag) {
					DebugLog.log("Update transferDataTimeToTimestamp QsyncTransferDatabase fail");
					break;
				}

				mUpdateTaskSilence = false;
				break;
			}
			case 1: {
				// With no external cache dir the step does nothing and still reports success.
				QCL_File sdRoot = SystemConfig.getExternalCacheDir(mContext);
				if (sdRoot != null) {
					QCL_File beforeFile = new QCL_File(mContext, sdRoot.getAbsolutePath(), "/.beforeFileList");
					QCL_File currentFile = new QCL_File(mContext, sdRoot.getAbsolutePath(), "/.currentFileList");
					QCL_File syncDest = new QCL_File(mContext, SyncUtils.formatDir(sdRoot.getAbsolutePath() + "/.sync"));
					// Any old .sync directory is removed before the lists are moved in; a failed
					// delete is only printed and the step goes on.
					if (syncDest.exists()) {
						try {
							FileUtils.forceDelete(syncDest);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					try {
						if (beforeFile.exists()) {
							// Each list is parsed by DetectFileChange and then moved into .sync,
							// creating that directory if needed; an IOException stops the
							// remaining moves, but the step still returns true.
							DetectFileChange.getInstance(mContext).parseCompareFile(beforeFile.getPath());
							FileUtils.moveToDirectory(beforeFile, syncDest, true);
						}

						if (currentFile.exists()) {
							DetectFileChange.getInstance(mContext).parseCompareFile(currentFile.getPath());
							FileUtils.moveToDirectory(currentFile, syncDest, true);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				mUpdateTaskSilence = false;
				break;
			}
			case 2: {
				try {
					// The pair manager and the filter list are initialised before the blacklist is
					// read, and doDeleteBlackListByServerUniqueId then queries that pair manager
					// for each entry. Any exception is logged and the step still counts as done.
					FolderSyncPairManager.getInstance(mContext).initPairFolderInfo();
					FilterDirManager.getInstance(mContext).initFilterList(true);
					Hashtable<String, ArrayList<String>> blacklists = BlackListDatabaseManager.getInstance().query(mContext);
					for (String serverUniqueId : blacklists.keySet()) {
						doDeleteBlackListByServerUniqueId(serverUniqueId, blacklists.get(serverUniqueId));
					}
				} catch (Exception e) {
					DebugLog.log(e);
				}
				mUpdateTaskSilence = false;
				break;
			}
			case 3: {
				NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				// Notification channels exist only from API 26, so older devices skip this block.
				// Each delete has its own try, so one failure does not skip the rest. The last
				// channel id is derived from the package name plus NotificationUtil.AUDIO_TYPE.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					try {
						notificationManager.deleteNotificationChannel(String.valueOf(5664784));
						notificationManager.deleteNotificationChannel(String.valueOf(5664786));
						DebugLog.log("220905 - NotificationChannel deleted, SYNC_PROCESSING, TRANSFER_NETWORK_RESUME");
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						notificationManager.deleteNotificationChannel(String.valueOf(5664785));
						DebugLog.log("220905 - NotificationChannel deleted, SYNC_COMPLETE");
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						notificationManager.deleteNotificationChannel(String.valueOf(5664787));
						DebugLog.log("220905 - NotificationChannel deleted, QSYNC_SERVICE");
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						notificationManager.deleteNotificationChannel(String.valueOf(NotificationUtil.generateNotificationID(mContext.getPackageName()+ NotificationUtil.AUDIO_TYPE)));
						DebugLog.log("220905 - NotificationChannel deleted, MEDIA");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Only this step sets silence, so a run ending here closes the dialog at once
				// without a toast.
				mUpdateTaskSilence = true;
				break;
			}
			default:
				successFlag = false;
				break;
		}

		return successFlag;
	}
}
