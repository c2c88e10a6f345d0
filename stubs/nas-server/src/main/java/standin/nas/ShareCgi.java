// Stand-in for the NAS: /share.cgi, what a share link gives.
package standin.nas;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * /share.cgi?ssid=..: the file of a share link (ShareLinks) to anyone holding the link, while the
 * link is valid; a link with an access code needs it too ("access_code", else 403). A folder, a
 * link that is gone or a file that is not there give 404.
 */
final class ShareCgi implements CgiHandler {

    @Override
    public CgiReply handle(CgiRequest request, NasState state) {
        String ssid = request.param("ssid");
        long now = System.currentTimeMillis() / 1000;
        for (String user : state.getAccountNames()) {
            for (ShareLinks.Link link : state.getShareLinks().list(user, now)) {
                if (link.ssid.equals(ssid)) {
                    return serve(request, state, link);
                }
            }
        }
        return CgiReply.notFound();
    }

    private static CgiReply serve(CgiRequest request, NasState state, ShareLinks.Link link) {
        if (!link.accessCode.isEmpty() && !link.accessCode.equals(request.param("access_code"))) {
            return new CgiReply(403, "text/plain; charset=utf-8", "access code needed\n".getBytes());
        }
        Path file = state.getFiles().resolve(state.getAccount(link.creator), NasFiles.join(link.path, link.fileName));
        if (file == null || !Files.isRegularFile(file)) {
            return CgiReply.notFound();
        }
        try {
            return new CgiReply(200, "application/octet-stream", Files.readAllBytes(file));
        } catch (IOException e) {
            return CgiReply.notFound();
        }
    }
}
