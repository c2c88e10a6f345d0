/*
 * Logs in, opens NasFileListHD for the first saved server, fires the DLNA menu handler through the
 * activity shadow and launches the device page that it requested. Once the renderer list has
 * loaded, it expects the single entry "Living Room"; clicking it starts AudioPlayerActivity in
 * dmcviewmode and switches the shared audio player's output to DLNA. tearDown deinitializes the
 * audio manager and puts the static output mode and device info in CommonResource back to local
 * and null, because this test changes them.
 */
package com.zendavel.qsyncpro.multimediadevicelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.mediaplayer.AudioPlayerActivity;
import com.zendavel.qsyncpro.mediaplayer.MediaPlayerManager;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncActivity;
import com.zendavel.qsyncpro.nasfilelist.NasFileListHD;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Job: the DLNA device page lists the NAS's DLNA renderers (not its AirPlay ones), and the one
 * chosen becomes the music player's output. The page is opened by the NAS list's DLNA menu item,
 * whose handler this drives (the menu of this version keeps that item hidden).
 */
@RunWith(RobolectricTestRunner.class)
public class MultiMediaDeviceActivityTest {
    private AppJourney journey;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
    }

    @After
    public void tearDown() {
        MediaPlayerManager.deInitialize(MediaPlayerManager.TYPE_AUDIO);
        com.zendavel.qsyncpro.common.CommonResource.setRenderDeviceOutputMode(MediaPlayerManager.OUTPUT_LOCAL);
        com.zendavel.qsyncpro.common.CommonResource.setOutputDeviceInfo(null);
        journey.stop();
    }

    @Test
    public void theDlnaPageListsTheNasRenderersAndTheChosenOnePlaysTheMusic() {
        FolderSyncActivity home = journey.loginToMainScreen("admin", "admin123");
        Intent intent = new Intent(home, NasFileListHD.class);
        // The list needs a server extra; the first entry saved by the login is used.
        intent.putExtra("server", new QBW_ServerController(home).getServerList().get(0));
        NasFileListHD list = AppJourney.launch(intent);
        // The shadow's clickMenuItem calls the activity's menu handler directly, whether or not
        // the item is shown.
        Shadows.shadowOf(list).clickMenuItem(R.id.action_dlna);
        MultiMediaDeviceActivity page = AppJourney.launch(AppJourney.started(MultiMediaDeviceActivity.class));

        ListView devices = page.findViewById(R.id.multimedia_device_list);
        // The renderers arrive asynchronously from the NAS, so the count is polled before it is
        // asserted.
        AppJourney.waitFor("the renderers", () -> devices.getAdapter().getCount() > 0);
        assertEquals(1, devices.getAdapter().getCount());
        assertEquals("Living Room", devices.getAdapter().getItem(0));

        // The click uses row 0 with a null view; the page's item listener needs only the position.
        devices.performItemClick(null, 0, 0);
        Intent player = AppJourney.started(AudioPlayerActivity.class);
        assertTrue(player.getBooleanExtra("dmcviewmode", false));
        // The output mode lives in the shared TYPE_AUDIO manager instance, which is why tearDown
        // resets it.
        assertEquals(MediaPlayerManager.OUTPUT_DLNA, MediaPlayerManager.getInstance(MediaPlayerManager.TYPE_AUDIO).getOutputMode());
        assertTrue(page.isFinishing());
    }
}
