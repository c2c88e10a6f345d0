/*
 * Checks that, once a cast device is connected, photos and videos tapped in the NAS list are
 * loaded on it through a local relay, and that the player screens control it. Each test writes
 * files under journey.nasRoot, opens the Public folder, connects the shared cast manager and taps
 * a row. It then reads back the loaded media item from that manager and fetches it as the device
 * would. Player state and stream position are read from the same manager after taps on the
 * player's buttons and seek bar.
 */
package com.zendavel.qsyncpro.mediaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.cast.MediaStatus;
import com.zendavel.chromecast.CastMediaItem;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.QsyncApplication;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.nasfilelist.NasFileListHD;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Job: with a cast device chosen, a photo or video tapped in the NAS list goes to it as a media
 * item that the phone's server relays from the NAS, and the player's controls reach it.
 */
@RunWith(RobolectricTestRunner.class)
public class CastTest {
    private AppJourney journey;
    /**
     * The application's cast manager, taken in setUp. The tests connect it to a named device and
     * read the loaded item, player state and stream position from it.
     */
    private ChromeCastManager cast;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        cast = QsyncApplication.getCastManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Disconnecting first means no cast session outlives the test; closeMedia then drops the
        // players and puts output back on the phone before the NAS is stopped.
        cast.disconnect();
        MediaJourney.closeMedia();
        journey.stop();
    }

    @Test
    public void aTappedPhotoIsSentToTheCastDeviceAndNextSendsTheNextOne() throws Exception {
        // Two photos in one folder give Next a following file to send.
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            MediaJourney.writePicture(journey.nasRoot.resolve("Public").resolve(name), 64, 48);
        }
        NasFileListHD list = MediaJourney.openNasFolder(journey, "Public");
        // The device is connected before the tap, so the tap goes out as a cast load.
        cast.connect("Living room");
        MediaJourney.tapRow(list, "a.jpg");
        PhotoPlayerActivity player = AppJourney.launch(AppJourney.started(PhotoPlayerActivity.class));
        MediaJourney.settle();
        assertTrue(((TextView) player.findViewById(R.id.textView_remoteDeviceName)).getText().toString().contains("Living room"));
        // ImageIO.read returns null when the bytes are not a picture, so this shows the relay
        // served image data.
        assertNotNull(ImageIO.read(new java.io.ByteArrayInputStream(fetchSent("a.jpg"))));

        AppJourney.tap(player, R.id.imageButton_Next);
        MediaJourney.settle();
        assertNotNull(ImageIO.read(new java.io.ByteArrayInputStream(fetchSent("b.jpg"))));
    }

    @Test
    public void aTappedVideoPlaysOnTheCastDeviceAndThePanelPausesSeeksAndResumesIt() throws Exception {
        // The clip is only a 132-byte header whose movie header gives 120 s; the relay must return
        // it byte for byte.
        byte[] video = twoMinuteMp4();
        Files.write(journey.nasRoot.resolve("Public/clip.mp4"), video);
        NasFileListHD list = MediaJourney.openNasFolder(journey, "Public");
        cast.connect("Living room");
        MediaJourney.tapRow(list, "clip.mp4");
        VideoPlayerActivity player = AppJourney.launch(AppJourney.waitForStarted(VideoPlayerActivity.class));
        MediaJourney.settle();
        assertArrayEquals(video, fetchSent("clip.mp4"));
        // The device starts playing asynchronously, so its state is polled before pause is tried.
        AppJourney.waitFor("the cast device playing", () -> cast.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING);

        AppJourney.tap(player, R.id.media_player_play_pause);
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, cast.getPlayerState());
        SeekBar seekBar = player.findViewById(R.id.media_player_seekbar);
        // setProgress alone is not a user change, so onStopTrackingTouch is called as at the end
        // of a drag. With the bar spanning the clip's 120 s, half is 60000 ms.
        seekBar.setProgress(seekBar.getMax() / 2);
        Shadows.shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(60000, cast.getRemoteMediaPlayer().getMediaStatus().getStreamPosition());

        AppJourney.tap(player, R.id.media_player_play_pause);
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, cast.getPlayerState());
        // Resuming must keep the seeked position rather than restart from zero.
        assertEquals(60000, cast.getRemoteMediaPlayer().getMediaStatus().getStreamPosition());
    }

    @Test
    public void afterAPhotoScreenCastAndClosedTheVideoPanelStillResumesTheCastDevice() throws Exception {
        MediaJourney.writePicture(journey.nasRoot.resolve("Public/a.jpg"), 64, 48);
        Files.write(journey.nasRoot.resolve("Public/clip.mp4"), twoMinuteMp4());
        NasFileListHD list = MediaJourney.openNasFolder(journey, "Public");
        cast.connect("Living room");
        MediaJourney.tapRow(list, "a.jpg");
        // The photo player runs its full lifecycle through a controller, so its destroy has run
        // before the video is opened; the video panel must still drive the device afterwards.
        ActivityController<PhotoPlayerActivity> photo = Robolectric.buildActivity(PhotoPlayerActivity.class,
                AppJourney.started(PhotoPlayerActivity.class)).setup();
        // Waiting for the photo to reach the device lets the cast load finish before the photo
        // screen is destroyed.
        fetchSent("a.jpg");
        photo.pause().stop().destroy();

        MediaJourney.tapRow(list, "clip.mp4");
        VideoPlayerActivity player = AppJourney.launch(AppJourney.waitForStarted(VideoPlayerActivity.class));
        fetchSent("clip.mp4");
        AppJourney.waitFor("the cast device playing", () -> cast.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING);
        AppJourney.tap(player, R.id.media_player_play_pause);
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, cast.getPlayerState());
        AppJourney.tap(player, R.id.media_player_play_pause);
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, cast.getPlayerState());
    }

    /** The start of an MP4 file: its type box and a movie header of 120 s (time scale 1000). */
    private static byte[] twoMinuteMp4() {
        // Box sizes nest: 16 for ftyp, then moov of 8 plus its one 108-byte mvhd, 132 in all.
        // allocate zero-fills, so the mvhd bytes after the duration stay zero.
        ByteBuffer mp4 = ByteBuffer.allocate(16 + 8 + 108);
        mp4.putInt(16).put("ftypisom".getBytes()).putInt(0x200);
        mp4.putInt(8 + 108).put("moov".getBytes());
        // After size and type come version and flags, then creation and modification times, all
        // zero. Next are time scale 1000 and duration 120000, and 120000 / 1000 = 120 s.
        mp4.putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(120000);
        return mp4.array();
    }

    /** The item the cast device was given last, fetched as the device does, from the phone's server. */
    private byte[] fetchSent(String title) throws IOException {
        // Settling inside the poll lets queued main-looper work run between checks. The title
        // match ensures the wait ends on this item and not on one sent earlier.
        AppJourney.waitFor("the cast device given " + title, () -> {
            MediaJourney.settle();
            return cast.isMediaLoaded() && cast.getMediaItem() != null && title.equals(cast.getMediaItem().getTitle());
        });
        CastMediaItem item = cast.getMediaItem();
        assertTrue(item.getImageUrl(), item.getImageUrl().startsWith("http://"));
        URL sent = new URL(item.getFileUrl());
        // A /cgi-bin/ path would address the NAS itself, so its absence shows the item goes
        // through the phone's server.
        assertTrue(sent.toString(), !sent.toString().contains("/cgi-bin/"));
        try (InputStream in = new URL("http", "127.0.0.1", sent.getPort(), sent.getFile()).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream and never 0 with a non-empty buffer, so the loop
            // ends only there.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
