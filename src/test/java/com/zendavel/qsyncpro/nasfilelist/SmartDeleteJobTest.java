/*
 * Checks that, with smart delete on, a file deleted on the phone is recorded as a smart-delete
 * item, stays on the NAS and comes back through the center's fetch-all action. The setting is
 * written to preferences before the pair is added, so the first sync and the deletion both run
 * with it on. The test waits for the item to be recorded for the server and "/Public/hello.txt",
 * then for idle transfers before checking the NAS, and finally confirms fetch all and waits for
 * the phone copy to match the NAS text.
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

/** Smart delete: with the setting on, a file deleted on the phone stays on the NAS as a smart-delete item and is fetched back from the smart delete center. From the app's start against the NAS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SmartDeleteJobTest {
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
    public void aFileDeletedOnThePhoneStaysOnTheNasAndIsFetchedBack() throws Exception {
        // the setting as the settings page stores it
        home.getSharedPreferences("qsync_preferences", 0).edit().putBoolean("pref_global_setting_smart_delete", true).commit();
        PairJourney.addPair(home, "/Public/", "Sync");
        PairJourney.waitForSyncIdle("first sync", () -> new File(local, "hello.txt").exists());

        Files.delete(new File(local, "hello.txt").toPath());
        String server = home.getServer().getUniqueID();
        // The record is looked up by server ID and the remote path, not the local one.
        AppJourney.waitFor("the smart-delete item", () -> com.zendavel.qsyncpro.database.SmartDeleteDatabaseManager.getInstance()
                .queryItem(server, "/Public/hello.txt"));
        // Checking the NAS only after queues are idle means a delete sent to it would have landed
        // first.
        PairJourney.waitForSyncIdle("nothing sent", () -> true);
        assertEquals("hello.txt kept on the NAS", true, Files.exists(journey.nasRoot.resolve("Public/hello.txt")));

        AppJourney.tapDrawerItem(home, home.getString(R.string.smart_delete_center_text));
        AppJourney.tapMenuItem(home, R.id.action_fetch_all);
        AppJourney.tapDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        // The NAS text is read after it was shown to exist, so kept is non-null and safe to call
        // equals on in the wait below.
        String kept = read(journey.nasRoot.resolve("Public/hello.txt"));
        PairJourney.waitForSyncIdle("fetched back", () -> kept.equals(read(new File(local, "hello.txt").toPath())));
    }

    /**
     * Any IOException, a missing file included, becomes null, so a polled check just stays false.
     */
    private static String read(java.nio.file.Path path) {
        try {
            return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
