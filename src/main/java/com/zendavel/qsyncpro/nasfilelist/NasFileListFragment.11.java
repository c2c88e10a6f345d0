package com.zendavel.qsyncpro.nasfilelist;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.google.android.gms.cast.CastDevice;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.qsyncpro.backgroundtask.BackgroundTaskListActivity;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qsyncpro.common.backgroundtask.StatusUpdateListener;
import com.zendavel.qsyncpro.common.backgroundtask.impl.BackgroundDeleteTask;
import com.zendavel.qsyncpro.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsyncpro.common.util.CacheParse;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.controller.NasDaemonTaskState;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.SyncProcessHelper;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.zendavel.qsyncpro.transferstatus.TransferManager;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue;
import com.zendavel.qsyncpro.transferstatus.TransferTaskParam;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Lists files on the NAS and drives multi-delete, multi-download and cast playback from the
 * current selection.
 */
public class NasFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener {
    /**
     * Static, so it is shared by every instance; MultiDownloadTaskThread sets it from the first
     * item queued for download.
     */
    private static String downloadServiceFolderModePath = "";
    private TransferManager mTransferManager = null;
    private boolean mCancelClickItemGetDMCListProcess;
    private FileItem currentFile;
    private String mSelectItemType;
    private Handler mCastProgressHandler;
    protected boolean mConnectCastManually;
    private boolean mCancelClickItemCastProcess;
    private Handler mMultiDownloadInitializeFinishHandler;
    private StatusUpdateListener mDeleteStatusListener;
    public Handler serverRequestFailedHandler;
    
    @Deprecated
    public class AsyncMultiDeleteTask extends AsyncTask<Void, Void, NasDaemonTaskState> {
        private NasDaemonTaskState mResult = new NasDaemonTaskState();
        private ArrayList<String> mNames;
        private ArrayList<String> mPaths;
        
        public AsyncMultiDeleteTask(ArrayList<String> names, ArrayList<String> paths){
            mNames = names;
            mPaths = paths;
        }
        
    	@Override
    	protected void onPreExecute(){
    		super.onPreExecute();
    		// If the dialog cannot be shown the task is cancelled, and onCancelled then hides the
    		// dialog again.
    		try {
    			showProgressDialog(true, false, true, null);
    		} catch (Exception e) {
    			DebugLog.log(e);
    			this.cancel(true);
    		}
    	}

        @Override
        protected NasDaemonTaskState doInBackground(Void... arg0) {
            try {
            	mResult = ListController.multiDelete(getContext(), session,mPaths.get(0),mNames,mNames.size(),null);
            	// Status 1 or 6 counts as accepted. The job is tracked, the folder's cached
            	// listing is dropped, and offline and synced records for each name are removed.
            	if(mResult.getStatus() == 1 || mResult.getStatus() == 6){
            		BackgroundDeleteTask task = new BackgroundDeleteTask.Builder()
                            .setContext(getContext())
                            .setSession(session)
                            .setStartTime(QCL_HelperUtil.getDateTimeNow())
                            .setPid(mResult.getPid())
                            .setSource(mPaths.get(0))
                            .setFileList(mNames)
                            .setState(mResult)
                            .build();
            		BackgroundTaskManager.getInstance().add(task);
            		
            		// The cache file is named by the URL-encoded folder path, so "/Public/a b"
            		// becomes "%2FPublic%2Fa+b".
            		CacheParse.deleteCache(mActivity.getCacheDir() + "/" + URLEncoder.encode(mPaths.get(0), "UTF-8"));
                    
                    QCL_Server qs = mServer;
                    for(String filename : mNames) {
                    	SyncProcessHelper syncProcessHelper = SyncProcessHelper.getInstance(mActivity);
                    	syncProcessHelper.removeOfflineFileInfo(true, mPaths.get(0), filename, qs, true);
                    	syncProcessHelper.removeSyncedViewInfo(mPaths.get(0), filename, qs);
                    }
            	}else{
            		// Any other status is stored as -3 but is still added as a background task, so
            		// the outcome appears in the task list.
            		mResult.setStatus(-3);
            		BackgroundDeleteTask task = new BackgroundDeleteTask.Builder()
                            .setContext(getContext())
                            .setSession(session)
                            .setStartTime(QCL_HelperUtil.getDateTimeNow())
                            .setPid(mResult.getPid())
                            .setSource(mPaths.get(0))
                            .setFileList(mNames)
                            .setState(mResult)
                            .build();
            		BackgroundTaskManager.getInstance().add(task);
            	}
            	
            } catch (Exception e1) {
                // Errors are only logged. The returned state is whatever multiDelete last set, or
                // the fresh default if the call threw.
                DebugLog.log(e1);
            }
            return mResult;
        }

        @Override
        protected void onCancelled() {
			showProgressDialog(false, true, false, null);
			super.onCancelled();
        }
        
        @Override
        protected void onPostExecute(NasDaemonTaskState nasDaemonTaskState) {
            super.onPostExecute(nasDaemonTaskState);
			showProgressDialog(false, true, false, null);
    		// The task list opens whatever the outcome.
    		Intent intent = new Intent(mActivity, BackgroundTaskListActivity.class);
    		startActivity(intent);
        }
    }

	public interface doBackgroundOperation{
		public void invoke();
	}

	private class BackgroundOperationTask extends AsyncTask<String, Integer, ArrayList<FileItem>> {
		private Bundle mBundle = null;
		private HashMap<String, doBackgroundOperation> mOperationMap = new HashMap<String, doBackgroundOperation>();
		private int mErrorCode = 0;

		/**
		 * Reads parallel lists from mBundle. itemTypes.get(i) must describe
		 * multiDeleteNames.get(i), and only multiDeletePaths.get(0) is used as the folder.
		 */
		private class doMultipleDeletion implements doBackgroundOperation{
			@Override
			public void invoke() {
				try {			
					if(mBundle != null){
						ArrayList<String> multiDeletePaths = mBundle.getStringArrayList("multiDeletePaths");
						ArrayList<String> multiDeleteNames = mBundle.getStringArrayList("multiDeleteNames");
						ArrayList<String> itemTypes = mBundle.getStringArrayList("itemTypes");
						String displayPath = mBundle.getString("display_path");
						
						String targetPath = multiDeletePaths.get(0);
						
						NasDaemonTaskState taskState = new NasDaemonTaskState();
						taskState = ListController.multiDelete(getContext(), session,multiDeletePaths.get(0),multiDeleteNames,multiDeleteNames.size(),serverRequestFailedHandler);
						
						// Status 4 only sets mErrorCode to 1; no cache, offline or sync records
						// are touched.
						if(taskState.getStatus() ==4)
							mErrorCode=1;
						else{
							if(taskState.getStatus()==1 || taskState.getStatus()==6){
								
								CacheParse.deleteCache(mActivity.getCacheDir() + "/" + URLEncoder.encode(targetPath, "UTF-8"));
								BackgroundDeleteTask task = new BackgroundDeleteTask.Builder()
										.setContext(getContext())
										.setSession(session)
										.setStartTime(QCL_HelperUtil.getDateTimeNow())
										.setPid(taskState.getPid())
										.setSource(targetPath)
										.setFileList(multiDeleteNames)
										.build();
								BackgroundTaskManager.getInstance().add(task);
								BackgroundTaskManager.getInstance().setStatusUpdateListener(mDeleteStatusListener, true);
								BackgroundTaskManager.getInstance().startUpdateStatus();

								FolderSyncPairManager folderSyncManager = FolderSyncPairManager.getInstance(getContext());
								boolean isFolderSyncRemoteFolder = false;
								QCL_Server qs = session.getServer();

								SyncFileManager syncFileManager = SyncFileManager.getInstance(mActivity);
								TransferManager transferManager = TransferManager.getInstance();
								int folderSyncFiles = multiDeleteNames.size();

								isFolderSyncRemoteFolder = folderSyncManager.isFolderSyncRemoteFolder(qs.getUniqueID(), targetPath);
								// In a folder-sync remote folder, each deleted item is queued as a
								// sync download with DELETE_AT_LOCAL so the local copy goes too.
								// Otherwise only the offline copies are cancelled.
								if(isFolderSyncRemoteFolder) {
									for(int i=0; i<folderSyncFiles; i++) {
										String pathToSearch = targetPath;
										String sourceToSearch = multiDeleteNames.get(i);

										SyncProcessHelper.getInstance(mActivity).removeOfflineFileInfo(false, pathToSearch, sourceToSearch, qs, false);
										SyncProcessHelper.getInstance(mActivity).removeSyncedViewInfo(pathToSearch, sourceToSearch, qs);

										FileItem file = new FileItem();
										file.setServerUniqueId(qs.getUniqueID());

										String tempPath = "";
										String itemType = itemTypes.get(i);
										// A folder is addressed by its own directory path with an
										// empty name; a file is addressed by its parent folder
										// plus its name.
										if(CommonResource.isFolderType(itemType)) { // folder
											tempPath = SyncUtils.formatPath(targetPath, sourceToSearch);
											tempPath = SyncUtils.formatDir(tempPath);

											file.setTargetPathAndDisplayPath(tempPath, displayPath);
											file.setName("");
										} else { // file
											tempPath = SyncUtils.formatPath(targetPath, sourceToSearch);

											file.setTargetPathAndDisplayPath(targetPath, displayPath);
											file.setName(sourceToSearch);
										}

										file.setType(itemType);
										// A deleted entry has no size, so it gets "0", and its
										// time is set to now.
										file.setSize("0");
										file.setTime(String.valueOf(System.currentTimeMillis()));

										DebugLog.log("[SYNC] - doMultipleDeletion, path:" + tempPath + sourceToSearch);
										syncFileManager.uploadFileToRemoteFolderSyncDirectory("doMultipleDeletion_NasFileList", transferManager, qs, tempPath, file, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, TransferStatusDefineValue.ActionTodo.DELETE_AT_LOCAL);
									}
								} else {
									SyncFileManager fileManager = SyncFileManager.getInstance(mActivity);
									fileManager.doCancelMultipleOffline(multiDeletePaths, multiDeleteNames, itemTypes, qs, folderSyncFiles);
								}
							}
						}
						// The listing is refreshed even when deletion failed.
						// "doListItemsInCurrentPath" must be present in mOperationMap, or the
						// lookup throws and the error is only logged.
						mOperationMap.get("doListItemsInCurrentPath").invoke();	
					}
				} catch (Exception e) {
					DebugLog.log(e);
				}
			}
		}
	}

	private class MultiEventThread extends Thread implements IThreadCallback {
		private int mAction = 0;
		/**
		 * The selection is captured when the thread object is created, not when it runs.
		 */
		private Hashtable<Integer, Boolean> checkList = getSelectItemPosition();
		private ArrayList<String> name = new ArrayList<String>();
		private ArrayList<String> paths = new ArrayList<String>();
		private ArrayList<String> typeList = new ArrayList<String>();
		private ArrayList<FileItem> items = new ArrayList<FileItem>();
		private String originaCompressFilename;
	}

	private class MultiDownloadTaskThread extends Thread {
			private QCL_Server SelServer = null;

			public MultiDownloadTaskThread(QCL_Server aListItemServer) {
				super();
				SelServer = aListItemServer;

			}

			@Override
			public void run() {
				super.run();
				try {
					File mDir = mActivity.getCacheDir();
					ArrayList<FileItem> mFileList = NasFileListFragment.this.mFileList;
					// Keys are positions in mFileList, and entries mapped to false are skipped.
					Hashtable<Integer, Boolean> checkList = getSelectItemPosition();

					Iterator<Integer> iter = checkList.keySet().iterator();
					while (iter.hasNext()) {
						Integer key = iter.next();
						Boolean selected = checkList.get(key);
						if (selected) {
							String targetPath = CommonResource.getCurrentFolderPath();
							String displayPath = CommonResource.getCurrentFolderDisplayPath();
							FileItem item = new FileItem(mFileList.get(key));
							// With no current folder path, as in search results, the item's own
							// search path is used as the source folder.
							if (targetPath == null || targetPath.equals("")) {
								targetPath = new String(CommonResource.getCurrentFolderPath());
								if (item.getSearchPath() != null && item.getSearchPath().length()>0)
									targetPath = item.getSearchPath();
							}
							item.setTargetPathAndDisplayPath(targetPath, displayPath);
							String DestFolderPath = CommonResource.getDownloadDestFolderPath(mActivity, targetPath, session.getServer().getUniqueID(), false);
							item.setDownloadDestPath(DestFolderPath);
							TransferTaskParam taskParam = new TransferTaskParam("NasFileListFragment@multiSelect", TransferStatusDefineValue.ActionTodo.DOWNLOAD, SelServer, item, item.getTargetPath(),TransferTaskParam.SyncType.NOT_SYNC);
							mTransferManager.addTransferItem(TransferStatusDefineValue.TypeCode.TYPE_DOWNLOAD, taskParam);

							// A queue size of 1 means this is the first download queued, and its
							// folder becomes downloadServiceFolderModePath.
							if (mTransferManager.getTransferList(TransferStatusDefineValue.TypeCode.TYPE_DOWNLOAD).size() == 1) {// Multi-Select
								if (mFileList.get(key).getSearchPath() != null && !mFileList.get(key).getSearchPath().equals("")){	
									downloadServiceFolderModePath = mFileList.get(key).getSearchPath();
								}else{
									downloadServiceFolderModePath =CommonResource.getCurrentFolderPath();
								}
							}
							// delete local cache;
							for (File file : mDir.listFiles()) {
								if (file.getName().contains(mFileList.get(key).getName().toString().replace("/", "-"))) {
									file.delete();
								}
							}
						}
					}
					// This is sent only after every selected item is queued; an exception skips
					// it.
					mMultiDownloadInitializeFinishHandler.sendEmptyMessage(0);
				} catch (Exception e) {
					DebugLog.log(e);
				}

			}

		}

	public class GetDMCListProgressDlgOnKeyListener implements DialogInterface.OnKeyListener{
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Set on any key event. Returning false leaves the dialog's normal handling, such as
			// Back dismissing it, in place.
			mCancelClickItemGetDMCListProcess = true;
			return false;
		}
	}

	public class BaseChromecastListener extends MediaCastListenerImpl {
		
		@Override
		public void onRemoteMediaInvoke() {
			// Playback starts only for a manual connection with a pending, uncancelled item.
			// Otherwise the cancel flag is cleared so the next selection is not blocked.
			if(mConnectCastManually == true && mCancelClickItemCastProcess == false && currentFile != null) {
				if (mCastProgressHandler != null) {
					mCastProgressHandler.sendEmptyMessage(2);
				}
				if (mSelectItemType.equals(CommonResource.PHOTO_TYPE)) {
					gotoPhotoPlayer();
				} else if (mSelectItemType.equals(CommonResource.VIDEO_TYPE)) {
					CommonResource.startOnlineVideoStreamingProcess(mActivity, session, currentFile);
				} else if (mSelectItemType.equals(CommonResource.AUDIO_TYPE)) {
					checkAudioNotificationIsEnable();
				}
			} else {
				mCancelClickItemCastProcess = false;
			}
		}

		@Override
		public void onDeviceConnected(CastDevice castDevice) {
			mConnectCastManually = true;

			if(mMultiZoneManager != null)
				mMultiZoneManager.setCanShowDeviceOutputMenu(false);
			updateActionbarIcon();
		}

		@Override
		public void onDeviceDisconnected() {
			mConnectCastManually = false;

			if(mMultiZoneManager != null)
				mMultiZoneManager.setCanShowDeviceOutputMenu(true);
			updateActionbarIcon();
		}
	}

	public class ProgressDlgOnKeyListener implements DialogInterface.OnKeyListener{
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// cancel the item casting process
			mCancelClickItemCastProcess = true;
			// Clearing currentFile also keeps onRemoteMediaInvoke from starting playback.
			currentFile = null;
			return false;
		}
	}
	

	private class LoadingHandlerKeyBackListener implements DialogInterface.OnKeyListener{
    	@Override
    	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    		// The key is never consumed, so the dialog's default handling applies.
    		return false;
    	}
	}
	
}
