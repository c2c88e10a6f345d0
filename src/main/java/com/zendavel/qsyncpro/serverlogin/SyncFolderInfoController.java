/*
 * Reads and writes each server's sync-folder rows through the SyncingFolderDatabaseManager
 * singleton, keyed by a server unique ID and a folder path. Inserts write the columns
 * server_unique_id, syncing_folder_name, syncing_folder_display_name and syncing_folder_path. The
 * readers pick these columns up again: getSyncingFolderInfo turns a row into a FileItem, and
 * queryLocalSyncFolderInfo turns rows flagged is_local into LocalFileItem objects. Every method
 * that touches the database is synchronized on the controller instance, so calls through one
 * controller run one at a time. Each cursor opened here is closed before its method returns.
 * LocalFileItem adds selection and locality flags to FileItem and carries them through a Parcel.
 */
package com.zendavel.qsyncpro.serverlogin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.database.SyncingFolderDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

public class SyncFolderInfoController {
	private Context context = null;
	/***
	 * Constructor
	 * @param context
	 */
    public SyncFolderInfoController(Context context)
    {
    	this.context = context;
    }
    
    /**
     * get syncing folder info list from db
     * @param serverUniqueID
     * @return
     */
    synchronized public ArrayList<FileItem> getInfoList(String serverUniqueID)
    {
    	ArrayList<FileItem> result = new ArrayList<FileItem>();
    	SyncingFolderDatabaseManager dbManager = SyncingFolderDatabaseManager.getInstance(); 
    	 Cursor c = null;
    	 try
    	 {
    		 // Returns an empty list when the query gives a null cursor or no rows; otherwise each
    		 // row is mapped in cursor order.
    		 c = dbManager.query(serverUniqueID);
     		if (c != null && c.moveToFirst()) {
    			do {
    				FileItem syncFolderInfo = getSyncingFolderInfo(c);
    				// getSyncingFolderInfo never reads the server column, so the ID passed in is
    				// stamped onto each item here.
    				syncFolderInfo.setServerUniqueId(serverUniqueID);
    				result.add(syncFolderInfo);
    			}while (c.moveToNext());
    		}
    	 }finally
    	 {
    		 // The finally block closes the cursor even if a step in the loop throws, while that
    		 // exception still reaches the caller.
    		 if (c != null) {
    				c.close();
    			}
    	 }
    	return result;
    }
    
    
    /**
     * Removes the rows stored for the given server ID; an exception from the delete is logged and
     * not rethrown.
     */
    synchronized public boolean deleteInfoList(String serverUniqueID)
    {
    	 SyncingFolderDatabaseManager dbManager = SyncingFolderDatabaseManager.getInstance(); 
    	 try
    	 {
    		 try{dbManager.delete(serverUniqueID);}catch(Exception e)
    		 {
    			 DebugLog.log(e);
    		 }
    	 }finally
    	 {
    	 }
    	 
    	 return false;
    }
    
    /**
     * insert info
     * @param serverUniqueID
     * @param fileItems
     * @return
     */
    synchronized public boolean insertInfo(String serverUniqueID ,ArrayList<LocalFileItem> fileItems)
    {
    	 SyncingFolderDatabaseManager dbManager = SyncingFolderDatabaseManager.getInstance(); 
    	 try
    	 {
    		 try{
    			 // An exception from any insert ends the loop: rows already inserted stay, and the
    			 // remaining items are not written.
    			 for ( LocalFileItem fitem : fileItems )
                 {
    				 // Items with mIsSelected set are skipped, so only unselected entries are
    				 // written, each as a row with is_local true.
    				 if ( fitem.mIsSelected == true )
                     {
    					 continue;
                     }
    				 
    				 ContentValues values = new ContentValues();
    				 values.put("server_unique_id", serverUniqueID);
    				 values.put("syncing_folder_name", fitem.getPath());
    				 values.put("syncing_folder_display_name", fitem.getFolderPath());
    				 values.put("syncing_folder_path", fitem.getOriginalPath());
                     values.put("is_local", true);
                     dbManager.insert(values);
                 }
    		 }catch(Exception e)
    		 {
    			 DebugLog.log(e);
    		 }
    	 }finally
    	 {
    	 }
    	 
    	 return false;
    }
        
    /**
     * insert info
     * @param serverUniqueID
     * @param fileItem
     * @return
     */
    synchronized public boolean insertInfo(String serverUniqueID ,FileItem fileItem)
    {
    	// A null item is rejected before the database is touched.
    	if (fileItem == null) return false;
    	boolean result = false;
   		SyncingFolderDatabaseManager dbManager = SyncingFolderDatabaseManager.getInstance();
   		try {
			ContentValues values = new ContentValues();
			values.put("server_unique_id", serverUniqueID);
			String path = fileItem.getPath();
			values.put("syncing_folder_name", path);
			values.put("syncing_folder_display_name", fileItem.getFolderPath());
			values.put("syncing_folder_path", fileItem.getOriginalPath());
			// already synced?
	   		Cursor cursor = dbManager.query(serverUniqueID, path);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						FileItem item = getSyncingFolderInfo(cursor);
						if (item.getPath().equals(path)) {
							// Returning here still runs the finally block below, so the cursor is
							// closed.
							return result;
						}
					}
				} catch (Exception e) {
					// A failure while reading the cursor is only logged, and the insert below
					// still happens.
					DebugLog.log(e);
				} finally {
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
				}
			}

			// Reached when no matching row was found, for example with a null or empty cursor;
			// result becomes true only if the insert does not throw.
			dbManager.insert(values);
			result = true;
   		}catch(Exception e)
   		{
   			DebugLog.log(e);
   		}
   		 
   		 return result;
    }
    
    /**
     * delete info
     * @param serverUniqueID
     * @param path
     * @return
     */
    synchronized public boolean deleteInfo(String serverUniqueID ,String path)
    {
    	 boolean result = false;
    	 SyncingFolderDatabaseManager dbManager = SyncingFolderDatabaseManager.getInstance(); 
    	 try
    	 {
    		 try{
        		 dbManager.delete(serverUniqueID, path);
        		 // True means the delete call returned without throwing.
        		 result = true;
    		 }catch(Exception e)
    		 {
    			 DebugLog.log(e);
    		 }
    	 }finally
    	 {
    	 }
    	return result;
    }
    
    /**
     * delete local sync folder
     * @param serverUniqueID
     * @param fileItems
     * @return
     */
    synchronized boolean deleteLocalSyncFolder(String serverUniqueID, ArrayList<LocalFileItem> fileItems)
    {
        boolean result = false;
        
        if ( fileItems == null )
        {
            // A null list is refused; an empty list falls through and returns true because the
            // loop does nothing.
            return false;
        }
    	SyncingFolderDatabaseManager dbManager = SyncingFolderDatabaseManager.getInstance(); 
        try
        {
        	try
        	{
        		// Deletes local rows one path at a time; an exception stops at the failing item,
        		// earlier deletions stay done, and the method returns false.
        		for ( LocalFileItem fitem : fileItems )
        		{
        			dbManager.deleteLocalItem( serverUniqueID, fitem.getPath() );
        		}
        		result = true;
        	}
        	catch ( Exception e )
        	{
        		DebugLog.log(e);
        	}
        }
        finally
        {
        }
        
       return result;
    }
    
    synchronized ArrayList<LocalFileItem> queryLocalSyncFolderInfo( String serverUniqueId )
    {
        ArrayList<LocalFileItem> results = new ArrayList<LocalFileItem>( );
        SyncingFolderDatabaseManager dbManager = SyncingFolderDatabaseManager.getInstance( );
        // The query runs before the try, so an exception from it reaches the caller instead of
        // being logged.
        Cursor cursor = dbManager.query( serverUniqueId );
        try
        {
            if ( cursor != null )
            {
                if ( cursor.moveToFirst() )
                {
                    do
                    {
                        int isLocal = cursor.getInt( cursor.getColumnIndex( "is_local" ) );
                        if ( isLocal == 0 )
                        {
                            // continue in a do-while jumps to the moveToNext condition, so rows
                            // with is_local 0 are skipped while the cursor still advances.
                            continue;
                        }
                        String path = cursor.getString( cursor.getColumnIndex( "syncing_folder_name" ) );
                        String displayPath = cursor.getString( cursor.getColumnIndex( "syncing_folder_display_name" ) );
                        String originalPath = cursor.getString( cursor.getColumnIndex( "syncing_folder_path" ) );
                        cursor.getString( cursor.getColumnIndex( "time_used" ) );
                        LocalFileItem syncFolderInfo = new LocalFileItem();
                        syncFolderInfo.setPath( path );
                        syncFolderInfo.setFolderPath( displayPath );
                        syncFolderInfo.setOriginalPath( originalPath );
                        // isLocal is nonzero at this point, so the flag is set to true.
                        syncFolderInfo.mIsLocal = isLocal > 0;
                        // Every local row is typed as a share folder, unlike getSyncingFolderInfo,
                        // which picks the Qsync type for the /home/.Qsync path.
                        syncFolderInfo.setType( CommonResource.FOLDER_TYPE_SHARE_FOLDER );
                        results.add( syncFolderInfo );
                    } while ( cursor.moveToNext() );
                }
            }
        }
        catch ( Exception e )
        {
            // A failure partway through is logged and the rows collected so far are still
            // returned.
            DebugLog.log( e );
        }
        finally
        {
            if ( cursor != null )
            {
                cursor.close( );
            }
        }
        return results;
    }
    
    /**
     * get syncing folder info
     * @param cursor
     * @return
     */
    private FileItem getSyncingFolderInfo(Cursor cursor)
    {
    	// Each column is read only if getColumnIndex finds it, since it returns -1 for an absent
    	// column; a missing column leaves its value as an empty string. The name is set to the
    	// display path and has-subfolder is always true. All setters run after every read, so if a
    	// read throws, the logged error leaves the returned FileItem as newly constructed.
    	FileItem resultFolderInfo = new FileItem();
    	try{
    	String internalId = "";       
    	if (cursor.getColumnIndex("_id") != -1) {
			internalId = String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));
		}
		
		String syncingPath ="";
		if (cursor.getColumnIndex("syncing_folder_name") != -1)
		{
			syncingPath = cursor.getString(cursor.getColumnIndex("syncing_folder_name"));
		}
		String syncingFolderDisplayPath = "";
		if (cursor.getColumnIndex("syncing_folder_display_name") != -1)
		{
			syncingFolderDisplayPath = cursor.getString(cursor.getColumnIndex("syncing_folder_display_name"));
		}
		
		String syncingFolderOriginalpath = "";
		if (cursor.getColumnIndex("syncing_folder_path") != -1)
		{
			syncingFolderOriginalpath = cursor.getString(cursor.getColumnIndex("syncing_folder_path"));
		}
		String timeUsed = "";
		if (cursor.getColumnIndex("time_used") != -1)
		{
			timeUsed = cursor.getString(cursor.getColumnIndex("time_used"));
		}
		
		resultFolderInfo.setPath(syncingPath);
		resultFolderInfo.setFolderPath(syncingFolderDisplayPath);
		resultFolderInfo.setOriginalPath(syncingFolderOriginalpath);
		resultFolderInfo.setName(syncingFolderDisplayPath);
		resultFolderInfo.setHasSubFolder(true);
		// Only the exact path /home/.Qsync gets FOLDER_TYPE_QSYNC; every other path, including an
		// empty one, gets FOLDER_TYPE_SHARE_FOLDER.
		if (syncingPath.equals("/home/.Qsync"))
			resultFolderInfo.setType(CommonResource.FOLDER_TYPE_QSYNC);
		else
			resultFolderInfo.setType(CommonResource.FOLDER_TYPE_SHARE_FOLDER);
    	}catch(Exception e)
    	{
    		DebugLog.log(e);
    	}
		return resultFolderInfo;
    }

    /**
     * FileItem plus a selection flag and a locality flag, parcelable so both flags survive being
     * passed in a Parcel; mIsSelected starts false and mIsLocal true.
     */
    static final class LocalFileItem extends FileItem implements Parcelable
    {
		/**
		 * Parcelable requires this static CREATOR to rebuild instances and arrays from a Parcel.
		 */
		public static final Creator<LocalFileItem> CREATOR = new Creator<LocalFileItem>( )
		{
			@Override
			public LocalFileItem createFromParcel( Parcel in )
			{
				return new LocalFileItem( in );
			}
	
			@Override
			public LocalFileItem[] newArray( int size )
			{
				return new LocalFileItem[size];
			}
		};
		
		@Override
		public int describeContents( )
		{
			return 0;
		}
		
		@Override
		public void writeToParcel( Parcel dest, int flags )
		{
			super.writeToParcel( dest, flags );
			// The two flags are written after the FileItem fields, one byte each, and the Parcel
			// constructor reads them back in the same order; changing one side alone would misread
			// the data.
			dest.writeByte( ( byte )( mIsSelected ? 1 : 0 ) );
			dest.writeByte( ( byte )( mIsLocal ? 1 : 0 ) );
		}

		protected LocalFileItem( Parcel in )
		{
			super( in );
			mIsSelected = ( in.readByte( ) != 0 );
			mIsLocal = ( in.readByte( ) != 0 );
		}
		
		public LocalFileItem ( FileItem fileItem, boolean isSelected, boolean isLocal )
		{
            fileItem( fileItem );
            mIsSelected = isSelected;
            mIsLocal = isLocal;
		}
		
		public LocalFileItem()
		{
			super();
		}
		
		public FileItem getFileItem()
		{
			// Returns this same object, typed as FileItem.
			return this;
		}
		
		boolean mIsSelected = false;
		boolean mIsLocal = true;
    }
 }
