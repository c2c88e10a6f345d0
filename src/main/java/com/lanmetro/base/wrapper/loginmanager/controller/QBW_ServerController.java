package com.lanmetro.base.wrapper.loginmanager.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lanmetro.common.library.database.QCL_ServerListDatabaseManager;
import com.lanmetro.common.library.database.util.QCL_DatabaseUtil;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The saved NAS list (serverlist table) and the folder sync copies of servers (MonitorServer
 * table). The list is ordered by last use, newest first: updateServer marks the server as just
 * used, updateServerNoChangeOrderToDB keeps its place. A monitor server is a copy of the server
 * taken when folder sync starts, so folder sync keeps working with it whatever happens to the
 * list entry.
 */
public class QBW_ServerController {
    private static final String TAG = "QBW_ServerController - ";
    private static final String MONITOR_TABLE = "MonitorServer";
    /** Ordinal of FOLDER_SYNC in the app's sync types (NOT_SYNC, FOLDER_SYNC, OFFLINE_BROWSE...). */
    private static final int SYNC_TYPE_FOLDER_SYNC = 1;

    private static volatile boolean sIniting = false;

    private final Context mContext;

    public QBW_ServerController(Context context) {
        mContext = context;
    }

    /**
     * Opens the database once, so a pending create or upgrade of the server tables runs now
     * rather than inside the first screen's query. isIniting is true meanwhile.
     */
    public void init() {
        sIniting = true;
        try {
            ServerTable table = new ServerTable(mContext);
            table.getWritableDatabase();
            table.close();
        } catch (Exception e) {
            DebugLog.log(TAG + "init: " + e.getMessage());
        } finally {
            sIniting = false;
        }
    }

    public boolean isIniting() {
        return sIniting;
    }

    /** The saved server with this unique id, or null. */
    public QCL_Server getServer(String uniqueId) {
        if (TextUtils.isEmpty(uniqueId)) {
            return null;
        }
        return new ServerTable(mContext).query(uniqueId);
    }

    /** Every saved server, last used first. */
    public ArrayList<QCL_Server> getServerList() {
        return queryServers(null, null);
    }

    /** The saved servers bound to this cloud account (QID), last used first. */
    public ArrayList<QCL_Server> getServerList(String qid) {
        return queryServers("cloud_qid=?", new String[]{qid != null ? qid : ""});
    }

    public int getSeverListCount() {
        return new ServerTable(mContext).count(QCL_ServerListDatabaseManager.TABLENAME, null, null);
    }

    /** How many saved servers are entries of the same NAS user (NAS uid and NAS user uid). */
    public int getServerListDataCount(String nasUid, String nasUserUid) {
        return new ServerTable(mContext).count(QCL_ServerListDatabaseManager.TABLENAME, "nas_uid=? AND NasUserUid=?",
                new String[]{nasUid != null ? nasUid : "", nasUserUid != null ? nasUserUid : ""});
    }

    /** The server chosen for auto upload (qsync flag), not a QGenie; null when none is. */
    public QCL_Server getQsyncServer() {
        return firstServer("qsync=? AND is_qgenie=?", new String[]{"1", "0"});
    }

    /** The QGenie chosen for auto upload; null when none is. */
    public QCL_Server getQGenieAutoUploadServer() {
        return firstServer("qsync=? AND is_qgenie=?", new String[]{"1", "1"});
    }

    /** The server chosen for uploads shared from other apps; null when none is. */
    public QCL_Server getOpenInUploadServer() {
        return firstServer("is_openin_nas=?", new String[]{"1"});
    }

    /** Saves a new server, keeping its modified time (now when it has none). */
    public boolean newServer(QCL_Server server) {
        return server != null && new ServerTable(mContext).insert(server) >= 0;
    }

    /**
     * Saves server in place of the entry uniqueId (a new entry when there is none) and marks it as
     * the server used last, which moves it to the top of the list. The server may carry another
     * unique id than the entry it replaces.
     */
    public boolean updateServer(String uniqueId, QCL_Server server) {
        if (server == null) {
            return false;
        }
        QCL_Server row = new QCL_Server(server);
        row.updateModifiedTime();
        return replace(uniqueId, row);
    }

    /** Like updateServer, but the entry keeps its last-used time and so its place in the list. */
    public boolean updateServerNoChangeOrderToDB(String uniqueId, QCL_Server server) {
        if (server == null) {
            return false;
        }
        QCL_Server row = new QCL_Server(server);
        QCL_Server stored = getServer(uniqueId);
        if (stored != null) {
            row.setModifiedTime(stored.getModifiedTime());
        }
        return replace(uniqueId, row);
    }

    public boolean deleteServer(String uniqueId) {
        return !TextUtils.isEmpty(uniqueId) && new ServerTable(mContext).delete(uniqueId) > 0;
    }

    /**
     * The server a sync job works with: for folder sync its monitor copy (null when folder sync
     * never started with it), for other sync types the saved server.
     */
    public QCL_Server getMonitorServer(String uniqueId, int syncType) {
        if (syncType != SYNC_TYPE_FOLDER_SYNC) {
            return getServer(uniqueId);
        }
        if (TextUtils.isEmpty(uniqueId)) {
            return null;
        }
        return new ServerTable(mContext).queryMonitor(uniqueId);
    }

    /** Keeps a copy of server for folder sync, replacing an earlier copy of the same server. */
    public boolean newMonitorServer(QCL_Server server) {
        return server != null && new ServerTable(mContext).replaceMonitor(server);
    }

    public boolean deleteMonitorServer(String uniqueId) {
        return !TextUtils.isEmpty(uniqueId) && new ServerTable(mContext).deleteMonitor(uniqueId) > 0;
    }

    private boolean replace(String uniqueId, QCL_Server row) {
        ServerTable table = new ServerTable(mContext);
        if (!TextUtils.isEmpty(uniqueId) && !uniqueId.equals(row.getUniqueID())) {
            table.delete(uniqueId);
        }
        return table.insert(row) >= 0;
    }

    private QCL_Server firstServer(String selection, String[] selectionArgs) {
        ArrayList<QCL_Server> list = queryServers(selection, selectionArgs);
        return list.isEmpty() ? null : list.get(0);
    }

    private ArrayList<QCL_Server> queryServers(String selection, String[] selectionArgs) {
        ServerTable table = new ServerTable(mContext);
        ArrayList<QCL_Server> servers = new ArrayList<QCL_Server>();
        for (String uniqueId : table.uniqueIds(selection, selectionArgs)) {
            QCL_Server server = table.query(uniqueId);
            if (server != null) {
                servers.add(server);
            }
        }
        return servers;
    }

    /**
     * The server tables, reached through the list manager's database. Its own queries serve the
     * list; the selections and the MonitorServer copy are done here.
     */
    private static class ServerTable extends QCL_ServerListDatabaseManager {

        ServerTable(Context context) {
            super(context);
        }

        /** Unique ids of the serverlist rows matching the selection, last used first. */
        synchronized ArrayList<String> uniqueIds(String selection, String[] selectionArgs) {
            ArrayList<String> ids = new ArrayList<String>();
            synchronized (mDatabaseLock) {
                SQLiteDatabase db = getReadableDatabase();
                if (db == null) {
                    return ids;
                }
                Cursor cursor = null;
                try {
                    cursor = db.query(TABLENAME, new String[]{COLUMNNAME_UNIQUE_ID}, selection, selectionArgs, null, null,
                            COLUMNNAME_TIME_USED + " DESC");
                    while (cursor.moveToNext()) {
                        ids.add(cursor.getString(0));
                    }
                } catch (Exception e) {
                    DebugLog.log(TAG + "uniqueIds: " + e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    close();
                }
            }
            return ids;
        }

        synchronized int count(String tableName, String selection, String[] selectionArgs) {
            synchronized (mDatabaseLock) {
                SQLiteDatabase db = getReadableDatabase();
                if (db == null) {
                    return 0;
                }
                Cursor cursor = null;
                try {
                    cursor = db.query(tableName, new String[]{"COUNT(*)"}, selection, selectionArgs, null, null, null);
                    return cursor.moveToFirst() ? cursor.getInt(0) : 0;
                } catch (Exception e) {
                    DebugLog.log(TAG + "count: " + e.getMessage());
                    return 0;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    close();
                }
            }
        }

        synchronized QCL_Server queryMonitor(String uniqueId) {
            synchronized (mDatabaseLock) {
                SQLiteDatabase db = getReadableDatabase();
                if (db == null) {
                    return null;
                }
                Cursor cursor = null;
                try {
                    cursor = db.query(MONITOR_TABLE, null, COLUMNNAME_UNIQUE_ID + "=?", new String[]{uniqueId}, null, null,
                            "_id DESC", "1");
                    return cursor.moveToFirst() ? monitorFromCursor(cursor) : null;
                } catch (Exception e) {
                    // The table exists only for the package it was made for.
                    DebugLog.log(TAG + "queryMonitor: " + e.getMessage());
                    return null;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    close();
                }
            }
        }

        synchronized boolean replaceMonitor(QCL_Server server) {
            synchronized (mDatabaseLock) {
                SQLiteDatabase db = getWritableDatabase();
                if (db == null) {
                    return false;
                }
                try {
                    db.beginTransaction();
                    try {
                        db.delete(MONITOR_TABLE, COLUMNNAME_UNIQUE_ID + "=?", new String[]{server.getUniqueID()});
                        boolean inserted = db.insert(MONITOR_TABLE, null, monitorValues(server)) >= 0;
                        if (inserted) {
                            db.setTransactionSuccessful();
                        }
                        return inserted;
                    } finally {
                        db.endTransaction();
                    }
                } catch (Exception e) {
                    DebugLog.log(TAG + "replaceMonitor: " + e.getMessage());
                    return false;
                } finally {
                    close();
                }
            }
        }

        synchronized int deleteMonitor(String uniqueId) {
            synchronized (mDatabaseLock) {
                SQLiteDatabase db = getWritableDatabase();
                if (db == null) {
                    return 0;
                }
                try {
                    return db.delete(MONITOR_TABLE, COLUMNNAME_UNIQUE_ID + "=?", new String[]{uniqueId});
                } catch (Exception e) {
                    DebugLog.log(TAG + "deleteMonitor: " + e.getMessage());
                    return 0;
                } finally {
                    close();
                }
            }
        }

        /** The MonitorServer row of a server; its columns are those of serverlist it shares. */
        private static ContentValues monitorValues(QCL_Server server) {
            ContentValues cv = new ContentValues();
            cv.put(COLUMNNAME_UNIQUE_ID, text(server.getUniqueID()));
            cv.put("name", text(server.getName()));
            cv.put("hostip", text(server.getHost()));
            cv.put("internetip", text(server.getExternalIP()));
            cv.put("localip", TextUtils.join(",", server.getLocalIP().keySet()));
            cv.put("mycloudnas", text(server.getMycloudnas()));
            cv.put("ddns", text(server.getDDNS()));
            cv.put("login_id", text(server.getUsername()));
            cv.put("login_password", QCL_DatabaseUtil.passwordEncode(server.getPassword(), 1));
            cv.put("remember_password", "1".equals(server.getDoRememberPassword()));
            cv.put("ssl_login", server.isSSL());
            cv.put("port", text(server.getPort()));
            cv.put("system_port", text(server.getSystemPort()));
            cv.put("system_ssl_port", text(server.getSystemSSLPort()));
            cv.put("web_port", 0);
            cv.put("web_ssl_port", 0);
            cv.put(COLUMNNAME_TIME_USED, text(server.getModifiedTime()));
            cv.put("webdav_port", text(server.getWebDavPort()));
            cv.put("login_refresh", text(server.getLoginRefresh()));
            cv.put("photo_auto_upload_displaypath", text(server.getDisplayPhotoAutoUploadPath()));
            cv.put("nas_uid", text(server.getNASUid()));
            cv.put("fw_version", text(server.getFWversion()));
            cv.put("mac0", text(server.getMAC0()));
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
            for (String column : new String[]{"system_cmd_process_failed", "user_home", "qsync", "qsync_folder",
                    "pair_status", "unpair_status", "need_to_update_pair_at_next_login", "is_openin_nas", "is_newserver",
                    "is_support_sleep_mode", "is_monitorfolder_nas"}) {
                cv.put(column, 0);
            }
            return cv;
        }

        private static QCL_Server monitorFromCursor(Cursor c) {
            QCL_Server server = new QCL_Server();
            server.setID(Long.toString(c.getLong(c.getColumnIndexOrThrow("_id"))));
            server.setUniqueID(str(c, COLUMNNAME_UNIQUE_ID));
            server.setName(str(c, "name"));
            server.setHost(str(c, "hostip"));
            server.setExternalIP(str(c, "internetip"));
            HashMap<String, String> localIP = new HashMap<String, String>();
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
            return server;
        }

        private static String text(String value) {
            return value != null ? value : "";
        }

        private static String str(Cursor c, String column) {
            String value = c.getString(c.getColumnIndexOrThrow(column));
            return value != null ? value : "";
        }

        /** The column as a number; 0 when it is null or not a number. */
        private static long num(Cursor c, String column) {
            try {
                return Long.parseLong(str(c, column).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }
}
