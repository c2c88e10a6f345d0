/*
 * Caches, per server unique ID, the result of matching a freshly obtained folder list against the
 * folders stored for that server. checkSyncingFolderInfo loads the stored folders through a
 * SyncFolderInfoController and marks each obtained folder as selected when its path is stored. It
 * also builds an access-denied set from the stored folders whose name matches no obtained folder,
 * then caches three maps. The getters only read those caches, so each returns null for a server
 * that checkSyncingFolderInfo has not yet processed. The single shared instance comes from
 * getInstance.
 */
package com.zendavel.qsyncpro.serverlogin;

import android.content.Context;

import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;
import java.util.HashMap;

public class SyncingFolderInfoManager {
	/**
	 * volatile makes the double-checked locking in getInstance publish a fully constructed
	 * instance to other threads.
	 */
	private static volatile SyncingFolderInfoManager instance = null;
	private Context context = null;

	/**
	 * Keyed by server unique ID; each inner map goes from a selected folder's path to its folder
	 * path.
	 */
	private HashMap<String, HashMap<String, String>> selectedSyncFolderMap = new HashMap<String, HashMap<String, String>>();
	private HashMap<String, ArrayList<SyncingFolderInfo>> syncingFolderInfoListMap = new HashMap<String, ArrayList<SyncingFolderInfo>>();
	/**
	 * Keyed by server unique ID; each inner map holds the denied folder names, each mapped to
	 * itself.
	 */
	private HashMap<String, HashMap<String, String>> accessDeniedFolderMap = new HashMap<String, HashMap<String, String>>();
	
	private static final String ERROR_WRONG_ARGUMENTS =  "Wrong arguments were passed to this method";
	private static final String ERROR_NOT_INIT =  "SyncingFolderInfoManager must be init before using";
	
	/**
	 * Constructor
	 */
	protected SyncingFolderInfoManager() {
	}

	public static SyncingFolderInfoManager getInstance(){
		if (instance == null){
			synchronized (SyncingFolderInfoManager.class){
				if (instance == null){
					instance = new SyncingFolderInfoManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Marks the obtained folders as selected or access denied against the stored sync folders of the server
	 * @param context
	 * @param obtainedFolderInfoList
	 * @param server
	 * @return
	 */
	public ArrayList<SyncingFolderInfo> checkSyncingFolderInfo(Context context, ArrayList<FileItem> obtainedFolderInfoList, QCL_Server server){
		
		if (context == null || obtainedFolderInfoList == null || server == null){
			throw new IllegalArgumentException(ERROR_WRONG_ARGUMENTS);
		}
		
		this.context = context;
		
		ArrayList<SyncingFolderInfo> resultSyncingFolderInfoList = new ArrayList<SyncingFolderInfo>();
		ArrayList<FileItem> selectedSyncFolderList = new ArrayList<FileItem>();
		SyncFolderInfoController cntl = new SyncFolderInfoController(context);
		if (server != null) {
			selectedSyncFolderList.addAll(cntl.getInfoList(server.getUniqueID()));
		}
		
		HashMap<String, String> selectedSyncFolderHashMap = new HashMap<String, String>();	
		// The cached selection map is replaced when nothing is stored for the server, which caches
		// an empty map. It is also replaced when at least one obtained item is a share or Qsync
		// folder. Otherwise the earlier cached map is kept, though the local map still sets the
		// selected flags below.
		boolean needUpdateMap = true;
		
		if (selectedSyncFolderList.size() > 0){
			needUpdateMap = false;
			for (int m = 0; m < obtainedFolderInfoList.size(); m++){
				FileItem item = obtainedFolderInfoList.get(m);
				if (CommonResource.FOLDER_TYPE_SHARE_FOLDER.equals(item.getType()) 
						|| CommonResource.FOLDER_TYPE_QSYNC.equals(item.getType()))
				{
					needUpdateMap = true;
				}
				String path = item.getPath();
				String folderPath = item.getFolderPath();
				for (FileItem syncingItem : selectedSyncFolderList){
					// A stored folder counts as selected only if its path equals the obtained
					// item's path exactly; the first match ends the inner search.
					if (syncingItem.getPath().equals(path)){
						selectedSyncFolderHashMap.put(path, folderPath);
						break;
					}
				}
			}
		}
		
		if (needUpdateMap){
			if (selectedSyncFolderMap.containsKey(server.getUniqueID())){
				selectedSyncFolderMap.remove(server.getUniqueID());
			}
			selectedSyncFolderMap.put(server.getUniqueID(), selectedSyncFolderHashMap);
		}
		
		//add access deny
		HashMap<String, String> accessDenyFolderHashMap = new HashMap<String, String>();
		// Each stored folder's name, which is its display path, is compared with the obtained
		// names: a mismatch adds it, and a later match removes it and stops. For example, with
		// stored names A and B and obtained name A, only B ends up denied. An empty obtained list
		// gives an empty map.
		if (obtainedFolderInfoList.size() > 0){
			for(int x=0; x< selectedSyncFolderList.size(); x++){
                
				String str = selectedSyncFolderList.get(x).getName();
				for (int i = 0; i < obtainedFolderInfoList.size(); i++){
					if (obtainedFolderInfoList.get(i).getName().equals(str)){
						accessDenyFolderHashMap.remove(str);
						break;
					}
					// add access deny if cannot found
					if (!accessDenyFolderHashMap.containsKey(str)){
						accessDenyFolderHashMap.put(str, str);
					}
				}
			}			
		}
		
		if (accessDeniedFolderMap.containsKey(server.getUniqueID())){
			accessDeniedFolderMap.remove(server.getUniqueID());
		}
		accessDeniedFolderMap.put(server.getUniqueID(), accessDenyFolderHashMap);
		
		// Builds one SyncingFolderInfo per obtained item in its original order, then caches the
		// list under the server's ID.
		for (int m = 0; m < obtainedFolderInfoList.size(); m++){
			SyncingFolderInfo folderInfo = new SyncingFolderInfo();
			folderInfo.setFolderInfo(obtainedFolderInfoList.get(m));		

			if (selectedSyncFolderHashMap.containsKey(obtainedFolderInfoList.get(m).getPath())){
				folderInfo.setSelected(true);
			}
			
			// set access deny if exists
			String key = obtainedFolderInfoList.get(m).getName();
			if (accessDenyFolderHashMap.containsKey(key)){				
				folderInfo.setAccessDenied (true);
			}
			
			
			resultSyncingFolderInfoList.add(folderInfo);
		}
		
		if (syncingFolderInfoListMap.containsKey(server.getUniqueID())){
			syncingFolderInfoListMap.remove(server.getUniqueID());
		}
		syncingFolderInfoListMap.put(server.getUniqueID(), resultSyncingFolderInfoList);
		
		return resultSyncingFolderInfoList;
	}
	
	
	/**
	 * Returns the list cached by the last checkSyncingFolderInfo call for this server, or null if
	 * none; a null server throws IllegalArgumentException.
	 */
	public ArrayList<SyncingFolderInfo> getSyncingFolderInfoList(QCL_Server server){
		
		if (server == null){
			throw new IllegalArgumentException(ERROR_WRONG_ARGUMENTS);
		}
		
		if (syncingFolderInfoListMap != null){
			return syncingFolderInfoListMap.get(server.getUniqueID());
		}
		return null;
	}
	
	public HashMap<String, String> getSelectedSyncFolderMap(QCL_Server server){
		if (server == null){
			throw new IllegalArgumentException(ERROR_WRONG_ARGUMENTS);
		}
		
		if (selectedSyncFolderMap != null){
			return selectedSyncFolderMap.get(server.getUniqueID());
		}
		return null;		
	}
	
	
	public HashMap<String, String> getAccessDeniedFolderMap(QCL_Server server){
		if (server == null){
			throw new IllegalArgumentException(ERROR_WRONG_ARGUMENTS);
		}
		
		if (accessDeniedFolderMap != null){
			return accessDeniedFolderMap.get(server.getUniqueID());
		}
		return null;		
	}
}
