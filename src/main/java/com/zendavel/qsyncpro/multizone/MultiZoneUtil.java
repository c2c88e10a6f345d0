/*
 * Turns a renderer the NAS reports into the app's output settings and starts playback there.
 * showDMCListDlg fetches the renderers for a media type on a background thread and, back on the UI
 * thread, lets the user pick one. streamToDevice then resets that media type's player and stores
 * the device through MultiZoneManager. It switches the player's output mode (from outputModeOf)
 * with the file type (from fileTypeOf), queues the files, plays one and opens the matching player
 * screen. menuItemIconChange stands apart: it shows an output mode as a menu icon.
 */
package com.zendavel.qsyncpro.multizone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.mediaplayer.AudioPlayerActivity;
import com.zendavel.qsyncpro.mediaplayer.MediaPlayerManager;
import com.zendavel.qsyncpro.mediaplayer.PhotoPlayerActivity;
import com.zendavel.qsyncpro.mediaplayer.VideoPlayerActivity;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.datastruct.multizone.QCL_RenderDeviceInfo;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * Streaming to a renderer that the NAS reaches: the device choice, the switch of the media
 * type's player onto it, and the player screen that then follows it (in DMC view mode).
 */
public class MultiZoneUtil {

    private static final String TAG = "MultiZoneUtil - ";
    /**
     * These base types are matched against a renderer's getBaseDeviceType, ignoring case, both by
     * outputModeOf and by the device list screen's filter.
     */
    public static final String DEVICE_TYPE_DLNA = "Nas dlna device";
    public static final String DEVICE_TYPE_AIRPLAY = "Nas Airplay device";
    public static final String DEVICE_TYPE_CHROMECAST = "Nas chromecast device";

    /** The player output mode of a renderer's base type: 2 DLNA, 3 AirPlay, 6 cast, else 0. */
    public static int outputModeOf(String baseDeviceType) {
        // A null or unknown type matches none of the checks and falls through to local output.
        if (DEVICE_TYPE_DLNA.equalsIgnoreCase(baseDeviceType)) {
            return MediaPlayerManager.OUTPUT_DLNA;
        } else if (DEVICE_TYPE_AIRPLAY.equalsIgnoreCase(baseDeviceType)) {
            return MediaPlayerManager.OUTPUT_AIRPLAY;
        } else if (DEVICE_TYPE_CHROMECAST.equalsIgnoreCase(baseDeviceType)) {
            return MediaPlayerManager.OUTPUT_NAS_CHROMECAST;
        }
        return MediaPlayerManager.OUTPUT_LOCAL;
    }

    public static OutputDeviceInfo toOutputDeviceInfo(QCL_RenderDeviceInfo device) {
        // Copies the id, the name and the base type. MultiZoneManager's device dialog later passes
        // that type back to outputModeOf.
        OutputDeviceInfo info = new OutputDeviceInfo();
        info.setRenderDeviceID(device.getDeviceID());
        info.setRenderDeviceName(device.getDeviceName());
        info.setRenderDeviceType(device.getBaseDeviceType());
        return info;
    }

    /** The player file type of a media type: "photo" 1, "video" 2, "audio" 3. */
    public static int fileTypeOf(String mediaType) {
        // Anything other than photo or video, null included, is treated as audio.
        if (MediaPlayerManager.TYPE_PHOTO.equals(mediaType)) {
            return MediaPlayerManager.FILE_TYPE_PHOTO;
        }
        return MediaPlayerManager.TYPE_VIDEO.equals(mediaType) ? MediaPlayerManager.FILE_TYPE_VIDEO : MediaPlayerManager.FILE_TYPE_AUDIO;
    }

    /**
     * Asks the NAS for the renderers that play the media type ("photo", "video" or "audio") and
     * lets the user pick one; the files then play there from index (a multi-selection from its
     * first file). No renderer: a message says so.
     */
    public static void showDMCListDlg(final Activity activity, final QCL_Session session, final QCL_Server server, final String mediaType,
            final boolean isMultiSelect, final ArrayList<FileItem> fileList, final int index) {
        // With no activity, no session or nothing to play, the call does nothing, not even show a
        // message.
        if (activity == null || session == null || fileList == null || fileList.isEmpty()) {
            return;
        }
        // Indeterminate and not cancelable, so it stays up until the fetch returns.
        final ProgressDialog progress = ProgressDialog.show(activity, null, activity.getString(R.string.connecting), true, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<QCL_RenderDeviceInfo> devices = ListController.getDmcRenderlist(session, mediaType);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Dismissed before the isFinishing check, so it never outlives the query,
                        // even when the screen is closing.
                        progress.dismiss();
                        if (activity.isFinishing()) {
                            return;
                        }
                        String title = activity.getString(R.string.streaming_to);
                        // A null result from the query is handled like an empty one.
                        if (devices == null || devices.isEmpty()) {
                            new AlertDialog.Builder(activity).setTitle(title).setMessage(R.string.no_support_device)
                                    .setPositiveButton(android.R.string.ok, null).show();
                            return;
                        }
                        String[] names = new String[devices.size()];
                        for (int i = 0; i < names.length; i++) {
                            names[i] = devices.get(i).getDeviceName();
                        }
                        new AlertDialog.Builder(activity).setTitle(title).setItems(names, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A multi-selection always starts at its first file, whatever
                                // index was passed.
                                streamToDevice(activity, session, server, mediaType, devices.get(which), fileList,
                                        isMultiSelect ? 0 : index);
                            }
                        }).setNegativeButton(android.R.string.cancel, null).show();
                    }
                });
            }
        }).start();
    }

    /**
     * Plays the files on the renderer from index, through the player of the media type, and opens
     * that player's screen to follow it.
     */
    public static void streamToDevice(Activity activity, QCL_Session session, QCL_Server server, String mediaType,
            QCL_RenderDeviceInfo device, ArrayList<FileItem> fileList, int index) {
        OutputDeviceInfo info = toOutputDeviceInfo(device);
        int fileType = fileTypeOf(mediaType);
        // The player for the media type is stopped and its queue emptied before the output
        // changes, so the new device starts from the given files alone.
        MediaPlayerManager manager = MediaPlayerManager.initialize(activity, server, session, mediaType);
        manager.stop();
        manager.clearNowPlayingList();
        // Passing a null handler here also replaces any result handler MultiZoneManager held for
        // another screen.
        MultiZoneManager.getInstance(activity, null, server).setOutputDeviceInfo(info);
        // The mode comes from the renderer's base type; for example, "Nas Airplay device" gives
        // OUTPUT_AIRPLAY.
        manager.switchOutputMode(outputModeOf(device.getBaseDeviceType()), info, fileType);
        // A separate list, so the caller's list can change without touching the queue or the lists
        // handed to the player screens.
        ArrayList<FileItem> items = new ArrayList<FileItem>(fileList);
        // Clamps the index into the list: index 5 of 3 files gives 2, and -1 gives 0. fileList
        // must hold at least one file.
        int start = Math.max(0, Math.min(index, items.size() - 1));
        manager.addToNowPlayingList(session, items, null, false);
        // Plays the start file from offset 0.
        manager.play(items.get(start), 0);
        DebugLog.log(TAG + items.size() + " " + mediaType + " file(s) to " + device.getDeviceName());

        Intent intent = new Intent();
        // Each player screen receives its files through a static setter before it starts. The
        // photo and audio screens get the whole list and the start file; the video screen gets
        // only the start file.
        if (fileType == MediaPlayerManager.FILE_TYPE_PHOTO) {
            PhotoPlayerActivity.setPhotoList(items, items.get(start));
            intent.setClass(activity, PhotoPlayerActivity.class);
        } else if (fileType == MediaPlayerManager.FILE_TYPE_VIDEO) {
            VideoPlayerActivity.setVideoFile(items.get(start), session);
            intent.setClass(activity, VideoPlayerActivity.class);
        } else {
            AudioPlayerActivity.setAudioList(items, items.get(start));
            intent.setClass(activity, AudioPlayerActivity.class);
            // False here, where a new list is played; the device list's control mode passes true.
            intent.putExtra("issameaudio", false);
        }
        intent.putExtra("server", server);
        intent.putExtra("session", session);
        intent.putExtra("dmcviewmode", true);
        // If that player screen is already on top, it is reused instead of stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    /** Shows the output mode's icon on the menu item, dimmed when not enabled. */
    public static void menuItemIconChange(MenuItem item, int outputMode, boolean enabled) {
        if (item == null) {
            return;
        }
        int icon;
        // Both cast modes share one icon, and any other mode shows the local icon.
        switch (outputMode) {
            case MediaPlayerManager.OUTPUT_DLNA:
                icon = R.drawable.ic_output_dlna;
                break;
            case MediaPlayerManager.OUTPUT_AIRPLAY:
                icon = R.drawable.ic_output_airplay;
                break;
            case MediaPlayerManager.OUTPUT_CHROMECAST:
            case MediaPlayerManager.OUTPUT_NAS_CHROMECAST:
                icon = R.drawable.ic_output_cast;
                break;
            default:
                icon = R.drawable.ic_output_local;
                break;
        }
        item.setIcon(icon);
        Drawable drawable = item.getIcon();
        if (drawable != null) {
            // mutate keeps the alpha change on this item's drawable rather than on others loaded
            // from the same resource. An alpha of 100 out of 255 dims it.
            drawable.mutate().setAlpha(enabled ? 255 : 100);
        }
    }
}
