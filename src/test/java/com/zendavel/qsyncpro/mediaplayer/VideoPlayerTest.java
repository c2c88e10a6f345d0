package com.zendavel.qsyncpro.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.VideoView;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.nasfilelist.NasFileListHD;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.file.Files;

/** Job: a video tapped in the NAS list plays its NAS stream in the player that the settings choose. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    private AppJourney journey;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        Files.write(journey.nasRoot.resolve("Public/clip.mp4"), new byte[2048]);
    }

    @After
    public void tearDown() {
        MediaJourney.closeMedia();
        journey.stop();
    }

    @Test
    public void tappedVideoAsksForThePlayerAndTheAppsOwnPlaysTheNasStream() {
        NasFileListHD list = MediaJourney.openNasFolder(journey, "Public");
        MediaJourney.tapRow(list, "clip.mp4");
        MediaJourney.chooseListItem(RuntimeEnvironment.getApplication().getString(R.string.appName));
        VideoPlayerActivity player = AppJourney.launch(AppJourney.started(VideoPlayerActivity.class));
        String stream = Shadows.shadowOf((VideoView) player.findViewById(R.id.media_player_video_view)).getVideoURIString();
        assertTrue(stream, stream.contains("func=get_viewer") && stream.contains("source_file=clip.mp4"));
    }

    @Test
    public void theNativePlayerSettingOpensTheSystemPlayerScreenWithoutAsking() {
        playerSetting(1);
        NasFileListHD list = MediaJourney.openNasFolder(journey, "Public");
        MediaJourney.tapRow(list, "clip.mp4");
        assertNotNull(AppJourney.waitForStarted(NativeVideoPlayerActivity.class));
    }

    @Test
    public void theOtherAppsSettingHandsTheNasStreamToAnotherAppAfterItsHint() {
        playerSetting(2);
        NasFileListHD list = MediaJourney.openNasFolder(journey, "Public");
        MediaJourney.tapRow(list, "clip.mp4");
        AppJourney.waitFor("the hint", () -> AppJourney.latestDialog() instanceof AlertDialog && AppJourney.latestDialog().isShowing()
                && AppJourney.latestDialog().findViewById(R.id.checkbox) != null);
        ((AlertDialog) AppJourney.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppJourney.idle();
        Intent view = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        assertTrue(view.getDataString(), view.getDataString().contains("func=get_viewer") && view.getDataString().contains("source_file=clip.mp4"));
    }

    /** The video player setting as the settings page saves it (0 in-app, 1 native, 2 other apps, 3 ask). */
    private static void playerSetting(int player) {
        RuntimeEnvironment.getApplication().getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).edit()
                .putInt("video_playback_player", player).commit();
    }
}
