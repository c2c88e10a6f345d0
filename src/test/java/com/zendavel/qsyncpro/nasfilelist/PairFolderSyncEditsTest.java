/*
 * Drives a two-way pair through the app's screens against the NAS that AppJourney.startNas starts,
 * whose files sit under journey.nasRoot. Three NAS files come down on the first sync, phone edits
 * to all three go up, and an edit made after the pair's file observers are removed goes up only
 * through the pair's Sync now button. Each wait couples a file check with
 * PairJourney.waitForSyncIdle, so the next step starts only once no sync upload or download is
 * queued or running.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertEquals;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/**
 * Job: phone edits of a two-way pair reach the NAS. Edits of three files within 2 s all go up; an
 * edit the app did not see (the pair's file observers stopped, as when the app is closed) goes up
 * with the pair's "Sync now" of "Manage paired folders", and nothing comes down.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class PairFolderSyncEditsTest {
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
    public void phoneEditsReachTheNas() throws Exception {
        FolderSyncActivity home = SyncScreens.mainScreen(journey);
        File local = SyncScreens.localFolder("Pottery4", null, null);
        java.nio.file.Path nas = journey.nasRoot.resolve("Public");
        String[] names = {"plate.txt", "vase.txt", "bowl.txt"};
        for (String name : names) {
            Files.write(nas.resolve(name), "nas".getBytes(StandardCharsets.UTF_8));
        }
        SyncScreens.addPair(home, "/Public/", local);
        // The same count of 4 is asserted again at the end, so the later Sync now must neither add
        // nor drop an entry.
        PairJourney.waitForSyncIdle("first sync", () -> local.list().length == 4);

        for (String name : names) {
            Files.write(new File(local, name).toPath(), ("phone " + name).getBytes(StandardCharsets.UTF_8));
        }
        // read gives null while a NAS file is missing or unreadable, so the equals stays false
        // instead of throwing until each file holds its phone text.
        PairJourney.waitForSyncIdle("the three edits on the NAS",
                () -> Arrays.stream(names).allMatch(name -> ("phone " + name).equals(read(nas.resolve(name)))));

        // Dropping the observers for this server and "/Public/" means the write below raises no
        // change event, so only a scan can find it.
        SyncFileManager.getInstance(home).removeFileObserverByRemoteList(home.getServer().getUniqueID(), Collections.singletonList("/Public/"));
        Files.write(new File(local, "vase.txt").toPath(), "unseen".getBytes(StandardCharsets.UTF_8));
        SyncScreens.tapPairButton(home, "/Public/", R.id.qbu_transfer_right_retry_button);
        PairJourney.waitForSyncIdle("the unseen edit on the NAS", () -> "unseen".equals(read(nas.resolve("vase.txt"))));
        // The phone copy still reads "unseen", so the sync sent the edit up and did not pull the
        // older NAS text back down.
        assertEquals("unseen", read(new File(local, "vase.txt").toPath()));
        assertEquals(4, local.list().length);
    }

    /**
     * Any IOException, a missing file included, becomes null, which lets polled conditions call
     * read freely.
     */
    private static String read(java.nio.file.Path path) {
        try {
            return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
