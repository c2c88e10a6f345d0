/*
 * Checks that removing a pair with the choice to delete its local files removes the pair record
 * and the phone's files while the NAS copy stays. The pair is added through the UI and synced,
 * battery optimizations are marked ignored, then the paired folders page's remove action runs for
 * the pair found by server ID and "/Public/". The choice list is picked from the dialog, and once
 * transfers are idle the NAS file must still exist.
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

/** Removing a pair: removed from the paired folders page with its local files deleted; the NAS keeps its own. From the app's start against the NAS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemovePairJobTest {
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
    public void aPairRemovedWithItsLocalFilesLeavesTheNasAsItIs() throws Exception {
        PairJourney.addPair(home, "/Public/", "Sync");
        PairJourney.waitForSyncIdle("first sync", () -> new File(local, "hello.txt").exists());
        // The server's unique ID keys the pair lookups below along with the remote path.
        String server = home.getServer().getUniqueID();
        // the user has let the app ignore battery optimizations, which the pair actions ask for
        org.robolectric.Shadows.shadowOf(home.getSystemService(android.os.PowerManager.class))
                .setIgnoringBatteryOptimizations(home.getPackageName(), true);

        // The paired folders page is still shown after addPair; get throws if no such fragment is
        // attached.
        PairFolderManageFragment page = (PairFolderManageFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PairFolderManageFragment).findFirst().get();
        // the row's remove action, as the row's swipe menu runs it
        page.actionDelayExecuted(5, FolderSyncPairManager.getInstance(home).searchPairFolderInfo(server, "/Public/"));
        // The dialog may show before its list view exists, so the wait checks for the list too
        // before clicking a row.
        AppJourney.waitFor("the remove choices", () -> AppJourney.latestDialog() != null && AppJourney.latestDialog().isShowing()
                && AppJourney.latestDialog().findViewById(R.id.qbu_dialog_list) != null);
        PairJourney.clickRow(AppJourney.latestDialog().findViewById(R.id.qbu_dialog_list),
                home.getString(R.string.delete_folder_pair_but_delete_all_files_on_device));

        // searchPairFolderInfo returns null once the pair record is gone, and the local hello.txt
        // must be deleted as well.
        AppJourney.waitFor("the pair removed", () -> FolderSyncPairManager.getInstance(home).searchPairFolderInfo(server, "/Public/") == null
                && !new File(local, "hello.txt").exists());
        // Idle queues first, so a late delete sent to the NAS would show up before the existence
        // check.
        PairJourney.waitForSyncIdle("nothing sent", () -> true);
        assertEquals(true, Files.exists(journey.nasRoot.resolve("Public/hello.txt")));
    }

    private static String read(java.nio.file.Path path) {
        try {
            return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
