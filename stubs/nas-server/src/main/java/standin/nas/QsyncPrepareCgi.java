// Stand-in for the NAS: qsync/qsyncsrvPrepare.cgi and filemanager/qsyncPrepare.cgi.
package standin.nas;

/**
 * The NAS's identity before login, for the user named in "user" (no session needed). JSON:
 * MAC0, CUID, SUID, UID (the user's id, "" for an unknown user), qsync_version and
 * qsync_qpkg_version (the sync package's version, "" while it does not run), versioning_version,
 * is_booting, is_backuping_restoring. The same reply answers func=qbox_get_nas_uid after login.
 */
final class QsyncPrepareCgi implements CgiHandler {

    @Override
    public CgiReply handle(CgiRequest request, NasState state) {
        return CgiReply.json(nasId(state, state.getAccount(request.param("user"))));
    }

    static Json nasId(NasState state, Account account) {
        NasIdentity identity = state.getIdentity();
        NasPackage sync = state.getPackage(NasState.SYNC_PACKAGE);
        String syncVersion = sync != null && sync.isRunning() ? sync.version : "";
        return new Json().put("MAC0", identity.mac0)
                .put("CUID", identity.cuid)
                .put("SUID", identity.suid)
                .put("UID", account == null ? "" : String.valueOf(account.uid))
                .put("qsync_version", syncVersion)
                .put("versioning_version", identity.versioningVersion)
                .put("qsync_qpkg_version", syncVersion)
                .put("is_booting", identity.isBooting)
                .put("is_backuping_restoring", identity.isBackupingRestoring);
    }

    /** {"status":3}: the sid is missing or not valid. */
    static CgiReply sessionInvalid() {
        return CgiReply.json(new Json().put("status", 3));
    }
}
