/*
 * Picks the rename-on-NAS conflict policy through the preferences screen, then makes two conflicts
 * and runs a manual Sync. It checks that the first conflict's renamed copy and the phone's edit
 * stay as they are on both sides. The first conflict, on hello.txt, leaves the phone's text in
 * hello.txt and the NAS's text in hello (1).txt. The second conflict, on lantern.txt, makes the
 * app read the NAS's change log, which also holds the app's own rename. The final Sync, with a new
 * NAS file, must bring later.txt down without doing that rename again on the phone.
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
import java.nio.file.Path;

/**
 * Policy "Rename the file on the NAS": the NAS's log of the app's own rename is not done
 * again on the phone at a later round. From the app's start against the NAS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h1200dp")
public class ConflictRenameOnNasJobTest {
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
    public void theAppsOwnRenameOnTheNasIsNotDoneAgainOnThePhone() throws Exception {
        // Settings -> Preferences: "Rename the file on the NAS"
        AppJourney.tapText(home, home.getString(R.string.qbu_settings));
        AppJourney.tap(home, R.id.preference_setting);
        // The preferences page opened by the tap is launched from the intent that the tap started.
        android.app.Activity page = AppJourney.launch(AppJourney.started(com.zendavel.qsyncpro.preference.PreferenceActivity.class));
        // The page must have stored the NAS's own policy under conflict_policy_nas for this server
        // before the policy list is opened.
        AppJourney.waitFor("the NAS's policy", () -> new com.lanmetro.common.library.database.QCL_ServerProfileListDatabaseManager(page)
                .query(home.getServer().getUniqueID(), "conflict_policy_nas") != null);
        AppJourney.tap(page, R.id.conflict_policies);
        PairJourney.clickRow(AppJourney.latestDialog().findViewById(R.id.qbu_dialog_list), "Rename the file on the NAS");
        // Finishing the page returns to the main screen, where the pair and the Sync are started
        // below.
        page.finish();
        Path nas = journey.nasRoot.resolve("Public");
        // lantern.txt is put on the NAS before the pair exists, so the first sync brings it down
        // and the second conflict edits a synced file.
        Files.write(nas.resolve("lantern.txt"), "lantern".getBytes(StandardCharsets.UTF_8));
        PairJourney.addPair(home, "/Public/", "Sync");
        PairJourney.waitForSyncIdle("first sync", () -> new File(local, "lantern.txt").exists());

        PairJourney.writeOnNas(journey, "alice", "Public/hello.txt", "NAS edit");
        Files.write(new File(local, "hello.txt").toPath(), "phone edit".getBytes(StandardCharsets.UTF_8));
        // This is the policy's result: the phone's text stays in hello.txt on the NAS, and the NAS
        // text comes back to the phone as hello (1).txt.
        PairJourney.waitForSyncIdle("the conflict", () -> "phone edit".equals(read(nas.resolve("hello.txt")))
                && "NAS edit".equals(read(new File(local, "hello (1).txt").toPath())));

        // another conflict reads the NAS's log of the rename, then a Sync
        PairJourney.writeOnNas(journey, "alice", "Public/lantern.txt", "NAS lantern");
        Files.write(new File(local, "lantern.txt").toPath(), "phone lantern".getBytes(StandardCharsets.UTF_8));
        // The second conflict must end with the NAS text in lantern (1).txt on the phone.
        PairJourney.waitForSyncIdle("the other conflict", () -> "NAS lantern".equals(read(new File(local, "lantern (1).txt").toPath())));
        PairJourney.writeOnNas(journey, "alice", "Public/later.txt", "later");
        PairJourney.openLocalFolder(home, "Sync");
        AppJourney.tapMenuItem(home, R.id.action_sync);
        // All three must hold after the Sync: later.txt shows the round ran, and the two hello
        // files show the logged rename was not applied to the phone's copies again.
        PairJourney.waitForSyncIdle("the Sync", () -> new File(local, "later.txt").exists()
                && "phone edit".equals(read(new File(local, "hello.txt").toPath()))
                && "NAS edit".equals(read(new File(local, "hello (1).txt").toPath())));
        // The NAS must also still hold both hello files, each with its own text.
        assertEquals("NAS edit", read(nas.resolve("hello (1).txt")));
        assertEquals("phone edit", read(nas.resolve("hello.txt")));
    }

    private static String read(Path path) {
        try {
            return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // A failed read gives null, so wait conditions stay false instead of throwing.
            return null;
        }
    }
}
