/*
 * Checks that a pair whose NAS side is a folder below the Public share, rather than the share
 * itself, picks up two NAS changes made by another account: one existing file rewritten and one
 * new file. The NAS folder and its first file are written before login. The first sync is
 * confirmed by reading the local copy, and only then are the NAS edits made and a sync requested
 * from the menu. read returns null for a missing or unreadable file, so the waits keep polling
 * until the file appears.
 */
package com.zendavel.qsyncpro.nasfilelist;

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

/** A pair of a folder below a share: another client's NAS changes reach the pair's local folder on the next sync. From the app's start against the NAS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SubFolderPairNasChangesJobTest {
    private AppJourney journey;
    private FolderSyncActivity home;
    private File local;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        Files.createDirectories(journey.nasRoot.resolve("Public/loom-notes"));
        Files.write(journey.nasRoot.resolve("Public/loom-notes/cherry-list.txt"), "three reels".getBytes(StandardCharsets.UTF_8));
        home = journey.loginWithTransferService("admin", "admin123");
        // The pair copies the NAS folder's files straight into this Loom folder of shared storage.
        local = new File(PairJourney.sharedStorage(), "Loom");
        local.mkdirs();
    }

    @After
    public void tearDown() {
        AppJourney.stopTransferService();
        journey.stop();
    }

    @Test
    public void nasChangesBelowASubFolderPairReachTheLocalFolder() throws Exception {
        PairJourney.addPair(home, "/Public/", "Loom", "/Public/loom-notes/");
        // Reading the local copy with the NAS text shows that the first download finished before
        // anything on the NAS changes.
        PairJourney.waitForSyncIdle("first sync", () -> "three reels".equals(read(new File(local, "cherry-list.txt"))));
        PairJourney.openLocalFolder(home, "Loom");

        PairJourney.writeOnNas(journey, "alice", "Public/loom-notes/cherry-list.txt", "five reels");
        PairJourney.writeOnNas(journey, "alice", "Public/loom-notes/bobbin-order.txt", "two bobbins");
        // The menu sync starts the pass that must bring both NAS changes down.
        AppJourney.tapMenuItem(home, R.id.action_sync);

        PairJourney.waitForSyncIdle("the NAS changes", () -> "five reels".equals(read(new File(local, "cherry-list.txt")))
                && "two bobbins".equals(read(new File(local, "bobbin-order.txt"))));
    }

    /**
     * Gives null rather than throwing, so a file not yet written just fails the wait's check.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
