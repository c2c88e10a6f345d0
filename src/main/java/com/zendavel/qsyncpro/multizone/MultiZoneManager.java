package com.zendavel.qsyncpro.multizone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.mediaplayer.AudioPlayerActivity;
import com.zendavel.qsyncpro.mediaplayer.MediaPlayerManager;
import com.zendavel.qsyncpro.mediaplayer.VideoPlayerActivity;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.datastruct.multizone.QCL_RenderDeviceInfo;
import com.lanmetro.debugtools.DebugLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The output device of the app's players: the phone, or a renderer of the NAS (the device and its
 * output mode are kept in CommonResource, where the players read them). A screen may offer the
 * choice (deviceOutputPopupWindowsShowAsDropDown) while canShowDeviceOutputMenu; the choice moves
 * the screen's player onto the device and sends UPDATE_HANDLER to the screen's result handler.
 */
public class MultiZoneManager {

    private static final String TAG = "MultiZoneManager - ";
    /** Sent to the result handler after an output change. */
    public static final int UPDATE_HANDLER = 6;

    private static MultiZoneManager sInstance = null;

    private WeakReference<Activity> mActivity = new WeakReference<Activity>(null);
    private Handler mResultHandler = null;
    private QCL_Server mServer = null;
    private boolean mCanShowDeviceOutputMenu = true;

    private MultiZoneManager() {
    }

    /** The app's manager, now working for this screen, its result handler (may be null) and server. */
    public static synchronized MultiZoneManager getInstance(Activity activity, Handler resultHandler, QCL_Server server) {
        if (sInstance == null) {
            sInstance = new MultiZoneManager();
        }
        if (activity != null) {
            sInstance.mActivity = new WeakReference<Activity>(activity);
        }
        sInstance.mResultHandler = resultHandler;
        if (server != null) {
            sInstance.mServer = server;
        }
        return sInstance;
    }

    public boolean isCanShowDeviceOutputMenu() {
        return mCanShowDeviceOutputMenu;
    }

    /** False while another output (a cast session) owns the media. */
    public void setCanShowDeviceOutputMenu(boolean canShow) {
        mCanShowDeviceOutputMenu = canShow;
    }

    /** The output mode media play on (see MediaPlayerManager.OUTPUT_*). */
    public int getRenderDeviceOutputMode() {
        return CommonResource.getRenderDeviceOutputMode();
    }

    public OutputDeviceInfo getOutputDeviceInfo() {
        return CommonResource.getOutputDeviceInfo();
    }

    public void setOutputDeviceInfo(OutputDeviceInfo info) {
        CommonResource.setOutputDeviceInfo(info);
    }

    /**
     * Lists the phone and the NAS's renderers for the screen's media type and moves the screen's
     * player onto the one chosen. The anchor and offsets place nothing here: the list is a dialog.
     */
    public void deviceOutputPopupWindowsShowAsDropDown(View anchor, int xOffset, int yOffset) {
        final Activity activity = mActivity.get();
        final QCL_Server server = mServer;
        if (activity == null || server == null || !mCanShowDeviceOutputMenu) {
            return;
        }
        final String mediaType = mediaTypeOf(activity);
        new Thread(new Runnable() {
            @Override
            public void run() {
                QCL_Session session = QBW_SessionManager.acquireSingletonObject().acquireSession(server, false, new QBW_CommandResultController());
                final ArrayList<QCL_RenderDeviceInfo> devices = session == null
                        ? new ArrayList<QCL_RenderDeviceInfo>() : ListController.getDmcRenderlist(session, mediaType);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            showChoices(activity, mediaType, devices);
                        }
                    }
                });
            }
        }).start();
    }

    private void showChoices(final Activity activity, final String mediaType, final ArrayList<QCL_RenderDeviceInfo> devices) {
        String[] names = new String[devices.size() + 1];
        names[0] = activity.getString(R.string.str_output_this_device);
        int checked = 0;
        OutputDeviceInfo current = getOutputDeviceInfo();
        for (int i = 0; i < devices.size(); i++) {
            names[i + 1] = devices.get(i).getDeviceName();
            if (current != null && getRenderDeviceOutputMode() != MediaPlayerManager.OUTPUT_LOCAL
                    && devices.get(i).getDeviceID().equals(current.getRenderDeviceID())) {
                checked = i + 1;
            }
        }
        new AlertDialog.Builder(activity).setTitle(R.string.str_select_output_device)
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        OutputDeviceInfo info = which == 0 ? null : MultiZoneUtil.toOutputDeviceInfo(devices.get(which - 1));
                        int mode = which == 0 ? MediaPlayerManager.OUTPUT_LOCAL : MultiZoneUtil.outputModeOf(info.getRenderDeviceType());
                        MediaPlayerManager manager = MediaPlayerManager.getInstance(mediaType);
                        if (manager != null) {
                            manager.switchOutputMode(mode, info, -1);
                        } else {
                            CommonResource.setRenderDeviceOutputMode(mode);
                            setOutputDeviceInfo(info);
                        }
                        DebugLog.log(TAG + mediaType + " output -> " + mode);
                        if (mResultHandler != null) {
                            mResultHandler.sendEmptyMessage(UPDATE_HANDLER);
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /** The media type of a player screen; photo for the others. */
    private static String mediaTypeOf(Activity activity) {
        if (activity instanceof VideoPlayerActivity) {
            return MediaPlayerManager.TYPE_VIDEO;
        } else if (activity instanceof AudioPlayerActivity) {
            return MediaPlayerManager.TYPE_AUDIO;
        }
        return MediaPlayerManager.TYPE_PHOTO;
    }
}
