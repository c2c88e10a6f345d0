/*
 * Pairs the NAS's /Public/ with a new device folder, Sync1, through the SyncScreens steps. Sync1
 * starts out holding mine.txt. The test checks the stored pair's remote path and that files move
 * both ways: mine.txt up and hello.txt down. setUp only starts the NAS, and the main screen is
 * reached inside the test.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertEquals;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.commonType.PairFolderInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/** Job: pairing a NAS folder with a device folder from "Manage paired folders"; the pair is scanned both ways. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class PairFolderAddTest {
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
    public void addedPairSyncsBothWays() throws Exception {
        FolderSyncActivity home = SyncScreens.mainScreen(journey);
        File local = SyncScreens.localFolder("Sync1", "mine.txt", "mine");

        PairFolderInfo pair = SyncScreens.addPair(home, "/Public/", local);

        // The pair record keeps the remote path as passed, with both slashes.
        assertEquals("/Public/", pair.remotePath);
        // Each direction is polled separately, so neither transfer has to finish first.
        AppJourney.waitFor("mine.txt on the NAS", () -> Files.exists(journey.nasRoot.resolve("Public/mine.txt")));
        AppJourney.waitFor("hello.txt on the device", () -> new File(local, "hello.txt").exists());
    }
}
