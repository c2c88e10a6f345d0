// Stand-in for the NAS: /cgi-bin/sys/appCenter.cgi, the app center.
package standin.nas;

import java.util.ArrayList;
import java.util.List;

/**
 * The app center (all functions need a sid; install and enable an administrator's). JSON, status
 * 1 done, 0 refused (unknown package, not installed, install under way), 3 sid not valid,
 * 4 not an administrator. Functions:
 * - qpkg_status (name): "qpkg" {name, installed, enabled, state, download_percent,
 *   install_percent}; state -1 no install task, 0 queued, 1 downloading, 2 downloaded,
 *   3 installing, 5 installed. Each status request moves a running install one step on;
 * - install (name, volume): queues the install;
 * - enable (name): enables an installed package;
 * - app_list: "apps" [{name, display_name, version, volume_select}], every package the NAS offers.
 */
final class AppCenterCgi extends FuncCgi {

    AppCenterCgi() {
        super("func");
        on("qpkg_status", (request, state) -> {
            Account account = state.getSessionAccount(request.param("sid"));
            NasPackage qpkg = state.getPackage(request.param("name"));
            if (account == null || qpkg == null) {
                return status(account == null ? 3 : 0);
            }
            Json reply;
            synchronized (state) {
                reply = new Json().put("status", 1).put("qpkg", new Json().put("name", qpkg.name)
                        .put("installed", qpkg.installed ? 1 : 0)
                        .put("enabled", qpkg.enabled ? 1 : 0)
                        .put("state", qpkg.state)
                        .put("download_percent", qpkg.downloadPercent)
                        .put("install_percent", qpkg.installPercent));
                qpkg.advance();
            }
            return CgiReply.json(reply);
        });
        on("install", (request, state) -> change(request, state, false));
        on("enable", (request, state) -> change(request, state, true));
        on("app_list", (request, state) -> {
            if (state.getSessionAccount(request.param("sid")) == null) {
                return status(3);
            }
            List<Json> apps = new ArrayList<>();
            for (NasPackage qpkg : state.getPackages()) {
                apps.add(new Json().put("name", qpkg.name)
                        .put("display_name", qpkg.displayName)
                        .put("version", qpkg.version)
                        .put("volume_select", qpkg.volumeSelect));
            }
            return CgiReply.json(new Json().put("status", 1).put("apps", apps));
        });
    }

    private static CgiReply change(CgiRequest request, NasState state, boolean enable) {
        Account account = state.getSessionAccount(request.param("sid"));
        if (account == null) {
            return status(3);
        }
        if (!account.admin) {
            return status(4);
        }
        NasPackage qpkg = state.getPackage(request.param("name"));
        if (qpkg == null) {
            return status(0);
        }
        synchronized (state) {
            if (enable) {
                qpkg.enabled = qpkg.installed;
                return status(qpkg.installed ? 1 : 0);
            }
            String volume = request.param("volume");
            return status(qpkg.startInstall(volume == null ? "" : volume) ? 1 : 0);
        }
    }

    private static CgiReply status(int status) {
        return CgiReply.json(new Json().put("status", status));
    }
}
