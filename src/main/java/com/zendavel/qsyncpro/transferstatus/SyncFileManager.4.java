package com.zendavel.qsyncpro.transferstatus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.FileObserver;
import com.zendavel.qsyncpro.common.NotificationMgr;
import com.zendavel.qsyncpro.common.broadcastreceiver.MediaContentObserver;
import com.zendavel.qsyncpro.commonType.PairFolderInfo;
import com.zendavel.qsyncpro.database.KeepFileDateTimeDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsyncpro.nasfilelist.FilterDirManager;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncManager;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.debugtools.DebugLog;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

public class SyncFileManager {
    public interface OnSetFolderSync {
        void onStopFinish(String macAddress, boolean skippedSuc, boolean allFolder);
    }

    private Context mContext = null;
    private Hashtable<String,FileObserverItem> mObserverSet = new Hashtable<>();
    private Hashtable<String,FileObserver> mObserverItemSet = new Hashtable<>();
    private boolean mObserverSetRemoving = false;
    private MediaContentObserver mMediaContentObserver = null;
	private boolean mIsDoingStopFolderSync = false;
    private String mFolderSyncServer = null;

	/**
	 * Ties an observer to the file it watches. isWatching is true from construction.
	 */
	private class FileObserverItem {
		public FileObserverItem(FileObserver fileObserver, FileItem fileItem,boolean isFolderSync) {
			mSingleFileObserver = fileObserver;
			mFileItem = fileItem;
			isWatching = true;
			this.isFolderSync = isFolderSync;
		}
		
		FileObserver mSingleFileObserver = null;
		FileItem mFileItem = null;
		boolean isWatching = false;
		boolean isFolderSync = false;

		public String getPathDir() {
			return mFileItem.getDownloadDestPath();
		}
		
		public String getPathFileName() {
			return mFileItem.getName();
		}

		public boolean isWatching() {
			return isWatching;
		}
		
		public void setWatching(boolean value) {
			isWatching = value;			
		}
	}

	private void StopMonitorFolderSync(final String macAddress,final OnSetFolderSync onSetFolderSync,ArrayList<String> localPathList,ArrayList<String> remotePathList,boolean isDeleteAction,boolean isClearAll){
		// Editor is taken before the try so the finally block can commit it.
		SharedPreferences config = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		try {
		    // Counted before this call deletes any pair, so the media observer is dropped only if
		    // the server already had no pairs.
		    if(FolderSyncPairManager.getInstance(mContext).getPairFolderCount(macAddress)==0){
                try {
                    if(mMediaContentObserver!=null) {
                        mMediaContentObserver.unregisterObserver();
                        DebugLog.log("MediaContentObserver, unregisterObserver");
                        mMediaContentObserver = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
			if(mObserverSet !=null){
			    removeFileObserverByRemoteList(macAddress,remotePathList);
                FolderSyncManager.getInstance(mContext).stopProcessQsyncLog(macAddress, remotePathList,true);
                //清除數據庫中保存的文件最后修改時間
                KeepFileDateTimeDatabaseManager keepFileDateTimeDatabaseManager=KeepFileDateTimeDatabaseManager.getInstance();
                keepFileDateTimeDatabaseManager.clearData(mContext,remotePathList,macAddress);
                // Stored times are cleared first. Fresh ones are recorded only when the folder is
                // kept, not deleted.
                if(!isDeleteAction){
                    keepFileDateTimeDatabaseManager.insertFileDateTime(remotePathList);
                }
                //移除未處理完成的同步下載與上傳任務
                for(String remotePath:remotePathList){
                    TransferManager.getInstance().removeFolderSyncItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD,macAddress,remotePath);
                    TransferManager.getInstance().removeFolderSyncItem(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD,macAddress,remotePath);
                }
                // Server-wide removal only when clearing all for a delete; otherwise only the
                // listed remote paths.
                if(isClearAll){
                    if(isDeleteAction){
                        deleteFromBDWhenDeleteServer(macAddress);
                    }else{
                        deleteFromBDWhenDeleteServer(macAddress,remotePathList);
                    }
                }else {
                    deleteFromBDWhenDeleteServer(macAddress,remotePathList);
                }
                if(isDeleteAction){
                    for(String remotePath:remotePathList){
                        notTriggerEventDelete(FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(macAddress,remotePath),true);
                    }
                }
                // index steps through localPathList in step with remotePathList. Both lists must
                // line up by position, and localPathList must be at least as long. Otherwise
                // get(index) throws, and the catch below skips all remaining steps.
                int index = 0;
                for (String remotePath:remotePathList){
                    DetectFileChange.getInstance(mContext).deleteCompareFile("/.initsync",remotePath);
                    DetectFileChange.getInstance(mContext).deleteCompareFile("/.sync",remotePath);
                    if(localPathList!=null && localPathList.size()>0) {
                        QCL_Server qcl_server = new QBW_ServerController(mContext).getServer(macAddress);
                        // A "qtf" prefix marks a team folder.
                        boolean isTeamFolder = remotePath.startsWith("qtf");
                        FolderSyncPairManager.getInstance(mContext).delPairFolder(localPathList.get(index),qcl_server ,isTeamFolder,isDeleteAction);
                    }
                    // When only some pairs stop, the blacklist is cleared at the parent folder. If
                    // the parent still appears in a remaining pair's remote path, only this path's
                    // entries are cleared. Example: stopping /a/b while /a/c is still paired keeps
                    // /a's list and clears /a/b.
                    if(!isClearAll){
                        String remoteTargetStr = remotePath;
                        if(!SyncUtils.isAtRootFolder(remotePath)){
                            remoteTargetStr = SyncUtils.getParentFolderDir(remotePath);
                        }
                        if(isStartWithRemotePath(macAddress,remoteTargetStr)){
                            remoteTargetStr = remotePath;
                        }
                        FilterDirManager.getInstance(mContext).deleteBlackList(macAddress,remoteTargetStr ,null);
                    }
                    ++index;
                    DebugLog.log("[SYNC] - Done stop folder sync path:"+remotePath);
                }
                if(isClearAll){
                    SyncUtils.deleteAllMetadataFile(mContext,macAddress);
                }
                if(localPathList!=null){
                    NotificationMgr.getInstance().closeAllTransferNotification(mContext);
                }
            }
		} catch (Exception e) {
			DebugLog.log(e);
		}finally {
			// Counted again after delPairFolder, so the flags reset and onDeInit runs only once
			// this server has no pairs left. This runs even if a step above threw.
			if(FolderSyncPairManager.getInstance(mContext).getPairFolderCount(macAddress)==0) {
				editor.putBoolean("folder_sync_is_enabled", false)
						.putBoolean("folder_sync_init_scan_ok", false)
						.putBoolean("folder_sync_stopping", false).commit();
				SyncFileManager.getInstance(mContext).onDeInit();
			}
			// Cleared in finally so a failure never leaves the stop marked as in progress. The
			// callback always gets skippedSuc false and isDeleteAction as allFolder.
			mIsDoingStopFolderSync = false;
			if(onSetFolderSync!=null){
				onSetFolderSync.onStopFinish(macAddress,false,isDeleteAction);
			}
		}
	}

	/**
	 * Matches on contains, not a prefix test: any remaining pair path holding remoteTarget
	 * anywhere counts. An empty pair list gives false.
	 */
	private boolean isStartWithRemotePath(String macAddress,String remoteTarget){
        List<String> remoteList = FolderSyncPairManager.getInstance(mContext).getPairFolderRemoteList(macAddress);
        boolean isStartWith=false;
        for(String remotePath:remoteList){
            isStartWith = remotePath.contains(remoteTarget);
            if(isStartWith){
                break;
            }
        }
        return isStartWith;
    }

	public void removeFileObserverByRemoteList(String serverUniId,List<String> pathList){
        List<String> localPathList = new ArrayList<String>();
        for(String remotePath:pathList){
            localPathList.add(FolderSyncPairManager.getInstance(mContext).getFolderSyncLocalDir(serverUniId,remotePath));
        }
        List<FileObserverItem> deleteFileObeserverItemList = new ArrayList<>();
        try {
            if (mObserverSet != null) {
                mObserverSetRemoving = true;
                Collection<FileObserverItem> observers = mObserverSet.values();
                for (FileObserverItem item : observers) {
                    if (!item.isFolderSync) { //Only folder sync FileObserver items are removed
                        continue;
                    }
                    boolean isFind = false;
                    for(String localPath:localPathList){
                        if (item.mFileItem.getDownloadDestPath().startsWith(localPath)) {
                            isFind = true;
                            break;
                        }
                    }
                    if (isFind) {
                        DebugLog.log("SyncFileManager, stopWatching, pathDir:" + item.mFileItem.getDownloadDestPath() + ", filename:" + item.mFileItem.getName());
                        FileObserverStopWatching(item.mSingleFileObserver);
                        if (mObserverItemSet != null) {
                            mObserverItemSet.remove(item.mSingleFileObserver);
                        }
                        deleteFileObeserverItemList.add(item);
                    }
                }
            }
            // Entries leave mObserverSet only after the loop over values(), because removing from
            // a Hashtable while iterating its values throws ConcurrentModificationException. The
            // key must be built the same way as when the entry was added.
            for (FileObserverItem item : deleteFileObeserverItemList) {
                mObserverSet.remove(SyncUtils.formatPath(item.getPathDir(), item.getPathFileName()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Reset in finally so a failed removal does not leave the flag raised.
            mObserverSetRemoving = false;
        }
    }

	private boolean getSkipFileFilter(String path){
	    boolean isSkip=false;
	    // Files with these working suffixes are skipped.
	    if(path.endsWith(".markdelete") || path.endsWith(".download") ||path.endsWith(".temp")){
	        isSkip=true;
        }
        return isSkip;
    }

	/**
	 * Only FolderChangeObserver and SingleFileObserver are started; null and other types are
	 * ignored.
	 */
	private void FileObserverDoStartWatching(String path_str,FileObserver fo){
		if(fo == null)
			return;
		if(fo instanceof FolderChangeObserver){
			FolderChangeObserver mfo = (FolderChangeObserver)fo;
			mfo.startWatching();
		}else if (fo instanceof SingleFileObserver) {
			SingleFileObserver mfo = (SingleFileObserver)fo;
			mfo.startWatching();
		}
	}
	
	private void FileObserverDoStopWatching(FileObserver fo){
		if(fo == null)
			return;
		if(fo instanceof FolderChangeObserver){
			FolderChangeObserver mfo = (FolderChangeObserver)fo;
			mfo.stopWatching();
		}else if (fo instanceof SingleFileObserver) {
			SingleFileObserver mfo = (SingleFileObserver)fo;
			mfo.stopWatching();
		}
	}
	
	private synchronized void onHandleMoveEvent(boolean isDirectory,String from,String to) {
        String fromRemoteDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(mFolderSyncServer,from);
        String toRemoteDir = FolderSyncPairManager.getInstance(mContext).getFolderSyncRemoteDir(mFolderSyncServer,to);
        FileItem mfileItemTo = FileItem.newFileItem(isDirectory, to, toRemoteDir);
        FileItem mfileItemFrom = FileItem.newFileItem(isDirectory, from, fromRemoteDir);
        // The old path's observers are stopped before the new path's start, for both the file and,
        // for folders, the directory tree.
        if(isDirectory){
            StopMonitorFile(mfileItemFrom,true);
            StopMonitorDirectory(from,true);
            StartMonitorFile(mfileItemTo,true);
            StartMonitorDirectory(to, true);
        }else{
            StopMonitorFile(mfileItemFrom,true);
            StartMonitorFile(mfileItemTo, true);
        }
        // A moved pair root is fully handled there, so no move event is logged and no rescan is
        // run.
        if(handleLocalRootFolderGoneByRenameMove(isDirectory, from, to,fromRemoteDir))return;
		qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(isDirectory, 8, fromRemoteDir, toRemoteDir, to, TransferTaskParam.SyncType.FOLDER_SYNC);
        FolderSyncManager.getInstance(mContext).insertEventLogToDb("Folder.onEvent.doMove",data, mFolderSyncServer);
		DebugLog.log("on event move, folder:" + isDirectory + ", from:" + from + ", to:" + to);
        HashSet<String> set = new HashSet<>();
        // Only the old location is rescanned.
        set.add(from);
        mediaStoreRescan(set);
    }

	private synchronized void OnHandleRenameEvent(int index, String path, String oldShortPath, String newShortPath, String oldRemotePath, String newRemotePath) {
        // Any index above zero is treated as a directory.
        boolean isDirectory = (index > 0);
        PairFolderInfo pairFolderInfo = FolderSyncPairManager.getInstance(mContext).getPairFolderInfoByLocal(mFolderSyncServer,SyncUtils.formatDir(path + newShortPath));
        // Events for a pair paused by an error are dropped.
        if(pairFolderInfo!=null && pairFolderInfo.isErrorPaused()){
            DebugLog.log("190919 - Pair Folder was error paused, drop event, path:"+pairFolderInfo.remotePath);
            return;
        }
        if(handleLocalRootFolderGoneByRenameMove(isDirectory, path + oldShortPath, path + newShortPath,oldRemotePath))return;
        qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(index > 0, 11, oldRemotePath, newRemotePath, path + newShortPath, TransferTaskParam.SyncType.FOLDER_SYNC);
        FolderSyncManager.getInstance(mContext).insertEventLogToDb("Folder.onEvent.doRename",data, mFolderSyncServer);
        HashSet<String> set = new HashSet<>();
        set.add(path+oldShortPath);
        mediaStoreRescan(set);
	}

    private boolean handleLocalRootFolderGoneByRenameMove(boolean isDirectory, String from, String to,String fromRemoteDir) {
	    // Applies only to a directory that is the root of a paired remote folder. Team folders log
	    // a leave event and report the new contents as created. Other pairs are paused with an
	    // error. Returning true tells the caller to skip its usual event logging.
	    if(isDirectory && FolderSyncPairManager.getInstance(mContext).isRootOfSyncRemoteFolder(mFolderSyncServer,fromRemoteDir)){
            if(fromRemoteDir.startsWith("qtf://")){
                qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(isDirectory, 125, "0", "0", "",fromRemoteDir, from,"", TransferTaskParam.SyncType.FOLDER_SYNC);
                FolderSyncManager.getInstance(mContext).insertEventLogToDb("OnHandleRenameEvent.teamFolderLeaveLog",data, mFolderSyncServer);
            }else{
                FolderSyncPairManager.getInstance(mContext).pausePairFolderByErrorPause(mFolderSyncServer,null,fromRemoteDir);
            }
            if(fromRemoteDir.startsWith("qtf://")){
                //Report every item under the new location as created
                ArrayList<String> filePath = new ArrayList<>();
                getLocalFolderItemRecursive(filePath,new QCL_File(mContext,to));
                for(String localPath:filePath){
                    // isDirectory is reset for each item found under the new location.
                    isDirectory = SyncUtils.isDirectoryByPath(localPath);
                    DebugLog.log("handleLocalRootFolderGoneByRenameMove.onHandleCreateEvent, localPath:" + localPath);
                    onHandleCreateEvent(isDirectory, mFolderSyncServer, localPath);
                }
            }
            return true;
        }
        return false;
    }
}
