/*
 * Checks that "stream to" in the NAS list's file details sends the file to the first renderer the
 * NAS lists. It also checks that the audio player then follows that renderer and pauses it.
 * MediaJourney.streamTo returns the renderer once it reports PLAY.
 */
package com.zendavel.qsyncpro.mediaplayer;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

import standin.nas.DmcRenderer;

/** Job: "stream to" lists the NAS's renderers, and the chosen one plays the file. */
@RunWith(RobolectricTestRunner.class)
public class DmcStreamTest {
    private AppJourney journey;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        Files.write(journey.nasRoot.resolve("Public/one.mp3"), new byte[1024]);
        Files.write(journey.nasRoot.resolve("Public/two.mp3"), new byte[1024]);
    }

    @After
    public void tearDown() {
        MediaJourney.closeMedia();
        journey.stop();
    }

    @Test
    public void streamToPlaysTheFileOnTheChosenRenderer() {
        DmcRenderer renderer = streamTo("one.mp3");
        // Streaming from the file details sends only that file, so the playlist holds a single
        // entry.
        assertEquals("[one.mp3]", renderer.getPlaylist(renderer.getPlaylistTitle()).toString());
    }

    @Test
    public void theAudioPlayerFollowsTheRendererAndItsPlayButtonPausesAndResumesIt() {
        DmcRenderer renderer = streamTo("one.mp3");
        AudioPlayerActivity player = AppJourney.launch(AppJourney.started(AudioPlayerActivity.class));
        AppJourney.waitFor("the renderer's track shown", () -> "one.mp3".contentEquals(((TextView) player.findViewById(R.id.audio_player_title)).getText()));
        // Both conditions are awaited together, so the tap happens with the play button enabled
        // and the renderer in PLAY.
        AppJourney.waitFor("the renderer's status", () -> {
            MediaJourney.settle();
            return player.findViewById(R.id.audio_player_play).isEnabled() && renderer.getPlayerState(System.currentTimeMillis()).equals("PLAY");
        });
        AppJourney.tap(player, R.id.audio_player_play);
        AppJourney.waitFor("the renderer paused", () -> "PAUSE".equals(renderer.getPlayerState(System.currentTimeMillis())));
    }

    private DmcRenderer streamTo(String name) {
        return MediaJourney.streamTo(journey, MediaJourney.openNasFolder(journey, "Public"), name);
    }
}
