/*
 * Opens per-app SQLite databases through the platform's SQLiteOpenHelper and builds each app's
 * tables in them. The constructor records the running app's package name once. onCreate and onOpen
 * both use that name to choose which extra tables to create beside the serverlist table that every
 * app gets, and every statement uses "if not exists", so running it twice is harmless.
 * getReadableDatabase and getWritableDatabase wrap the helper's own getters with one retry, and
 * onUpgrade hands version changes to QCL_GlobalValueDatabase. Schema creation, opening and closing
 * all run under one static lock that every instance shares, and two static helpers pick a file
 * name and schema version from the package name.
 */
package com.lanmetro.common.library.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * As a SQLiteOpenHelper, the platform calls onCreate when the file has no schema version yet and
 * onUpgrade when the stored version is lower than the one passed to the constructor. It calls
 * onOpen after either of them. All three run inside the first getReadableDatabase or
 * getWritableDatabase call that opens the file.
 */
public class QCL_SQLiteDatabaseManager extends SQLiteOpenHelper {

	/**
	 * Prefix prepended to the log messages from the retry paths in the two getters.
	 */
	private static final String TAG = "QCL_SQLiteDatabaseManager - ";
	/**
	 * Database file names, one per app package; getDefaultDatabaseName picks among them. Changing
	 * a value makes that app open a new, empty file instead of its existing data.
	 */
	public final static String DATABASENAME_QMUSIC = "qmusic_db";
	public final static String DATABASENAME_QMANAGER = "qmanager_universal_db";
	public final static String DATABASENAME_QMANAGERHD = "qmanagerhd_db";
	public final static String DATABASENAME_QMANAGER_FUJITSU = "fujitsunasmanager_universal_db";
	public final static String DATABASENAME_QFILE_FUJITSU = "fujitsunasexplorer_universal_db";
	public final static String DATABASENAME_QMANAGER_GENERIC = "nassystemmanager_universal_db";
	public final static String DATABASENAME_QFILE_GENERIC = "nasfileexplorer_universal_db";
	public final static String DATABASENAME_QPHOTO = "qhoto_db";
	public final static String DATABASENAME_QPHOTOHD = "qhotohd_db";
	public final static String DATABASENAME_QVIDEO = "qvideo_db";
	public final static String DATABASENAME_QFILE = "qfile_universal_db";
	public final static String DATABASENAME_QFILEHD = "qfilehd_db";
	public final static String DATABASENAME_QMAIL = "qmail_db";
	public final static String DATABASENAME_QMEDIA = "qmedia_db";
	public final static String DATABASENAME_QMEDIA_TV = "qmedia_tv_db";
	public final static String DATABASENAME_QSYNC = "qsync_db";
	public final static String DATABASENAME_QGET = "QG_db";
	public final static String DATABASENAME_QNAP = "qnap_db";
	public final static String DATABASENAME_KOICAST = "koicast_db";
	public final static String DATABASENAME_QVR = "qvr_db";
	public final static String DATABASENAME_QULALA = "qulala_db";
	public final static String DATABASENAME_SYNCED_VIEW = "synced_view_db";
	/**
	 * Schema versions handed to SQLiteOpenHelper. Raising one makes the next open of an older file
	 * call onUpgrade with the old and new numbers. getDefaultDatabaseVersion returns
	 * DATABASEVERSION_QGET for the QGet file and DATABASEVERSION_QNAP for every other file.
	 */
	public final static int DATABASEVERSION_QNAP = 4;
	public final static int DATABASEVERSION_QMAIL = 4;
	public final static int DATABASEVERSION_QGET = 13;
	/**
	 * Kept for onUpgrade, which passes it on to QCL_GlobalValueDatabase.
	 */
	protected Context mContext = null;
	/**
	 * Read once in the constructor and never changed afterwards. onCreate and onOpen compare it
	 * case-insensitively to choose the extra tables, and a name that matches no branch gets
	 * serverlist only.
	 */
	private String mAppPackageName = "";
	/**
	 * Static, so one monitor is shared by every instance in the process, whichever file each
	 * instance opens. Java monitors are reentrant, so onCreate and onOpen can take the lock again
	 * while a getter that triggered them already holds it.
	 */
	protected static volatile Object mDatabaseLock = new Object();

	/**
	 * Stores the context and package name only. The file is not opened here but on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	public QCL_SQLiteDatabaseManager(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.mContext = context;
		mAppPackageName = QCL_HelperUtil.getVlinkAppPackageName(context);
	}

	/**
	 * Runs once, on a file with no schema yet, inside the helper's first open. Every app gets
	 * serverlist, and the package name adds at most one group of further tables. onOpen runs a
	 * near-identical set of statements right afterwards, and on a fresh file their if-not-exists
	 * clauses make that second pass do nothing.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		synchronized (mDatabaseLock) {
			// serverlist holds one row per saved server. unique_id is UNIQUE, so inserting a
			// second row with an existing unique_id fails unless the insert names a conflict
			// policy. Every column marked not null without a DEFAULT must be supplied in each
			// insert. Editing this text does not alter a table that already exists, and the same
			// text is repeated in onOpen, so both copies should stay alike.
			db.execSQL("CREATE TABLE if not exists serverlist (_id INTEGER primary key autoincrement, "
					+ "unique_id text not null UNIQUE, "
					+ "pair_id text, "
					+ "name text not null, "
					+ "hostip text not null, "
					+ "internetip text, "
					+ "localip text, "
					+ "mycloudnas text, "
					+ "ddns text, "
					+ "login_id text, "
					+ "login_password text, "
					+ "remember_password BOOLEAN not null,"
					+ "ssl_login BOOLEAN not null,"
					+ "port INTEGER not null,"
					+ "system_port INTEGER not null,"
					+ "system_ssl_port INTEGER not null,"
					+ "web_port INTEGER not null,"
					+ "web_ssl_port INTEGER not null,"
					+ "time_used DATETIME not null,"
					+ "webdav_port text, "
					+ "login_refresh text, "
					+ "song_cache_number text, "
					+ "photo_auto_upload_path text, "
					+ "nas_uid text, "
					+ "fw_version text, "
					+ "fw_number text, "
					+ "fw_build text, "
					+ "mac0 text, "
					+ "mac_list text, "

					+ "internal_http_port text, "
					+ "internal_https_port text, "
					+ "external_http_port text, "
					+ "external_https_port text, "
					+ "last_connect_address text, "
					+ "last_connect_port text, "
					+ "already_try_address_list text, "
					+ "connect_list text, "
					+ "last_connect_type text, "
					+ "remember_login_first_priority text, "
					+ "use_auto_port BOOLEAN not null,"
					+ "user_input_internal_port text, "
					+ "user_input_external_port text, "
					+ "user_input_port_mode INTEGER not null,"
					+ "model_name text, "
					+ "internal_model_name text, "
					+ "display_model_name text, "
					+ "is_qgenie BOOLEAN not null,"
					+ "is_guest_login BOOLEAN not null,"
					+ "login_first_priority text, "
					+ "unknown_domainip BOOLEAN not null, "
					+ "system_cmd_process_failed BOOLEAN not null, "
					+ "user_home BOOLEAN not null, "
					+ "qsync BOOLEAN not null, "
					+ "qsync_folder BOOLEAN not null, "
					+ "qsync_ver text, "
					+ "ssl_certificate_stored BOOLEAN not null, "
					+ "pair_status INTEGER not null, "
					+ "unpair_status INTEGER not null, "
					+ "need_to_update_pair_at_next_login BOOLEAN not null, "
					+ "qtoken text, "
					+ "group_uid text," 
					+ "tv_remote_devices BOOLEAN, "
					+ "is_openin_nas BOOLEAN not null, "
					+ "openin_upload_path text, "
					+ "has_ssl_login_pass BOOLEAN not null, "
					+ "NasUserUid text, "
					+ "is_newserver BOOLEAN not null, "
					+ "is_support_sleep_mode BOOLEAN not null, "
					+ "is_check_file_system_not_show_again BOOLEAN, "
					+ "is_monitorfolder_nas BOOLEAN not null, "
					+ "monitorfolder_upload_path text, "
					+ "monitorfolder_upload_displaypath text, "
					+ "photo_auto_upload_displaypath text, "
					+ "openin_upload_displaypath text, "
					+ "cloud_qid text, "
					+ "cloud_device_id text, "
					+ "cloud_device_type INTEGER not null, "
					+ "cloud_access_token text, "
					+ "cloud_refresh_token text, "
					+ "cloud_access_permission text DEFAULT '1', "
					+ "func_bit INTEGER DEFAULT 0, "
					+ "cuid text, "
					+ "recycle BOOLEAN, "
					+ "metadata BLOB, "
					+ "try_default_port BOOLEAN not null, "
					+ "is_qts_hero_server BOOLEAN not null, "
					+ "host_type INTEGER DEFAULT 0, "
					+ "oauth_access_token text, "
					+ "oauth_refresh_token text, "
					+ "oauth_token_type text, "
					+ "is_logged_out BOOLEAN not null, "
					+ "login_first_priority_address text, "
					+ "organization_id text, "
					+ "organization_name text " + ");");
			// Both package names in this test reach the same branch, just as
			// getDefaultDatabaseName maps both of them to one file name.
			if (mAppPackageName.equalsIgnoreCase("com.zendavel.qfile")|| mAppPackageName.equalsIgnoreCase("com.zendavel.qfilev3")) {
				// One row per chosen album. display_name and time_used are required, while the
				// bucket and album IDs may be null.
				db.execSQL("CREATE TABLE if not exists autouploadalbumtable (_id INTEGER primary key autoincrement, "
						+ "time_used DATETIME not null, "
						+ "display_name text not null, "
						+ "bucket_id text, "
						+ "album_id text);");

				// Created here only; onOpen's matching branch has no QsyncServer statement.
				db.execSQL("CREATE TABLE if not exists QsyncServer (_id INTEGER primary key autoincrement, "
						+ "QsyncServerID text not null, "
						+ "time_used DATETIME not null);");

				// Pairs a server's unique ID and a file name with two times, both stored as text:
				// one from the server and one from the local cache.
				db.execSQL("CREATE TABLE if not exists cachefilelist (_id INTEGER primary key autoincrement, "
						+ "server_uniqueid text not null, " + "file_name text not null, "
						+ "nas_file_time text not null, " + "cache_file_time text not null);");
			}else if (mAppPackageName.equalsIgnoreCase("com.zendavel.qmusic")) {
				// Stores track metadata per server_id. Every tag column is text, including Year
				// and Tracknumber, so SQL sorting compares strings; for example, Tracknumber "10"
				// sorts before "9".
				db.execSQL("CREATE TABLE if not exists fileinfolist (_id INTEGER primary key autoincrement, "
						+ "server_id text not null, "
						+ "FileName text not null, "
						+ "FileType text not null, "
						+ "Extension text not null, "
						+ "LinkID text, "
						+ "SongID text, "
						+ "ImagePath text, "
						+ "audio_playtime text, "
						+ "Title text, "
						+ "Artist text, "
						+ "Album text, "
						+ "Tracknumber text, "						
						+ "Genre text,"
						+ "Year text,"
						+ "favorite text,"
						+"time_used DATETIME not null);");
			}
			else if (mAppPackageName.equalsIgnoreCase("com.zendavel.qphoto")|| mAppPackageName.equalsIgnoreCase("com.zendavel.qphotohd")) {
				// One entry per name and path pair, and both values are required.
				db.execSQL("CREATE TABLE if not exists bgmList (_id INTEGER primary key autoincrement, "
						+ "Name text not null, "
						+ "Path text not null "
						+ ");");
			}
			else if (mAppPackageName.equalsIgnoreCase("com.zendavel.qsync")) {
				// MonitorServer repeats serverlist's earlier columns but has no UNIQUE on
				// unique_id. It also lacks fw_number, fw_build,
				// is_check_file_system_not_show_again and every column from cloud_qid onwards, so
				// a full serverlist row cannot be inserted here column for column.
				db.execSQL("CREATE TABLE if not exists MonitorServer (_id INTEGER primary key autoincrement, "
						+ "unique_id text not null, "
						+ "pair_id text, "
						+ "name text not null, "
						+ "hostip text not null, "
						+ "internetip text, "
						+ "localip text, "
						+ "mycloudnas text, "
						+ "ddns text, "
						+ "login_id text, "
						+ "login_password text, "
						+ "remember_password BOOLEAN not null,"
						+ "ssl_login BOOLEAN not null,"
						+ "port INTEGER not null,"
						+ "system_port INTEGER not null,"
						+ "system_ssl_port INTEGER not null,"
						+ "web_port INTEGER not null,"
						+ "web_ssl_port INTEGER not null,"
						+ "time_used DATETIME not null,"
						+ "webdav_port text, "
						+ "login_refresh text, "
						+ "song_cache_number text, "
						+ "photo_auto_upload_path text, "
						+ "nas_uid text, "
						+ "fw_version text, "
						+ "mac0 text, "
						+ "mac_list text, "

						+ "internal_http_port text, "
						+ "internal_https_port text, "
						+ "external_http_port text, "
						+ "external_https_port text, "
						+ "last_connect_address text, "
						+ "last_connect_port text, "
						+ "already_try_address_list text, "
						+ "connect_list text, "
						+ "last_connect_type text, "
						+ "remember_login_first_priority text, "
						+ "use_auto_port BOOLEAN not null,"
						+ "user_input_internal_port text, "
						+ "user_input_external_port text, "
						+ "user_input_port_mode INTEGER not null,"
						+ "model_name text, "
						+ "internal_model_name text, "
						+ "display_model_name text, "
						+ "is_qgenie BOOLEAN not null,"
						+ "is_guest_login BOOLEAN not null,"
						+ "login_first_priority text, "
						+ "unknown_domainip BOOLEAN not null, "
						+ "system_cmd_process_failed BOOLEAN not null, "
						+ "user_home BOOLEAN not null, "
						+ "qsync BOOLEAN not null, "
						+ "qsync_folder BOOLEAN not null, "
						+ "qsync_ver text, "
						+ "ssl_certificate_stored BOOLEAN not null, "
						+ "pair_status INTEGER not null, "
						+ "unpair_status INTEGER not null, "
						+ "need_to_update_pair_at_next_login BOOLEAN not null, "
						+ "qtoken text, "
						+ "group_uid text," 
						+ "tv_remote_devices BOOLEAN, "
						+ "is_openin_nas BOOLEAN not null, "
						+ "openin_upload_path text, "
						+ "has_ssl_login_pass BOOLEAN not null, "
						+ "NasUserUid text, "
						+ "is_newserver BOOLEAN not null, "
						+ "is_support_sleep_mode BOOLEAN not null, "
						+ "is_monitorfolder_nas BOOLEAN not null, "
						+ "monitorfolder_upload_path text, "
						+ "monitorfolder_upload_displaypath text, "
						+ "photo_auto_upload_displaypath text, "
						+ "openin_upload_displaypath text "
						+ ");");
				// The table statement runs before the view statement. Both texts belong to
				// QCL_ServerProfileListDatabase, so their schema is edited there, and onOpen
				// executes them again.
				db.execSQL(QCL_ServerProfileListDatabase.CREATE_TABLE_SQL);
				db.execSQL(QCL_ServerProfileListDatabase.CREATE_VIEW_SQL);
			}
		}
	}

	/**
	 * The helper calls this after every successful open, including the first one right after
	 * onCreate. Re-running the creation statements here means a file already at its current
	 * version still gets any table from this list that it lacks, while tables already present are
	 * left untouched.
	 */
	@Override
	public void onOpen(SQLiteDatabase db) { 
		synchronized (mDatabaseLock) {
			super.onOpen(db);
			// Same serverlist definition as in onCreate. It adds nothing to a file that already
			// has the table, including any column the stored table lacks.
			db.execSQL("CREATE TABLE if not exists serverlist (_id INTEGER primary key autoincrement, "
					+ "unique_id text not null UNIQUE, "
					+ "pair_id text, "
					+ "name text not null, "
					+ "hostip text not null, "
					+ "internetip text, "
					+ "localip text, "
					+ "mycloudnas text, "
					+ "ddns text, "
					+ "login_id text, "
					+ "login_password text, "
					+ "remember_password BOOLEAN not null,"
					+ "ssl_login BOOLEAN not null,"
					+ "port INTEGER not null,"
					+ "system_port INTEGER not null,"
					+ "system_ssl_port INTEGER not null,"
					+ "web_port INTEGER not null,"
					+ "web_ssl_port INTEGER not null,"
					+ "time_used DATETIME not null,"
					+ "webdav_port text, "
					+ "login_refresh text, "
					+ "song_cache_number text, "
					+ "photo_auto_upload_path text, "
					+ "nas_uid text, "
					+ "fw_version text, "
					+ "fw_number text, "
					+ "fw_build text, "
					+ "mac0 text, "
					+ "mac_list text, "
					+ "internal_http_port text, "
					+ "internal_https_port text, "
					+ "external_http_port text, "
					+ "external_https_port text, "
					+ "last_connect_address text, "
					+ "last_connect_port text, "
					+ "already_try_address_list text, "
					+ "connect_list text, "
					+ "last_connect_type text, "
					+ "remember_login_first_priority text, "
					+ "use_auto_port BOOLEAN not null,"
					+ "user_input_internal_port text, "
					+ "user_input_external_port text, "
					+ "user_input_port_mode INTEGER not null,"
					+ "model_name text, "
					+ "internal_model_name text, "
					+ "display_model_name text, "
					+ "is_qgenie BOOLEAN not null,"
					+ "is_guest_login BOOLEAN not null,"
					+ "login_first_priority text, "
					+ "unknown_domainip BOOLEAN not null, "
					+ "system_cmd_process_failed BOOLEAN not null, "
					+ "user_home BOOLEAN not null, "
					+ "qsync BOOLEAN not null, "
					+ "qsync_folder BOOLEAN not null, "
					+ "qsync_ver text, "
					+ "ssl_certificate_stored BOOLEAN not null, "
					+ "pair_status INTEGER not null, "
					+ "unpair_status INTEGER not null, "
					+ "need_to_update_pair_at_next_login BOOLEAN not null, "
					+ "qtoken text, "
					+ "group_uid text," 
					+ "tv_remote_devices BOOLEAN, "
					+ "is_openin_nas BOOLEAN not null, "
					+ "openin_upload_path text, "
					+ "has_ssl_login_pass BOOLEAN not null, "
					+ "NasUserUid text, "
					+ "is_newserver BOOLEAN not null, "
					+ "is_support_sleep_mode BOOLEAN not null, "
					+ "is_check_file_system_not_show_again BOOLEAN, "
					+ "is_monitorfolder_nas BOOLEAN not null, "
					+ "monitorfolder_upload_path text, "
					+ "monitorfolder_upload_displaypath text, "
					+ "photo_auto_upload_displaypath text, "
					+ "openin_upload_displaypath text, "
					+ "cloud_qid text, "
					+ "cloud_device_id text, "
					+ "cloud_device_type INTEGER not null, "
					+ "cloud_access_token text, "
					+ "cloud_refresh_token text, "
					+ "cloud_access_permission text DEFAULT '1', "
					+ "func_bit INTEGER DEFAULT 0, "
					+ "cuid text, "
					+ "recycle BOOLEAN, "
					+ "metadata BLOB, "
					+ "try_default_port BOOLEAN not null, "
					+ "is_qts_hero_server BOOLEAN not null, "
					+ "host_type INTEGER DEFAULT 0, "
					+ "oauth_access_token text, "
					+ "oauth_refresh_token text, "
					+ "oauth_token_type text, "
					+ "is_logged_out BOOLEAN not null, "
					+ "login_first_priority_address text, "
					+ "organization_id text, "
					+ "organization_name text " + ");");
			// This branch creates only autouploadalbumtable and cachefilelist, unlike the matching
			// branch in onCreate.
			if (mAppPackageName.equalsIgnoreCase("com.zendavel.qfile")|| mAppPackageName.equalsIgnoreCase("com.zendavel.qfilev3")) {
				db.execSQL("CREATE TABLE if not exists autouploadalbumtable (_id INTEGER primary key autoincrement, "
						+ "time_used DATETIME not null, "
						+ "display_name text not null, "
						+ "bucket_id text, " + "album_id text);");

				db.execSQL("CREATE TABLE if not exists cachefilelist (_id INTEGER primary key autoincrement, "
						+ "server_uniqueid text not null, " + "file_name text not null, "
						+ "nas_file_time text not null, " + "cache_file_time text not null);");
			}else if (mAppPackageName.equalsIgnoreCase("com.zendavel.qmusic")) {
				// Same fileinfolist definition as in onCreate, so its text columns compare as
				// strings here too.
				db.execSQL("CREATE TABLE if not exists fileinfolist (_id INTEGER primary key autoincrement, "
						+ "server_id text not null, "
						+ "FileName text not null, "
						+ "FileType text not null, "
						+ "Extension text not null, "
						+ "LinkID text, "
						+ "SongID text, "
						+ "ImagePath text, "
						+ "audio_playtime text, "
						+ "Title text, "
						+ "Artist text, "
						+ "Album text, "
						+ "Tracknumber text, "						
						+ "Genre text,"
						+ "Year text,"
						+ "favorite text,"
						+"time_used DATETIME not null);");
			}
			else if (mAppPackageName.equalsIgnoreCase("com.zendavel.qphoto")|| mAppPackageName.equalsIgnoreCase("com.zendavel.qphotohd")) {
				db.execSQL("CREATE TABLE if not exists bgmList (_id INTEGER primary key autoincrement, "
						+ "Name text not null, "
						+ "Path text not null "
						+ ");");
			}
			else if (mAppPackageName.equalsIgnoreCase("com.zendavel.qsync")) {
				// Same MonitorServer definition as in onCreate, with the same missing columns and
				// no UNIQUE key.
				db.execSQL("CREATE TABLE if not exists MonitorServer (_id INTEGER primary key autoincrement, "
						+ "unique_id text not null, "
						+ "pair_id text, "
						+ "name text not null, "
						+ "hostip text not null, "
						+ "internetip text, "
						+ "localip text, "
						+ "mycloudnas text, "
						+ "ddns text, "
						+ "login_id text, "
						+ "login_password text, "
						+ "remember_password BOOLEAN not null,"
						+ "ssl_login BOOLEAN not null,"
						+ "port INTEGER not null,"
						+ "system_port INTEGER not null,"
						+ "system_ssl_port INTEGER not null,"
						+ "web_port INTEGER not null,"
						+ "web_ssl_port INTEGER not null,"
						+ "time_used DATETIME not null,"
						+ "webdav_port text, "
						+ "login_refresh text, "
						+ "song_cache_number text, "
						+ "photo_auto_upload_path text, "
						+ "nas_uid text, "
						+ "fw_version text, "
						+ "mac0 text, "
						+ "mac_list text, "
						+ "internal_http_port text, "
						+ "internal_https_port text, "
						+ "external_http_port text, "
						+ "external_https_port text, "
						+ "last_connect_address text, "
						+ "last_connect_port text, "
						+ "already_try_address_list text, "
						+ "connect_list text, "
						+ "last_connect_type text, "
						+ "remember_login_first_priority text, "
						+ "use_auto_port BOOLEAN not null,"
						+ "user_input_internal_port text, "
						+ "user_input_external_port text, "
						+ "user_input_port_mode INTEGER not null,"
						+ "model_name text, "
						+ "internal_model_name text, "
						+ "display_model_name text, "
						+ "is_qgenie BOOLEAN not null,"
						+ "is_guest_login BOOLEAN not null,"
						+ "login_first_priority text, "
						+ "unknown_domainip BOOLEAN not null, "
						+ "system_cmd_process_failed BOOLEAN not null, "
						+ "user_home BOOLEAN not null, "
						+ "qsync BOOLEAN not null, "
						+ "qsync_folder BOOLEAN not null, "
						+ "qsync_ver text, "
						+ "ssl_certificate_stored BOOLEAN not null, "
						+ "pair_status INTEGER not null, "
						+ "unpair_status INTEGER not null, "
						+ "need_to_update_pair_at_next_login BOOLEAN not null, "
						+ "qtoken text, "
						+ "group_uid text,"
						+ "tv_remote_devices BOOLEAN, "
						+ "is_openin_nas BOOLEAN not null, "
						+ "openin_upload_path text, "
						+ "has_ssl_login_pass BOOLEAN not null, "
						+ "NasUserUid text, "
						+ "is_newserver BOOLEAN not null, "
						+ "is_support_sleep_mode BOOLEAN not null, "
						+ "is_monitorfolder_nas BOOLEAN not null, "
						+ "monitorfolder_upload_path text, "
						+ "monitorfolder_upload_displaypath text, "
						+ "photo_auto_upload_displaypath text, "
						+ "openin_upload_displaypath text "
						+ ");");
				// Executed on every open for this package, each time after the MonitorServer
				// statement.
				db.execSQL(QCL_ServerProfileListDatabase.CREATE_TABLE_SQL);
				db.execSQL(QCL_ServerProfileListDatabase.CREATE_VIEW_SQL);
			}
		}
	}

	/**
	 * Locks the instance and then the static lock, the same order both getters use. Because of
	 * this, close waits until any getter running on another thread has released both locks.
	 */
	@Override
	public synchronized void close() {
		synchronized (mDatabaseLock) {
				// Closes the database the helper has cached, so the next getter call opens the
				// file again.
				super.close();
		}

	}

	/**
	 * Reached from inside a getter when the stored version is lower than the constructor's
	 * version, so the static lock is already held. A request for a lower version goes to the
	 * helper's onDowngrade instead of coming here.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// For example, a file at version 3 opened with version 4 passes this test with oldVersion
		// 3 and newVersion 4.
		if (oldVersion < newVersion) {
			// A new QCL_GlobalValueDatabase is made for each upgrade. The same keyList is passed
			// to both calls, so whatever beforeUpgradeVersion puts in it is what
			// afterUpgradeVersion receives.
			QCL_GlobalValueDatabase g_database = new QCL_GlobalValueDatabase();
			ArrayList<HashMap<String, Object>> keyList = new ArrayList<HashMap<String, Object>>();
			boolean isContinueUpdate = g_database.beforeUpgradeVersion(db,
					mContext, keyList, oldVersion, newVersion);
			// afterUpgradeVersion is skipped when beforeUpgradeVersion returns false. The helper
			// still records newVersion once onUpgrade returns without throwing, so the upgrade
			// does not run again on the next open.
			if (isContinueUpdate) {
				g_database.afterUpgradeVersion(db, mContext, keyList,
						oldVersion, newVersion);
			}
		}
	}
	/**
	 * Tries the helper's getReadableDatabase at most twice. The first failure is logged, and if
	 * its message contains the text DatabaseObjectNotClosedException the helper is closed before
	 * the second try. Returns null when both tries fail, so every caller has to check the result
	 * before using it.
	 */
	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		synchronized (mDatabaseLock) {
	    	// Stays null unless one of the two attempts succeeds.
	    	SQLiteDatabase sqLiteDatabase = null;
			try {
				// Like any first open through the helper, this call can run onCreate or onUpgrade
				// and then onOpen while both locks are held.
				sqLiteDatabase = super.getReadableDatabase();
			} catch (Exception e) {
		        // try once again
				DebugLog.log(e);
				String error = e.getMessage();
				DebugLog.log(TAG + "Exception handle - getReadableDatabase again");
				try {
					// The test is on the message text, not the exception type. A message without
					// that text skips the close and goes straight to the second try.
					if (error.contains("DatabaseObjectNotClosedException")) {
						// Uses the base close, which drops the helper's cached database so the
						// retry starts from a fresh open.
						super.close();						
					}
					// Second and last attempt; a failure here is only logged, and the result stays
					// null.
					sqLiteDatabase = super.getReadableDatabase();
				} catch (Exception e1) {
					DebugLog.log(e1);
				}
				
			}
			return sqLiteDatabase;
		}
	}

	/**
	 * Same two-try pattern as getReadableDatabase, applied to the writable handle, and it returns
	 * null in the same case. The first successful call on a new or outdated file runs the schema
	 * callbacks under both locks.
	 */
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		synchronized (mDatabaseLock) {
	    	SQLiteDatabase sqLiteDatabase =  null;
			try {
				sqLiteDatabase = super.getWritableDatabase();
			} catch (Exception e) {
		        // try once again
				DebugLog.log(e);
				String error = e.getMessage();
				DebugLog.log(TAG + "Exception handle - getWritableDatabase again");
				try {
					// Same message-text check as in the readable getter; only a matching message
					// closes the helper before the retry.
					if (error.contains("DatabaseObjectNotClosedException")) {
						super.close();						
					}
					// Second and last attempt, after which the method gives up and returns
					// whatever was obtained.
					sqLiteDatabase = super.getWritableDatabase();
				} catch (Exception e1) {
					DebugLog.log(e1);
				}
				
			}	
			// Null when both tries failed.
			return sqLiteDatabase;
		}
	}
	/**
	 * Maps the package name to the database file name. Unlisted packages throw a RuntimeException
	 * instead of falling back, so a new app must be added here before it opens a database.
	 * com.zendavel.qfile and com.zendavel.qfilev3 share one file.
	 */
	public static String getDefaultDatabaseName(Context context) {
		// Each branch reads the package name again and compares it ignoring case, so two package
		// names that differ only in letter case map to the same file.
		String databaseName = "";
		if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qmusic")) {
			databaseName = QCL_SQLiteDatabaseManager.DATABASENAME_QMUSIC;
		} else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qphoto")) {
			databaseName = QCL_SQLiteDatabaseManager.DATABASENAME_QPHOTO;
		} else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qvideo")) {
			databaseName = QCL_SQLiteDatabaseManager.DATABASENAME_QVIDEO;
		} else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qphotohd")) {
			databaseName = QCL_SQLiteDatabaseManager.DATABASENAME_QPHOTOHD;
		} else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qmanager")) {
			databaseName = QCL_SQLiteDatabaseManager.DATABASENAME_QMANAGER;
		} else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.fujitsu.fujitsumanager")) {
			databaseName = QCL_SQLiteDatabaseManager.DATABASENAME_QMANAGER_FUJITSU;
		} else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.mynasapp.genericqmanager")) {
			databaseName = QCL_SQLiteDatabaseManager.DATABASENAME_QMANAGER_GENERIC;
		} else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qmanagerhd")) {
			databaseName = QCL_SQLiteDatabaseManager.DATABASENAME_QMANAGERHD;
		} else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qsync")) {
			databaseName = QCL_SQLiteDatabaseManager.DATABASENAME_QSYNC;
		} else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qfile")|| 
						QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qfilev3")) {
			databaseName = QCL_SQLiteDatabaseManager.DATABASENAME_QFILE;
		} else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.fujitsu.nasexplorer")) {
			databaseName = QCL_SQLiteDatabaseManager.DATABASENAME_QFILE_FUJITSU;
		} else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.mynasapp.genericqfile")) {
			databaseName = QCL_SQLiteDatabaseManager.DATABASENAME_QFILE_GENERIC;
		} else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qmail")) {
			databaseName = QCL_SQLiteDatabaseManager.DATABASENAME_QMAIL;
		} else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qmedia")) {
			databaseName = QCL_SQLiteDatabaseManager.DATABASENAME_QMEDIA;
		} else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qmediatv")) {
			databaseName = QCL_SQLiteDatabaseManager.DATABASENAME_QMEDIA_TV;
		} else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.com.qgetpro")) {
			// The only branch whose file name makes getDefaultDatabaseVersion return
			// DATABASEVERSION_QGET instead of DATABASEVERSION_QNAP.
			databaseName = QCL_SQLiteDatabaseManager.DATABASENAME_QGET;
		} else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qvrproclient")) {
			databaseName = QCL_SQLiteDatabaseManager.DATABASENAME_QVR;
		} else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qulala")) {
			databaseName = QCL_SQLiteDatabaseManager.DATABASENAME_QULALA;
		} else if (QCL_HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.koicast")) {
			databaseName = QCL_SQLiteDatabaseManager.DATABASENAME_KOICAST;
        } else {
			// Reached for any package name not listed above. The exception is unchecked, so it
			// propagates to the caller, and getDefaultDatabaseVersion throws it too.
			throw new RuntimeException("You should assign default database name for your current package name !!");
		}
		return databaseName;
	}

	/**
	 * Only the QGet database uses its own version. For example, package com.zendavel.com.qgetpro maps
	 * to "QG_db" and returns 13, while com.zendavel.qmusic maps to "qmusic_db" and returns
	 * DATABASEVERSION_QNAP, 4.
	 */
	public static int getDefaultDatabaseVersion(Context context) {
		// The starting 4 is always replaced by one of the two branches below.
		int version = 4;
		// Goes through getDefaultDatabaseName, so an unlisted package throws here before any
		// version is chosen. The names are compared ignoring case.
		if (QCL_SQLiteDatabaseManager.getDefaultDatabaseName(context).equalsIgnoreCase(QCL_SQLiteDatabaseManager.DATABASENAME_QGET)) {
			version = QCL_SQLiteDatabaseManager.DATABASEVERSION_QGET;
		} else {
			version = QCL_SQLiteDatabaseManager.DATABASEVERSION_QNAP;
		}
		return version;
	}

}
