/*
 * Plays audio files from the NAS list end to end. setUp starts the NAS and writes two 1024-byte
 * mp3 files into Public; each test opens that folder through MediaJourney, taps one.mp3 and
 * launches the AudioPlayerActivity the tap started. One test moves through the folder with the
 * player's next and previous buttons; the other reads the media notification and drives
 * AudioPlayerService with its next and stop actions. tearDown closes the media before stopping the
 * NAS.
 */
package com.zendavel.qsyncpro.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.mediaplayer.component.AudioPlayerService;
import com.zendavel.qsyncpro.nasfilelist.NasFileListHD;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Files;

/** Job: an audio file tapped in the NAS list plays the folder's audio files, with the player's and the notification's controls. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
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
    public void tappedAudioPlaysTheFolderAndNextPreviousMoveThroughIt() {
        // Every source reports a duration of 180000 ms and no preparation delay, so the shadow
        // player can prepare the zero-filled files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        NasFileListHD list = MediaJourney.openNasFolder(journey, "Public");
        MediaJourney.tapRow(list, "one.mp3");
        AudioPlayerActivity player = AppJourney.launch(AppJourney.started(AudioPlayerActivity.class));
        TextView title = player.findViewById(R.id.audio_player_title);
        assertEquals("one.mp3", title.getText().toString());
        AppJourney.tap(player, R.id.audio_player_next);
        // settle lets the track change finish before the title is read.
        MediaJourney.settle();
        assertEquals("two.mp3", title.getText().toString());
        AppJourney.tap(player, R.id.audio_player_previous);
        MediaJourney.settle();
        // Previous from the second track returns to the first.
        assertEquals("one.mp3", title.getText().toString());
    }

    @Test
    public void theMediaNotificationShowsTheTrackAndItsButtonsControlThePlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        NasFileListHD list = MediaJourney.openNasFolder(journey, "Public");
        MediaJourney.tapRow(list, "one.mp3");
        AudioPlayerActivity player = AppJourney.launch(AppJourney.started(AudioPlayerActivity.class));
        MediaJourney.settle();
        assertEquals("one.mp3", notificationTitle());
        // The service is built with ACTION_PLAY_NEXT as a notification button would send it, with
        // start id 1.
        Robolectric.buildService(AudioPlayerService.class, new Intent(AudioPlayerService.ACTION_PLAY_NEXT)).create().startCommand(0, 1);
        MediaJourney.settle();
        assertEquals("two.mp3", notificationTitle());
        // The player's title follows too, so the service and the open activity move to the same
        // track.
        assertEquals("two.mp3", ((TextView) player.findViewById(R.id.audio_player_title)).getText().toString());
        Robolectric.buildService(AudioPlayerService.class, new Intent(AudioPlayerService.ACTION_STOP)).create().startCommand(0, 2);
        // After ACTION_STOP no notification remains under the media control id.
        assertNull(notification());
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the posted notification by MediaPlayerManager.MEDIA_CONTROL_NOTIFICATION_ID;
        // null when none is posted.
        return Shadows.shadowOf(manager).getNotification(MediaPlayerManager.MEDIA_CONTROL_NOTIFICATION_ID);
    }

    private static String notificationTitle() {
        Notification notification = notification();
        assertNotNull("no media notification", notification);
        Context context = RuntimeEnvironment.getApplication();
        // contentView is a RemoteViews; apply inflates it into real views under a FrameLayout so
        // the title text can be read.
        android.view.View view = notification.contentView.apply(context, new android.widget.FrameLayout(context));
        return ((TextView) view.findViewById(R.id.textView_Title)).getText().toString();
    }
}
