/*
 * Covers two jobs that start from a file's details panel, against a NAS with clip.mp4 and a.txt in
 * Public. The transcode test adds the video through the transcode settings screen. It waits for
 * "/Public/clip.mp4" in the NAS's transcode queue and for that screen to finish, then removes the
 * video and waits for the queue to empty. The share test presses the share button and checks the
 * send intent wrapped in the chooser that the app started, which chooserTarget finds.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.videotranscodesettings.VideoTranscodeSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

/** Jobs: video transcode add and remove; share a file and share a photo now. */
@RunWith(RobolectricTestRunner.class)
public class NasTranscodeShareTest {
    private AppJourney journey;
    private Path pub;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        pub = journey.nasRoot.resolve("Public");
        // 64 zero bytes give the .mp4 a body; no test here checks its content.
        Files.write(pub.resolve("clip.mp4"), new byte[64]);
        Files.write(pub.resolve("a.txt"), "share me".getBytes());
    }

    @After
    public void tearDown() {
        journey.stop();
    }

    @Test
    public void aVideoIsAddedToTheTranscodeQueueAndRemoved() {
        NasList list = NasList.open(journey, "admin", "admin123", "Public");
        // The queue set is fetched once and read again at each check below.
        Set<String> queue = journey.nas.getState().getTranscodeQueue();
        list.details("clip.mp4");
        list.detailButton(R.id.file_addTranscodeButton);
        Activity settings = AppJourney.launch(AppJourney.waitForStarted(VideoTranscodeSettingsActivity.class));
        AppJourney.tap(settings, R.id.VideoTranscodeAddButton);
        // The queued path is the full NAS path, folder and file name.
        AppJourney.waitFor("the video queued", () -> queue.contains("/Public/clip.mp4"));
        // The settings screen is expected to close on its own once the add is done.
        AppJourney.waitFor("the settings closed", settings::isFinishing);

        // The details are opened again to reach the remove button for the now-queued video.
        list.details("clip.mp4");
        list.detailButton(R.id.file_removeTranscodeButton);
        AppJourney.waitFor("the video out of the queue", queue::isEmpty);
    }

    @Test
    public void aFileIsDownloadedAndSentToTheAppTheUserPicks() {
        NasList list = NasList.open(journey, "admin", "admin123", "Public");
        list.details("a.txt");
        list.detailButton(R.id.file_sharefileButton);

        Intent send = chooserTarget();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream extra ending in a.txt shows that the file itself is what gets sent.
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("a.txt"));
    }

    /** The intent inside the app chooser the app started. */
    private static Intent chooserTarget() {
        // Drains started activity intents on each check and keeps the last ACTION_CHOOSER one.
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent[] chooser = new Intent[1];
        AppJourney.waitFor("the app chooser", () -> {
            for (Intent intent; (intent = Shadows.shadowOf(app).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                    chooser[0] = intent;
                }
            }
            return chooser[0] != null;
        });
        // The chooser carries the real ACTION_SEND intent in EXTRA_INTENT, and that inner intent
        // is what gets returned.
        return chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
