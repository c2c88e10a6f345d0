package com.zendavel.qsyncpro.controller;

import android.app.Activity;
import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * The NAS's video transcoding as the player asks about it, through the file manager's CGI
 * (utilRequest.cgi): what the NAS can transcode with (func=get_transcode_capability), whether it
 * has room for another on-the-fly transcode of a video (func=get_rtt_status) and stopping one
 * (func=cancel_rtt).
 */
public class VideoTranscodeController {

    private static final String TAG = "VideoTranscodeController - ";

    /** What the NAS transcodes with: a hardware transcoder, and whether its codec pack is installed. */
    public static class VideoTranscodeCapability {
        private final boolean mHardwareTranscode;
        private final boolean mQtranscodeInstalled;

        VideoTranscodeCapability(boolean hardwareTranscode, boolean qtranscodeInstalled) {
            mHardwareTranscode = hardwareTranscode;
            mQtranscodeInstalled = qtranscodeInstalled;
        }

        public boolean hasHardwareTranscodeSupport() {
            return mHardwareTranscode;
        }

        public boolean isQtranscodeInstalled() {
            return mQtranscodeInstalled;
        }
    }

    /** An on-the-fly transcode the NAS runs: its pid, the user and device it runs for, its resolution. */
    public static class OnTheFlyTranscodeTaskData {
        private final int mPid;
        private final String mUsername;
        private final String mHost;
        private final String mResolution;

        OnTheFlyTranscodeTaskData(int pid, String username, String host, String resolution) {
            mPid = pid;
            mUsername = username;
            mHost = host;
            mResolution = resolution;
        }

        public int getPid() {
            return mPid;
        }

        public String getUsername() {
            return mUsername;
        }

        public String getHost() {
            return mHost;
        }

        public String getResolution() {
            return mResolution;
        }
    }

    /** The NAS's transcoding means; neither when it did not tell. */
    public static VideoTranscodeCapability fetchCapability(Activity activity, QCL_Session session) {
        if (!ListController.isUsable(session)) {
            return new VideoTranscodeCapability(false, false);
        }
        String reply = ListController.get(activity, session, ListController.fileManagerUrl(session)
                + "func=get_transcode_capability&sid=" + session.getSid(), null);
        try {
            JsonNode root = ListController.mapper().readTree(reply);
            if (root.path("status").asInt(0) == 1) {
                return new VideoTranscodeCapability(root.path("hw_transcode").asInt(0) == 1, root.path("qtranscode").asInt(0) == 1);
            }
        } catch (Exception e) {
            DebugLog.log(TAG + "unreadable capability: " + e);
        }
        return new VideoTranscodeCapability(false, false);
    }

    /**
     * Whether the NAS can transcode the video folderPath/name on the fly now: 0 yes, 2 no, its
     * transcodes being full (they are added to runningTasks), -1 when the NAS did not tell.
     */
    public static int fetchOnTheFlyTranscodeStatus(Activity activity, QCL_Session session, String folderPath, String name,
                                                   ArrayList<OnTheFlyTranscodeTaskData> runningTasks) {
        if (!ListController.isUsable(session)) {
            return -1;
        }
        String reply = ListController.get(activity, session, ListController.fileManagerUrl(session) + "func=get_rtt_status&sid="
                + session.getSid() + "&path=" + ListController.enc(folderPath) + "&file_name=" + ListController.enc(name), null);
        try {
            JsonNode root = ListController.mapper().readTree(reply);
            if (!root.has("status")) {
                return -1;
            }
            if (runningTasks != null) {
                for (JsonNode task : root.path("tasks")) {
                    runningTasks.add(new OnTheFlyTranscodeTaskData(task.path("pid").asInt(-1), task.path("user").asText(""),
                            task.path("host").asText(""), task.path("resolution").asText("")));
                }
            }
            return root.path("status").asInt(-1);
        } catch (Exception e) {
            DebugLog.log(TAG + "unreadable transcode status: " + e);
            return -1;
        }
    }

    /** Stops the NAS's on-the-fly transcode pid; false when the NAS did not. */
    public static boolean cancelOnTheFlyTranscode(Context context, QCL_Session session, String pid) {
        return ListController.isUsable(session) && ListController.status(ListController.get(context, session,
                ListController.fileManagerUrl(session) + "func=cancel_rtt&sid=" + session.getSid() + "&pid=" + ListController.enc(pid),
                null)) == 1;
    }
}
