package com.zendavel.qsyncpro.transferstatus;
import android.content.ContentValues;
import android.content.Context;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.commonType.EnumUtil;
import com.zendavel.qsyncpro.database.SyncedViewDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncManager;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_FileUtils;
import com.lanmetro.common.library.threadpool.QCL_ThreadPool;
import com.lanmetro.debugtools.DebugLog;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import org.apache.commons.io.FilenameUtils;

public class SyncFileManager {

	private Context mContext = null;

	private class FolderSyncTask extends QCL_ThreadPool.QCL_Job {

		private String mServerUniqueId = null;

		/**
		 * Runs the initial sync of one local folder against one remote folder. It returns null
		 * only when the local folder is missing and cannot be created. Otherwise it returns three
		 * counts: added or uploaded, deleted, and modified. Folders are never counted.
		 */
		private int[] doFolderSyncStart(String localPath, final String remoteDir, EnumUtil.SyncMethod syncMethod, final QBW_CommandResultController commandResult) {

			DebugLog.log("200131 - doFolderSyncStart, remoteDir:" + remoteDir);

			QCL_File localFile = new QCL_File(mContext, localPath);
			// The parent is taken before the folder may be created, and it is passed on to the
			// observer thread.
			QCL_File parentDir = (QCL_File) localFile.getParentFile();
			if (!localFile.exists()) {
				try {
					DebugLog.log("200724 - mkdir:" + localFile.getPath());
					QCL_FileUtils.forceMkdir(localFile);
				} catch (IOException e) {
					e.printStackTrace();
					DebugLog.log("FOLDER_SYNC_START :" + localPath + " error, path not found");
					return null;
				}
			}
			QBW_ServerController serverController = new QBW_ServerController(mContext);
			QCL_Server server = serverController.getServer(mServerUniqueId);
			// The old compare file is deleted before a new one is created, so the comparison
			// starts from a fresh baseline for this remote folder.
			DetectFileChange.getInstance(mContext).deleteCompareFileForInitSync(remoteDir);
			DetectFileChange.getInstance(mContext).createCompareFileForInitSync(localPath, server.getUniqueID(), remoteDir, "/.initsync", remoteDir);

			DebugLog.log("200131 - doParseNasFolderRecursive start, remoteDir:" + remoteDir);
			QCL_Session session = SessionManager.getSingletonObject().acquireSession(server, new QBW_CommandResultController());
			// Without a session holding a non-empty sid, the remote listing is not written, and
			// the compare below runs without it.
			if (session != null && session.getSid().length() > 0) {
				// The same trailing-separator-free path is passed as both the root and the folder
				// to scan.
				String checkFolder = SyncUtils.formatDirNoEndSeparator(remoteDir);
				doParseNasFolderRecursive(false, true, session,checkFolder, checkFolder,
						DetectFileChange.getInstance(mContext).getResultPath("/.initsync", "/.currentFileList", remoteDir),commandResult);
			}
			DebugLog.log("200131 - doParseNasFolderRecursive end, remoteDir:" + remoteDir);

			// counts of added (or uploaded), deleted and modified files
			final int[] bCopyNasFolderToFileStation = {0, 0, 0};
			// A cancel after the remote scan returns zero counts. It writes no root log, runs no
			// compare and starts no folder observer.
			if ((commandResult != null) && commandResult.isCancelled()) {
				return bCopyNasFolderToFileStation;
			}

			DebugLog.log("200131 - insertEventLogToDb start, remoteDir:" + remoteDir);
			// The existence check is repeated here. If the folder is present, the root is logged
			// as code 4 with a remote log id; if not, it is logged as a mkdir with code 12.
			if (new QCL_File(mContext, localPath).exists()) {
				qbox_get_sync_log.Data recData = new qbox_get_sync_log.Data(true, 4, "0", "", "", remoteDir, localPath, "", TransferTaskParam.SyncType.FOLDER_SYNC);
				recData.setRemoteLogId();
				FolderSyncManager.getInstance(mContext).insertEventLogToDb("FolderSyncTask.Download.root", recData, mServerUniqueId);
			} else {
				qbox_get_sync_log.Data recData = new qbox_get_sync_log.Data(true, 12, "", remoteDir, localPath, TransferTaskParam.SyncType.FOLDER_SYNC);
				FolderSyncManager.getInstance(mContext).insertEventLogToDb("FolderSyncTask.Mkdir", recData, mServerUniqueId);
			}
			DebugLog.log("200131 - insertEventLogToDb end, remoteDir:" + remoteDir);

			DebugLog.log("200131 - doCompare start, remoteDir:" + remoteDir);
			DetectFileChange.getInstance(mContext).doCompare(mServerUniqueId, DetectFileChange.CompareType.BY_KEEP_TIME_AND_SIZE, localPath, "/.initsync", remoteDir, new DetectFileChange.IDetectFileChangeListener() {
				@Override
				public void onFileAdded(Set<String> addedFiles, Hashtable<String, String> sizeArray, Hashtable<String, String> timeArray) {

					DebugLog.log("200131 - onFileAdded start");

					if (addedFiles != null) {

						DebugLog.log("200131 - onFileAdded sort start");
						List<String> list = new ArrayList<String>(addedFiles);
						// Sorted so that a folder path, being a prefix of its contents' paths, is
						// logged before them. For example, "/a" sorts ahead of "/a/b".
						Collections.sort(list);
						DebugLog.log("200131 - onFileAdded sort end");

						final List<ContentValues> fileList = new ArrayList<ContentValues>();
						// Index 0 is shared with onFileUpload, which also resets it. The value
						// left is the count from whichever of the two callbacks ran last.
						bCopyNasFolderToFileStation[0] = 0;
						QBW_ServerController serverController = new QBW_ServerController(mContext);
						QCL_Server server = serverController.getServer(mServerUniqueId);
						for (String fullRemotePath : list) {
							// Cancelling returns before insertEventLogToDb, so none of the rows
							// collected so far are written.
							if ((commandResult != null) && commandResult.isCancelled()) {
								return;
							}
							if (getSkipFileFilter(fullRemotePath)) {
								continue;
							}

							boolean isFolder = SyncUtils.isDirectoryByPath(fullRemotePath);

							String local = FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(mServerUniqueId, fullRemotePath);

							// A missing time stays null and a missing size becomes "". The
							// modified and upload callbacks use the opposite defaults.
							String time = null;
							if (SyncUtils.isStringNotEmpty(timeArray.get(fullRemotePath))) {
								time = timeArray.get(fullRemotePath);
							}
							String size = "";
							if (SyncUtils.isStringNotEmpty(sizeArray.get(fullRemotePath))) {
								size = sizeArray.get(fullRemotePath);
							}
							qbox_get_sync_log.Data recData;
							if (isFolder) {
								recData = new qbox_get_sync_log.Data(isFolder, 12, time, size, "", fullRemotePath, local, "", TransferTaskParam.SyncType.FOLDER_SYNC);
							} else {
								recData = new qbox_get_sync_log.Data(isFolder, 4, time, size, "", fullRemotePath, local, "", TransferTaskParam.SyncType.FOLDER_SYNC);
							}
							recData.setRemoteLogId();

							fileList.add(FolderSyncManager.getInstance(mContext).getQsyncLogDBContentValue(recData, server));

							// Folders get a log row but are left out of the count.
							if (!isFolder) {
								bCopyNasFolderToFileStation[0]++;
							}

						}
						DebugLog.log("200131 - onFileAdded end");
						DebugLog.log("200131 - onFileAdded insertEventLogToDb start");
						FolderSyncManager.getInstance(mContext).insertEventLogToDb("SyncStartFileAdded", fileList, mServerUniqueId);
						DebugLog.log("200131 - onFileAdded insertEventLogToDb end");
					}

				}

				@Override
				public void onFileDeleted(Set<String> deletedFiles, Hashtable<String, String> sizeArray, Hashtable<String, String> timeArray) {
					if (deletedFiles != null) {
						bCopyNasFolderToFileStation[1] = 0;
						ArrayList<qbox_get_sync_log.Data> fileList = new ArrayList<>();
						for (String fullRemotePath : deletedFiles) {
							if ((commandResult != null) && commandResult.isCancelled()) {
								return;
							}
							if (getSkipFileFilter(fullRemotePath)) {
								continue;
							}

							boolean isFolder = SyncUtils.isDirectoryByPath(fullRemotePath);

							String local = FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(mServerUniqueId, fullRemotePath);

							QCL_File localFile = new QCL_File(mContext, local);
							// Only other status values reach the delete log. A value of 1 means
							// the local copy still exists, and -1 means it could not be checked.
							int compStatus = localFile.existsAndPermission();
							if (compStatus == 1) {
								DebugLog.log(String.format("File %s still exist, do not add to delete log - (%d)", fullRemotePath, compStatus));
								continue;
							} else if (compStatus == -1) {
								DebugLog.log(String.format("File %s can't get permission, do not add to delete log - (%d)", fullRemotePath, 1));
								continue;
							}

							String time = null;
							if (SyncUtils.isStringNotEmpty(timeArray.get(fullRemotePath))) {
								time = timeArray.get(fullRemotePath);
							}
							String size = "";
							if (SyncUtils.isStringNotEmpty(sizeArray.get(fullRemotePath))) {
								size = sizeArray.get(fullRemotePath);
							}

							qbox_get_sync_log.Data data;
							if (isFolder) {
								data = new qbox_get_sync_log.Data(isFolder, 12, time, size, "", fullRemotePath, local, "", TransferTaskParam.SyncType.FOLDER_SYNC);
							} else {
								// Deleted files use code 14, while folders keep the code 12 used
								// for added folders.
								data = new qbox_get_sync_log.Data(isFolder, 14, time, size, "", fullRemotePath, local, "", TransferTaskParam.SyncType.FOLDER_SYNC);

							}
							fileList.add(data);

							if (!isFolder) {
								bCopyNasFolderToFileStation[1]++;
							}
						}
						FolderSyncManager.getInstance(mContext).insertEventLogToDb("SyncStartFileDeleted", fileList, mServerUniqueId);
					}
				}

				@Override
				public void onFileModified(Set<String> modifiedFiles, Hashtable<String, String> oldTimeArray, Hashtable<String, String> timeArray, Hashtable<String, String> sizeArray) {
					if (modifiedFiles != null) {
						bCopyNasFolderToFileStation[2] = 0;
						ArrayList<qbox_get_sync_log.Data> fileList = new ArrayList<>();
						for (String fullRemotePath : modifiedFiles) {
							if ((commandResult != null) && commandResult.isCancelled()) {
								return;
							}
							if (getSkipFileFilter(fullRemotePath)) {
								continue;
							}

							boolean isFolder = SyncUtils.isDirectoryByPath(fullRemotePath);

							String local = FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(mServerUniqueId, fullRemotePath);

							String size = null;
							if (SyncUtils.isStringNotEmpty(sizeArray.get(fullRemotePath))) {
                                size = sizeArray.get(fullRemotePath);
                            }
							String newTime = "";
							if (SyncUtils.isStringNotEmpty(timeArray.get(fullRemotePath))) {
                                newTime = timeArray.get(fullRemotePath);
                            }
							String oldTime = oldTimeArray.get(fullRemotePath);
							try {
								// Equal times count as a download (14). Only an older new time
								// gives an upload (4) with a remote log id. An empty new time or a
								// missing old time throws here, so that row is dropped, but the
								// file is still counted below.
								boolean isFileDownload = Long.valueOf(newTime) - Long.valueOf(oldTime) >= 0;
								int type = isFileDownload ? 14 : 4;
								qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(isFolder, type, size, newTime, "", fullRemotePath, local, "", TransferTaskParam.SyncType.FOLDER_SYNC);
								if (!isFileDownload) {
									data.setRemoteLogId();
								}

								fileList.add(data);
							} catch (Exception e) {
								e.printStackTrace();
							}

							if (!isFolder) {
								bCopyNasFolderToFileStation[2]++;
							}
						}
						FolderSyncManager.getInstance(mContext).insertEventLogToDb("SyncStartFileMod", fileList, mServerUniqueId);
					}
				}

				@Override
				public void onFileIdentical(Set<String> modifiedFiles, Hashtable<String, String> timeZoneArray, Hashtable<String, String> timeArray, Hashtable<String, String> sizeArray, Hashtable<String, String> oldTimeArray) {
					// Identical files adjust no counts. Each one is written straight to the
					// transfer table and the synced view as an already-handled upload.
					if (modifiedFiles != null) {
						SyncProcessHelper mSyncProcessHelper = SyncProcessHelper.getInstance(mContext);
						QCL_Server server = new QBW_ServerController(mContext).getMonitorServer(mServerUniqueId, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
						for (String fullRemotePath : modifiedFiles) {
							if ((commandResult != null) && commandResult.isCancelled()) {
								return;
							}
							if (getSkipFileFilter(fullRemotePath)) {
								continue;
							}

							boolean isFolder = SyncUtils.isDirectoryByPath(fullRemotePath);

							String local = FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(mServerUniqueId, fullRemotePath);

							FileItem fileItem = SyncUtils.genBasicFileItem(true, server, mContext, null, isFolder, fullRemotePath, local, "");
							fileItem.setInsertTime(String.valueOf(System.currentTimeMillis()));
							fileItem.setActionTodo(String.valueOf(TransferStatusDefineValue.ActionTodo.UPLOAD));
							fileItem.setTransferStatus(2);

							// The time is taken from the new time first, then the old time, then
							// the time-zone value converted to a timestamp. If none is present,
							// the time is left unset.
							if (timeArray.get(fullRemotePath) != null) {
								fileItem.setTime(String.valueOf(timeArray.get(fullRemotePath)));
							} else {
								if (oldTimeArray.get(fullRemotePath) != null) {
									fileItem.setTime(oldTimeArray.get(fullRemotePath));
								} else if (timeZoneArray.get(fullRemotePath) != null) {
									long timeZoneLong = SyncUtils.transferLinuxFileTimeToTimestamp(timeZoneArray.get(fullRemotePath));
									fileItem.setTime(String.valueOf(timeZoneLong));
								}
							}

							if (sizeArray.get(fullRemotePath) != null) {
								fileItem.setSize(sizeArray.get(fullRemotePath));
							}

							QCL_File f = new QCL_File(mContext, fullRemotePath);
							if (f.exists()) {
								fileItem.setLocalLastModifyTime(String.valueOf(f.lastModified()));
							}

							mSyncProcessHelper.insertFileItemIntoDb(mContext, server, fileItem, TransferTaskParam.SyncType.FOLDER_SYNC, TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);
							mSyncProcessHelper.insertFileItemToSyncedView(mContext, server, fileItem, TransferTaskParam.SyncType.FOLDER_SYNC);

							// This passes the local modify time set just above, which is still
							// unset when the file does not exist.
							mSyncProcessHelper.updateTableTimeAndSize(mContext, server, fileItem, fileItem.getLocalLastModifyTime());
						}
					}
				}

				@Override
				public void onFileUpload(Set<String> modifiedFiles, Hashtable<String, String> timeArray, Hashtable<String, String> sizeArray) {
					if (modifiedFiles != null) {
						bCopyNasFolderToFileStation[0] = 0;
						ArrayList<qbox_get_sync_log.Data> fileList = new ArrayList<>();
						QBW_ServerController serverController = new QBW_ServerController(mContext);
						QCL_Server server = serverController.getMonitorServer(mServerUniqueId, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
						for (String fullRemotePath : modifiedFiles) {
							if (getSkipFileFilter(fullRemotePath)) {
								continue;
							}

							boolean isFolder = SyncUtils.isDirectoryByPath(fullRemotePath);

							String local = FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(mServerUniqueId, fullRemotePath);

							String size = null;
							if (SyncUtils.isStringNotEmpty(sizeArray.get(fullRemotePath))) {
								size = sizeArray.get(fullRemotePath);
							}
							String time = "";
							if (SyncUtils.isStringNotEmpty(timeArray.get(fullRemotePath))) {
								time = timeArray.get(fullRemotePath);
							}

							// getFullPath keeps the trailing separator. For example, "/a/b/c.txt"
							// gives "/a/b/" and "c.txt", matching how the synced-view row is
							// keyed.
							String mFilePath = FilenameUtils.getFullPath(fullRemotePath);
							String mFileName = FilenameUtils.getName(fullRemotePath);
							// The old synced-view row is removed before the upload is logged.
							SyncedViewDatabaseManager.getInstance().delete(server.getUniqueID(), server.getNASUid(), server.getNasUserId(), mFilePath, mFileName);
							qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(isFolder, 14, size, time, "", fullRemotePath, local, "", TransferTaskParam.SyncType.FOLDER_SYNC);
							data.setsize(size);
							fileList.add(data);

							if (!isFolder) {
								bCopyNasFolderToFileStation[0]++;
							}
						}
						FolderSyncManager.getInstance(mContext).insertEventLogToDb("StartFileUpload", fileList, mServerUniqueId);
					}
				}
			});

			FileItem fileItem = FileItem.valueOf(localFile);
			// The observer is started whether or not the path is a directory. Monitoring below
			// starts only for a directory.
			FolderObserverThread p = new FolderObserverThread(localFile, parentDir, mServerUniqueId, localPath, remoteDir);
			p.start();
			fileItem = FileItem.valueOf(localFile);
			if (localFile.isDirectory()) {
				fileItem.setType(CommonResource.FOLDER_TYPE);
				// The name is empty and the destination ends in "/", so the item stands for the
				// folder itself.
				fileItem.setName("");
				fileItem.setTargetPath(remoteDir);
				fileItem.setServerUniqueId(mServerUniqueId);
				fileItem.setDownloadDestPath(localFile.getPath() + "/");
				StartMonitorFile(fileItem, true);
			}

			// The array holds whatever counts the compare callbacks stored.
			return bCopyNasFolderToFileStation;

		}
	}

}
