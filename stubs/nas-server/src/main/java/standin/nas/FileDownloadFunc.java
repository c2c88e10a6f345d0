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
