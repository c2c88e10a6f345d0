// Stand-in for the NAS: the file manager's changing functions.
package standin.nas;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The changing functions of the file manager, served by utilRequest.cgi and qsyncsrv.cgi alike
 * (sid needed, {"status":3} without a valid one). Status: 1 done, 2 the name exists, 4 no
 * permission, 5 not found (or, for a checked request, not the expected item), 9 over the user's
 * quota (NasState.setQuota).
 * - createdir: dest_path, dest_folder;
 * - rename: path, source_name, dest_name;
 * - delete: path, file_name (repeated): to the recycle bin as a task, {"status":1,"pid":n}. With
 *   check_qbox_file_profile=1 it deletes the one item at once, only if it is the expected one:
 *   check_qbox_file_type 1 folder / 0 file, and for a file check_qbox_file_size (bytes) and
 *   check_qbox_file_time (seconds);
 * - copy / move: source_path, source_file (repeated), dest_path, mode (0 replaces existing items,
 *   1 skips them, as the app's MOVE_WRITE_RULE): a task, {"status":1,"pid":n}. A move with
 *   check_qbox_file_profile=1 moves the one item at once to dest_path/dest_name, with the same
 *   checks;
 * - qbox_trash_recovery: path, file_name: takes the item back from the recycle bin;
 * - get_delete_status / get_copy_status / get_move_status: pid: {"status" (1 done, 6 running, 0
 *   failed, 5 cancelled or unknown),"percent","file_name"}; cancel_delete / cancel_copy /
 *   cancel_move: pid.
 * Each change is written to the change log (NasFiles).
 */
final class FileOpFuncs {

    private FileOpFuncs() {
    }

    static void addTo(FuncCgi cgi) {
        cgi.on("createdir", FileOpFuncs::createDir);
        cgi.on("rename", FileOpFuncs::rename);
        cgi.on("delete", FileOpFuncs::delete);
        cgi.on("copy", (request, state) -> transfer(request, state, false));
        cgi.on("move", (request, state) -> transfer(request, state, true));
        cgi.on("qbox_trash_recovery", FileOpFuncs::recover);
        for (String kind : new String[]{"delete", "copy", "move"}) {
            cgi.on("get_" + kind + "_status", (request, state) -> taskStatus(request, state, kind));
            cgi.on("cancel_" + kind, (request, state) -> cancelTask(request, state, kind));
        }
    }

    private static CgiReply createDir(CgiRequest request, NasState state) {
        Account account = state.getSessionAccount(request.param("sid"));
        if (account == null) {
            return FileFuncs.status(3);
        }
        NasFiles files = state.getFiles();
        String target = NasFiles.join(request.param("dest_path"), request.param("dest_folder"));
        Path folder = files.resolve(account, target);
        if (folder == null || !files.canWrite(account, target) || request.param("dest_folder") == null) {
            return FileFuncs.status(4);
        }
        if (Files.exists(folder)) {
            return FileFuncs.status(2);
        }
        if (state.isOverQuota(account)) {
            return FileFuncs.status(9);
        }
        if (!Files.isDirectory(folder.getParent())) {
            return FileFuncs.status(5);
        }
        try {
            Files.createDirectory(folder);
        } catch (IOException e) {
            return FileFuncs.status(4);
        }
        files.log("mkdir", account, folder, null, true);
        return FileFuncs.status(1);
    }

    private static CgiReply rename(CgiRequest request, NasState state) {
        Account account = state.getSessionAccount(request.param("sid"));
        if (account == null) {
            return FileFuncs.status(3);
        }
        NasFiles files = state.getFiles();
        String path = request.param("path");
        Path from = files.resolve(account, NasFiles.join(path, request.param("source_name")));
        Path to = files.resolve(account, NasFiles.join(path, request.param("dest_name")));
        if (from == null || !Files.exists(from)) {
            return FileFuncs.status(5);
        }
        if (to == null || !files.canWrite(account, path) || !from.getParent().equals(to.getParent())) {
            return FileFuncs.status(4);
        }
        if (Files.exists(to)) {
            return FileFuncs.status(2);
        }
        try {
            Files.move(from, to);
        } catch (IOException e) {
            return FileFuncs.status(4);
        }
        files.log("rename", account, to, from, Files.isDirectory(to));
        return FileFuncs.status(1);
    }

    /** True when the item is the one the request's check_qbox_file_* parameters describe. */
    private static boolean isExpected(CgiRequest request, Path item) {
        if (item == null || !Files.exists(item)) {
            return false;
        }
        boolean folder = Files.isDirectory(item);
        if (request.has("check_qbox_file_type") && request.isSet("check_qbox_file_type") != folder) {
            return false;
        }
        if (folder) {
            return true;
        }
        if (request.has("check_qbox_file_size") && FileFuncs.number(request.param("check_qbox_file_size"), -1) != item.toFile().length()) {
            return false;
        }
        long time = FileFuncs.number(request.param("check_qbox_file_time"), -1);
        return !request.has("check_qbox_file_time") || time <= 0 || Math.abs(time - item.toFile().lastModified() / 1000) <= 2;
    }

    private static CgiReply delete(CgiRequest request, NasState state) {
        Account account = state.getSessionAccount(request.param("sid"));
        if (account == null) {
            return FileFuncs.status(3);
        }
        NasFiles files = state.getFiles();
        String path = request.param("path");
        if (!files.canWrite(account, path)) {
            return FileFuncs.status(4);
        }
        if (request.isSet("check_qbox_file_profile")) {
            String target = NasFiles.join(path, request.param("file_name"));
            Path item = files.resolve(account, target);
            if (!isExpected(request, item)) {
                return FileFuncs.status(5);
            }
            boolean folder = Files.isDirectory(item);
            if (!files.trash(account, target)) {
                return FileFuncs.status(4);
            }
            files.log("delete", account, item, null, folder);
            return FileFuncs.status(1);
        }
        // Unlike a background task, every delete here happens before the reply, so the pid
        // returned already names an ended task (status 1 and 100 percent, or 0 if any item could
        // not be resolved or trashed), and get_delete_status never reports 6 for it.
        NasFiles.Task task = files.startTask("delete", request.param("file_name"));
        boolean done = true;
        for (String name : request.params("file_name")) {
            String target = NasFiles.join(path, name);
            Path item = files.resolve(account, target);
            boolean folder = item != null && Files.isDirectory(item);
            if (item != null && files.trash(account, target)) {
                files.log("delete", account, item, null, folder);
            } else {
                done = false;
            }
        }
        files.endTask(task, done);
        return CgiReply.json(new Json().put("status", 1).put("pid", task.pid));
    }

    private static CgiReply transfer(CgiRequest request, NasState state, boolean move) {
        Account account = state.getSessionAccount(request.param("sid"));
        if (account == null) {
            return FileFuncs.status(3);
        }
        NasFiles files = state.getFiles();
        String source = request.param("source_path");
        String dest = request.param("dest_path");
        Path destFolder = files.resolve(account, dest);
        if (destFolder == null || !files.canWrite(account, dest) || (move && !files.canWrite(account, source))) {
            return FileFuncs.status(4);
        }
        if (move && request.isSet("check_qbox_file_profile")) {
            Path item = files.resolve(account, NasFiles.join(source, request.param("source_file")));
            String name = request.param("dest_name") == null ? request.param("source_file") : request.param("dest_name");
            Path target = destFolder.resolve(name);
            if (!isExpected(request, item) || !Files.isDirectory(destFolder)) {
                return FileFuncs.status(5);
            }
            if (Files.exists(target)) {
                return FileFuncs.status(2);
            }
            try {
                Files.move(item, target);
            } catch (IOException e) {
                return FileFuncs.status(4);
            }
            files.log("move", account, target, item, Files.isDirectory(target));
            return FileFuncs.status(1);
        }
        boolean replace = "0".equals(request.param("mode"));
        // As with delete, the copy or move work runs here before the reply, so the task is already
        // ended when its pid is returned; a destination that is not a folder fails every item and
        // ends the task with status 0.
        NasFiles.Task task = files.startTask(move ? "move" : "copy", request.param("source_file"));
        boolean done = Files.isDirectory(destFolder);
        for (String name : request.params("source_file")) {
            Path item = files.resolve(account, NasFiles.join(source, name));
            Path target = destFolder.resolve(name);
            if (!done || item == null || !Files.exists(item) || item.equals(target) || target.startsWith(item)) {
                done = false;
                continue;
            }
            if (Files.exists(target) && !replace) {
                continue;
            }
            try {
                NasFiles.deleteTree(target);
                if (move) {
                    Files.move(item, target);
                } else {
                    NasFiles.copyTree(item, target);
                }
                files.log(move ? "move" : "copy", account, target, move ? item : null, Files.isDirectory(target));
            } catch (IOException e) {
                done = false;
            }
        }
        files.endTask(task, done);
        return CgiReply.json(new Json().put("status", 1).put("pid", task.pid));
    }

    private static CgiReply recover(CgiRequest request, NasState state) {
        Account account = state.getSessionAccount(request.param("sid"));
        if (account == null) {
            return FileFuncs.status(3);
        }
        NasFiles files = state.getFiles();
        String target = NasFiles.join(request.param("path"), request.param("file_name"));
        if (!files.recover(account, target)) {
            return FileFuncs.status(5);
        }
        Path item = files.resolve(account, target);
        files.log("recover", account, item, null, Files.isDirectory(item));
        return FileFuncs.status(1);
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

    private static CgiReply cancelTask(CgiRequest request, NasState state, String kind) {
        if (state.getSessionAccount(request.param("sid")) == null) {
            return FileFuncs.status(3);
        }
        NasFiles.Task task = state.getFiles().getTask(request.param("pid"), kind);
        if (task == null) {
            return FileFuncs.status(5);
        }
        // Copy, move and delete tasks are already ended when their pid is returned, so for them
        // this changes nothing, yet the reply is still status 1.
        synchronized (state.getFiles()) {
            if (task.status == 6) {
                task.status = 5;
            }
        }
        return FileFuncs.status(1);
    }
}
