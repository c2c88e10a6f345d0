// Stand-in for the NAS: /cgi-bin/filemanager/utilRequest.cgi, the file manager.
package standin.nas;

/**
 * The file manager's CGI. Functions:
 * - none: {"version": the file manager's version} (no session needed; {"status":3} when a sid
 *   is given and not valid);
 * - qbox_get_nas_uid (sid): the identity reply of QsyncPrepareCgi for the session's user;
 * - download (sid, source_path, source_file): the file, see FileDownloadFunc;
 * - qbox_get_my_event and the other team-folder functions (see TeamFolders);
 * - the share links of ShareLinks (create_share_link, get_share_list, delete_share);
 * - qbox_get_qbox_info (sid): qbox_function_enable (1 while the sync package runs) and
 *   qbox_user_enable (1);
 * - the file functions of FileFuncs, FileOpFuncs, SyncFolderFuncs and ZipFuncs; the change log
 *   and sync rounds of SyncLogFuncs;
 * - video_transcode: the transcode queue (see VideoTranscodeFuncs); on-the-fly transcoding
 *   (OnTheFlyTranscodeFuncs);
 * - the central control of the clients' settings (see SyncConfig).
 * A missing or wrong sid gets {"status":3}.
 */
final class UtilRequestCgi extends FuncCgi {

    UtilRequestCgi() {
        super("func");
        on("", (request, state) -> request.has("sid") && state.getSessionAccount(request.param("sid")) == null
                ? QsyncPrepareCgi.sessionInvalid()
                : CgiReply.json(new Json().put("version", state.getIdentity().fileManagerVersion)));
        on("qbox_get_nas_uid", UtilRequestCgi::nasUid);
        on("download", FileDownloadFunc::download);
        on("qbox_get_my_event", TeamFolders::listFunction);
        TeamFolders.addFileManagerFunctions(this);
        ShareLinks.addTo(this);
        on("qbox_get_qbox_info", (request, state) -> {
            if (state.getSessionAccount(request.param("sid")) == null) {
                return QsyncPrepareCgi.sessionInvalid();
            }
            NasPackage sync = state.getPackage(NasState.SYNC_PACKAGE);
            return CgiReply.json(new Json().put("qbox_function_enable", sync != null && sync.isRunning() ? 1 : 0)
                    .put("qbox_user_enable", 1));
        });
        FileFuncs.addTo(this);
        FileOpFuncs.addTo(this);
        SyncFolderFuncs.addTo(this);
        ZipFuncs.addTo(this);
        SyncConfig.addTo(this);
        OnTheFlyTranscodeFuncs.addTo(this);
        SyncLogFuncs.addTo(this);
        on("video_transcode", VideoTranscodeFuncs::queue);
    }

    static CgiReply nasUid(CgiRequest request, NasState state) {
        Account account = state.getSessionAccount(request.param("sid"));
        return account == null ? QsyncPrepareCgi.sessionInvalid() : CgiReply.json(QsyncPrepareCgi.nasId(state, account));
    }
}
