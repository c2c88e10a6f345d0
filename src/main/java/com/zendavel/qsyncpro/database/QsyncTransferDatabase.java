/*
 * Defines the TransferStatus SQLite table through its column-name constants and a CREATE statement
 * built from them, together with its schema upgrade hook. The getter overrides give the inherited
 * base class the table name, the id column and a few key columns, so the base class gets these
 * names from this class and not from literals of its own. beforeUpgradeVersion steps forward from
 * the stored scheme version through a switch whose cases fall through, and it runs each later step
 * in its own transaction. Column strings that also appear in the synced-view table, such as
 * server_unique_id, file_name and from_path, have the same spelling in both.
 */
package com.zendavel.qsyncpro.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zendavel.qsyncpro.database.base.AbsQsyncDatabase;
import com.lanmetro.common.library.database.QCL_IDatabaseInterface;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

public final class QsyncTransferDatabase extends AbsQsyncDatabase.QCL_QsyncBaseDatabaseColumn implements QCL_IDatabaseInterface
{
    /**
     * The CREATE statement uses this table name and getTableName returns it, so changing it
     * changes both the table that is created and the table the base class is given.
     */
    public static final String TABLENAME = "TransferStatus";
    //Create Table
    public static final String COLUMNNAME_ID = "_id";
    public static final String COLUMNNAME_SERVER_NAME = "server_name";
    public static final String COLUMNNAME_FILE_NAME = "file_name";
    public static final String COLUMNNAME_FILE_TOTAL_SIZE = "file_size";
    public static final String COLUMNNAME_DISPLAY_PATH = "display_path";
    public static final String COLUMNNAME_NEW_REMOTEPATH = "new_remotePath";
    public static final String COLUMNNAME_NEW_LOCALPATH = "new_localPath";
    public static final String COLUMNNAME_DOWNLOAD_DEST = "download_dest";
    public static final String COLUMNNAME_TO_PATH = "to_path";
    public static final String COLUMNNAME_FROM_PATH = "from_path";
    public static final String COLUMNNAME_MODIFY_TIME = "modify_time";
    public static final String COLUMNNAME_INSERT_TIME = "insert_time";
    public static final String COLUMNNAME_SERVER_UNIQUEID = "server_unique_id";
    public static final String COLUMNNAME_EXTENSION = "extension";
    public static final String COLUMNNAME_LOGID = "log_id";
    public static final String COLUMNNAME_COMPLETE_TIME = "complete_time";
    public static final String COLUMNNAME_ACTION_TYPE = "action_type";
    public static final String COLUMNNAME_TASK_STATUS= "task_status";
    public static final String COLUMNNAME_TASK_STATUS_PREV = "task_status_prev";
    public static final String COLUMNNAME_TASK_TODO= "task_todo";
    public static final String COLUMNNAME_TASK_TODO_PREV = "task_todo_prev";
    public static final String COLUMNNAME_ACTION_TYPE_PREV= "action_type_prev";
    public static final String COLUMNNAME_CONTENT_TYPE = "content_type";
    public static final String COLUMNNAME_IMAGE_URL = "image_url";
    public static final String COLUMNNAME_FILE_ID = "file_id";
    public static final String COLUMNNAME_TYPE = "type";
    public static final String COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME = "local_file_last_modify_time";
    /**
     * The value is the mixed-case NasUserUid, and it sits next to the separate nas_uid column, so
     * the two constants name different columns.
     */
    public static final String COLUMNNAME_NAS_USER_ID = "NasUserUid";
    public static final String COLUMNNAME_NASUID = "nas_uid";
    public static final String COLUMNNAME_DEVICE_WIPED ="device_wiped";
    public static final String COLUMNNAME_UPLOAD_ID ="upload_id";
    public static final String COLUMNNAME_FOLDER_SYNC = "folder_sync_type";
    
    /**
     * Because of "if not exists", the statement does nothing on a database that already has the
     * table. server_unique_id, file_name and extension are NOT NULL with no default, so an insert
     * that leaves any of them out fails. action_type is also NOT NULL but falls back to 0.
     * file_size is stored as text, and the DATETIME columns get SQLite's numeric affinity.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLENAME + " (" +
            COLUMNNAME_ID                           +" INTEGER primary key autoincrement, " +
            COLUMNNAME_SERVER_UNIQUEID              +" text not null, " +
            COLUMNNAME_SERVER_NAME                  +" text, " +
            COLUMNNAME_FILE_NAME                    +" text not null, " +
            COLUMNNAME_EXTENSION                    +" text not null, " +
            COLUMNNAME_FILE_TOTAL_SIZE              +" text, " +
            COLUMNNAME_FROM_PATH                    +" text, " +
            COLUMNNAME_TO_PATH                      +" text, " +
            COLUMNNAME_DISPLAY_PATH                 +" text, " +
            COLUMNNAME_NEW_REMOTEPATH               +" text DEFAULT '', " +
            COLUMNNAME_NEW_LOCALPATH                +" text DEFAULT '', " +
            COLUMNNAME_DOWNLOAD_DEST                +" text, " +
            COLUMNNAME_LOGID                        +" INTEGER, " +              
            COLUMNNAME_TASK_STATUS                  +" INTEGER default 0, " +
            COLUMNNAME_TASK_TODO                    +" text, " +
            COLUMNNAME_ACTION_TYPE                  +" INTEGER not null default 0, " +
            COLUMNNAME_TASK_STATUS_PREV             +" INTEGER default 0, " +
            COLUMNNAME_TASK_TODO_PREV                   +" text, " +
            COLUMNNAME_ACTION_TYPE_PREV             +" INTEGER, " +
            COLUMNNAME_CONTENT_TYPE                 +" text, " +
            COLUMNNAME_INSERT_TIME                  +" DATETIME, " +
            COLUMNNAME_MODIFY_TIME                  +" DATETIME, " +
            COLUMNNAME_COMPLETE_TIME                +" DATETIME, " +
            COLUMNNAME_IMAGE_URL                    +" text, " +
            COLUMNNAME_FILE_ID                      +" text, " +
            COLUMNNAME_TYPE                         +" text, " +
            COLUMNNAME_LOCAL_FILE_LAST_MODIFY_TIME  +" DATETIME, " +
            COLUMNNAME_NASUID                       +" text, " +
            COLUMNNAME_NAS_USER_ID                  +" text, " +
            COLUMNNAME_DEVICE_WIPED                 +" text, " +
            COLUMNNAME_UPLOAD_ID                    +" text, " +
            COLUMNNAME_FOLDER_SYNC                  +" INTEGER default 0);";
    
    // Upgrade table step by step; a failed step stops the chain
    @Override
    public boolean beforeUpgradeVersion(SQLiteDatabase db, Context context, ArrayList<HashMap<String, Object>> columnData, int currentSchemeCode, int newSchemeCode) {
        // No case ends with break, so control falls into the next case. With currentSchemeCode 1
        // and newSchemeCode 3, the version 2 step runs and then the version 3 step. With 2 and 3,
        // only the version 3 step runs. A current code of 3 or above goes straight to default.
        switch (currentSchemeCode) {
            case 1:
                if(newSchemeCode >1) {
                    // If the step throws, setTransactionSuccessful is skipped, and endTransaction
                    // in the finally block then rolls back everything the step did.
                    db.beginTransaction();
                    try {
                        upgradeDatabaseToVersion2(db);
                        db.setTransactionSuccessful();
                    } catch (Throwable e) {
                        DebugLog.log("onUpgrade, " + e.getMessage());
                        // Returning here skips the version 3 step, so this call does not move a
                        // database that failed at version 2 any further.
                        return true;
                    } finally {
                        db.endTransaction();
                    }
                }
            case 2:
                if(newSchemeCode>2) {
                    db.beginTransaction();
                    try {
                        upgradeDatabaseToVersion3(db);
                        db.setTransactionSuccessful();
                    } catch (Throwable e) {
                        // This catch only logs, so control falls through to default and the method
                        // returns true, just as it does after success.
                        DebugLog.log("onUpgrade, " + e.getMessage());
                    } finally {
                        db.endTransaction();
                    }
                }
            default:
                break;
        }
        // Every path, including both logged failures, ends by returning true.
        return true;
    }

    @Override
    public boolean afterUpgradeVersion(SQLiteDatabase db, Context context, ArrayList<HashMap<String, Object>> columnData, int currentSchemeCode, int newSchemeCode) {
        // Nothing runs after the schema change; this table's upgrade work happens only in
        // beforeUpgradeVersion.
        return false;
    }
    
    private void upgradeDatabaseToVersion2(SQLiteDatabase db) {
        
    }
    
    private void upgradeDatabaseToVersion3(SQLiteDatabase db) {
        
    }

    /**
     * This getter and the ones after it give the inherited base class a column name from this
     * table. Changing a COLUMNNAME constant therefore also changes the name the base class
     * receives.
     */
    @Override
    protected String getCOLUMNNAME_NASUID() {
        return COLUMNNAME_NASUID;
    }

    @Override
    protected String getCOLUMNNAME_NAS_USER_ID() {
        return COLUMNNAME_NAS_USER_ID;
    }

    @Override
    protected String getCOLUMNNAME_SERVER_UNIQUEID() {
        return COLUMNNAME_SERVER_UNIQUEID;
    }

    /**
     * The base class asks for the id column under the name DBID; here it maps to _id, the
     * autoincrement primary key.
     */
    @Override
    protected String getCOLUMNNAME_DBID() {
        return COLUMNNAME_ID;
    }

    @Override
    protected String getTableName() {
        return TABLENAME;
    }

    @Override
    protected String getCOLUMNNAME_FROM_PATH() {
        return COLUMNNAME_FROM_PATH;
    }

    @Override
    protected String getCOLUMNNAME_FOLDER_SYNC_TYPE() {
        return COLUMNNAME_FOLDER_SYNC;
    }

    @Override
    protected String getCOLUMNNAME_FILE_NAME() {
        return COLUMNNAME_FILE_NAME;
    }
}
