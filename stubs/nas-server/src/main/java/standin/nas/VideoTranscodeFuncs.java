// Stand-in for the NAS: its video transcoding, as the app asks about it.
package standin.nas;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

/**
 * The transcoding functions:
 * - utilRequest.cgi video_transcode (sid, action 3 add / 5 remove, path, file_name): puts the video
 *   into the transcode queue or takes it out: {"status":1}; a video that is not there {"status":5},
 *   another action {"status":0};
 * - qsyncsrv.cgi get_transcode_information (sid): {"status":1,"video_enable","transcode_ready",
 *   "cayin_enable","cayin_license" (all 0: the stand-in has no video station or transcoder),
 *   "qts_version" (the firmware)}.
 * A missing or wrong sid gets {"status":3}.
 */
final class VideoTranscodeFuncs {

    private VideoTranscodeFuncs() {
    }

    static CgiReply queue(CgiRequest request, NasState state) {
        Account account = state.getSessionAccount(request.param("sid"));
        if (account == null) {
            return FileFuncs.status(3);
        }
        String folder = request.param("path");
        String name = request.param("file_name");
        if (folder == null || name == null || name.isEmpty()) {
            return FileFuncs.status(5);
        }
        String nasPath = (folder.replaceAll("/+$", "")) + "/" + name;
        Path file = NasPaths.resolve(state, account, nasPath);
        if (file == null || !Files.isRegularFile(file)) {
            return FileFuncs.status(5);
        }
        Set<String> queue = state.getTranscodeQueue();
        String action = request.param("action");
        synchronized (queue) {
            if ("3".equals(action)) {
                queue.add(nasPath);
            } else if ("5".equals(action)) {
                queue.remove(nasPath);
            } else {
                return FileFuncs.status(0);
            }
        }
        return FileFuncs.status(1);
    }

    static CgiReply information(CgiRequest request, NasState state) {
        if (state.getSessionAccount(request.param("sid")) == null) {
            return FileFuncs.status(3);
        }
        return CgiReply.json(new Json().put("status", 1).put("video_enable", 0).put("transcode_ready", 0)
                .put("cayin_enable", 0).put("cayin_license", 0).put("qts_version", state.getIdentity().firmwareVersion));
    }
}
