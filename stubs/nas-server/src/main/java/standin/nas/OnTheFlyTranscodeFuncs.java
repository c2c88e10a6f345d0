// Stand-in for the NAS: its on-the-fly video transcoding, as the player asks about it.
package standin.nas;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

/**
 * On-the-fly transcoding, served by utilRequest.cgi (sid needed, {"status":3} without a valid
 * one). The stand-in has no transcoder, so it runs no transcodes:
 * - get_transcode_capability: {"status":1,"hw_transcode":0,"qtranscode":0};
 * - get_rtt_status: path, file_name: {"status":0 (room for one more),"tasks":[] (the running
 *   ones: pid, user, host, resolution)}; {"status":5} for a file that is not there;
 * - cancel_rtt: pid: {"status":5}, no such transcode.
 */
final class OnTheFlyTranscodeFuncs {

    private OnTheFlyTranscodeFuncs() {
    }

    static void addTo(FuncCgi cgi) {
        cgi.on("get_transcode_capability", (request, state) -> state.getSessionAccount(request.param("sid")) == null
                ? FileFuncs.status(3)
                : CgiReply.json(new Json().put("status", 1).put("hw_transcode", 0).put("qtranscode", 0)));
        cgi.on("get_rtt_status", (request, state) -> {
            Account account = state.getSessionAccount(request.param("sid"));
            if (account == null) {
                return FileFuncs.status(3);
            }
            Path file = state.getFiles().resolve(account, NasFiles.join(request.param("path"), request.param("file_name")));
            if (file == null || !Files.isRegularFile(file)) {
                return FileFuncs.status(5);
            }
            return CgiReply.json(new Json().put("status", 0).put("tasks", new ArrayList<Json>()));
        });
        cgi.on("cancel_rtt", (request, state) -> FileFuncs.status(state.getSessionAccount(request.param("sid")) == null ? 3 : 5));
    }
}
