package com.zendavel.qsyncpro.transferstatus;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Handler;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_FileUtils;
import com.lanmetro.common.library.thread.QCL_EasyHandlerThread;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import org.apache.commons.io.FileExistsException;
import org.apache.commons.io.FilenameUtils;

/**
 * <p>模擬系統檔案管理器執行檔案操作行為，管理FileObserver監測指定檔案變化，將檔案事件傳遞給相應的地方
 */
public class SyncFileManager {

    private Context mContext = null;
    /**
     * Keyed by path string. Hashtable keeps each single get or put synchronized when observers are
     * touched from more than one thread.
     */
    private Hashtable<String, FileObserverItem> mObserverSet = new Hashtable();
    private boolean mIsCharging = false;
    private QCL_EasyHandlerThread mTutkHandlerThread = null;
    /**
     * Pairs a FileObserver with the FileItem it watches. A new item counts as watching from the
     * moment it is constructed.
     */
    private class FileObserverItem {
        FileObserver mSingleFileObserver;
        FileItem mFileItem;
        boolean isWatching = false;
        boolean isFolderSync = false;

        public FileObserverItem(FileObserver sync, FileItem fileItem, boolean isFolderSync) {
            mSingleFileObserver = sync;
            mFileItem = fileItem;
            isWatching = true;
            this.isFolderSync = isFolderSync;
        }

        public String getPathDir() {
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

    /**
     * true arms one delayed message 0 that fires after 300 * 1000 = 300000 ms, which is five
     * minutes. Pending 0 messages are cleared first, so each call restarts the countdown instead
     * of queueing another. false quits the thread and drops it, so a later true builds a fresh
     * one.
     */
    public void setTUTKConnectionCheckThread(boolean start){
        if(start){
            if(mTutkHandlerThread == null){
                mTutkHandlerThread = new QCL_EasyHandlerThread("Tutk.HandlerThread", Thread.NORM_PRIORITY, Integer.MAX_VALUE, mTutkHandlerCallback);
            }
            Handler handler = mTutkHandlerThread.useHandler();
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, 300 * 1000);
            DebugLog.log("191227 - start disconnect handler after:" + 300 * 1000);
        }else{
            if(mTutkHandlerThread != null){
                mTutkHandlerThread.quit();
                mTutkHandlerThread = null;
            }
        }
    }

    public boolean isCharging(){
        return mIsCharging;
    }

    /**
     * Swaps only the FileItem, and the existing observer keeps running. Paths that are not
     * registered are ignored.
     */
    private void replaceObserverFileItem(String path, FileItem fileItem) {
        FileObserverItem item = mObserverSet.get(path);
        if (item != null) {
            item.mFileItem = fileItem;
        }
    }

    /**
     * Unlike notTriggerEventMove, this does not pause any observer around the move.
     */
    @Deprecated
    public boolean notTriggerEventMoveFile(String oldPath, String newPath) {
        boolean isSuccess = false;
        DebugLog.log("notTriggerEventMove, path:" + newPath);
        QCL_File oldPathFile = new QCL_File(mContext, oldPath);
        QCL_File newPathFile = new QCL_File(mContext, newPath);

        try {
            QCL_FileUtils.moveFile(oldPathFile, newPathFile);
            isSuccess = true;
        } catch (FileNotFoundException e) {
            removeFormattedPathToSyncActionByNasSide(false, oldPath);
            removeFormattedPathToSyncActionByNasSide(false, newPath);
            isSuccess = false;
        } catch (FileExistsException e) {
            DebugLog.log(e);
            // Same size and timestamp is taken to mean the destination already holds this file, so
            // only the source is removed.
            if (oldPathFile.length() == newPathFile.length()
                    && oldPathFile.lastModified() == newPathFile.lastModified()) {
                notTriggerEventDelete(oldPath, false);
                isSuccess = true;
            } else {
                // Otherwise the destination is removed and the move is tried again. The retry
                // happens only if that delete succeeded.
                if (notTriggerEventDelete(newPath, false)) {
                    notTriggerEventMoveFile(oldPath, newPath);
                }
                isSuccess = true;
            }

        } catch (IOException e) {
            DebugLog.log(e);
            removeFormattedPathToSyncActionByNasSide(false, oldPath);
            removeFormattedPathToSyncActionByNasSide(false, newPath);
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Moves a file or folder with the observers on both ends paused, so the change is not reported
     * as a local event. Every observer paused in the try is resumed in the finally, even after an
     * exception, so the two lists must stay in step.
     */
    public boolean notTriggerEventMove(String oldPath, String newPath, boolean isFolderAction) {
        String oldP = oldPath;
        String newP = newPath;
        if (isFolderAction) {
            oldP = SyncUtils.formatDir(oldP);
            newP = SyncUtils.formatDir(newP);
        }
        // getFullPath keeps the trailing separator. "/a/b/x.txt" and "/a/b/y.txt" both give
        // "/a/b/", so isSameParent is true and that folder is paused only once.
        String oldPathFolder = FilenameUtils.getFullPath(newP);
        String currentPathFolder = FilenameUtils.getFullPath(oldP);
        boolean isSameParent = oldPathFolder.equals(currentPathFolder);
        // Folder moves pause these parent-level items instead of the direct folders.
        // isSameMainParent likewise keeps a shared one from being paused twice.
        String oldParent = SyncUtils.getParentFolderDir(newP);
        String newParent = SyncUtils.getParentFolderDir(oldP);
        boolean isSameMainParent = oldParent.equals(newParent);
        DebugLog.log("notTriggerEventMove, path:" + newP);
        QCL_File oldPathFile = new QCL_File(mContext, oldP);
        QCL_File newPathFile = new QCL_File(mContext, newP);
        FileItem oldFileItem = null;
        FileItem newFileItem = null;
        FileItem oldFolderItem = null;
        FileItem newFolderItem = null;
        FileItem oldMainFolderItem = null;
        FileItem newMainFolderItem = null;
        oldFileItem = FileItem.newFileItem(isFolderAction, newP, "");
        newFileItem = FileItem.newFileItem(isFolderAction, oldP, "");

        oldFolderItem = FileItem.newFileItem(true, oldPathFolder, "");
        newFolderItem = FileItem.newFileItem(true, currentPathFolder, "");

        oldMainFolderItem = FileItem.newFileItem(true, oldParent, "");
        newMainFolderItem = FileItem.newFileItem(true, newParent, "");
        boolean isSuccess = false;
        try {
            StopMonitorCurrentPath(oldFileItem);
            StopMonitorCurrentPath(newFileItem);
            if (isFolderAction) {
                if (isSameMainParent) {
                    disableFileObserverByFolder(oldMainFolderItem.getDownloadDestPath());//防止開啟同資料夾的fileobserver
                    StopMonitorCurrentPath(oldMainFolderItem);
                } else {
                    disableFileObserverByFolder(oldMainFolderItem.getDownloadDestPath());//防止開啟同資料夾的fileobserver
                    disableFileObserverByFolder(newMainFolderItem.getDownloadDestPath());//防止開啟同資料夾的fileobserver
                    StopMonitorCurrentPath(oldMainFolderItem);
                    StopMonitorCurrentPath(newMainFolderItem);
                }
                // Recursive watches below both roots are stopped before the tree moves.
                StopMonitorDirectory(oldP, false);
                StopMonitorDirectory(newP, false);
                DebugLog.log("SyncFileManager, notTriggerEventMove folder, oldP:" + oldP + ", newP:" + newP);
                QCL_FileUtils.moveDirectory(oldPathFile, newPathFile);
            } else {
                if (isSameParent) {
                    disableFileObserverByFolder(oldFolderItem.getDownloadDestPath());
                    StopMonitorCurrentPath(oldFolderItem);
                } else {
                    disableFileObserverByFolder(oldFolderItem.getDownloadDestPath());
                    disableFileObserverByFolder(newFolderItem.getDownloadDestPath());
                    StopMonitorCurrentPath(oldFolderItem);
                    StopMonitorCurrentPath(newFolderItem);
                }
                DebugLog.log("SyncFileManager, notTriggerEventMove file, oldP:" + oldP + ", newP:" + newP);
                QCL_FileUtils.moveFile(oldPathFile, newPathFile);
            }
            isSuccess = true;
        } catch (FileNotFoundException e) {
            isSuccess = false;
        } catch (FileExistsException e) {
            DebugLog.log(e);
            // Same rule as notTriggerEventMoveFile: matching size and timestamp means the copy
            // already exists, so only the source is deleted.
            if (oldPathFile.length() == newPathFile.length()
                    && oldPathFile.lastModified() == newPathFile.lastModified()) {
                notTriggerEventDelete(oldP, isFolderAction);
                isSuccess = true;
            } else {
                if (notTriggerEventDelete(newP, isFolderAction)) {
                    notTriggerEventMove(oldP, newP, isFolderAction);
                }
                isSuccess = true;
            }

        } catch (IOException e) {
            DebugLog.log(e);
            isSuccess = false;
            // A source that no longer exists is treated as a completed move, even though an
            // IOException was raised.
            if (!oldPathFile.exists()) {
                isSuccess = true;
            }else{
                // wait for the source to disappear, deleting it once it is empty
                int count = 100;
                while(count > 0){
                    if(!oldPathFile.exists()){
                        isSuccess = true;
                        break;
                    }
                    File[] ss = oldPathFile.listFiles();
                    DebugLog.log("SyncFileManager, *** src path:" + oldPathFile.getPath() + ", items:"+(ss == null ? 0 : ss.length)+ ", count:" + count);
                    if(ss == null || oldPathFile.listFiles().length == 0){
                        DebugLog.log("SyncFileManager, delete result: "+ oldPathFile.delete());
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                        // An interrupt is only printed, and the loop keeps polling.
                        e1.printStackTrace();
                    }
                    count--;
                }
            }
        } finally {
            StartMonitorFile(oldFileItem, true);
            StartMonitorFile(newFileItem, true);
            if (isFolderAction) {
                if (isSameMainParent) {
                    enableFileObserverByFolder(oldMainFolderItem.getDownloadDestPath());
                    StartMonitorFile(oldMainFolderItem, true);
                } else {
                    enableFileObserverByFolder(oldMainFolderItem.getDownloadDestPath());
                    enableFileObserverByFolder(newMainFolderItem.getDownloadDestPath());
                    StartMonitorFile(oldMainFolderItem, true);
                    StartMonitorFile(newMainFolderItem, true);
                }
                // Only the destination tree is watched again, since the source tree is gone after
                // a successful move.
                StartMonitorDirectory(newP, true);
            } else {
                if (isSameParent) {
                    enableFileObserverByFolder(oldFolderItem.getDownloadDestPath());
                    StartMonitorFile(oldFolderItem, true);
                } else {
                    enableFileObserverByFolder(oldFolderItem.getDownloadDestPath());
                    enableFileObserverByFolder(newFolderItem.getDownloadDestPath());
                    StartMonitorFile(oldFolderItem, true);
                    StartMonitorFile(newFolderItem, true);
                }
            }
        }
        return isSuccess;
    }

    /**
     * Copy counterpart of notTriggerEventMove. Both trees exist afterwards, so both are watched
     * again in the finally.
     */
    public boolean notTriggerEventCopy(String oldPath, String newPath, boolean isFolderAction) {
        String oldP = oldPath;
        String newP = newPath;
        if (isFolderAction) {
            oldP = SyncUtils.formatDir(oldPath);
            newP = SyncUtils.formatDir(newPath);
        }
        boolean isSuccess = false;
        QCL_File oldPathFile = new QCL_File(mContext, oldP);
        QCL_File newPathFile = new QCL_File(mContext, newP);
        FileItem oldFileItem = null;
        FileItem newFileItem = null;
        FileItem oldFolderItem = null;
        FileItem newFolderItem = null;
        FileItem oldMainFolderItem = null;
        FileItem newMainFolderItem = null;
        oldFileItem = FileItem.newFileItem(isFolderAction, newP, "");
        newFileItem = FileItem.newFileItem(isFolderAction, oldP, "");

        oldFolderItem = FileItem.newFileItem(true, FilenameUtils.getFullPath(newP), "");
        newFolderItem = FileItem.newFileItem(true, FilenameUtils.getFullPath(oldP), "");

        oldMainFolderItem = FileItem.newFileItem(true, SyncUtils.getParentFolderDir(newP), "");
        newMainFolderItem = FileItem.newFileItem(true, SyncUtils.getParentFolderDir(oldP), "");
        try {
            StopMonitorCurrentPath(oldFileItem);
            StopMonitorCurrentPath(newFileItem);
            if (isFolderAction) {
                StopMonitorCurrentPath(oldMainFolderItem);
                StopMonitorCurrentPath(newMainFolderItem);
                StopMonitorDirectory(oldP, false);
                StopMonitorDirectory(newP, false);
                QCL_FileUtils.copyDirectory(oldPathFile, newPathFile);
            } else {
                StopMonitorCurrentPath(oldFolderItem);
                StopMonitorCurrentPath(newFolderItem);
                QCL_FileUtils.copyFile(oldPathFile, newPathFile);
            }
            isSuccess = true;
        } catch (IOException e) {
            e.printStackTrace();
            isSuccess = false;
            // A failed copy drops the destination path from the NAS-side sync actions.
            removeFormattedPathToSyncActionByNasSide(isFolderAction, newP);
        } finally {
            StartMonitorFile(oldFileItem, true);
            StartMonitorFile(newFileItem, true);
            if (isFolderAction) {
                StartMonitorFile(oldMainFolderItem, true);
                StartMonitorFile(newMainFolderItem, true);
                StartMonitorDirectory(oldP, true);
                StartMonitorDirectory(newP, true);
            } else {
                StartMonitorFile(oldFolderItem, true);
                StartMonitorFile(newFolderItem, true);
            }
        }
        return isSuccess;
    }

    /**
     * Writes the content behind uri to path while the file and its folder are unwatched. Returns
     * false for a null context, a destroyed Activity or a directory target.
     */
    public boolean notTriggerEventCopyFromUri(Context context, Uri uri, String path) {
        if (context == null)
            return false;

        try {
            // The destroyed check applies only when context is an Activity and uri is given. Any
            // exception raised in it is just printed.
            if (uri != null && context instanceof Activity) {
                Activity activity = (Activity) context;
                if (activity == null || activity.isDestroyed()) {
                    DebugLog.log("Context/Activity was destroyed, can not parsing uri to inputStream..");
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        FileItem oldFileItem = null;
        FileItem oldFolderItem = null;
        oldFileItem = FileItem.newFileItem(false, path, "");

        oldFolderItem = FileItem.newFileItem(true, FilenameUtils.getFullPath(path), "");

        try {
            StopMonitorCurrentPath(oldFileItem);
            StopMonitorCurrentPath(oldFolderItem);
            try {
                QCL_File file = new QCL_File(context, path);
                // Returning here still runs the outer finally, so the observers are resumed.
                if (file.isDirectory()) return false;
                OutputStream os = null;
                InputStream is = null;
                try {
                    os = file.getOutputStream(false);
                    is = context.getContentResolver().openInputStream(uri);
                    byte[] buffer = new byte[8192];
                    int read;
                    // Copies 8192 bytes at a time until read returns -1 at end of stream.
                    while ((read = is.read(buffer)) >= 0) {
                        os.write(buffer, 0, read);
                    }
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ignored) {
                        }
                    }
                    // The input stream is closed first and quietly. A flush or close failure on
                    // the output falls through to the catch below.
                    if (os != null) {
                        os.flush();
                        os.close();
                    }
                }
            } catch (Exception e2) {
                // a failed copy is only logged; the call still reports success
                e2.printStackTrace();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            StartMonitorFile(oldFileItem, true);
            StartMonitorFile(oldFolderItem, true);
        }
    }

    /**
     * Creates a folder without reporting it. A path that already exists returns true at once and
     * leaves observers untouched.
     */
    public boolean notTriggerEventCreate(String path, boolean isFolderAction) {
        String oldP = path;
        QCL_File oldPathFile = new QCL_File(mContext, oldP);

        if (!oldPathFile.exists()) {
            FileItem oldMainFolderItem = FileItem.newFileItem(true, SyncUtils.getParentFolderDir(oldP), "");
            try {
                // Only the parent level is paused while the folder is created, and the finally
                // resumes it even when creation fails.
                disableFileObserverByFolder(oldMainFolderItem.getDownloadDestPath());
                StopMonitorCurrentPath(oldMainFolderItem);
                QCL_FileUtils.forceMkdir(oldPathFile);
                DebugLog.log("200724 - not trigger mkdir:"+ oldPathFile.getPath());
            } catch (Exception e) {
                DebugLog.log(e);
                return false;
            }finally {
                enableFileObserverByFolder(oldMainFolderItem.getDownloadDestPath());
                StartMonitorFile(oldMainFolderItem, true);
            }
        } else {
            return true;
        }

        try{
            // The newly created folder is then watched itself, so later changes inside it are
            // reported.
            if(oldPathFile.exists()){
                FileItem newFileItem = FileItem.newFileItem(true, oldP, "");
                StartMonitorFile(newFileItem, true);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Sets the timestamp with the surrounding observers paused. A missing path counts as success
     * with nothing changed.
     */
    public boolean notTriggerEventSetLastModifiedTime(String path, long currentTime) {
        String oldP = path;
        QCL_File oldPathFile = new QCL_File(mContext, oldP);

        if (!oldPathFile.exists()) {
            return true;
        } else {
            boolean isFolderAction = oldPathFile.isDirectory();
            FileItem oldFileItem = null;
            FileItem oldFolderItem = null;
            FileItem oldMainFolderItem = null;
            oldFileItem = FileItem.newFileItem(isFolderAction, oldP, "");

            oldFolderItem = FileItem.newFileItem(true, FilenameUtils.getFullPath(oldP), "");

            oldMainFolderItem = FileItem.newFileItem(true, SyncUtils.getParentFolderDir(oldP), "");
            try {
                StopMonitorCurrentPath(oldFileItem);
                // A folder pauses its parent level and its recursive watches. A file pauses only
                // its containing folder.
                if (isFolderAction) {
                    disableFileObserverByFolder(oldMainFolderItem.getDownloadDestPath());
                    StopMonitorCurrentPath(oldMainFolderItem);
                    StopMonitorDirectory(oldP, false);
                } else {
                    disableFileObserverByFolder(oldFolderItem.getDownloadDestPath());
                    StopMonitorCurrentPath(oldFolderItem);
                }
                oldPathFile.setLastModified(currentTime);
                DebugLog.log("200724 - not trigger SetLastModifiedTime:"+oldP);
                return true;
            } catch (Exception e) {
                DebugLog.log(e);
                return false;
            } finally {
                StartMonitorFile(oldFileItem, true);
                if (isFolderAction) {
                    enableFileObserverByFolder(oldMainFolderItem.getDownloadDestPath());
                    StartMonitorFile(oldMainFolderItem, true);
                    StartMonitorDirectory(oldP, true);
                } else {
                    enableFileObserverByFolder(oldFolderItem.getDownloadDestPath());
                    StartMonitorFile(oldFolderItem, true);
                }
            }
        }
    }
}
