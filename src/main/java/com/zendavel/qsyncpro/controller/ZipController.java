package com.zendavel.qsyncpro.controller;

import android.content.Context;

import com.lanmetro.common.library.datastruct.QCL_Session;

import java.util.ArrayList;

/**
 * Compressing NAS files into an archive on the NAS and extracting an archive there. Both run as
 * NAS background tasks: the returned state holds the status (1 started) and the task's pid, which
 * the status and cancel requests take. Requests go to the NAS's file CGI (see ListController):
 * func=compress (path, compress_name, total, compress_file..., pwd, level, type, mode) and
 * func=extract (extract_file, dest_path, pwd, overwrite).
 */
public class ZipController {

    public enum EnumCompressLevel {
        LEVEL_NORMAL("normal"),
        LEVEL_LARGE("large"),
        LEVEL_FAST("fast");

        private final String mParam;

        EnumCompressLevel(String param) {
            mParam = param;
        }
    }

    public enum EnumCompressFormat {
        FORMAT_ZIP("zip"),
        FORMAT_7Z("7z");

        private final String mParam;

        EnumCompressFormat(String param) {
            mParam = param;
        }
    }

    /** What happens to an archive that exists already. */
    public enum EnumCompressUpdateMode {
        MODE_ADD_OVERWRITE("add_overwrite"),
        MODE_ADD_UPDATE("add_update"),
        MODE_UPDATE_EXISTING("update_existing"),
        MODE_SYNCHRONIZED("synchronize");

        private final String mParam;

        EnumCompressUpdateMode(String param) {
            mParam = param;
        }
    }

    /** A compression level with the label the screen shows for it. */
    public static class CompressLevel {
        private final EnumCompressLevel mValue;
        private final String mLabel;

        public CompressLevel(EnumCompressLevel value, String label) {
            mValue = value;
            mLabel = label;
        }

        public EnumCompressLevel getValue() {
            return mValue;
        }

        @Override
        public String toString() {
            return mLabel;
        }
    }

    /**
     * An archive format (the screen's label, e.g. "ZIP", is not needed here); toString gives the
     * archive's extension ("zip", "7z").
     */
    public static class CompressFormat {
        private final EnumCompressFormat mValue;

        public CompressFormat(EnumCompressFormat value, String label) {
            mValue = value;
        }

        public EnumCompressFormat getValue() {
            return mValue;
        }

        @Override
        public String toString() {
            return mValue.mParam;
        }
    }

    /** An update mode with the label the screen shows for it. */
    public static class CompressUpdateMode {
        private final EnumCompressUpdateMode mValue;
        private final String mLabel;

        public CompressUpdateMode(EnumCompressUpdateMode value, String label) {
            mValue = value;
            mLabel = label;
        }

        public EnumCompressUpdateMode getValue() {
            return mValue;
        }

        @Override
        public String toString() {
            return mLabel;
        }
    }

    /**
     * Compresses the items of the NAS folder path into path/name.&lt;format's extension&gt;, with
     * the password when it is not empty. Status 1 started (pid set), 4 no permission, 46 the
     * storage cannot be written.
     */
    public static NasDaemonTaskState compress(Context context, QCL_Session session, String path, ArrayList<String> items, String name,
                                              String password, CompressLevel level, CompressFormat format, CompressUpdateMode mode) {
        NasDaemonTaskState state = new NasDaemonTaskState();
        if (!ListController.isUsable(session) || items == null || items.isEmpty()) {
            return state;
        }
        StringBuilder url = new StringBuilder(ListController.cgiUrl(session)).append("func=compress&sid=").append(session.getSid())
                .append("&path=").append(ListController.enc(path)).append("&compress_name=").append(ListController.enc(name))
                .append("&total=").append(items.size());
        for (String item : items) {
            url.append("&compress_file=").append(ListController.enc(item));
        }
        url.append("&pwd=").append(ListController.enc(password))
                .append("&level=").append((level == null ? EnumCompressLevel.LEVEL_NORMAL : level.getValue()).mParam)
                .append("&type=").append((format == null ? EnumCompressFormat.FORMAT_ZIP : format.getValue()).mParam)
                .append("&mode=").append((mode == null ? EnumCompressUpdateMode.MODE_ADD_OVERWRITE : mode.getValue()).mParam);
        return ListController.readTaskState(ListController.get(context, session, url.toString(), null), state);
    }

    /**
     * Extracts the NAS archive (its full path) into the NAS folder destPath, with the password
     * when it is not empty; existing files are replaced when overwrite, else kept. Status 1
     * started (pid set).
     */
    public static NasDaemonTaskState extract(Context context, QCL_Session session, String archiveFullPath, String destPath,
                                             String password, boolean overwrite) {
        NasDaemonTaskState state = new NasDaemonTaskState();
        if (!ListController.isUsable(session)) {
            return state;
        }
        String url = ListController.cgiUrl(session) + "func=extract&sid=" + session.getSid()
                + "&extract_file=" + ListController.enc(archiveFullPath) + "&dest_path=" + ListController.enc(destPath)
                + "&pwd=" + ListController.enc(password) + "&overwrite=" + (overwrite ? 1 : 0);
        return ListController.readTaskState(ListController.get(context, session, url, null), state);
    }

    /** The state of the compress task pid (status 1 done, 6 running with its percent). */
    public static NasDaemonTaskState getCompressStatus(Context context, QCL_Session session, String pid) {
        return ListController.getTaskStatus(context, session, "get_compress_status", pid);
    }

    public static boolean cancelCompressTask(Context context, QCL_Session session, String pid) {
        return ListController.cancelTask(context, session, "cancel_compress", pid);
    }

    /** The state of the extract task pid (status 1 done, 6 running with its percent). */
    public static NasDaemonTaskState getExtractStatus(Context context, QCL_Session session, String pid) {
        return ListController.getTaskStatus(context, session, "get_extract_status", pid);
    }

    public static boolean cancelExtractTask(Context context, QCL_Session session, String pid) {
        return ListController.cancelTask(context, session, "cancel_extract", pid);
    }
}
