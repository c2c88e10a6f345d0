package com.zendavel.qdk.qtshttp.system;

import com.lanmetro.common.library.util.QCL_EncodeStringHelper;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpConnection;
import com.zendavel.qdk.qtshttp.QtsHttpResponse;
import com.zendavel.qdk.qtshttp.QtsHttpServerInfo;
import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNotAuthorizedException;
import com.zendavel.qdk.qtshttp.system.appcenter.SYSAppCenterQPKGEntry;
import com.zendavel.qdk.qtshttp.system.storagesnapshots.SYSVolumeInfo;
import com.zendavel.qdk.qtshttp.system.storagesnapshots.StorageSnapshotsPoolInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

/**
 * @file QtsHttpSystem.java
 * @class QtsHttpSystem
 * @brief The NAS's system API for a login session (QtsHttpServer.openSystem): the app center and
 *        the storage.
 *
 * Requests are GETs with the session's sid, replies JSON whose "status" is 1 done, 0 refused,
 * 3 the session is not valid (QtsHttpNotAuthorizedException), 4 not an administrator:
 * - /cgi-bin/sys/appCenter.cgi?func=qpkg_status&name=N: "qpkg" {name, installed, enabled, state,
 *   download_percent, install_percent};
 * - func=install&name=N&volume=V, func=enable&name=N (administrators);
 * - func=app_list: "apps" [{name, volume_select, ...}];
 * - /cgi-bin/sys/storage.cgi?func=volume_list: "volumes" [{number, label, status}];
 * - func=pool_list: "pools" [{id, ...}].
 */
public class QtsHttpSystem
{
    private static final String TAG = "QtsHttpSystem - ";
    private static final String APP_CENTER = "/cgi-bin/sys/appCenter.cgi";
    private static final String STORAGE = "/cgi-bin/sys/storage.cgi";

    private final QtsHttpConnection connection;
    private final QtsHttpSession session;
    private final QtsHttpServerInfo systemInfo;
    private final String isAdmin;

    /**
     * @param isAdmin "1" when the session's user is an administrator, else "0"
     */
    public QtsHttpSystem(QtsHttpConnection connection, QtsHttpSession session, QtsHttpServerInfo systemInfo, String isAdmin) {
        this.connection = connection;
        this.session = session;
        this.systemInfo = systemInfo;
        this.isAdmin = isAdmin;
    }

    /** The session id, "" for a system read without login. */
    public String getSid() {
        return session.getSID();
    }

    /** "1" when the user is an administrator, else "0". */
    public String getIsAdmin() {
        return isAdmin;
    }

    public String getModelName() {
        return systemInfo.getModelName();
    }

    public String getDisPlayModelName() {
        return systemInfo.getDisplayModelName();
    }

    /** What the NAS reported about itself. */
    public QtsHttpServerInfo getSystemInfo() {
        return systemInfo;
    }

    public boolean isZfsSupport() {
        return systemInfo.isZfsSupport();
    }

    /**
     * The package's state on the NAS, as a new entry of the same type. An unknown package throws.
     */
    public SYSAppCenterQPKGEntry getQPKGStatus(SYSAppCenterQPKGEntry entry, QtsHttpCancelController cancelController)
            throws IOException, QtsHttpNotAuthorizedException {
        JSONObject reply = request(APP_CENTER, "func=qpkg_status&name=" + QCL_EncodeStringHelper.urlEncode(entry.getQpkgName()), cancelController);
        if (reply.optInt("status") != 1 || reply.optJSONObject("qpkg") == null) {
            throw new IOException("no package " + entry.getQpkgName());
        }
        return new SYSAppCenterQPKGEntry(entry.getQpkgType(), reply.optJSONObject("qpkg"));
    }

    /**
     * Queues the package's install on the volume; true when the NAS took it. Follow it with
     * getQPKGStatus.
     */
    public boolean installQPKG(SYSAppCenterQPKGEntry entry, String volumeId, QtsHttpCancelController cancelController)
            throws IOException, QtsHttpNotAuthorizedException {
        JSONObject reply = request(APP_CENTER, "func=install&name=" + QCL_EncodeStringHelper.urlEncode(entry.getQpkgName())
                + "&volume=" + QCL_EncodeStringHelper.urlEncode(volumeId != null ? volumeId : ""), cancelController);
        DebugLog.log(TAG + "installQPKG " + entry.getQpkgName() + " status: " + reply.optInt("status"));
        return reply.optInt("status") == 1;
    }

    /** Enables the installed package; true when the NAS did. */
    public boolean enableQPKG(SYSAppCenterQPKGEntry entry, QtsHttpCancelController cancelController)
            throws IOException, QtsHttpNotAuthorizedException {
        JSONObject reply = request(APP_CENTER, "func=enable&name=" + QCL_EncodeStringHelper.urlEncode(entry.getQpkgName()), cancelController);
        DebugLog.log(TAG + "enableQPKG " + entry.getQpkgName() + " status: " + reply.optInt("status"));
        return reply.optInt("status") == 1;
    }

    /** The apps the NAS's app center offers. */
    public ArrayList<SYSAvailableAppEntry> getAvailableAppsList(QtsHttpCancelController cancelController)
            throws IOException, QtsHttpNotAuthorizedException {
        ArrayList<SYSAvailableAppEntry> apps = new ArrayList<>();
        JSONArray list = listOf(request(APP_CENTER, "func=app_list", cancelController), "apps");
        for (int i = 0; i < list.length(); i++) {
            apps.add(new SYSAvailableAppEntry(list.optJSONObject(i)));
        }
        return apps;
    }

    /** The storage pools of a NAS with pools (isZfsSupport). */
    public ArrayList<StorageSnapshotsPoolInfo> getStorageSnapshotsPoolInfoList(QtsHttpCancelController cancelController)
            throws IOException, QtsHttpNotAuthorizedException {
        ArrayList<StorageSnapshotsPoolInfo> pools = new ArrayList<>();
        JSONArray list = listOf(request(STORAGE, "func=pool_list", cancelController), "pools");
        for (int i = 0; i < list.length(); i++) {
            pools.add(new StorageSnapshotsPoolInfo(list.optJSONObject(i)));
        }
        return pools;
    }

    /** The storage volumes. */
    public ArrayList<SYSVolumeInfo> getVolumeInfo(QtsHttpCancelController cancelController)
            throws IOException, QtsHttpNotAuthorizedException {
        ArrayList<SYSVolumeInfo> volumes = new ArrayList<>();
        JSONArray list = listOf(request(STORAGE, "func=volume_list", cancelController), "volumes");
        for (int i = 0; i < list.length(); i++) {
            volumes.add(new SYSVolumeInfo(list.optJSONObject(i)));
        }
        return volumes;
    }

    /** The reply's list; a refused request or a reply without the list throws. */
    private static JSONArray listOf(JSONObject reply, String name) throws IOException {
        JSONArray list = reply.optJSONArray(name);
        if (reply.optInt("status") != 1 || list == null) {
            throw new IOException("no " + name + " in the reply, status " + reply.optInt("status"));
        }
        return list;
    }

    private JSONObject request(String cgi, String query, QtsHttpCancelController cancelController)
            throws IOException, QtsHttpNotAuthorizedException {
        String url = session.getBaseUrl() + cgi + "?" + query + "&sid=" + QCL_EncodeStringHelper.urlEncode(getSid());
        QtsHttpResponse response = connection.get(url, cancelController);
        if (response.getStatusCode() != 200) {
            throw new IOException("HTTP " + response.getStatusCode() + " from " + cgi);
        }
        JSONObject reply;
        try {
            reply = new JSONObject(response.getResponseString());
        } catch (JSONException e) {
            throw new IOException("not a JSON reply from " + cgi, e);
        }
        if (reply.optInt("status") == 3) {
            throw new QtsHttpNotAuthorizedException("session not valid");
        }
        return reply;
    }
}
