/*
 * Pairs Public with Sync, waits for the first sync, and opens the local folder in the main screen.
 * A file is then written on the NAS under another account, and a manual sync from the menu must
 * bring it down with its content.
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

/** A change made on the NAS reaches the paired local folder on the next sync. From the app's start against the NAS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NasChangesJobTest {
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
    public void aNasChangeReachesTheLocalFolderOnTheNextSync() throws Exception {
        PairJourney.addPair(home, "/Public/", "Sync");
        PairJourney.waitForSyncIdle("first sync", () -> new File(local, "hello.txt").exists());
        // The sync menu item is tapped further down from this opened folder view.
        PairJourney.openLocalFolder(home, "Sync");

        // Written through PairJourney as an account other than the logged-in admin.
        PairJourney.writeOnNas(journey, "alice", "Public/fresh.txt", "from the NAS");
        AppJourney.tapMenuItem(home, R.id.action_sync);

        // read gives null while fresh.txt is missing, so the wait keeps polling until the content
        // matches.
        PairJourney.waitForSyncIdle("the NAS change", () -> "from the NAS".equals(read(new File(local, "fresh.txt").toPath())));
    }

    private static String read(java.nio.file.Path path) {
        try {
            return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
