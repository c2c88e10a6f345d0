// Stand-in for the NAS: func=download of qsyncsrv.cgi and utilRequest.cgi.
package standin.nas;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * func=download (sid, isfolder=0, source_path, source_file, source_total=1) as the sync service
 * and the file manager serve it: the file's bytes (application/octet-stream). A missing or wrong
 * sid gets {"status":3}, a file that is not there {"status":5}, a folder {"status":4}.
 */
final class FileDownloadFunc {

    private FileDownloadFunc() {
    }

    /**
     * func=get_viewer: the file as download gives it, or with format=mp4_<height> the NAS's
     * transcoded copy of that height (FileFuncs.transcodedCopy; {"status":5} when it has none).
     */
    static CgiReply viewer(CgiRequest request, NasState state) {
        String format = request.param("format");
        if (format == null || !format.startsWith("mp4_") || state.getSessionAccount(request.param("sid")) == null) {
            return download(request, state);
        }
        Path file = state.getFiles().resolve(state.getSessionAccount(request.param("sid")),
                NasFiles.join(request.param("source_path"), request.param("source_file")));
        Path copy = file == null ? null : FileFuncs.transcodedCopy(file, FileFuncs.number(format.substring(4), 0));
        if (copy == null || !Files.isRegularFile(copy)) {
            return CgiReply.json(new Json().put("status", 5));
        }
        try {
            return new CgiReply(200, "application/octet-stream", Files.readAllBytes(copy));
        } catch (IOException e) {
            return CgiReply.json(new Json().put("status", 5));
        }
    }

    static CgiReply download(CgiRequest request, NasState state) {
        Account account = state.getSessionAccount(request.param("sid"));
        if (account == null) {
            return QsyncPrepareCgi.sessionInvalid();
        }
        String folder = request.param("source_path");
        String name = request.param("source_file");
        if ("1".equals(request.param("isfolder")) || name == null || name.isEmpty()) {
            return CgiReply.json(new Json().put("status", 4));
        }
        Path file = state.getFiles().resolve(account, NasFiles.join(folder, name));
        if (file == null || !Files.isRegularFile(file)) {
            return CgiReply.json(new Json().put("status", 5));
        }
        try {
            return new CgiReply(200, "application/octet-stream", Files.readAllBytes(file));
        } catch (IOException e) {
            return CgiReply.json(new Json().put("status", 5));
        }
    }
}
