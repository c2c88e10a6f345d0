package com.zendavel.qsyncpro.transferstatus;
import android.content.Context;
import android.os.FileObserver;
import android.os.Message;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.thread.QCL_EasyHandlerThread;
import com.lanmetro.common.library.threadpool.QCL_ThreadPool;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import org.apache.commons.io.FilenameUtils;

/**
 * Routes FileObserver events through thread-pool jobs and posts the results to mEasyHandlerThread
 * with a delay. The move tracking fields below hold state from one event to the next.
 */
public class SyncFileManager {
    private QCL_ThreadPool mFileObserverThreadPool = null;

    private Context mContext = null;

    /**
     * Keyed by the path formatted with SyncUtils.formatPath. A file event is acted on only if its
     * entry here still has the same directory and name.
     */
    private Hashtable<String, FileObserverItem> mObserverSet = new Hashtable<>();
    /**
     * Keyed by SyncUtils.formatDir of the watched directory; a MOVED_FROM looks up its directory
     * here.
     */
    private Hashtable<String, FileObserver> mObserverItemSet = new Hashtable<>();
    private String mFolderSyncServer = null;
    private String mEventMoveFromPath = null;
    private HashSet<String> mEventMoveFromSet = new HashSet<>();
    /**
     * Maps a rename target that vanished before it could be checked to the path it was renamed
     * from.
     */
    private HashMap<String, String> mEventRenameLostMap = new HashMap<>();
    private String mEventMoveFromDir = null;

    private QCL_EasyHandlerThread mEasyHandlerThread = null;

    /**
     * Handles events for a single watched file. Only MODIFY, ATTRIB and MOVED_TO are forwarded.
     */
    private final class SingleFileObserverJobTask extends QCL_ThreadPool.QCL_Job {
        private String path = null;
        private String mPathDir = null;
        private int event = 0;
        private int isFromFolder = 0;

        public SingleFileObserverJobTask(int event, String path, String pathDir, int isFromFolder) {
            this.event = event;
            this.path = path;
            this.mPathDir = pathDir;
            this.isFromFolder = isFromFolder;
        }

        @Override
        public Long call() throws Exception {
            String filePath = SyncUtils.formatPath(this.isFromFolder > 0, SyncUtils.formatDir(mPathDir), this.path);

            // Keeps only the low 16 bits so the equality tests against FileObserver constants
            // still match when high flag bits are set. An event that still combines several low
            // bits matches none of them and is ignored.
            this.event &= 0xffff;
            DebugLog.log("SyncFileManager, event-4:" + event + ", pathDir:" + mPathDir + ", filename:" + this.path);

            // Events for a path with no registered item, or whose item now points at another
            // directory or name, are dropped.
            FileObserverItem mFileObserverItem = mObserverSet.get(filePath);

            boolean bIsMatchPath = false;
            if (mFileObserverItem != null) {
                if (mPathDir.equals(mFileObserverItem.getPathDir()) && this.path.equals(mFileObserverItem.getPathFileName())) {
                    bIsMatchPath = true;
                }
            }

            if (bIsMatchPath == false) {
                return null;
            }

            if (event == FileObserver.MODIFY || event == FileObserver.ATTRIB || event == FileObserver.MOVED_TO) {
                // Removing every pending message 1 before posting makes bursts collapse to the
                // last event within 1 s. This also clears a pending message 1 posted by the folder
                // task.
                mEasyHandlerThread.useHandler().removeMessages(1);
                Message msg = mEasyHandlerThread.useHandler().obtainMessage(1, event, TransferTaskParam.SyncType.OFFLINE_BROWSE.ordinal(), mFileObserverItem);
                mEasyHandlerThread.useHandler().sendMessageDelayed(msg, 1000L);
            }
            return null;
        }

        @Override
        public void onThreadStart(long currentTime, int remainCount, int poolSize) {
        }
    }

    /**
     * Handles events inside watched folders. A MOVED_FROM is held until the matching MOVED_TO, or
     * for 5 s, to tell a rename from a move or a removal.
     */
    private final class FolderChangeObserverJobTask extends QCL_ThreadPool.QCL_Job {
        private String path = null;
        private String mPathDir = null;
        private int event = 0;
        private int isFromFolder = 0;

        public FolderChangeObserverJobTask(int event, String path, String pathDir, int isFromFolder) {
            this.event = event;
            this.path = path;
            this.mPathDir = pathDir;
            this.isFromFolder = isFromFolder;
        }

        @Override
        public Long call() throws Exception {
            // Snapshot of the server id, so this job uses one value for all of its lookups.
            String mServerUniqueID = mFolderSyncServer;

            boolean mIsDir = this.isFromFolder > 0 ? true : false;

            String filePath = SyncUtils.formatPath(mIsDir, SyncUtils.formatDir(mPathDir), this.path);

            String pathDir = null;
            if (mIsDir) {
                pathDir = filePath;
            } else {
                pathDir = SyncUtils.getDirFromPath(filePath);
            }

            QCL_File file = new QCL_File(mContext, filePath);
            this.event &= 0xffff;
            DebugLog.log("SyncFileManager, event-2:" + event + ", pathDir:" + mPathDir + ", filename:" + this.path);

            // A pending RENAME_AT_LOCAL action means this move was expected. It is consumed here
            // so that it suppresses only one event.
            if (event == FileObserver.MOVED_FROM) {
                TransferStatusDefineValue.ActionTodo todo = getFormattedPathToSyncActionByNasSide(mIsDir, filePath);
                if (todo != null) {
                    if (todo == TransferStatusDefineValue.ActionTodo.RENAME_AT_LOCAL) {
                        removeFormattedPathToSyncActionByNasSide(mIsDir, filePath);
                        DebugLog.log("Trigger by local file changes, action rename");
                        return null;
                    }
                }

                // An earlier MOVED_FROM from another directory that never got its MOVED_TO is
                // taken as an item leaving the watched tree, and is handled as a delete.
                if (mEventMoveFromDir != null && mEventMoveFromDir.equals(mPathDir) == false) {
                    // A path equals its own full path only when it ends in a separator, which
                    // marks it as a folder.
                    boolean bIsMoveFormFolder = mEventMoveFromPath.equals(FilenameUtils.getFullPath(mEventMoveFromPath));
                    String moveFormPathDir = bIsMoveFormFolder ? mEventMoveFromPath : FilenameUtils.getFullPath(mEventMoveFromPath);
                    DebugLog.log("onEvent.MOVE, onHandleDeleteEvent, path:" + pathDir);
                    onHandleDeleteEvent("onEvent.MOVE", (bIsMoveFormFolder) ? 1 : 0, moveFormPathDir, mEventMoveFromPath);
                    DebugLog.log("Move dir/file to a non-monitor path, orig path:" + mEventMoveFromPath);
                }
                mEventMoveFromPath = filePath;
                mEventMoveFromDir = mPathDir;

                synchronized(mEventMoveFromSet) {
                    mEventMoveFromSet.add(filePath);
                }

                // Restarts the 5 s timeout for this pending move. A later MOVED_TO cancels it;
                // otherwise message 8 fires with this directory's observer.
                mEasyHandlerThread.useHandler().removeMessages(8);

                FileObserver mFileObserverItem = mObserverItemSet.get(SyncUtils.formatDir(mPathDir));
                Message msg = mEasyHandlerThread.useHandler().obtainMessage(8, mFileObserverItem);
                mEasyHandlerThread.useHandler().sendMessageDelayed(msg, 5000L);
            } else if (event == FileObserver.MOVED_TO) {
                // These hold the pending MOVED_FROM source, not the destination.
                String mEventMoveToPath = mEventMoveFromPath;
                String mEventMoveToDir = mEventMoveFromDir;

                // Cleared first so the next MOVED_FROM does not treat this move as still pending.
                mEventMoveFromPath = null;
                mEventMoveFromDir = null;

                mEasyHandlerThread.useHandler().removeMessages(8);

                TransferStatusDefineValue.ActionTodo todo = getFormattedPathToSyncActionByNasSide(mIsDir, filePath);
                if (todo != null) {
                    if (todo == TransferStatusDefineValue.ActionTodo.RENAME_AT_LOCAL) {
                        removeFormattedPathToSyncActionByNasSide(mIsDir, filePath);
                        DebugLog.log("Trigger by local file changes, action rename, at:MOVED_TO");
                        return null;
                    }
                }

                // With no pending source, the item arrived from outside the watched paths, so it
                // is resubmitted as a creation.
                boolean bIsRenameEvent = mEventMoveToDir == null ?  false : true;
                boolean bRenameEvent = false;
                boolean bMoveEvent = false;

                if (bIsRenameEvent == false) {
                    CreateFileObserverThreadPool();

                    if (this.isFromFolder > 0) {
                        // the low 16 bits of this event value are CREATE
                        FolderChangeObserverJobTask folderFileObserver = new FolderChangeObserverJobTask(536805632, this.path, mPathDir, this.isFromFolder);
                        mFileObserverThreadPool.SubmitJob(System.currentTimeMillis(), 0, folderFileObserver);
                    } else {
                        FolderChangeObserverJobTask singleFileObserver = new FolderChangeObserverJobTask(FileObserver.CREATE, this.path, mPathDir, this.isFromFolder);
                        mFileObserverThreadPool.SubmitJob(System.currentTimeMillis(), 0, singleFileObserver);
                    }
                } else if (mEventMoveToDir.equals(mPathDir)) {
                    bRenameEvent = true;
                } else {
                    bMoveEvent = true;
                }

                if (bRenameEvent) {
                    String[] splitFilePath = null;
                    splitFilePath = SyncUtils.getNASPathFormat(mEventMoveToPath);
                    if (splitFilePath == null) {
                        return null;
                    }

                    // getNASPathFormat yields the directory at index 0 and the name at index 1.
                    String mOriName = splitFilePath[1];
                    String origPathDir = splitFilePath[0];

                    splitFilePath = SyncUtils.getNASPathFormat(filePath);

                    String mNewName = splitFilePath[1];
                    String newPathDir = splitFilePath[0];

                    long tcheckEnd = 0;
                    long tcheckStart = System.currentTimeMillis();

                    // With 100 ms between checks, a folder is polled for up to 3 s (30 checks) and
                    // a file for up to 0.5 s (5 checks).
                    int checkCount = 30;

                    if (mIsDir) {
                        checkCount = 30;
                    } else {
                        checkCount = 5;
                    }

                    // a dot-named target may be temporary, wait briefly for it to disappear
                    if (mNewName.startsWith(".")) {
                        // Stops as soon as the target is gone. An interrupt is only logged, and
                        // polling continues.
                        for (int c=0; c < checkCount; ++c) {
                            file = new QCL_File(mContext, filePath);
                            if (file.exists() == false) {
                                break;
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        tcheckEnd = System.currentTimeMillis();
                        DebugLog.log("201228 - checking time, diff:" + (tcheckEnd - tcheckStart) +  ", filePath:" + mEventMoveToPath);
                    }

                    file = new QCL_File(mContext, filePath);
                    // A target that no longer exists is recorded by its new path with its source
                    // path, and the rename is not sent.
                    if (file.exists() == false) {
                        DebugLog.log("SyncFileManager, Rename error, original:" + mEventMoveToPath + ", filePath:" + filePath);
                        mEventRenameLostMap.put(filePath, mEventMoveToPath);
                        return null;
                    }

                    // A rename is sent only when the parent directory is unchanged.
                    if (origPathDir.equals(newPathDir) == false) {
                        DebugLog.log("SyncFileManager, Rename error, got different folder path, original:" + origPathDir + ", new:" + newPathDir);
                        return null;
                    }

                    // An unchanged name needs neither new monitors nor a rename.
                    if (mOriName.equals(mNewName) == false) {
                        String origFileRemoteDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(mServerUniqueID, mEventMoveToPath);
                        String newFileRemoteDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(mServerUniqueID, filePath);

                        FileItem newFileItem = FileItem.newFileItem(mIsDir, filePath, newFileRemoteDir);
                        FileItem origFileItem = FileItem.newFileItem(mIsDir, mEventMoveToPath, origFileRemoteDir);

                        // Old monitors are stopped before new ones start, so the old path is not
                        // watched alongside the new one. Folders swap both the item monitor and
                        // the directory monitor.
                        if (mIsDir) {
                            StopMonitorFile(origFileItem, true);
                            StopMonitorDirectory(mEventMoveToPath, true);

                            StartMonitorFile(newFileItem, true);
                            StartMonitorDirectory(filePath, true);

                        } else {
                            StopMonitorFile(origFileItem, true);
                            StartMonitorFile(newFileItem, true);
                        }

                        OnHandleRenameEvent(this.isFromFolder, origPathDir, mOriName, mNewName, origFileRemoteDir, newFileRemoteDir);
                    }
                }

                if (bMoveEvent) {
                    onHandleMoveEvent(mIsDir, mEventMoveToPath, filePath);
                }
            } else if (event == FileObserver.CREATE){
                FileItem fileItem = FileItem.valueOf(file);

                // A path FileItem.valueOf cannot turn into an item is ignored.
                if (fileItem == null) {
                    return null;
                }

                fileItem.setDownloadDestPath(pathDir);

                // A folder item carries an empty name. Its path and download destination are both
                // the folder path.
                if (this.isFromFolder > 0) {
                    fileItem.setType(CommonResource.FOLDER_TYPE);
                    fileItem.setName("");

                    StartMonitorFile(fileItem, true);

                    // Entries already inside a new folder, such as one moved in, produce no events
                    // of their own. Each one is resubmitted as a creation, and subfolders recurse
                    // the same way.
                    if (file.isDirectory()) {
                        File[] localFileList = file.listFiles();
                        if (null != localFileList) {
                            CreateFileObserverThreadPool();
                            for (File subFile : localFileList) {
                                boolean bIsDir = subFile.isDirectory();
                                String path = subFile.getPath();

                                // Directory paths are put into directory form first, so the parent
                                // folder helpers split them as folders.
                                if (bIsDir) {
                                    path = SyncUtils.formatDir(path);
                                }

                                String subPathDir = bIsDir ? SyncUtils.getParentFolderDir(path) : SyncUtils.getDirFromPath(path);
                                String subpath = bIsDir ? SyncUtils.getParentFolderName(path) : FilenameUtils.getName(path);

                                if (subFile.isDirectory()) {
                                    FolderChangeObserverJobTask folderFileObserver = new FolderChangeObserverJobTask(536805632, subpath, subPathDir, bIsDir ? 1 : 0);
                                    mFileObserverThreadPool.SubmitJob(System.currentTimeMillis(), 0, folderFileObserver);
                                    DebugLog.log("create pathDir:" + subPathDir + ", path:" + subpath);
                                } else {
                                    FolderChangeObserverJobTask singleFileObserver = new FolderChangeObserverJobTask(FileObserver.CREATE, subpath, subPathDir, bIsDir ? 1 : 0);
                                    mFileObserverThreadPool.SubmitJob(System.currentTimeMillis(), 0, singleFileObserver);
                                    DebugLog.log("create pathDir:" + subPathDir + ", path:" + subpath);
                                }
                            }
                        }
                    }

                    FileObserverItem mFileObserverItemTmp = new FileObserverItem(null, fileItem, true);
                    String fileRemoteDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(mServerUniqueID, pathDir);

                    mFileObserverItemTmp.mFileItem.setServerUniqueId(mServerUniqueID);
                    mFileObserverItemTmp.mFileItem.setTargetPath(fileRemoteDir);
                    mFileObserverItemTmp.mFileItem.setPath(pathDir);

                    // Message 4 carries the folder path. Pending ones are not removed, so every
                    // created folder is delivered.
                    Message msg = mEasyHandlerThread.useHandler().obtainMessage(4, event, 0, mFileObserverItemTmp);
                    mEasyHandlerThread.useHandler().sendMessageDelayed(msg, 1000L);
                } else {
                    fileItem.setName(file.getName());
                    fileItem.setSize(String.valueOf(file.length()));
                    fileItem.setLocalLastModifyTime(String.valueOf(file.lastModified()));

                    StartMonitorFile(fileItem, true);

                    FileObserverItem mFileObserverItemTmp = new FileObserverItem(null, fileItem, true);
                    String fileRemoteDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(mServerUniqueID, pathDir);

                    mFileObserverItemTmp.mFileItem.setServerUniqueId(mServerUniqueID);
                    mFileObserverItemTmp.mFileItem.setTargetPath(fileRemoteDir);
                    mFileObserverItemTmp.mFileItem.setPath(filePath);

                    // Message 5 carries the full file path. Like folder creations, each one is
                    // kept.
                    Message msg = mEasyHandlerThread.useHandler().obtainMessage(5, event, 0, mFileObserverItemTmp);
                    mEasyHandlerThread.useHandler().sendMessageDelayed(msg, 1000L);
                }
            } else if (event == FileObserver.MODIFY || event == FileObserver.ATTRIB) {
                FileItem fileItem = new FileItem();

                mServerUniqueID = mFolderSyncServer;
                String fileRemoteDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(mServerUniqueID, pathDir);
                fileItem.setServerUniqueId(mServerUniqueID);
                fileItem.setDownloadDestPath(pathDir);
                fileItem.setTargetPath(fileRemoteDir);
                fileItem.setPath(filePath);
                fileItem.setName(FilenameUtils.getName(filePath));

                FileObserverItem mFileObserverItemTmp = new FileObserverItem(null, fileItem, true);

                // A 2 s debounce that shares message 1 with the single-file task, so only the
                // latest change from either task is delivered.
                mEasyHandlerThread.useHandler().removeMessages(1);
                Message msg = mEasyHandlerThread.useHandler().obtainMessage(1, event, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal(), mFileObserverItemTmp);
                mEasyHandlerThread.useHandler().sendMessageDelayed(msg, 2000L);
            } else if (event == FileObserver.DELETE || event == FileObserver.DELETE_SELF) {
                DebugLog.log("onEvent.DELETE, onHandleDeleteEvent2, path:" + pathDir);
                onHandleDeleteEvent("onEvent.DELETE", this.isFromFolder, pathDir, filePath);
            }
            return null;
        }

        @Override
        public void onThreadStart(long currentTime, int remainCount, int poolSize) {
        }
    }

    /**
     * Pairs an observer with the FileItem it watches. The directory comes from the download
     * destination path, and the name from the item name.
     */
    private class FileObserverItem {
        FileObserver mSingleFileObserver;
        FileItem mFileItem;
        boolean isWatching = false;
        boolean isFolderSync = false;

        public FileObserverItem(FileObserver singleFileObserver, FileItem fileItem, boolean folderSync) {
            mSingleFileObserver = singleFileObserver;
            mFileItem = fileItem;
            // Every item starts as watching, whatever the arguments.
            isWatching = true;
            isFolderSync = folderSync;
        }

        public String getPathDir(){
            return mFileItem.getDownloadDestPath();
        }

        public String getPathFileName() {
            return mFileItem.getName();
        }

        public boolean isWatching() {
            return isWatching;
        }

        public void setWatching(boolean isWatching) {
            this.isWatching = isWatching;
        }
    }

}
