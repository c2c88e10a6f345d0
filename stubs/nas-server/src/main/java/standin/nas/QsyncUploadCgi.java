// Stand-in for the NAS: /cgi-bin/qsync/upload.php, the sync service's multipart upload.
package standin.nas;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The multipart upload of the sync service (only while its package runs). The form holds sid,
 * dest_path[] (the NAS folder, without a trailing "/") and, for each file, a files[] part (the
 * file, named by its filename) followed by mtime[] (its modify time in seconds; the list ends
 * with one more mtime[] of 0). The files are written into the folder, with their times. Reply:
 * {"status":1,"files":[{"status":n}, ...]} in upload order, n 1 written, -1 the same file (size
 * and time) is there already, 4 no permission; or {"status":3} for a missing or wrong sid,
 * {"status":12} when the folder does not exist, {"status":4} when the user may not write it.
 */
final class QsyncUploadCgi implements CgiHandler {

    /** One part of a multipart body. */
    private static final class Part {
        String name;
        String fileName;
        byte[] data;
    }

    @Override
    public CgiReply handle(CgiRequest request, NasState state) {
        List<Part> parts = parse(request);
        String sid = null;
        String destPath = null;
        List<Part> files = new ArrayList<>();
        List<Long> mtimes = new ArrayList<>();
        for (Part part : parts) {
            String text = new String(part.data, StandardCharsets.UTF_8);
            if (part.fileName != null) {
                files.add(part);
            } else if ("sid".equals(part.name)) {
                sid = text.trim();
            } else if ("dest_path[]".equals(part.name) && destPath == null) {
                destPath = text.trim();
            } else if ("mtime[]".equals(part.name)) {
                try {
                    mtimes.add(Long.parseLong(text.trim()));
                } catch (NumberFormatException e) {
                    mtimes.add(0L);
                }
            }
        }
        Account account = state.getSessionAccount(sid);
        if (account == null) {
            return QsyncPrepareCgi.sessionInvalid();
        }
        Path folder = state.getFiles().resolve(account, destPath);
        if (folder == null || !Files.isDirectory(folder)) {
            return CgiReply.json(new Json().put("status", 12));
        }
        if (!state.getFiles().canWrite(account, destPath)) {
            return CgiReply.json(new Json().put("status", 4));
        }
        List<Json> results = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            Part part = files.get(i);
            long mtime = i < mtimes.size() ? mtimes.get(i) : 0;
            int status = write(folder, part, mtime);
            if (status == 1) {
                // A written file is a change of the sync service's log (see SyncLogFuncs).
                state.getFiles().log("upload", account, folder.resolve(part.fileName).normalize(), null, false);
            }
            results.add(new Json().put("status", status));
        }
        return CgiReply.json(new Json().put("status", 1).put("files", results));
    }

    /**
     * 1 written, -1 the same file is there, 4 it cannot be written.
     */
    private static int write(Path folder, Part part, long mtime) {
        Path file = folder.resolve(part.fileName).normalize();
        if (!file.getParent().equals(folder)) {
            return 4;
        }
        try {
            if (mtime > 0 && Files.isRegularFile(file) && Files.size(file) == part.data.length
                    && Files.getLastModifiedTime(file).toMillis() / 1000 == mtime) {
                return -1;
            }
            Files.write(file, part.data);
            if (mtime > 0) {
                Files.setLastModifiedTime(file, FileTime.fromMillis(mtime * 1000));
            }
            return 1;
        } catch (IOException e) {
            return 4;
        }
    }

    /**
     * The parts of the request's multipart body, in order; none without a body or boundary.
     */
    private static List<Part> parse(CgiRequest request) {
        List<Part> parts = new ArrayList<>();
        byte[] body = request.multipartBody;
        String contentType = request.contentType;
        int index = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (body == null || index < 0) {
            return parts;
        }
        String boundaryText = contentType.substring(index + "boundary=".length()).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundaryText).getBytes(StandardCharsets.ISO_8859_1);
        int position = indexOf(body, delimiter, 0);
        while (position >= 0) {
            int start = position + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) {
                break;
            }
            Part part = new Part();
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition")) {
                    part.name = attribute(line, "name");
                    part.fileName = attribute(line, "filename");
                }
            }
            int dataEnd = next - 2; // CRLF before the next delimiter
            part.data = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, dataEnd));
            parts.add(part);
            position = next;
        }
        return parts;
    }

    private static String attribute(String header, String name) {
        for (String piece : header.split(";")) {
            String trimmed = piece.trim();
            if (trimmed.startsWith(name + "=")) {
                return trimmed.substring(name.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
