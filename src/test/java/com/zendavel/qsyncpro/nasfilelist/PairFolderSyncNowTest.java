package com.zendavel.qsyncpro.nasfilelist;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Job: "Manage paired folders", a pair's "Sync now": a file put in the NAS folder without a sync
 * log entry (only a full scan sees it) comes down to the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class PairFolderSyncNowTest {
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
    public void syncNowOfAPairScansItsNasFolder() throws Exception {
        FolderSyncActivity home = SyncScreens.mainScreen(journey);
        File local = SyncScreens.localFolder("Sync1", "mine.txt", "mine");
        SyncScreens.addPair(home, "/Public/", local);
        PairJourney.waitForSyncIdle("first sync", () -> new File(local, "hello.txt").exists());
        Files.write(journey.nasRoot.resolve("Public/unlogged.txt"), "unlogged".getBytes(StandardCharsets.UTF_8));

        SyncScreens.tapPairButton(home, "/Public/", R.id.qbu_transfer_right_retry_button);
        AppJourney.waitFor("unlogged.txt on the device", () -> new File(local, "unlogged.txt").exists());
    }
}
