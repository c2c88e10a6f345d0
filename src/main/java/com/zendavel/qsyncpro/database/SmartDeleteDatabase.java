/*
 * Defines the SmartDelete SQLite table and migrates it through schema versions 1 to 4. A fresh
 * database gets the version 4 layout from CREATE_TABLE_SQL. An existing database is brought
 * forward by beforeUpgradeVersion, whose fall-through switch runs, in order, every step between
 * the stored version and the requested one. Each step rebuilds the table in five moves: copy the
 * rows into a temporary table, drop the table, recreate it, copy the listed columns back, then
 * drop the copy. After the version 2 and version 4 rebuilds, SmartDeleteDatabaseManager is called
 * on the same db. The version 4 step may also clear comparison files through DetectFileChange when
 * the smart-delete preference is on.
 */
package com.zendavel.qsyncpro.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zendavel.qsyncpro.QsyncApplication;
import com.zendavel.qsyncpro.transferstatus.DetectFileChange;
import com.lanmetro.common.library.database.QCL_IDatabaseInterface;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

public final class SmartDeleteDatabase implements QCL_IDatabaseInterface
{
    /**
     * The CREATE statement and every rebuild step use this name; each step drops the table under
     * it and creates it again under it.
     */
    public static final String TABLENAME = "SmartDelete";
    //Create Table
    public static final String COLUMNNAME_ID                    = "_id";
    public static final String COLUMNNAME_REMOTE_FILEPATH       = "file_remote_path";
    public static final String COLUMNNAME_LOCAL_FILEPATH        = "file_local_path";
    public static final String COLUMNNAME_IS_FOLDER             = "is_folder";
    public static final String COLUMNNAME_ITEM_KEY              = "item_key";
    public static final String COLUMNNAME_FILE_TOTAL_SIZE       = "file_size";
    public static final String COLUMNNAME_MODIFY_TIME           = "modify_time";
    public static final String COLUMNNAME_SERVER_UNIQUE_ID      = "server_uid";
    public static final String COLUMNNAME_DELETE_TIME           = "delete_time"; 
    
    /**
     * This statement has the same column set as the version 4 rebuild, in a slightly different
     * order. Every copy between tables names its columns, so the order has no effect. Because of
     * "if not exists", the statement does nothing on a database that already has the table.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE if not exists " + TABLENAME + " (" +
            COLUMNNAME_ID                       +" INTEGER primary key autoincrement, " +
            COLUMNNAME_REMOTE_FILEPATH           +" text, " +
            COLUMNNAME_LOCAL_FILEPATH           +" text, " +
            COLUMNNAME_IS_FOLDER                +" INTEGER default 0, " +
            COLUMNNAME_ITEM_KEY                 +" INTEGER default 0, " +
            COLUMNNAME_FILE_TOTAL_SIZE          +" text, " +
            COLUMNNAME_SERVER_UNIQUE_ID         +" text, " +
            COLUMNNAME_MODIFY_TIME              +" DATETIME, " +
            COLUMNNAME_DELETE_TIME              +" DATETIME);";
    // Upgrade table step by step; a failed step stops the chain
    @Override
    public boolean beforeUpgradeVersion(SQLiteDatabase db, Context context, ArrayList<HashMap<String, Object>> columnData, int currentSchemeCode, int newSchemeCode) {
        // No case ends with break. From currentSchemeCode 2 with newSchemeCode 4, the version 3
        // step runs, then case 3 runs the version 4 step and its follow-up work. From 1 to 2, only
        // the version 2 step and the path update run, because both 2 > 2 and 2 > 3 are false.
        switch (currentSchemeCode) {
            case 1:
                if(newSchemeCode >1) {
                    // If the rebuild throws, setTransactionSuccessful is skipped, so
                    // endTransaction rolls back all of its statements, including the DROP, and the
                    // table stays as it was.
                    db.beginTransaction();
                    try {
                        upgradeDatabaseToVersion2(db);
                        db.setTransactionSuccessful();
                    } catch (Throwable e) {
                        DebugLog.log("onUpgrade, " + e.getMessage());
                        return false;
                    } finally {
                        db.endTransaction();
                    }
                    // This call runs only after the version 2 rebuild has committed and outside
                    // its transaction. An exception here is logged, and the chain still goes on to
                    // the later cases.
                    try{
                        SmartDeleteDatabaseManager.getInstance().updateDBLocalPath(db);
                    }catch(Exception e){
                        DebugLog.log(e);
                    }
                }
            case 2:
                if(newSchemeCode>2) {
                    db.beginTransaction();
                    try {
                        upgradeDatabaseToVersion3(db);
                        db.setTransactionSuccessful();
                    } catch (Throwable e) {
                        DebugLog.log("onUpgrade, " + e.getMessage());
                        return false;
                    } finally {
                        db.endTransaction();
                    }
                }
            
            case 3:
                if(newSchemeCode>3) {
                    db.beginTransaction();
                    try {
                        upgradeDatabaseToVersion4(db);
                        db.setTransactionSuccessful();
                    } catch (Throwable e) {
                        DebugLog.log("onUpgrade, " + e.getMessage());
                        return false;
                    } finally {
                        db.endTransaction();
                    }
                    // The preference is read through the context passed in, with a default of
                    // false, so when the key is missing the file cleanup is skipped.
                    boolean isEnable = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getBoolean("pref_global_setting_smart_delete", false);
                    if (isEnable) {
                        // The cleanup takes the application context held by QsyncApplication, not
                        // the context passed to this method.
                        Context appContext = QsyncApplication.mAppContext;
                        String tmpSyncFolderDetectFolder = "/.sync";
                        DetectFileChange.getInstance(appContext).deleteAllCompareFile(tmpSyncFolderDetectFolder);
                    }
                    // This call runs whether or not the preference is on, after the version 4
                    // rebuild has committed. It has no try block, so an exception from it leaves
                    // this method instead of being logged.
                    SmartDeleteDatabaseManager.getInstance().upgradeRemotePathData(db);
                }
                
            default:
                break;
        }
        // Reached when every step run in this call has committed and the follow-up calls have
        // returned; a rebuild that fails returns false earlier.
        return true;
    }

    @Override
    public boolean afterUpgradeVersion(SQLiteDatabase db, Context context, ArrayList<HashMap<String, Object>> columnData, int currentSchemeCode, int newSchemeCode) {
        // Nothing runs after the schema change; all migration work for this table happens in
        // beforeUpgradeVersion.
        return false;
    }
    
    /**
     * The rebuilt table has a file_local_path column, but the copy back does not list it. So every
     * migrated row has file_local_path NULL when this method returns, and no row gets delete_time
     * or is_folder.
     */
    private void upgradeDatabaseToVersion2(SQLiteDatabase database) {
        StringBuilder bulider = new StringBuilder();
        
        // CREATE TABLE AS SELECT keeps the rows and column names but not the primary key,
        // autoincrement or defaults, which return only through the CREATE that follows. The
        // temporary name is fixed, so if a table with that name already exists this statement
        // throws and the step rolls back.
        bulider.append("CREATE TABLE sqlitestudio_temp_table AS SELECT * FROM "+TABLENAME+";");
        database.execSQL(bulider.toString());
        
        bulider = new StringBuilder();
        bulider.append("DROP TABLE "+TABLENAME+";");
        database.execSQL(bulider.toString());
        
        bulider = new StringBuilder();
        bulider.append("        CREATE TABLE "+TABLENAME+" (\n")
            .append("                "+COLUMNNAME_ID                +"              INTEGER  PRIMARY KEY AUTOINCREMENT,\n")
            .append("                "+COLUMNNAME_REMOTE_FILEPATH   +" TEXT,\n")
            .append("                "+COLUMNNAME_LOCAL_FILEPATH     +"  TEXT,\n")
            .append("                "+COLUMNNAME_ITEM_KEY          +"         INTEGER  DEFAULT 0,\n")
            .append("                "+COLUMNNAME_FILE_TOTAL_SIZE   +"        TEXT,\n")
            .append("                "+COLUMNNAME_MODIFY_TIME       +"      DATETIME,\n")
            .append("                "+COLUMNNAME_SERVER_UNIQUE_ID  +"       TEXT\n")
            .append("        );");
        database.execSQL(bulider.toString());
        
        // Copying _id explicitly keeps each row's id. The SELECT reads each column by name, so
        // every one of them must exist in the old table or the statement fails.
        bulider = new StringBuilder();
        bulider.append("        INSERT INTO "+TABLENAME+" (\n")
            .append("                "+COLUMNNAME_ID                +",\n")
            .append("                "+COLUMNNAME_REMOTE_FILEPATH   +",\n")
            .append("                "+COLUMNNAME_ITEM_KEY          +",\n")
            .append("                "+COLUMNNAME_FILE_TOTAL_SIZE   +",\n")
            .append("                "+COLUMNNAME_MODIFY_TIME       +",\n")
            .append("                "+COLUMNNAME_SERVER_UNIQUE_ID  +"\n")
            .append("        )\n")
            .append("        SELECT "+COLUMNNAME_ID                +",\n")
            .append("                "+COLUMNNAME_REMOTE_FILEPATH   +",\n")
            .append("                "+COLUMNNAME_ITEM_KEY          +",\n")
            .append("                "+COLUMNNAME_FILE_TOTAL_SIZE   +",\n")
            .append("                "+COLUMNNAME_MODIFY_TIME       +",\n")
            .append("                "+COLUMNNAME_SERVER_UNIQUE_ID  +"\n")
            .append("        FROM sqlitestudio_temp_table;");
        database.execSQL(bulider.toString());
        
        bulider = new StringBuilder();
        // Dropping the copy frees the fixed name sqlitestudio_temp_table, which the next step in
        // the same chain creates again.
        bulider.append("DROP TABLE sqlitestudio_temp_table;");
        database.execSQL(bulider.toString());
    }

    /**
     * The version 3 layout adds delete_time after modify_time and now copies file_local_path
     * across. delete_time is not copied back, so migrated rows have it NULL.
     */
    private void upgradeDatabaseToVersion3(SQLiteDatabase database) {
        StringBuilder bulider = new StringBuilder();
        bulider.append("CREATE TABLE sqlitestudio_temp_table AS SELECT * FROM "+TABLENAME+";");
        database.execSQL(bulider.toString());
        bulider = new StringBuilder();
        bulider.append("DROP TABLE "+TABLENAME+";");
        database.execSQL(bulider.toString());
        
        bulider = new StringBuilder();
        bulider.append("        CREATE TABLE "+TABLENAME+" (\n")
            .append("                "+COLUMNNAME_ID                +"              INTEGER  PRIMARY KEY AUTOINCREMENT,\n")
            .append("                "+COLUMNNAME_REMOTE_FILEPATH   +" TEXT,\n")
            .append("                "+COLUMNNAME_LOCAL_FILEPATH     +"  TEXT,\n")
            .append("                "+COLUMNNAME_ITEM_KEY          +"         INTEGER  DEFAULT 0,\n")
            .append("                "+COLUMNNAME_FILE_TOTAL_SIZE   +"        TEXT,\n")
            .append("                "+COLUMNNAME_SERVER_UNIQUE_ID  +"       TEXT,\n")
            .append("                "+COLUMNNAME_MODIFY_TIME       +"      DATETIME,\n")
            .append("                "+COLUMNNAME_DELETE_TIME       +"      DATETIME\n")
            .append("        );");
        database.execSQL(bulider.toString());
        
        bulider = new StringBuilder();
        bulider.append("INSERT INTO "+TABLENAME+" (\n")
            .append("                "+COLUMNNAME_ID                +",\n")
            .append("                "+COLUMNNAME_REMOTE_FILEPATH   +",\n")
            .append("                "+COLUMNNAME_LOCAL_FILEPATH    +",\n")
            .append("                "+COLUMNNAME_ITEM_KEY          +",\n")
            .append("                "+COLUMNNAME_FILE_TOTAL_SIZE   +",\n")
            .append("                "+COLUMNNAME_SERVER_UNIQUE_ID  +",\n")
            .append("                "+COLUMNNAME_MODIFY_TIME       +"\n")
            .append("        )\n")
            .append("        SELECT "+COLUMNNAME_ID                +",\n")
            .append("                "+COLUMNNAME_REMOTE_FILEPATH   +",\n")
            .append("                "+COLUMNNAME_LOCAL_FILEPATH    +",\n")
            .append("                "+COLUMNNAME_ITEM_KEY          +",\n")
            .append("                "+COLUMNNAME_FILE_TOTAL_SIZE   +",\n")
            .append("                "+COLUMNNAME_SERVER_UNIQUE_ID  +",\n")
            .append("                "+COLUMNNAME_MODIFY_TIME       +"\n")
            .append("        FROM sqlitestudio_temp_table;");
        database.execSQL(bulider.toString());
        
        bulider = new StringBuilder();
        bulider.append("DROP TABLE sqlitestudio_temp_table;");
        database.execSQL(bulider.toString());
    }
    
    /**
     * The version 4 layout adds is_folder with DEFAULT 0 and now copies delete_time across. The
     * copy back does not list is_folder, so every migrated row gets 0 in that column.
     */
    private void upgradeDatabaseToVersion4(SQLiteDatabase database) {
        StringBuilder bulider = new StringBuilder();
        bulider.append("CREATE TABLE sqlitestudio_temp_table AS SELECT * FROM "+TABLENAME+";");
        database.execSQL(bulider.toString());
        
        bulider = new StringBuilder();
        bulider.append("DROP TABLE "+TABLENAME+";");
        database.execSQL(bulider.toString());
        
        bulider = new StringBuilder();
        bulider.append("        CREATE TABLE "+TABLENAME+" (\n")
            .append("                "+COLUMNNAME_ID                +"              INTEGER  PRIMARY KEY AUTOINCREMENT,\n")
            .append("                "+COLUMNNAME_REMOTE_FILEPATH   +" TEXT,\n")
            .append("                "+COLUMNNAME_LOCAL_FILEPATH     +"  TEXT,\n")
            .append("                "+COLUMNNAME_IS_FOLDER         +"        INTEGER  DEFAULT 0,\n")
            .append("                "+COLUMNNAME_ITEM_KEY          +"         INTEGER  DEFAULT 0,\n")
            .append("                "+COLUMNNAME_FILE_TOTAL_SIZE   +"        TEXT,\n")
            .append("                "+COLUMNNAME_MODIFY_TIME       +"      DATETIME,\n")
            .append("                "+COLUMNNAME_SERVER_UNIQUE_ID  +"       TEXT,\n")
            .append("                "+COLUMNNAME_DELETE_TIME       +"      DATETIME\n")
            .append("        );");
        database.execSQL(bulider.toString());
        
        bulider = new StringBuilder();
        bulider.append("        INSERT INTO "+TABLENAME+" (\n")
            .append("                "+COLUMNNAME_ID                +",\n")
            .append("                "+COLUMNNAME_REMOTE_FILEPATH   +",\n")
            .append("                "+COLUMNNAME_LOCAL_FILEPATH    +",\n")
            .append("                "+COLUMNNAME_ITEM_KEY          +",\n")
            .append("                "+COLUMNNAME_FILE_TOTAL_SIZE   +",\n")
            .append("                "+COLUMNNAME_MODIFY_TIME       +",\n")
            .append("                "+COLUMNNAME_SERVER_UNIQUE_ID  +",\n")
            .append("                "+COLUMNNAME_DELETE_TIME       +"\n")
            .append("        )\n")
            .append("        SELECT "+COLUMNNAME_ID                +",\n")
            .append("                "+COLUMNNAME_REMOTE_FILEPATH   +",\n")
            .append("                "+COLUMNNAME_LOCAL_FILEPATH    +",\n")
            .append("                "+COLUMNNAME_ITEM_KEY          +",\n")
            .append("                "+COLUMNNAME_FILE_TOTAL_SIZE   +",\n")
            .append("                "+COLUMNNAME_MODIFY_TIME       +",\n")
            .append("                "+COLUMNNAME_SERVER_UNIQUE_ID  +",\n")
            .append("                "+COLUMNNAME_DELETE_TIME       +"\n")
            .append("        FROM sqlitestudio_temp_table;");
        database.execSQL(bulider.toString());
        
        bulider = new StringBuilder();
        bulider.append("DROP TABLE sqlitestudio_temp_table;");
        database.execSQL(bulider.toString());
    }
}
