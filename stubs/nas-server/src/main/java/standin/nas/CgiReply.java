// Stand-in for the NAS: the reply of one of its CGIs.
package standin.nas;

import java.nio.charset.StandardCharsets;

/** An HTTP status, a content type and a body. */
public final class CgiReply {

    public final int status;
    public final String contentType;
    public final byte[] body;

    public CgiReply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    public static CgiReply json(Json json) {
        return text("application/json; charset=utf-8", json.toString());
    }

    public static CgiReply xml(Xml xml) {
        return text("text/xml; charset=utf-8", xml.toString());
    }

    /** The CGI does not exist (e.g. its app is not installed). */
    public static CgiReply notFound() {
        return new CgiReply(404, "text/plain; charset=utf-8", "Not Found\n".getBytes(StandardCharsets.UTF_8));
    }

    private static CgiReply text(String contentType, String text) {
        return new CgiReply(200, contentType, (text + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
