// Stand-in for the NAS: /cgi-bin/backup/qboxRequest.cgi, the sync service's settings.
package standin.nas;

/**
 * subfunc=qbox with sid: apply=1, setQboxGeneral=1 and Qbox_enable (1 or 0) turn the sync service
 * on or off (its package's enabled flag). XML: result 0 done, authPassed 0 for a missing or wrong
 * sid.
 */
final class QboxSettingsCgi extends FuncCgi {

    QboxSettingsCgi() {
        super("subfunc");
        on("qbox", (request, state) -> {
            if (state.getSessionAccount(request.param("sid")) == null) {
                return CgiReply.xml(new Xml().value("authPassed", 0));
            }
            NasPackage sync = state.getPackage(NasState.SYNC_PACKAGE);
            if (request.isSet("apply") && request.isSet("setQboxGeneral") && request.has("Qbox_enable") && sync != null) {
                synchronized (state) {
                    sync.enabled = request.isSet("Qbox_enable");
                }
            }
            return CgiReply.xml(new Xml().value("authPassed", 1).value("result", 0));
        });
    }
}
