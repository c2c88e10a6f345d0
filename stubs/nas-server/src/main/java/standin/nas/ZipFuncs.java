// Stand-in for the NAS: the file manager's compress and extract functions.
package standin.nas;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Archives, served by utilRequest.cgi and qsyncsrv.cgi alike (sid needed, {"status":3} without a
 * valid one), both as background tasks ({"status":1,"pid":n}; the task fails when the work does):
 * - compress: path, compress_name, compress_file (repeated, names in path), level (fast, normal,
 *   large), type (zip; the stand-in makes no 7z: the task fails), mode: writes
 *   path/compress_name.zip anew with the items (folders with everything in them);
 * - extract: extract_file (the archive's NAS path), dest_path, overwrite (1 replaces existing
 *   files, else they are kept): unpacks a zip archive;
 * - get_compress_status / get_extract_status, cancel_compress / cancel_extract: pid, as the
 *   tasks of FileOpFuncs (a cancel stops a running task: a held compression, see NasFiles, then
 *   never writes its archive).
 * The stand-in's archives carry no password (pwd is not used).
 */
final class ZipFuncs {

    private ZipFuncs() {
    }

    static void addTo(FuncCgi cgi) {
        cgi.on("compress", ZipFuncs::compress);
        cgi.on("extract", ZipFuncs::extract);
        for (String kind : new String[]{"compress", "extract"}) {
            cgi.on("get_" + kind + "_status", (request, state) -> taskStatus(request, state, kind));
            cgi.on("cancel_" + kind, (request, state) -> {
                if (state.getSessionAccount(request.param("sid")) == null) {
                    return FileFuncs.status(3);
                }
                NasFiles.Task task = state.getFiles().getTask(request.param("pid"), kind);
                if (task == null) {
                    return FileFuncs.status(5);
                }
                synchronized (state.getFiles()) {
                    if (task.status == 6) {
                        task.status = 5;
                    }
                }
                return FileFuncs.status(1);
            });
        }
    }

    private static CgiReply taskStatus(CgiRequest request, NasState state, String kind) {
        if (state.getSessionAccount(request.param("sid")) == null) {
            return FileFuncs.status(3);
        }
        NasFiles.Task task = state.getFiles().getTask(request.param("pid"), kind);
        if (task == null) {
            return FileFuncs.status(5);
        }
        synchronized (state.getFiles()) {
            return CgiReply.json(new Json().put("status", task.status).put("pid", task.pid)
                    .put("percent", task.percent).put("file_name", task.fileName));
        }
    }

    private static CgiReply compress(CgiRequest request, NasState state) {
        Account account = state.getSessionAccount(request.param("sid"));
        if (account == null) {
            return FileFuncs.status(3);
        }
        NasFiles files = state.getFiles();
        String path = request.param("path");
        Path folder = files.resolve(account, path);
        String name = request.param("compress_name");
        if (folder == null || !Files.isDirectory(folder) || name == null || name.isEmpty()) {
            return FileFuncs.status(5);
        }
        if (!files.canWrite(account, path)) {
            return FileFuncs.status(4);
        }
        Path archive = folder.resolve(name + ".zip");
        NasFiles.Task task = files.startTask("compress", archive.getFileName().toString());
        files.runTask(task, () -> {
            boolean done = "zip".equals(request.param("type") == null ? "zip" : request.param("type"));
            if (done) {
                int level = "fast".equals(request.param("level")) ? Deflater.BEST_SPEED
                        : "large".equals(request.param("level")) ? Deflater.BEST_COMPRESSION : Deflater.DEFAULT_COMPRESSION;
                try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive))) {
                    zip.setLevel(level);
                    for (String item : request.params("compress_file")) {
                        Path source = folder.resolve(item).normalize();
                        if (!source.startsWith(folder) || !Files.exists(source) || source.equals(archive)) {
                            done = false;
                            continue;
                        }
                        add(zip, folder, source);
                    }
                } catch (IOException e) {
                    done = false;
                }
                if (Files.exists(archive)) {
                    files.log("upload", account, archive, null, false);
                }
            }
            return done;
        });
        return CgiReply.json(new Json().put("status", 1).put("pid", task.pid));
    }

    private static void add(ZipOutputStream zip, Path base, Path source) throws IOException {
        String entry = base.relativize(source).toString().replace('\\', '/');
        if (Files.isDirectory(source)) {
            zip.putNextEntry(new ZipEntry(entry + "/"));
            zip.closeEntry();
            try (Stream<Path> children = Files.list(source)) {
                for (Path child : (Iterable<Path>) children.sorted()::iterator) {
                    add(zip, base, child);
                }
            }
        } else {
            ZipEntry zipEntry = new ZipEntry(entry);
            zipEntry.setTime(source.toFile().lastModified());
            zip.putNextEntry(zipEntry);
            Files.copy(source, zip);
            zip.closeEntry();
        }
    }

    private static CgiReply extract(CgiRequest request, NasState state) {
        Account account = state.getSessionAccount(request.param("sid"));
        if (account == null) {
            return FileFuncs.status(3);
        }
        NasFiles files = state.getFiles();
        Path archive = files.resolve(account, request.param("extract_file"));
        String destPath = request.param("dest_path");
        Path dest = files.resolve(account, destPath);
        if (archive == null || !Files.isRegularFile(archive) || dest == null) {
            return FileFuncs.status(5);
        }
        if (!files.canWrite(account, destPath)) {
            return FileFuncs.status(4);
        }
        NasFiles.Task task = files.startTask("extract", archive.getFileName().toString());
        boolean overwrite = request.isSet("overwrite");
        boolean done = true;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive))) {
            Files.createDirectories(dest);
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                Path target = dest.resolve(entry.getName()).normalize();
                if (!target.startsWith(dest)) {
                    done = false;
                    continue;
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else if (overwrite || !Files.exists(target)) {
                    Files.createDirectories(target.getParent());
                    copy(zip, target);
                    if (entry.getTime() > 0) {
                        target.toFile().setLastModified(entry.getTime());
                    }
                    files.log("upload", account, target, null, false);
                }
            }
        } catch (IOException e) {
            done = false;
        }
        files.endTask(task, done);
        return CgiReply.json(new Json().put("status", 1).put("pid", task.pid));
    }

    private static void copy(InputStream in, Path target) throws IOException {
        try (OutputStream out = Files.newOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
