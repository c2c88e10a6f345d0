// Stand-in for the NAS: /cgi-bin/qsync/qsyncsrv.cgi, the sync service.
package standin.nas;

/**
 * The sync service's CGI (only while its package runs, else 404). Functions:
 * - none: {"status":1}, or {"status":3} when a sid is given and not valid (the login only asks
 *   whether the CGI exists);
 * - qbox_get_nas_uid (sid): the identity reply of QsyncPrepareCgi for the session's user;
 * - the file functions of FileFuncs, FileOpFuncs, SyncFolderFuncs and ZipFuncs; the change log
 *   and sync rounds of SyncLogFuncs;
 * - download (sid, source_path, source_file): the file, see FileDownloadFunc;
 * - qbox_team_folder_get_list and the other team-folder functions (see TeamFolders);
 * - get_transcode_information: the transcoder's state (see VideoTranscodeFuncs);
 * - the central control of the clients' settings (see SyncConfig).
 */
final class QsyncSrvCgi extends FuncCgi {

    QsyncSrvCgi() {
        super("func");
        on("", (request, state) -> request.has("sid") && state.getSessionAccount(request.param("sid")) == null
                ? QsyncPrepareCgi.sessionInvalid()
                : CgiReply.json(new Json().put("status", 1)));
        on("qbox_get_nas_uid", UtilRequestCgi::nasUid);
        FileFuncs.addTo(this);
        FileOpFuncs.addTo(this);
        SyncFolderFuncs.addTo(this);
        ZipFuncs.addTo(this);
        SyncConfig.addTo(this);
        SyncLogFuncs.addTo(this);
        on("download", FileDownloadFunc::download);
        on("qbox_team_folder_get_list", TeamFolders::listFunction);
        TeamFolders.addSyncServiceFunctions(this);
        on("get_transcode_information", VideoTranscodeFuncs::information);
    }
}
