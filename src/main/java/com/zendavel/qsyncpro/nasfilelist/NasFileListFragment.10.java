package com.zendavel.qsyncpro.nasfilelist;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qsyncpro.common.backgroundtask.impl.BackgroundDeleteTask;
import com.zendavel.qsyncpro.common.component.FolderInfo;
import com.zendavel.qsyncpro.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsyncpro.common.util.CacheParse;
import com.zendavel.qsyncpro.controller.AuthController;
import com.zendavel.qsyncpro.controller.FileController;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.controller.NasDaemonTaskState;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.SyncProcessHelper;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.zendavel.qsyncpro.transferstatus.TransferExTask;
import com.zendavel.qsyncpro.transferstatus.TransferManager;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue;
import com.zendavel.qsyncpro.transferstatus.TransferTaskParam;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class NasFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener
{

	private boolean FilterList = false;
	private String filter_key = "";
	private LinkedList<FolderInfo> mLinkedCurrentFolderPath = new LinkedList<FolderInfo>();
	private ListController.OnFileListInFolderErrorListener		mOnFileListInFolderErrorListener;
	private boolean 											refreshFlag = false;

	public static int showCount = 500;
	private boolean mAtSearchResult = false;
	public Handler noNetworkHandler;
	public Handler serverRequestFailedHandler;
	public Handler pathExistsHandler;
	public Handler mQuotaLimitExceededHandler;
	public Handler mReadDeleableHandler;
	
	public interface doBackgroundOperation 
	{
		public void invoke();
	}

	private class BackgroundOperationTask extends AsyncTask<String, Integer, ArrayList<FileItem>>
	{
		private String mCurrentPath = "";
		private Bundle mBundle = null;
		private HashMap<String, doBackgroundOperation> mOperationMap = new HashMap<String, doBackgroundOperation>();
		private boolean mDoListInBackground = false;
		private ArrayList<FileItem> mTaskFileList = null;
		private int mErrorCode = 0;
		private String mCreateNewFolderNameTemp = "";
		private boolean mListDataFromCache = false;
		private boolean mNeedRefreshTransIcon = false;
		private QBW_CommandResultController mCommandResult = new QBW_CommandResultController();

		private class doListItemsInCurrentPath implements doBackgroundOperation 
		{
			@Override
			public void invoke()
			{
				mCommandResult.reset();
				QCL_Server server = ((IServer)mActivity).getServer();
				String cachedData = "";
				// The share root has no path of its own, so "/" and "" both read the cache entry
				// stored under "root".
				if(mCurrentPath.equals("/") || mCurrentPath.equals(""))
				{
					cachedData = FileController.read(server, "root", mActivity);
				}
				else
				{
					cachedData = FileController.read(server, mCurrentPath, mActivity);
				}
				String currentPath = mCurrentPath;
				SharedPreferences sharedPreference = mActivity.getSharedPreferences("qsync_preferences", 0);
				int sortingType = sharedPreference.getInt("file_list_sorting_type", 0);
				int sortingDirection = sharedPreference.getInt("file_list_sorting_direction", 0);
				if(QCL_NetworkCheck.networkIsAvailable(getActivity())){
					if (FilterList)
					{
						mTaskFileList = ListController.search(session, mActivity, CommonResource.getCurrentFolderPath(), CommonResource.getCurrentFolderDisplayPath(), filter_key, sortingType, sortingDirection, mCommandResult);
						// The filter works once: after one search the flag and key are cleared, so
						// the next listing is a normal one.
						FilterList = false;
						filter_key = "";
						mAtSearchResult = true;
						mDoListInBackground = false;
					}
					else
					{
						mAtSearchResult = false;
						if(cachedData.toString().equals(""))
						{	
							parseDataFromNas(currentPath, sortingType, sortingDirection);
						}
						else
						{
							parseListDataFromCache(cachedData, currentPath, sharedPreference);
							// A cached list that parses to zero items is fetched again from the
							// NAS. A null result is not refetched.
							if(mTaskFileList != null && mTaskFileList.size() == 0)
								parseDataFromNas(currentPath, sortingType, sortingDirection);
							else if(refreshFlag)
							{
								// The cached list is shown now. This flag asks for a fresh listing
								// afterwards, because a refresh was requested.
								mDoListInBackground = true;	
							}
								
						}
					}
				}else{
					mAtSearchResult = false;
					// Clearing any pending message before posting again means repeated offline
					// listings within one second raise a single no-network notice.
					noNetworkHandler.removeMessages(0);
					noNetworkHandler.sendEmptyMessageDelayed(0,1000);
					
					
					if(cachedData.toString().equals(""))
					{	
						mTaskFileList=null;
						
					}
					else
					{
						parseListDataFromCache(cachedData, currentPath, sharedPreference);
						
					}
				}
				
				// The transfer icons are refreshed only when no background re-listing is pending.
				// A list served from cache while a refresh is due waits for the fresh list.
				mNeedRefreshTransIcon = mDoListInBackground ? false : true;
			}
			
			private void parseListDataFromCache(String cacheData, String currentPath, SharedPreferences sharedPreference)
			{
				int isShowHiddenFile = 0;
				if (sharedPreference.getBoolean("show_hidden_files", false)) {
					isShowHiddenFile = 1;
				}
				
				// An empty folder stack means the share root. The root cache is parsed as JSON and
				// reduced to the paired syncing folders. Deeper folders go through CacheParse
				// instead.
				if(mLinkedCurrentFolderPath.size() == 0){
					ArrayList<FileItem> mFileList = ListController.JSONParser.parseFileListRoot(cacheData);
					mTaskFileList = ListController.getPairedSyncingFolderList(mActivity, mServer, mFileList, true);	
				}  else {
					mTaskFileList = CacheParse.parse(cacheData, isShowHiddenFile, currentPath, CommonResource.getCurrentFolderDisplayPath(), session);
				}
				// A null parse result counts as a total of 0.
				int size = mTaskFileList != null ? mTaskFileList.size() : 0;
				NasFileListFragment.setTotal(size);
				mListDataFromCache = true;
				
				// Only at the root of a ToGo box with a non-empty Qsync sid is the sid verified
				// again. Its result controller is discarded.
				if((currentPath.equals("/") || currentPath.equals("")) && session.isToGoBox())
				{
					if(session.getQsyncSid() != null && session.getQsyncSid().length() > 0)
					{
						AuthController authController = new AuthController(mActivity);
						authController.verifyQsyncSid(session, new QBW_CommandResultController());
					}
				}
			}
			
			private void parseDataFromNas(String currentPath, int sortingType, int sortingDirection)
			{
				if (mLinkedCurrentFolderPath.size() > 0) 
				{
					// This fetches only the first page: offset 0 and at most showCount items (500
					// by default). The long[1] holder is not read afterwards.
					mTaskFileList = ListController.getFileListInFolder(mActivity, session, currentPath, CommonResource.getCurrentFolderDisplayPath(), 0, showCount, new long[1], serverRequestFailedHandler, true, sortingType, sortingDirection, mOnFileListInFolderErrorListener, mCommandResult);
				}
				else
				{
					mTaskFileList = ListController.getShareRootFolderList(session, mActivity, serverRequestFailedHandler, true);
				}
				mListDataFromCache = false;  //get data from session
				mDoListInBackground = false;
				// A fresh fetch satisfies any pending refresh request, so the flag is cleared.
				refreshFlag = false;
			}
		}

		private class doListItemsInTeamFolderRoot implements doBackgroundOperation 
		{
			@Override
			public void invoke()
			{
				if(QCL_NetworkCheck.networkIsAvailable(getActivity()))
				{
					if(refreshFlag || "".equals(""))
					{
						if(session != null && session.isValid())
						{
								String path = CommonResource.getCurrentFolderPath();
								mTaskFileList = TeamFolderManager.getInstance().getAcceptTeamFolderList(getActivity(), session, path, mCommandResult);
								// The accepted team folder list is stored in preferences under the
								// server's unique id, even when the fetch returned null.
								TeamFolderManager.getInstance().updateAcceptTeamFolderPref(getActivity(), session.getServer().getUniqueID(), mTaskFileList);
								
						}
						if (mTaskFileList != null)
						{
							NasFileListFragment.setTotal(mTaskFileList.size());
						}	
					}
				}
				else
				{
					// When offline, team folders have no cached fallback and the list is left
					// empty.
					mTaskFileList=null;
					noNetworkHandler.removeMessages(0);
					noNetworkHandler.sendEmptyMessageDelayed(0, 1000);
				}
			}
		}

		private class doAddFolderInCurrentPath implements doBackgroundOperation 
		{
			@Override
			public void invoke() 
			{
				if (mBundle != null) 
				{
					String name = mBundle.getString("addFolder");
					String dName =  mBundle.getString("display_path");
					// The requested name is kept even when it is empty or null.
					mCreateNewFolderNameTemp = name;
					if (name != null && !name.equals(""))
					{
						String path = CommonResource.getCurrentFolderPath();
						int result = ListController.addFolder(session, path, name, serverRequestFailedHandler);
						// 2 and 33 are reported as an already existing path
						if (result == 2 || result == 33) 
							pathExistsHandler.sendEmptyMessage(0);
						else if(result == 4) 
							mErrorCode = 1;
						else if(result == 9)
							mQuotaLimitExceededHandler.sendEmptyMessage(0);
						else if(result == 46)
							mReadDeleableHandler.sendEmptyMessage(0);
						else if (result == 1 || result == 2)
						{
							QCL_Server qcl_server = null;
							if (session != null)
								qcl_server = session.getServer();
							TransferManager localTransferManager = TransferManager.getInstance();

							FileItem fileItem = new FileItem();
							fileItem.setType(CommonResource.FOLDER_TYPE);
							fileItem.setServerUniqueId(qcl_server.getUniqueID());
							String targetPath = SyncUtils.formatDir(SyncUtils.formatPath(path, name));
							fileItem.setTargetPathAndDisplayPath(targetPath, dName);
							// A folder item carries size "0" and an empty name. Its identity is
							// the target path.
							fileItem.setSize("0");
							fileItem.setName("");
							fileItem.setTime(String.valueOf(System.currentTimeMillis()));
							// Only a folder created inside a remote folder-sync directory queues a
							// local mkdir as a sync download.
							if( SyncFileManager.getInstance(mActivity).shouldHandleLocalEventToRemoteFolderSyncDirectory(qcl_server, fileItem.getTargetPath()) ) {
								SyncFileManager.getInstance(mActivity).uploadFileToRemoteFolderSyncDirectory("addFolder", localTransferManager, qcl_server, path, fileItem, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, TransferStatusDefineValue.ActionTodo.MKDIR_AT_LOCAL);
							}
						}
						// The list is re-read after every result, including the error codes above.
						mOperationMap.get("doListItemsInCurrentPath").invoke();
					}
				} 
			}  //doAddFolderInCurrentPath
		}

		@Deprecated
		private class doDeletePath implements doBackgroundOperation {
			@Override
			public void invoke() 
			{
				try 
				{
					if (mBundle != null) 
					{
						String path = mBundle.getString("deletePath");
						String name = mBundle.getString("deleteFile");
				
						if (path != null && name != null) 
						{
							NasDaemonTaskState state = ListController.deletePath(session, path, name, serverRequestFailedHandler);
							// Status 1 or 6 means the server accepted the delete. It continues as
							// a background task tracked by the returned pid.
							if (state.getStatus() == 1 || state.getStatus() == 6) 
							{
								ArrayList<String> deletePathList = new ArrayList<String>();
								deletePathList.add(name);
								BackgroundDeleteTask deleteTask = new BackgroundDeleteTask.Builder()
									.setContext(getContext())
									.setSession(session)
									.setStartTime(QCL_HelperUtil.getDateTimeNow())
									.setPid(state.getPid())
									.setSource(path)
									.setFileList(deletePathList)
									.setState(state)
									.build();
								BackgroundTaskManager.getInstance().add(deleteTask);
								// The cache file is named after the URL-encoded parent path, for
								// example "/Public" becomes "%2FPublic" under the cache directory.
								String path_tmp = mActivity.getCacheDir() + "/" + URLEncoder.encode(path, "UTF-8");
								CacheParse.deleteCache(path_tmp);
								QCL_Server server = session.getServer();
								boolean isFolder = true;
								// Both the offline copy and the synced-view record are dropped for
								// the deleted item.
								SyncProcessHelper.getInstance(mActivity).removeOfflineFileInfo(isFolder, path, name, server, true);
								SyncProcessHelper.getInstance(mActivity).removeSyncedViewInfo(path, name, server);
								mOperationMap.get("doListItemsInCurrentPath").invoke();
							}
						}
					}
				} 
				catch (Exception e)
				{
					DebugLog.log(e);
				}
			}
		}

		private class doRenamePath implements doBackgroundOperation 
		{
			@Override
			public void invoke()
			{
				try 
				{
					if (mBundle != null) 
					{
						String path = mBundle.getString("renamePath");
						String oldFileName = mBundle.getString("renameOldFile");
						String newFileName = mBundle.getString("renameNewFile");
						String itemTypes = mBundle.getString("itemTypes");
						boolean isFolder = CommonResource.isFolderType(itemTypes);
						QCL_Server server = session.getServer();
						if (path != null && oldFileName != null && newFileName != null)
						{
							String oldFileAbsolutePath = "";
							String newFileAbsolutePath = "";								
							if(isFolder){ //is folder
								oldFileAbsolutePath = SyncUtils.formatDir(SyncUtils.formatPath(path, oldFileName));
								newFileAbsolutePath = SyncUtils.formatDir(SyncUtils.formatPath(path, newFileName));
							}else{
								oldFileAbsolutePath = SyncUtils.formatPath(path, oldFileName);
								newFileAbsolutePath = SyncUtils.formatPath(path, newFileName);
							};
							// For a folder the sync-directory check uses the folder's own path.
							// For a file it uses the parent directory.
							String shouldWorkingPath = isFolder ? oldFileAbsolutePath : path;	
							// This is decided before the rename so the check runs against the old
							// path.
							boolean isShouldUseOfflineHandler = SyncFileManager.getInstance(mActivity).shouldHandleLocalEventToRemoteFolderSyncDirectory(server, shouldWorkingPath);		
							int result = ListController.rename(session, path, oldFileName, newFileName, serverRequestFailedHandler);
							// A successful rename inside a folder-sync directory is recorded as a
							// sync event (type 11) in the database instead of renaming offline
							// copies here.
							if( result == 1 && isShouldUseOfflineHandler){
								qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(isFolder, 11, oldFileAbsolutePath, newFileAbsolutePath, "", TransferTaskParam.SyncType.FOLDER_SYNC);
								data.setRemoteLogId();
								FolderSyncManager.getInstance(mActivity).insertEventLogToDb("NasFileList.doRenamePath", data, server.getUniqueID());
							}
							else{							
								// Outside folder sync, a successful rename moves the offline copy
								// and logs it in the file update center. The log entry is written
								// only when an offline copy was found.
								if(result == 1){									
									String oldFileDisplayName = "";
									if(isFolder){										
										oldFileDisplayName = SyncFileManager.getInstance(mActivity).renameOfflineFolder(path, oldFileName, newFileName, server);
									}else{										
										oldFileDisplayName = SyncFileManager.getInstance(mActivity).renameOfflineFile(path, oldFileName, newFileName, server);												
									}
									FileItem fileItem = FileItem.newFileItem(isFolder, oldFileDisplayName, SyncUtils.formatPath(isFolder, path, newFileName));
									fileItem.setServerUniqueId(session.getServer().getUniqueID());
									
									QCL_File file = new QCL_File(mActivity, oldFileDisplayName);
									
									if( file.exists()){
										long size = file.length();
										// Size is taken only from an existing local file. Folders
										// always report "0".
										fileItem.setSize(isFolder? "0" :String.valueOf(size));
									}
									
									if(!oldFileDisplayName.isEmpty()){																			
										FileUpdateCenterFragment.LogDisplayAction fileAction = fileItem.isFolderType() ? FileUpdateCenterFragment.LogDisplayAction.FOLDER_RENAMED : FileUpdateCenterFragment.LogDisplayAction.FILE_RENAMED;																		                                      
										TransferExTask.insertLogToFileUpdateCenter(mActivity, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, fileItem, server, 2, 
											TransferStatusDefineValue.ActionTodo.RENAME, fileAction.ordinal(), TransferTaskParam.SyncType.OFFLINE_BROWSE.ordinal(), null);
									}										
								}
							}
							
							// This blocks the calling thread for three seconds before the folder
							// is listed again.
							Thread.sleep(3000);
							mOperationMap.get("doListItemsInCurrentPath").invoke();
							// The result is copied into a final local so the UI runnable can read
							// it.
							final int status = result;
							mActivity.runOnUiThread(new Runnable() {
										@Override
										public void run()
										{
											// The activity may have been closed during the wait
											// and re-listing, so the toast is skipped then.
											if (mActivity == null || mActivity.isDestroyed())
												return;
											// 4 shows permission denied. Any other result except 1
											// shows a generic rename failure.
											if (status == 4) 
												Toast.makeText(mActivity, getString(R.string.str_permission_denied), Toast.LENGTH_LONG).show();
											else if(status != 1)
												Toast.makeText(mActivity, getString(R.string.qcl_fail_to_rename), Toast.LENGTH_LONG).show();
										}
									});
									
						}
					}

				} 
				catch (Exception e)
				{
					DebugLog.log(e);
				}
			}
		}
	}

}
