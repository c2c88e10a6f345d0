/*
 * Tests the "Rename the local file" policy, chosen the way a user would: Settings, then
 * Preferences, then the conflict policy list. After the first sync of /Public/ into Sync,
 * hello.txt is edited on the NAS and on the phone while the observers run. The test expects
 * hello.txt to take the NAS text and the phone text to survive as "hello (1).txt", locally and on
 * the NAS. Deleting that copy on the phone must then delete it on the NAS without sending
 * hello.txt to @Recycle.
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

/** A file changed on both sides follows the conflict policy stored for the server. From the app's start against the NAS stand-in. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h1200dp")
public class ConflictJobTest {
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
    public void renameLocalPolicyKeepsBothCopies() throws Exception {
        // Settings -> Preferences: "Rename the local file"
        AppJourney.tapText(home, home.getString(R.string.qbu_settings));
        AppJourney.tap(home, R.id.preference_setting);
        android.app.Activity page = AppJourney.launch(AppJourney.started(com.zendavel.qsyncpro.preference.PreferenceActivity.class));
        // The policy row can only be chosen once the page has loaded the NAS's conflict_policy_nas
        // value into the profile database.
        AppJourney.waitFor("the NAS's policy", () -> new com.lanmetro.common.library.database.QCL_ServerProfileListDatabaseManager(page)
                .query(home.getServer().getUniqueID(), "conflict_policy_nas") != null);
        AppJourney.tap(page, R.id.conflict_policies);
        PairJourney.clickRow(AppJourney.latestDialog().findViewById(R.id.qbu_dialog_list), "Rename the local file");
        // The preference page is closed before the pair is added on the main screen.
        page.finish();
        PairJourney.addPair(home, "/Public/", "Sync");
        PairJourney.waitForSyncIdle("first sync", () -> new File(local, "hello.txt").exists());

        PairJourney.writeOnNas(journey, "alice", "Public/hello.txt", "NAS edit");
        Files.write(new File(local, "hello.txt").toPath(), "phone edit".getBytes(StandardCharsets.UTF_8));

        // Both conditions are required: hello.txt holds the NAS text, and exactly one extra file
        // exists beside it.
        PairJourney.waitForSyncIdle("the conflict", () -> "NAS edit".equals(read(new File(local, "hello.txt").toPath()))
                && local.list().length == 2);
        // Filtering out hello.txt leaves only the renamed copy, so index 0 is that copy.
        File[] copies = local.listFiles((dir, name) -> !name.equals("hello.txt"));
        assertEquals("hello (1).txt", copies[0].getName());
        assertEquals("phone edit", read(copies[0].toPath()));
        java.nio.file.Path nas = journey.nasRoot.resolve("Public");
        // The renamed local copy is then uploaded, so the NAS gains "hello (1).txt" with the phone
        // text.
        PairJourney.waitForSyncIdle("the copy on the NAS", () -> "phone edit".equals(read(nas.resolve("hello (1).txt"))));

        // a later phone delete reaches the NAS after any the rename caused: the NAS's hello.txt was kept
        Files.delete(copies[0].toPath());
        PairJourney.waitForSyncIdle("the copy deleted", () -> !Files.exists(nas.resolve("hello (1).txt")));
        // The NAS's hello.txt was not moved to the recycle folder by the delete.
        assertEquals(false, Files.exists(nas.resolve("@Recycle/hello.txt")));
    }

    /**
     * Returns null on an IOException, so the waits treat a missing file as not ready yet.
     */
    private static String read(java.nio.file.Path path) {
        try {
            return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
