package com.zendavel.qsyncpro.transferstatus;

import android.content.Context;
import android.content.SharedPreferences;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.commonType.EnumUtil;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.database.SyncedViewDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.jsonTypeRef.get_list;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsyncpro.nasfilelist.FilterDirManager;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncManager;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.zendavel.qsyncpro.nasfilelist.TeamFolderManager;
import com.lanmetro.base.ui.widget.dialog.QBU_ProgressDialog;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.threadpool.QCL_ThreadPool;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import org.apache.commons.io.FilenameUtils;

public class SyncFileManager {
    private Context mContext = null;
    private QBU_ProgressDialog mQBU_ProgressDialog = null;

    private class FolderSyncTask extends QCL_ThreadPool.QCL_Job {

        private String mServerUniqueId = null;
        private int mTaskType;

        // when set, the progress dialog is not updated
        private boolean mTest = false;

        private int[] doFolderSyncScan(boolean needMatchedBlackList, final String localDir, String nasFolderPath, final String remoteDir, EnumUtil.SyncMethod syncMethod, QBW_CommandResultController commandResult) {

            final QCL_File file = new QCL_File(mContext, localDir);
            final QCL_File parentFile = (QCL_File) file.getParentFile();

            QBW_ServerController controller = new QBW_ServerController(mContext);
            QCL_Server server = controller.getServer(mServerUniqueId);
            String uid = server.getUniqueID();

            // recreate the compare file under /.resync
            DetectFileChange.getInstance(mContext).deleteCompareFile("/.resync", remoteDir);
            DetectFileChange.getInstance(mContext).createCompareFileForInitSync(localDir, uid, remoteDir, "/.resync", remoteDir);

            SessionManager sm = SessionManager.getSingletonObject();
            QCL_Session session = sm.acquireSession(server, new QBW_CommandResultController());
            // The NAS listing runs only with a session whose sid is non-empty. Without one,
            // doCompare still runs.
            if (session != null && session.getSid().length() > 0) {
                String localDiffListFile = DetectFileChange.getInstance(mContext).getResultPath("/.resync", "/.currentFileList", remoteDir);
                doParseNasFolderRecursive(true, needMatchedBlackList, session, SyncUtils.formatDirNoEndSeparator(nasFolderPath), SyncUtils.formatDirNoEndSeparator(remoteDir), localDiffListFile, commandResult);
            }

            // stop here if the scan was cancelled
            int filesCount[] = {0, 0, 0}; //add, delete, modify
            // A cancelled scan returns {0, 0, 0}, since the counts are filled only by the compare
            // callbacks below.
            if (commandResult != null && commandResult.isCancelled()) {
                return filesCount;
            }

            // A missing local folder only writes an event log with operation 12. The scan goes on
            // to the compare.
            if (!new QCL_File(mContext, localDir).exists()) {
                qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(true, 12, "", remoteDir, localDir, TransferTaskParam.SyncType.FOLDER_SYNC);
                FolderSyncManager.getInstance(mContext).insertEventLogToDb("ReFolderSyncTask.Mkdir", data, mServerUniqueId);
            }

            DetectFileChange.getInstance(mContext).doCompare(mServerUniqueId, DetectFileChange.CompareType.BY_KEEP_TIME_AND_SIZE, localDir, "/.resync", remoteDir, new DetectFileChange.IDetectFileChangeListener() {
                @Override
                public void onFileIdentical(Set<String> remoteNonDirFileSet, Hashtable<String, String> localFileHashtable, Hashtable<String, String> remoteFileHashtable, Hashtable<String, String> targetPathLocalDirHashtable, Hashtable<String, String> targetPathServerUniqueIdHashtable) {
                }

                // logs a folder add or a file download for each added entry
                @Override
                public void onFileAdded(Set<String> remoteNonDirFileSet, Hashtable<String, String> localFileHashtable, Hashtable<String, String> remoteFileHashtable) {
                    if (remoteNonDirFileSet != null) {
                        List<String> addList = new ArrayList<String>(remoteNonDirFileSet);
                        // Sorting puts a folder before the paths inside it, e.g. "/a" before
                        // "/a/b.txt", so the folder entry is logged before its files.
                        Collections.sort(addList);

                        // Only non-directory entries are counted. Folders are logged but not
                        // counted.
                        filesCount[0] = 0;
                        ArrayList<qbox_get_sync_log.Data> logDataList = new ArrayList();
                        for (String remoteFilePath : addList) {
                            if (getSkipFileFilter(remoteFilePath))
                                continue;
                            boolean isDirectoryByPath = SyncUtils.isDirectoryByPath(remoteFilePath);
                            String fileLocalDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(mServerUniqueId, remoteFilePath);
                            String size = "";
                            // A missing or empty size is passed on as null, while a missing date
                            // stays "".
                            if (SyncUtils.isStringNotEmpty(remoteFileHashtable.get(remoteFilePath))) {
                                size = remoteFileHashtable.get(remoteFilePath);
                            } else {
                                size = null;
                            }

                            // add date
                            String date = "";
                            if (SyncUtils.isStringNotEmpty(localFileHashtable.get(remoteFilePath))) {
                                date = localFileHashtable.get(remoteFilePath);
                            }

                            qbox_get_sync_log.Data logData = null;
                            if (isDirectoryByPath) {
                                logData = new qbox_get_sync_log.Data(isDirectoryByPath, 12, size, date, "", remoteFilePath, fileLocalDir, "", TransferTaskParam.SyncType.FOLDER_SYNC);
                            } else {
                                logData = new qbox_get_sync_log.Data(isDirectoryByPath, 4, size, date, "", remoteFilePath, fileLocalDir, "", TransferTaskParam.SyncType.FOLDER_SYNC);
                            }
                            logData.setRemoteLogId();
                            logDataList.add(logData);

                            if (!isDirectoryByPath) {
                                filesCount[0]++;
                            }
                        }
                        FolderSyncManager.getInstance(mContext).insertEventLogToDb("ReSyncStartFileAdded", logDataList, mServerUniqueId);
                    }
                }

                // counts deleted files; entries that still exist or can't be accessed are skipped
                @Override
                public void onFileDeleted(Set<String> localNonDirFileSet, Hashtable<String, String> localFileHashtable, Hashtable<String, String> remoteFileHashtable) {
                    if (localNonDirFileSet != null) {
                        filesCount[1] = 0;

                        ArrayList<qbox_get_sync_log.Data> logDataList = new ArrayList();
                        for (String remoteFilePath : localNonDirFileSet) {
                            if (getSkipFileFilter(remoteFilePath))
                                continue;
                            // Results 1 and -1 are skipped, as the log messages describe. Any
                            // other result treats the entry as deleted and counts it.
                            int existsAndPermission = new QCL_File(mContext, remoteFilePath).existsAndPermission();
                            if (1 == existsAndPermission) {
                                DebugLog.log(String.format("File %s still exist, do not add to delete log - (%d)", remoteFilePath, Integer.valueOf(1)));
                                continue;
                            } else if (-1 == existsAndPermission) {
                                DebugLog.log(String.format("File %s can't get permission, do not add to delete log - (%d)", remoteFilePath, Integer.valueOf(1)));
                                continue;
                            }

                            boolean isDirectoryByPath = SyncUtils.isDirectoryByPath(remoteFilePath);
                            String fileLocalDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(mServerUniqueId, remoteFilePath);
                            String size = "";
                            if (SyncUtils.isStringNotEmpty(remoteFileHashtable.get(remoteFilePath))) {
                                size = remoteFileHashtable.get(remoteFilePath);
                            } else {
                                size = null;
                            }

                            // add date
                            String date = "";
                            if (SyncUtils.isStringNotEmpty(localFileHashtable.get(remoteFilePath))) {
                                date = localFileHashtable.get(remoteFilePath);
                            }

                            qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(isDirectoryByPath, 14, size, date, "", remoteFilePath, fileLocalDir, "", TransferTaskParam.SyncType.FOLDER_SYNC);
                            logDataList.add(data);

                            if (!isDirectoryByPath) {
                                filesCount[1]++;
                            }
                        }
                    }
                }

                // logs a download when the current time is not older than the known one, otherwise an upload
                @Override
                public void onFileModified(Set<String> remoteNonDirFileSet, Hashtable<String, String> currentTimeHashtable, Hashtable<String, String> timeHashtable, Hashtable<String, String> sizeHashtable) {
                    if (remoteNonDirFileSet != null) {
                        QBW_ServerController controller = new QBW_ServerController(mContext);
                        QCL_Server server = controller.getMonitorServer(mServerUniqueId, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());

                        filesCount[2] = 0;

                        ArrayList<qbox_get_sync_log.Data> logDataList = new ArrayList();
                        for (String remoteFilePath : remoteNonDirFileSet) {
                            if (getSkipFileFilter(remoteFilePath))
                                continue;
                            boolean isDirectoryByPath = SyncUtils.isDirectoryByPath(remoteFilePath);
                            String fileLocalDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(mServerUniqueId, remoteFilePath);
                            String size = "";
                            if (SyncUtils.isStringNotEmpty(sizeHashtable.get(remoteFilePath))) {
                                size = sizeHashtable.get(remoteFilePath);
                            } else {
                                size = null;
                            }

                            // add date
                            String date = "";
                            if (SyncUtils.isStringNotEmpty(timeHashtable.get(remoteFilePath))) {
                                date = timeHashtable.get(remoteFilePath);
                            } else {
                                // With no stored time the date becomes "0", so any non-negative
                                // current time gives operation 14 below.
                                date = "0";
                            }

                            FileItem item = SyncUtils.genBasicFileItem(true, server, mContext, null, isDirectoryByPath, remoteFilePath, fileLocalDir, "");
                            // An entry is logged only when no file item can be built or its time
                            // or size differs from the stored values.
                            if ((item == null) || !item.getTime().equals(date) || !item.getSize().equals(size)) {

                                String currentModifiedDate = currentTimeHashtable.get(remoteFilePath);

                                try {
                                    boolean isRemoteModify = false;
                                    // A current time of 1700 against a stored 1600 gives 14. A
                                    // current time of 1500 gives 4, and only that case gets a
                                    // remote log id. If either value is null or not a number,
                                    // Long.valueOf throws and the entry is not logged, but it is
                                    // still counted below.
                                    if ((Long.valueOf(currentModifiedDate).longValue() - Long.valueOf(date).longValue()) >= 0) {
                                        isRemoteModify = true;
                                    }

                                    int operationType = isRemoteModify ? 14 : 4;
                                    qbox_get_sync_log.Data logData = new qbox_get_sync_log.Data(isDirectoryByPath, operationType, size, date, "", remoteFilePath, fileLocalDir, "", TransferTaskParam.SyncType.FOLDER_SYNC);
                                    if (!isRemoteModify) {
                                        logData.setRemoteLogId();
                                    }
                                    logDataList.add(logData);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (!isDirectoryByPath) {
                                    filesCount[2]++;
                                }
                            }
                        }
                        FolderSyncManager.getInstance(mContext).insertEventLogToDb("ReSyncStartFileMod", logDataList, mServerUniqueId);
                    }
                }

                // removes the synced view entry and logs the file again
                @Override
                public void onFileUpload(Set<String> localNonDirSet, Hashtable<String, String> localTimeHashtable, Hashtable<String, String> localSizeHashtable) {
                    if (localNonDirSet != null) {
                        // This writes into index 0, the same slot onFileAdded uses. Whichever of
                        // the two runs later sets the add count.
                        filesCount[0] = 0;

                        ArrayList<qbox_get_sync_log.Data> logDataList = new ArrayList();

                        QBW_ServerController controller = new QBW_ServerController(mContext);
                        QCL_Server server = controller.getMonitorServer(mServerUniqueId, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());

                        SyncedViewDatabaseManager svdm = SyncedViewDatabaseManager.getInstance();

                        for (String localFilePath : localNonDirSet) {
                            if (getSkipFileFilter(localFilePath))
                                continue;
                            boolean isDirectoryByPath = SyncUtils.isDirectoryByPath(localFilePath);
                            String fileLocalDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(mServerUniqueId, localFilePath);
                            String size = "";
                            if (SyncUtils.isStringNotEmpty(localSizeHashtable.get(localFilePath))) {
                                size = localSizeHashtable.get(localFilePath);
                            } else {
                                size = null;
                            }

                            // add date
                            String date = "";
                            if (SyncUtils.isStringNotEmpty(localTimeHashtable.get(localFilePath))) {
                                date = localTimeHashtable.get(localFilePath);
                            }

                            // For "/a/b/c.txt" the path is "/a/b/" and the name is "c.txt". The
                            // synced view row for that file is removed before the file is logged
                            // again.
                            String path = FilenameUtils.getFullPath(localFilePath);
                            String name = FilenameUtils.getName(localFilePath);
                            svdm.delete(server.getUniqueID(), server.getNASUid(), server.getNasUserId(), path, name);

                            qbox_get_sync_log.Data logData = new qbox_get_sync_log.Data(isDirectoryByPath, 14, size, date, "", localFilePath, fileLocalDir, "", TransferTaskParam.SyncType.FOLDER_SYNC);
                            logData.setsize(size);
                            logDataList.add(logData);
                            if (!isDirectoryByPath) {
                                filesCount[0]++;
                            }
                        }
                        FolderSyncManager.getInstance(mContext).insertEventLogToDb("ReSyncStartFileUpload", logDataList, mServerUniqueId);
                    }
                }
            });

            // drop the observers of the previous folder sync server for this remote folder
            if (mTaskType == 4) {
                SharedPreferences sPref = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
                String preUniqeIdS = sPref.getString("folder_sync_server_uniqueid_prev", "");
                removeFileObserverByRemoteList(preUniqeIdS, Arrays.asList(remoteDir));
            }

            // The observer thread sets up monitoring on its own thread while this method goes on.
            new FolderObserverThread(file, parentFile, mServerUniqueId, localDir, remoteDir).start();

            FileItem item = FileItem.valueOf(file);
            if (file.isDirectory()) {
                item.setType(CommonResource.FOLDER_TYPE);
                item.setName("");
                item.setTargetPath(remoteDir);
                item.setServerUniqueId(mServerUniqueId);
                item.setDownloadDestPath(file.getPath() + "/");
                StartMonitorFile(item, true);
            }
            return filesCount;
        }

        /**
         * Lists one NAS folder page by page, appends its entries to localDiffListFile and recurses
         * into every subfolder found. It returns this folder's total plus the totals of all
         * subfolders below it. A blacklisted path lists nothing: offset and total[0] both stay 0,
         * so the loop ends after one pass.
         */
        private long doParseNasFolderRecursive(boolean createEmptyMetaFile, boolean needMatchedBlackList, QCL_Session session, String nasFolderPath, String displayPath, String localDiffListFile, QBW_CommandResultController cmdResult) {
            long total[] = {0};
            long totalCount = 0;
            try {
                long offset = 0;
                // The parser sets total[0] from the server reply, and pages of 500 are fetched
                // until offset reaches it. For a total of 1200 the offsets are 0, 500 and 1000,
                // and the loop stops at 1500. A total of 0 ends the loop after the first page.
                do {
                    // Cancellation is checked before each page. Breaking out still adds the total
                    // seen so far. If nothing was seen yet, it can still lead to the empty
                    // metadata file below.
                    if (cmdResult != null && cmdResult.isCancelled()) {
                        DebugLog.log("commandResult is canceled");
                        break;
                    }

                    if (!needMatchedBlackList || !FilterDirManager.getInstance(mContext).isPathInBlackList(mServerUniqueId, SyncUtils.formatDir(displayPath), true)) {
                        String displayDir = displayPath;
                        // The team folder path is converted only for the dialog text. The listing
                        // below still uses the raw displayPath.
                        if (displayPath.contains("qtf://")) {
                            displayDir = TeamFolderManager.getInstance().getAcceptTeamFolderPathToDisplayPath(mContext, mServerUniqueId, true, displayPath);
                        }

                        if (!mTest) {
                            // Show full path on progress dialog if nas path is team folder
                            mQBU_ProgressDialog.setDialogMessage(mContext.getString(R.string.scanning_folder) + ":\n" + displayDir);
                        }

                        String output = ListController.getFileList(mContext, session, displayPath, offset, 500, null, true, 0, 0, true, false, cmdResult, null);
                        DebugLog.log("191120 - getFileList response:" + output);
                        ArrayList<String> dirListInSameLayer = ListController.JSONParser.parseFileListToFile(output, session.getServer(), null, total, 1, localDiffListFile, nasFolderPath, displayPath, true, new QBW_CommandResultController());
                        if (dirListInSameLayer != null && dirListInSameLayer.size() > 0) {
                            for (String subDirName : dirListInSameLayer) {
                                DebugLog.log("191120 - getFileList item of dirList:" + subDirName);
                                // displayPath has no trailing separator, so joining with "/" gives
                                // a single separator. The recursive call repeats the blacklist and
                                // cancel checks for the subfolder.
                                totalCount += doParseNasFolderRecursive(createEmptyMetaFile, needMatchedBlackList, session, nasFolderPath, displayPath + "/" + subDirName, localDiffListFile, cmdResult);
                            }
                        }

                        offset += 500;
                        DebugLog.log("191120 - currentPosition:" + offset + ", total[0]:" + total[0]);
                    }
                } while (offset < total[0]);

                totalCount += total[0];
                // The empty metadata file is written only when this folder and everything listed
                // below it reported no entries.
                if (createEmptyMetaFile && totalCount == 0) {
                    get_list.WriteItemToFormatlsCommand.createEmptyMetadataFile(localDiffListFile, displayPath);
                }
                return totalCount;
            } catch (Exception e) {
                DebugLog.log(e);
            }
            return totalCount;
        }

        @Override
        public void onThreadStart(long threadId, int defaultQueueSize, int threadQueueSize) {
        }
    }

    private class FolderObserverThread extends Thread {
        private String mServerUniqueId;
        private File fileRoot;
        private File file;
        private String mLocalDir, mRemoteDir;

        public FolderObserverThread(File file, File fileRoot, String sud, String localDir, String remoteDir) {
            super();
            this.file = file;
            this.fileRoot = fileRoot;
            mServerUniqueId = sud;
            mLocalDir = localDir;
            mRemoteDir = remoteDir;
        }

        @Override
        public void run() {
            super.run();

            // The priority is lowered from inside run, so it applies only once the thread is
            // already running.
            this.setPriority(Thread.NORM_PRIORITY - 1);
            DebugLog.log("SyncFileManager, ** START - FolderObserverThread");
            FileItem item = FileItem.valueOf(file);
            FileItem itemRoot = FileItem.valueOf(fileRoot);
            // The folder and its parent are monitored only when localDir is a directory.
            // StartMonitorDirectory runs in every case.
            if (file.isDirectory()) {
                item.setType(CommonResource.FOLDER_TYPE);
                item.setName("");
                item.setTargetPath(mRemoteDir);
                item.setServerUniqueId(mServerUniqueId);
                item.setDownloadDestPath(file.getPath() + "/");

                StartMonitorFile(item, true);


                itemRoot.setType(CommonResource.FOLDER_TYPE);
                // The root item's name comes from localDir: "/sdcard/Sync/Photos/" gives "Photos",
                // while "/sdcard/Sync/Photos" gives "Sync".
                String name = FilenameUtils.getName(FilenameUtils.getFullPathNoEndSeparator(mLocalDir));
                itemRoot.setName(name);
                itemRoot.setTargetPath("");
                itemRoot.setServerUniqueId(mServerUniqueId);
                itemRoot.setDownloadDestPath(fileRoot.getPath() + "/");

                StartMonitorFile(itemRoot, true);

            }

            StartMonitorDirectory(mLocalDir, true);
            DebugLog.log("SyncFileManager, ** END - FolderObserverThread");
        }
    }
}
