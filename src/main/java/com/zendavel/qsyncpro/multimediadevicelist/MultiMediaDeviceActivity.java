/*
 * Lists the NAS's renderers of one kind and hands the chosen one a job. setFileList leaves a list
 * in a static field, and initMainFrameControl copies it and derives the media type from it. A
 * thread then gets a session for SelServer, asks for the renderers of that media type and keeps
 * those whose base type matches the kind named in the intent. Back on the UI thread, showDevices
 * fills the list. A tap streams the copied files to that device or, with no files, moves the audio
 * player onto it and opens its screen; either way the screen then finishes.
 */
package com.zendavel.qsyncpro.multimediadevicelist;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonActionBarActivity;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.mediaplayer.AudioPlayerActivity;
import com.zendavel.qsyncpro.mediaplayer.MediaPlayerManager;
import com.zendavel.qsyncpro.multizone.MultiZoneManager;
import com.zendavel.qsyncpro.multizone.MultiZoneUtil;
import com.zendavel.qsyncpro.multizone.OutputDeviceInfo;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.datastruct.multizone.QCL_RenderDeviceInfo;

import java.util.ArrayList;

/**
 * The NAS's AirPlay or DLNA players ("MultiMediaDeviceType" extra "Airplay" or "DLNA", NAS in
 * "server"). Picking one plays the files handed over (setFileList) there, in the player screen of
 * their media type; with no files, the screen opens the music player on the device to control
 * what it plays.
 */
public class MultiMediaDeviceActivity extends CommonActionBarActivity {

    /**
     * Shared between the caller and this screen and locked on itself. The screen copies it at
     * start, so a later setFileList does not change a list already shown.
     */
    private static final ArrayList<FileItem> sFileList = new ArrayList<FileItem>();

    /**
     * Kept in the adapter's row order: row i shows the name of element i. showDevices therefore
     * refills both from one list, and the click handler can index this list by position.
     */
    private final ArrayList<QCL_RenderDeviceInfo> mDevices = new ArrayList<QCL_RenderDeviceInfo>();
    private ArrayAdapter<String> mAdapter;
    private TextView mEmptyView;
    private QCL_Session mSession = null;
    private ArrayList<FileItem> mFiles;
    private String mMediaType;

    /** The files to play, set before the screen starts; empty to control the device. */
    public static void setFileList(ArrayList<FileItem> fileList) {
        synchronized (sFileList) {
            sFileList.clear();
            if (fileList != null) {
                sFileList.addAll(fileList);
            }
        }
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_multimedia_device;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);
        // Any other value, including a missing extra, means DLNA.
        final boolean airplay = "Airplay".equalsIgnoreCase(getIntent().getStringExtra("MultiMediaDeviceType"));
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setTitle(getString(airplay ? R.string.str_dialog_title_airplay : R.string.str_dialog_title_dlna));
        }
        synchronized (sFileList) {
            mFiles = new ArrayList<FileItem>(sFileList);
        }
        // An empty list gives audio, the type the control mode plays.
        mMediaType = mediaTypeOf(mFiles);
        mEmptyView = findViewById(R.id.multimedia_device_empty);
        ListView listView = findViewById(R.id.multimedia_device_list);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows exist only after showDevices, which runs after the thread has set mSession.
                // The chosen device is therefore paired with that session, which is null if none
                // was got.
                onDeviceChosen(mDevices.get(position));
            }
        });
        // Shown until the search returns. showDevices then swaps in the no-device text, which
        // stays visible only when nothing was found.
        mEmptyView.setText(R.string.connecting);
        final String deviceType = airplay ? MultiZoneUtil.DEVICE_TYPE_AIRPLAY : MultiZoneUtil.DEVICE_TYPE_DLNA;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With no server there is no session and no query, so the list ends empty.
                mSession = SelServer == null ? null
                        : QBW_SessionManager.acquireSingletonObject().acquireSession(SelServer, false, new QBW_CommandResultController());
                final ArrayList<QCL_RenderDeviceInfo> found = new ArrayList<QCL_RenderDeviceInfo>();
                if (mSession != null) {
                    // The type check keeps only the kind asked for, ignoring case; for example, an
                    // AirPlay screen drops "Nas dlna device" entries.
                    for (QCL_RenderDeviceInfo device : ListController.getDmcRenderlist(mSession, mMediaType)) {
                        if (deviceType.equalsIgnoreCase(device.getBaseDeviceType())) {
                            found.add(device);
                        }
                    }
                }
                // The adapter and views are touched only on the UI thread, so the result is posted
                // there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDevices(found);
                    }
                });
            }
        }).start();
        return true;
    }

    private void showDevices(ArrayList<QCL_RenderDeviceInfo> devices) {
        mDevices.clear();
        mDevices.addAll(devices);
        mAdapter.clear();
        for (QCL_RenderDeviceInfo device : devices) {
            mAdapter.add(device.getDeviceName());
        }
        mEmptyView.setText(R.string.no_support_device);
        mEmptyView.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void onDeviceChosen(QCL_RenderDeviceInfo device) {
        if (!mFiles.isEmpty()) {
            // Playback starts at the first file, and streamToDevice opens the player screen for
            // the media type.
            MultiZoneUtil.streamToDevice(this, mSession, SelServer, mMediaType, device, mFiles, 0);
        } else {
            // In control mode the device is stored as the output and the audio player switches to
            // its output mode. The audio screen then opens in DMC view mode with issameaudio true,
            // following what the device already plays.
            OutputDeviceInfo info = MultiZoneUtil.toOutputDeviceInfo(device);
            MultiZoneManager.getInstance(this, null, SelServer).setOutputDeviceInfo(info);
            MediaPlayerManager player = MediaPlayerManager.initialize(this, SelServer, mSession, MediaPlayerManager.TYPE_AUDIO);
            player.switchOutputMode(MultiZoneUtil.outputModeOf(device.getBaseDeviceType()), info, MediaPlayerManager.FILE_TYPE_AUDIO);
            Intent intent = new Intent(this, AudioPlayerActivity.class);
            intent.putExtra("server", SelServer);
            intent.putExtra("session", mSession);
            intent.putExtra("issameaudio", true);
            intent.putExtra("dmcviewmode", true);
            startActivity(intent);
        }
        // The screen closes after either path, so Back from the player skips the device list.
        finish();
    }

    /** The media type of the files: of the first one ("photo", "video", else "audio"). */
    private static String mediaTypeOf(ArrayList<FileItem> files) {
        // Only the first file counts, so a video followed by photos gives video. A type that is
        // neither photo nor video gives audio.
        String type = files.isEmpty() ? null : files.get(0).getType();
        if (CommonResource.PHOTO_TYPE.equals(type)) {
            return MediaPlayerManager.TYPE_PHOTO;
        }
        return CommonResource.VIDEO_TYPE.equals(type) ? MediaPlayerManager.TYPE_VIDEO : MediaPlayerManager.TYPE_AUDIO;
    }
}
