/*
 * Checks that a paused pair sends nothing up and that resuming sends what changed meanwhile. Setup
 * logs in with the transfer service running and makes the local folder Sync under the shared
 * storage from PairJourney.sharedStorage. The test adds the "/Public/" pair through the UI, waits
 * for the first sync, pauses from the menu, writes a file, confirms the NAS lacks it once
 * transfers are idle, then resumes and waits for it to arrive.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertEquals;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Pause and resume: a paused pair sends nothing; once resumed, what changed meanwhile reaches the NAS. From the app's start against the NAS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PauseResumeJobTest {
    private AppJourney journey;
    private FolderSyncActivity home;
    private File local;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        home = journey.loginWithTransferService("admin", "admin123");
        local = new File(PairJourney.sharedStorage(), "Sync");
        local.mkdirs();
    }

    @After
    public void tearDown() {
        AppJourney.stopTransferService();
        journey.stop();
    }

    @Test
    public void aChangeMadeWhilePausedReachesTheNasOnResume() throws Exception {
        PairJourney.addPair(home, "/Public/", "Sync");
        PairJourney.waitForSyncIdle("first sync", () -> new File(local, "hello.txt").exists());
        String server = home.getServer().getUniqueID();

        AppJourney.tapMenuItem(home, R.id.action_pause);
        // The write must come after the pair manager records the pause, or it could be uploaded
        // before pausing takes effect.
        AppJourney.waitFor("paused", () -> FolderSyncPairManager.getInstance(home).isPairFolderPausedSet(server, "/Public/"));
        Files.write(new File(local, "later.txt").toPath(), "later".getBytes(StandardCharsets.UTF_8));
        // The condition is always true, so this only waits for sync queues to empty; checking the
        // NAS earlier could pass while an upload was still pending.
        PairJourney.waitForSyncIdle("nothing sent", () -> true);
        assertEquals(false, Files.exists(journey.nasRoot.resolve("Public/later.txt")));

        AppJourney.tapMenuItem(home, R.id.action_resume);
        PairJourney.waitForSyncIdle("resumed", () -> "later".equals(read(journey.nasRoot.resolve("Public/later.txt"))));
    }

    private static String read(java.nio.file.Path path) {
        try {
            return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
