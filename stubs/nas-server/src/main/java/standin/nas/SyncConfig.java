// Stand-in for the NAS: the sync service's central control of its clients' settings.
package standin.nas;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * The sync service's central control, served by qsyncsrv.cgi and utilRequest.cgi alike (sid
 * needed, {"status":3} without a valid one):
 * - qbox_get_device_config (get_template, get_all): use_manager_password ("1" when a manager
 *   password is set), password ("", the stand-in does not give it out) and config [{section, key
 *   "conflict Policy", value: the NAS's policy code, privilege "1"}];
 * - qbox_get_config_acl: config [{key "manager mode", value "1" while central control is on},
 *   {key "conflict Policy", value "1" while clients may use their own policy}];
 * - qbox_auth_config_password (password, Base64): auth_result "0" when it is the manager
 *   password, else "-1";
 * - qbox_set_config_acl (config_number, section{i}, key{i}, value{i}): sets the ACL entries
 *   ("conflict Policy" is the one kept); status "0".
 * Central control is off until a test turns it on (setManagerMode).
 */
public final class SyncConfig {

    private boolean managerMode = false;
    private boolean clientPolicy = false;
    private String conflictPolicy = "5";
    private String managerPassword = "";

    /** Turns central control on or off, with the NAS's policy code and a manager password ("" none). */
    public synchronized void setManagerMode(boolean on, String policy, String password) {
        managerMode = on;
        conflictPolicy = policy;
        managerPassword = password == null ? "" : password;
    }

    /** True while clients may use their own conflict policy under central control. */
    public synchronized boolean isClientPolicy() {
        return clientPolicy;
    }

    static void addTo(FuncCgi cgi) {
        cgi.on("qbox_get_device_config", (request, state) -> {
            if (state.getSessionAccount(request.param("sid")) == null) {
                return FileFuncs.status(3);
            }
            SyncConfig config = state.getSyncConfig();
            synchronized (config) {
                return CgiReply.json(new Json().put("status", 0)
                        .put("use_manager_password", config.managerPassword.isEmpty() ? "0" : "1")
                        .put("password", "")
                        .put("config", Arrays.asList(new Json().put("section", "Policy").put("key", "conflict Policy")
                                .put("value", config.conflictPolicy).put("privilege", "1"))));
            }
        });
        cgi.on("qbox_get_config_acl", (request, state) -> {
            if (state.getSessionAccount(request.param("sid")) == null) {
                return FileFuncs.status(3);
            }
            SyncConfig config = state.getSyncConfig();
            synchronized (config) {
                return CgiReply.json(new Json().put("status", 0).put("config", Arrays.asList(
                        new Json().put("section", "General").put("key", "manager mode").put("value", config.managerMode ? "1" : "0"),
                        new Json().put("section", "Policy").put("key", "conflict Policy").put("value", config.clientPolicy ? "1" : "0"))));
            }
        });
        cgi.on("qbox_auth_config_password", (request, state) -> {
            if (state.getSessionAccount(request.param("sid")) == null) {
                return FileFuncs.status(3);
            }
            String sent;
            try {
                sent = new String(Base64.getDecoder().decode(request.rawParam("password")), StandardCharsets.UTF_8);
            } catch (RuntimeException e) {
                sent = null;
            }
            SyncConfig config = state.getSyncConfig();
            synchronized (config) {
                boolean valid = !config.managerPassword.isEmpty() && config.managerPassword.equals(sent);
                return CgiReply.json(new Json().put("auth_result", valid ? "0" : "-1"));
            }
        });
        cgi.on("qbox_set_config_acl", (request, state) -> {
            if (state.getSessionAccount(request.param("sid")) == null) {
                return FileFuncs.status(3);
            }
            SyncConfig config = state.getSyncConfig();
            int count = request.param("config_number") == null ? 0 : Integer.parseInt(request.param("config_number"));
            synchronized (config) {
                for (int i = 0; i < count; i++) {
                    if ("conflict Policy".equals(request.param("key" + i)) && request.has("value" + i)) {
                        config.clientPolicy = "1".equals(request.param("value" + i));
                    }
                }
            }
            return CgiReply.json(new Json().put("status", "0"));
        });
    }
}
