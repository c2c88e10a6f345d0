/*
 * Converts QCL_Server objects to rows of the serverlist table and back: toContentValues builds the
 * full row for insert, and fromCursor rebuilds a server for query. Each public method takes both
 * the object's monitor and mDatabaseLock, opens the database, runs one statement and closes the
 * database in finally, so no handle or cursor outlives a call. time_used is written on insert and
 * on every update, and getLastLoginServerUniqueId orders by it as text.
 */
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lanmetro.common.library.database.util.QCL_DatabaseUtil;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The serverlist table of the app's database: one row per saved NAS, keyed by unique_id. The
 * password is stored encoded (QCL_DatabaseUtil, version 1). time_used holds the last time the
 * server was used, in QCL_Server.MODIFIED_TIME_FORMAT, so the newest is the largest string.
 */
public class QCL_ServerListDatabaseManager extends QCL_SQLiteDatabaseManager {

    private static final String TAG = "QCL_ServerListDatabaseManager - ";
    public static final String TABLENAME = "serverlist";
    public static final String COLUMNNAME_UNIQUE_ID = "unique_id";
    public static final String COLUMNNAME_TIME_USED = "time_used";

    public QCL_ServerListDatabaseManager(Context context) {
        // The database name and version come from the base class for this context, not from the
        // caller.
        super(context, getDefaultDatabaseName(context), null, getDefaultDatabaseVersion(context));
    }

    /** Saves the server; a row with the same unique id is replaced. Returns the row id, or -1. */
    public synchronized long insert(QCL_Server server) {
        // mDatabaseLock is the lock QCL_QidInfoDatabaseManager.onOpen also takes, so this work
        // does not interleave with that table's creation on open.
        synchronized (mDatabaseLock) {
            SQLiteDatabase db = getWritableDatabase();
            if (db == null) {
                return -1;
            }
            try {
                // With REPLACE, SQLite deletes the conflicting row and inserts a new one, so the
                // row id returned can differ from the _id the server had, and any column not set
                // by toContentValues takes its default.
                return db.insertWithOnConflict(TABLENAME, null, toContentValues(server), SQLiteDatabase.CONFLICT_REPLACE);
            } catch (Exception e) {
                DebugLog.log(TAG + "insert: " + e.getMessage());
                // A failing insert throws SQLException here, which is logged and turned into -1.
                return -1;
            } finally {
                close();
            }
        }
    }

    /** The saved server with this unique id, or null. */
    public synchronized QCL_Server query(String uniqueId) {
        synchronized (mDatabaseLock) {
            SQLiteDatabase db = getReadableDatabase();
            if (db == null) {
                return null;
            }
            Cursor cursor = null;
            try {
                cursor = db.query(TABLENAME, null, COLUMNNAME_UNIQUE_ID + "=?", new String[]{uniqueId}, null, null, null);
                // fromCursor runs while evaluating the return value, before the finally block
                // closes the cursor and the database.
                return cursor.moveToFirst() ? fromCursor(cursor) : null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                close();
            }
        }
    }

    /**
     * Changes the row of this unique id with the given values and stamps its time_used with now,
     * so an empty ContentValues just marks the server as the last one used. Returns the rows
     * changed.
     */
    public synchronized int update(ContentValues values, String uniqueId) {
        synchronized (mDatabaseLock) {
            SQLiteDatabase db = getWritableDatabase();
            if (db == null) {
                return 0;
            }
            try {
                // Copies the caller's values, so their ContentValues is not changed; a time_used
                // among them is overwritten with now.
                ContentValues stamped = new ContentValues(values);
                // Locale.US keeps the digits ASCII whatever the device language, which the text
                // ordering of time_used depends on.
                stamped.put(COLUMNNAME_TIME_USED, new SimpleDateFormat(QCL_Server.MODIFIED_TIME_FORMAT, Locale.US).format(new Date()));
                // An unknown unique id changes no row and returns 0; nothing is inserted.
                return db.update(TABLENAME, stamped, COLUMNNAME_UNIQUE_ID + "=?", new String[]{uniqueId});
            } finally {
                close();
            }
        }
    }

    /** The unique id of the server used last (largest time_used), or "" with no server. */
    public synchronized String getLastLoginServerUniqueId() {
        synchronized (mDatabaseLock) {
            SQLiteDatabase db = getReadableDatabase();
            if (db == null) {
                return "";
            }
            Cursor cursor = null;
            try {
                // ORDER BY time_used DESC LIMIT 1 compares the stored text, so the newest time
                // wins only while every row uses the same format; an empty time_used sorts lowest.
                cursor = db.query(TABLENAME, new String[]{COLUMNNAME_UNIQUE_ID}, null, null, null, null,
                        COLUMNNAME_TIME_USED + " DESC", "1");
                return cursor.moveToFirst() ? cursor.getString(0) : "";
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                close();
            }
        }
    }

    /**
     * Returns the rows removed: 0 for an unknown id or when the database cannot be opened.
     */
    public synchronized int delete(String uniqueId) {
        synchronized (mDatabaseLock) {
            SQLiteDatabase db = getWritableDatabase();
            if (db == null) {
                return 0;
            }
            try {
                return db.delete(TABLENAME, COLUMNNAME_UNIQUE_ID + "=?", new String[]{uniqueId});
            } finally {
                close();
            }
        }
    }

    /**
     * Empties the table and returns how many rows were removed.
     */
    public synchronized int deleteAll() {
        synchronized (mDatabaseLock) {
            SQLiteDatabase db = getWritableDatabase();
            if (db == null) {
                return 0;
            }
            try {
                return db.delete(TABLENAME, null, null);
            } finally {
                close();
            }
        }
    }

    /** The row of a server. Not-null columns that QCL_Server does not hold get 0. */
    private static ContentValues toContentValues(QCL_Server server) {
        ContentValues cv = new ContentValues();
        // text turns null into "", so a server with unset fields still fits columns that refuse
        // NULL.
        cv.put(COLUMNNAME_UNIQUE_ID, text(server.getUniqueID()));
        cv.put("name", text(server.getName()));
        cv.put("hostip", text(server.getHost()));
        cv.put("internetip", text(server.getExternalIP()));
        // The local addresses are the map's keys joined by commas, e.g. keys a and b give "a,b" in
        // the map's iteration order; fromCursor splits them back with each address as both key and
        // value.
        cv.put("localip", TextUtils.join(",", server.getLocalIP().keySet()));
        cv.put("mycloudnas", text(server.getMycloudnas()));
        cv.put("ddns", text(server.getDDNS()));
        cv.put("login_id", text(server.getUsername()));
        // The encoding version must match the 1 that fromCursor passes to passwordDecode, or saved
        // passwords are not read back.
        cv.put("login_password", QCL_DatabaseUtil.passwordEncode(server.getPassword(), 1));
        // Only the exact string "1" counts as remembered; booleans are stored as 1 or 0, which num
        // later reads.
        cv.put("remember_password", "1".equals(server.getDoRememberPassword()));
        cv.put("ssl_login", server.isSSL());
        cv.put("port", text(server.getPort()));
        cv.put("system_port", text(server.getSystemPort()));
        cv.put("system_ssl_port", text(server.getSystemSSLPort()));
        // The web ports are always written as 0 and fromCursor does not read them back.
        cv.put("web_port", 0);
        cv.put("web_ssl_port", 0);
        // A server without a modified time is stamped with now, so a newly saved server becomes
        // the last one used.
        cv.put(COLUMNNAME_TIME_USED, TextUtils.isEmpty(server.getModifiedTime())
                ? new SimpleDateFormat(QCL_Server.MODIFIED_TIME_FORMAT, Locale.US).format(new Date()) : server.getModifiedTime());
        cv.put("webdav_port", text(server.getWebDavPort()));
        cv.put("login_refresh", text(server.getLoginRefresh()));
        cv.put("photo_auto_upload_displaypath", text(server.getDisplayPhotoAutoUploadPath()));
        cv.put("nas_uid", text(server.getNASUid()));
        cv.put("fw_version", text(server.getFWversion()));
        cv.put("mac0", text(server.getMAC0()));
        // Integer ports are stored as decimal strings and parsed back by num, so 8080 is written
        // as "8080" and read as 8080.
        cv.put("internal_http_port", Integer.toString(server.getInternalHttpPort()));
        cv.put("internal_https_port", Integer.toString(server.getInternalHttpsPort()));
        cv.put("external_http_port", Integer.toString(server.getExternalHttpPort()));
        cv.put("external_https_port", Integer.toString(server.getExternalHttpsPort()));
        cv.put("last_connect_address", text(server.getLastConnectAddr()));
        cv.put("last_connect_port", text(server.getLastConnectPort()));
        cv.put("last_connect_type", Integer.toString(server.getLastConnectType()));
        cv.put("use_auto_port", server.isUseAutoPort());
        cv.put("user_input_internal_port", text(server.getUserInputInternalPort()));
        cv.put("user_input_external_port", text(server.getUserInputExternalPort()));
        cv.put("user_input_port_mode", server.getHostUseInputPortMode());
        cv.put("model_name", text(server.getModelName()));
        cv.put("internal_model_name", text(server.getInternalModelName()));
        cv.put("display_model_name", text(server.getDisplayModelName()));
        cv.put("is_qgenie", server.isQGenie());
        cv.put("is_guest_login", server.isGuestLogin());
        cv.put("unknown_domainip", server.isUnknownDomainIP());
        cv.put("qsync_ver", text(server.getQsyncVersion()));
        cv.put("ssl_certificate_stored", server.isSslCertificatePass());
        cv.put("qtoken", text(server.getQtoken()));
        cv.put("tv_remote_devices", server.isTVRemoteByAuto());
        cv.put("openin_upload_path", text(server.getOpeninUploadPath()));
        cv.put("has_ssl_login_pass", server.isHasSSLLoginPass());
        cv.put("NasUserUid", text(server.getNasUserId()));
        cv.put("cloud_qid", text(server.getQid()));
        cv.put("cloud_device_id", text(server.getDeviceId()));
        cv.put("cloud_device_type", server.getCloudDeviceBelongType());
        cv.put("func_bit", server.getFunctionBit());
        cv.put("cuid", text(server.getCuid()));
        cv.put("organization_name", text(server.getOrganizationName()));
        // These columns get 0 on every insert, and because REPLACE writes a whole new row, values
        // they held for the same unique id are reset to 0.
        for (String column : new String[]{"system_cmd_process_failed", "user_home", "qsync", "qsync_folder",
                "pair_status", "unpair_status", "need_to_update_pair_at_next_login", "is_openin_nas", "is_newserver",
                "is_support_sleep_mode", "is_monitorfolder_nas", "try_default_port", "is_qts_hero_server", "is_logged_out"}) {
            cv.put(column, 0);
        }
        return cv;
    }

    private static QCL_Server fromCursor(Cursor c) {
        QCL_Server server = new QCL_Server();
        // _id is exposed as a string on the server.
        server.setID(Long.toString(c.getLong(c.getColumnIndexOrThrow("_id"))));
        server.setUniqueID(str(c, COLUMNNAME_UNIQUE_ID));
        server.setName(str(c, "name"));
        server.setHost(str(c, "hostip"));
        server.setExternalIP(str(c, "internetip"));
        HashMap<String, String> localIP = new HashMap<String, String>();
        // TextUtils.split returns an empty array for "", so a server without local addresses gets
        // an empty map rather than one empty key.
        for (String ip : TextUtils.split(str(c, "localip"), ",")) {
            localIP.put(ip, ip);
        }
        server.setLocalIP(localIP);
        server.setMycloudnas(str(c, "mycloudnas"));
        server.setDDNS(str(c, "ddns"));
        server.setUsername(str(c, "login_id"));
        server.setPassword(QCL_DatabaseUtil.passwordDecode(str(c, "login_password"), 1));
        server.setRememberPassword(num(c, "remember_password") == 1 ? "1" : "0");
        server.setSSL(num(c, "ssl_login") == 1 ? "1" : "0");
        server.setPort(str(c, "port"));
        server.setSystemPort(str(c, "system_port"));
        server.setSystemSSLPort(str(c, "system_ssl_port"));
        server.setModifiedTime(str(c, COLUMNNAME_TIME_USED));
        server.setWebDavPort(str(c, "webdav_port"));
        server.setLoginRefresh(str(c, "login_refresh"));
        server.setDisplayPhotoAutoUploadPath(str(c, "photo_auto_upload_displaypath"));
        server.setNASUid(str(c, "nas_uid"));
        server.setFWversoin(str(c, "fw_version"));
        server.setMAC0(str(c, "mac0"));
        server.setInternalHttpPort((int) num(c, "internal_http_port"));
        server.setInternalHttpsPort((int) num(c, "internal_https_port"));
        server.setExternalHttpPort((int) num(c, "external_http_port"));
        server.setExternalHttpsPort((int) num(c, "external_https_port"));
        server.setLastConnectAddr(str(c, "last_connect_address"));
        server.setLastConnectPort(str(c, "last_connect_port"));
        // A stored NULL is kept apart from 0 by returning -1, which num alone would read as 0.
        server.setLastConnectType(c.isNull(c.getColumnIndexOrThrow("last_connect_type")) ? -1 : (int) num(c, "last_connect_type"));
        server.setUseAutoPort(num(c, "use_auto_port") == 1);
        server.setUserInputInternalPort(str(c, "user_input_internal_port"));
        server.setUserInputExternalPort(str(c, "user_input_external_port"));
        server.setHostUseInputPortMode((int) num(c, "user_input_port_mode"));
        server.setModelName(str(c, "model_name"));
        server.setInternalModelName(str(c, "internal_model_name"));
        server.setDisplayModelName(str(c, "display_model_name"));
        server.setIsQGenie(num(c, "is_qgenie") == 1);
        server.setIsGuestLogin(num(c, "is_guest_login") == 1);
        server.setUnknownDomainIP(num(c, "unknown_domainip") == 1);
        server.setQsyncVersion(str(c, "qsync_ver"));
        server.setSslCertificatePass(num(c, "ssl_certificate_stored") == 1);
        server.setQtoken(str(c, "qtoken"));
        server.setTVRemoteByAuto(num(c, "tv_remote_devices") == 1);
        server.setOpeninUploadPath(str(c, "openin_upload_path"));
        server.setHasSSLLoginPass(num(c, "has_ssl_login_pass") == 1);
        server.setNasUserId(str(c, "NasUserUid"));
        server.setQid(str(c, "cloud_qid"));
        server.setDeviceId(str(c, "cloud_device_id"));
        server.setCloudDeviceBelongType((int) num(c, "cloud_device_type"));
        server.setFunctionBit(num(c, "func_bit"));
        server.setCuid(str(c, "cuid"));
        server.setOrganizationName(str(c, "organization_name"));
        return server;
    }

    private static String text(String value) {
        return value != null ? value : "";
    }

    private static String str(Cursor c, String column) {
        // Returns "" for a NULL cell, so no setter below receives null from this helper.
        String value = c.getString(c.getColumnIndexOrThrow(column));
        return value != null ? value : "";
    }

    /** The column as a number; 0 when it is null or not a number. */
    private static long num(Cursor c, String column) {
        // Trims first, so " 12" gives 12; "", "abc" or "1.5" fail to parse and give 0, and a REAL
        // cell read as text such as "1.0" also gives 0.
        try {
            return Long.parseLong(str(c, column).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
