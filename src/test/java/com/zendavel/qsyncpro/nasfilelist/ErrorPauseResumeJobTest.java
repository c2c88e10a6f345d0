/*
 * Pairs /Public/ with a new local folder, pauses the pair through the pair manager's error-pause
 * call, and taps the resume button on the pair's row. It then checks that the stored pair is
 * enabled and no longer error-paused. Finally a new local file must reach the NAS, which shows the
 * resumed pair syncs again.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.commonType.PairFolderInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job: a pair the app paused on an error is resumed from "Manage paired folders" and syncs again. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class ErrorPauseResumeJobTest {
    private AppJourney journey;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
    }

    @After
    public void tearDown() {
        AppJourney.stopTransferService();
        journey.stop();
    }

    @Test
    public void anErrorPausedPairWhoseFolderIsThereResumes() throws Exception {
        FolderSyncActivity home = SyncScreens.mainScreen(journey);
        File local = SyncScreens.localFolder("Sync1", null, null);
        SyncScreens.addPair(home, "/Public/", local);
        PairJourney.waitForSyncIdle("first sync", () -> new File(local, "hello.txt").exists());
        FolderSyncPairManager pairs = FolderSyncPairManager.getInstance(home);
        String server = home.getServer().getUniqueID();
        // As the app pauses a pair on an error (e.g. its shared folder missing from the NAS's list).
        pairs.pausePairFolderByErrorPause(server, null, "/Public/");
        // The test waits until the stored pair shows enabled as false before tapping, so the
        // resume acts on a pair that really is paused.
        AppJourney.waitFor("error-paused", () -> !pairs.getPairFolderInfo(server, "/Public/").enabled);

        SyncScreens.tapPairButton(home, "/Public/", R.id.qbu_transfer_right_resume_button);

        // The pair is read from the manager again after the tap, so the checks see the stored
        // state.
        PairFolderInfo pair = pairs.getPairFolderInfo(server, "/Public/");
        assertTrue("the pair is still paused", pair.enabled);
        assertFalse(pair.isErrorPaused());
        // later.txt is written only after the resume, so its upload shows that the pair syncs
        // again.
        Files.write(new File(local, "later.txt").toPath(), "later".getBytes(StandardCharsets.UTF_8));
        PairJourney.waitForSyncIdle("later.txt on the NAS", () -> Files.exists(journey.nasRoot.resolve("Public/later.txt")));
    }
}
