/*
 * Drives a NAS media renderer from the app's players and checks both sides. After a file is sent
 * to the first renderer the NAS lists, it taps next, previous, play or the volume bar in a player.
 * It then polls the renderer's track, state and volume until they match, and also checks the
 * player's title or bar. setUp writes two tracks into Public; tearDown closes media before the NAS
 * stops.
 */
package com.zendavel.qsyncpro.mediaplayer;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.multimediadevicelist.MultiMediaDeviceActivity;
import com.zendavel.qsyncpro.nasfilelist.NasFileListHD;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Files;
import java.util.Arrays;

import standin.nas.DmcRenderer;

/**
 * Job: what plays on a NAS renderer is driven from the players: next, previous and the volume
 * reach the renderer, and the players show what it plays.
 */
@RunWith(RobolectricTestRunner.class)
public class DmcControlsTest {
    private AppJourney journey;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        // Only the names matter, so each track is 1024 zero bytes.
        Files.write(journey.nasRoot.resolve("Public/one.mp3"), new byte[1024]);
        Files.write(journey.nasRoot.resolve("Public/two.mp3"), new byte[1024]);
    }

    @After
    public void tearDown() {
        MediaJourney.closeMedia();
        journey.stop();
    }

    @Test
    public void musicMovedToTheRendererGoesToTheNextAndPreviousTrackThere() {
        // ShadowMediaPlayer reports every source as 180000 ms (180 s) with no preparation delay,
        // so local playback prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        NasFileListHD list = MediaJourney.openNasFolder(journey, "Public");
        MediaJourney.tapRow(list, "one.mp3");
        AppJourney.launch(AppJourney.started(AudioPlayerActivity.class));
        // Output is switched from the list's menu, and the device page that click starts is
        // launched. Choosing its first renderer starts the audio player again, which is then
        // launched.
        Shadows.shadowOf(list).clickMenuItem(R.id.action_dlna);
        MultiMediaDeviceActivity page = AppJourney.launch(AppJourney.started(MultiMediaDeviceActivity.class));
        ListView devices = page.findViewById(R.id.multimedia_device_list);
        AppJourney.waitFor("the renderers", () -> devices.getAdapter().getCount() > 0);
        devices.performItemClick(null, 0, 0);
        AudioPlayerActivity player = AppJourney.launch(AppJourney.started(AudioPlayerActivity.class));
        DmcRenderer renderer = journey.nas.getState().getRenderers().get(0);
        TextView title = player.findViewById(R.id.audio_player_title);
        waitForTrack(renderer, title, 1, "one.mp3");
        // Moving playback from the phone queues the whole folder on the renderer, in list order.
        assertEquals(Arrays.asList("one.mp3", "two.mp3"), renderer.getPlaylist(renderer.getPlaylistTitle()));

        AppJourney.tap(player, R.id.audio_player_next);
        waitForTrack(renderer, title, 2, "two.mp3");
        AppJourney.tap(player, R.id.audio_player_previous);
        waitForTrack(renderer, title, 1, "one.mp3");
    }

    @Test
    public void theVideoPanelShowsTheRenderersVolumeAndSetsIt() throws Exception {
        Files.write(journey.nasRoot.resolve("Public/clip.mp4"), new byte[2048]);
        DmcRenderer renderer = MediaJourney.streamTo(journey, MediaJourney.openNasFolder(journey, "Public"), "clip.mp4");
        VideoPlayerActivity player = AppJourney.launch(AppJourney.started(VideoPlayerActivity.class));
        MediaJourney.settle();
        assertEquals("clip.mp4", ((TextView) player.findViewById(R.id.media_player_title)).getText().toString());
        SeekBar volume = player.findViewById(R.id.media_player_volume);
        // The volume bar must open at the renderer's current volume.
        assertEquals(renderer.getVolume(), volume.getProgress());

        volume.setProgress(30);
        // setProgress alone is not a user change, so the end of a drag is simulated. The renderer
        // is then polled because the new volume reaches it asynchronously.
        Shadows.shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        AppJourney.waitFor("the renderer's volume", () -> renderer.getVolume() == 30);
    }

    @Test
    public void thisDeviceChosenInThePhotoPlayerStopsTheRenderer() throws Exception {
        MediaJourney.writePicture(journey.nasRoot.resolve("Public/a.jpg"), 64, 48);
        DmcRenderer renderer = MediaJourney.streamTo(journey, MediaJourney.openNasFolder(journey, "Public"), "a.jpg");
        PhotoPlayerActivity player = AppJourney.launch(AppJourney.started(PhotoPlayerActivity.class));
        // The dialog still on top from streamTo is kept, so the wait can tell when a new one, the
        // output choices, appears. Its first row is taken as this device.
        android.app.Dialog renderers = AppJourney.latestDialog();
        AppJourney.tapMenuItem(player, R.id.action_select_output_device);
        AppJourney.waitFor("the output choices", () -> AppJourney.latestDialog() != renderers);
        ((android.app.AlertDialog) AppJourney.latestDialog()).getListView().performItemClick(null, 0, 0);
        AppJourney.waitFor("the renderer stopped", () -> "STOP".equals(renderer.getPlayerState(System.currentTimeMillis())));
    }

    /**
     * Polls until the renderer, read at the current wall-clock time, is on the 1-based track and
     * in PLAY, and the player's title shows the name. Settling inside the poll lets the player
     * update its view.
     */
    private static void waitForTrack(DmcRenderer renderer, TextView title, int track, String name) {
        AppJourney.waitFor("track " + track + " playing there and shown", () -> {
            MediaJourney.settle();
            long now = System.currentTimeMillis();
            return renderer.getTrack(now) == track && "PLAY".equals(renderer.getPlayerState(now)) && name.contentEquals(title.getText());
        });
    }
}
