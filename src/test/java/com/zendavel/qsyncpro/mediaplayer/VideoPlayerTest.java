/*
 * Tests how a video tapped in the NAS list is played. The int preference video_playback_player in
 * qsync_preferences picks the path: by default a chooser list appears and the app's own player is
 * picked from it; 1 opens NativeVideoPlayerActivity; 2 shows a hint dialog and then sends an
 * ACTION_VIEW intent. Each check reads the stream URI through Robolectric shadows. The quality
 * test writes minimal MP4 headers, 1280×720 for the source and 426×240 for a copy under
 * @Transcode, and fetches the switched URI to compare bytes.
 */
package com.zendavel.qsyncpro.mediaplayer;

import static org.junit.Assert.assertArrayEquals;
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

import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/** Job: a video tapped in the NAS list plays its NAS stream in the player that the settings choose. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    private AppJourney journey;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        // A 2048-byte zero-filled file is enough for a listed row; these tests look only at URIs
        // and intents.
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
        // With the default setting, the tap shows a chooser list, and picking the app's own name
        // selects the in-app player.
        MediaJourney.chooseListItem(RuntimeEnvironment.getApplication().getString(R.string.appName));
        VideoPlayerActivity player = AppJourney.launch(AppJourney.started(VideoPlayerActivity.class));
        // The VideoView shadow keeps the URI it was given, so the stream can be read without
        // playing it.
        String stream = Shadows.shadowOf((VideoView) player.findViewById(R.id.media_player_video_view)).getVideoURIString();
        // The stream is passed as the failure message, so a failed match prints the URI.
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
        // The hint is told apart from other dialogs by being a showing AlertDialog that contains
        // R.id.checkbox.
        AppJourney.waitFor("the hint", () -> AppJourney.latestDialog() instanceof AlertDialog && AppJourney.latestDialog().isShowing()
                && AppJourney.latestDialog().findViewById(R.id.checkbox) != null);
        ((AlertDialog) AppJourney.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the positive button, which starts the external view
        // intent from the list activity.
        AppJourney.idle();
        Intent view = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        assertTrue(view.getDataString(), view.getDataString().contains("func=get_viewer") && view.getDataString().contains("source_file=clip.mp4"));
    }

    @Test
    public void anotherQualityChosenInThePlayerSwapsTheStreamForTheNasTranscodedCopy() throws Exception {
        // Overwrites setUp's zero file with a header giving a 1280×720 video of 120 s.
        Files.write(journey.nasRoot.resolve("Public/clip.mp4"), mp4(1280, 720));
        Files.createDirectories(journey.nasRoot.resolve("Public/@Transcode"));
        byte[] copy = mp4(426, 240);
        // The transcoded copy is named after the source plus .240.mp4 and is kept under
        // Public/@Transcode.
        Files.write(journey.nasRoot.resolve("Public/@Transcode/clip.mp4.240.mp4"), copy);
        // the original remembered from the quality menu, as the app saves it
        RuntimeEnvironment.getApplication().getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).edit()
                .putInt("remember_video_playback_resolution", 1).putInt("video_playback_resolution", 0).commit();
        NasFileListHD list = MediaJourney.openNasFolder(journey, "Public");
        MediaJourney.tapRow(list, "clip.mp4");
        MediaJourney.chooseListItem(RuntimeEnvironment.getApplication().getString(R.string.appName));
        VideoPlayerActivity player = AppJourney.launch(AppJourney.started(VideoPlayerActivity.class));
        VideoView view = player.findViewById(R.id.media_player_video_view);
        // Before any choice is made, the stream has no format parameter, which means the original
        // file is playing.
        assertTrue(!Shadows.shadowOf(view).getVideoURIString().contains("format="));

        AppJourney.tap(player, R.id.media_player_quality);
        AlertDialog qualities = (AlertDialog) AppJourney.latestDialog();
        // Row 0 of the quality dialog is clicked; the assertion below shows that row is the 240
        // copy.
        qualities.getListView().performItemClick(null, 0, 0);
        AppJourney.idle();
        String stream = Shadows.shadowOf(view).getVideoURIString();
        assertTrue(stream, stream.contains("format=mp4_240"));
        // Opening the URL fetches from the NAS; matching bytes show that the copy, not the source,
        // is served.
        try (InputStream in = new URL(stream).openStream()) {
            assertArrayEquals(copy, in.readAllBytes());
        }
    }

    /** An MP4 file's start: its type box, a movie header of 120 s and a video track header of that size. */
    private static byte[] mp4(int width, int height) {
        // The buffer holds 16 (ftyp) + 8 (moov header) + 108 (mvhd) + 8 (trak header) + 92 (tkhd)
        // = 232 bytes; fields that are skipped stay zero.
        ByteBuffer mp4 = ByteBuffer.allocate(16 + 8 + 108 + 8 + 92);
        mp4.putInt(16).put("ftypisom".getBytes()).putInt(0x200);
        // The moov size is 8 + 108 + 8 + 92 = 216, covering both boxes inside it.
        mp4.putInt(8 + 108 + 8 + 92).put("moov".getBytes());
        // mvhd version 0: version/flags, creation and modification time are zero, then timescale
        // 1000 and duration 120000, which is 120000 / 1000 = 120 s.
        mp4.putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(120000);
        // Jumps to byte 132, the end of mvhd, leaving the rest of its fields zero.
        mp4.position(16 + 8 + 108);
        mp4.putInt(8 + 92).put("trak".getBytes());
        mp4.putInt(92).put("tkhd".getBytes()).putInt(0);
        // Skips the 72 bytes of tkhd fields (times, track id, duration, layer, volume, matrix)
        // that lie before width and height.
        mp4.position(mp4.position() + 72);
        // Width and height are 16.16 fixed point, so 1280 is stored as 1280 << 16 = 0x05000000.
        mp4.putInt(width << 16).putInt(height << 16);
        return mp4.array();
    }

    /** The video player setting as the settings page saves it (0 in-app, 1 native, 2 other apps, 3 ask). */
    private static void playerSetting(int player) {
        // commit() writes synchronously, so the setting is in place before the row tap reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).edit()
                .putInt("video_playback_player", player).commit();
    }
}
