/*
 * Checks that a file removed by sync can be restored from the NAS recycle bin through the file
 * update center. The local deletion of hello.txt is synced as a delete on the NAS; the test then
 * opens the delete's row in the file update center, runs its recovery action, and waits until both
 * the NAS and the phone hold the original text again.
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

/** A file deleted by sync is restored from the NAS recycle bin through the file update center. From the app's start against the NAS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RecycleRestoreJobTest {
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
    public void aFileDeletedBySyncIsRestoredFromTheRecycleBin() throws Exception {
        PairJourney.addPair(home, "/Public/", "Sync");
        PairJourney.waitForSyncIdle("first sync", () -> new File(local, "hello.txt").exists());
        // The text is captured before deleting, since it is what both copies must hold after the
        // restore.
        String text = read(journey.nasRoot.resolve("Public/hello.txt"));
        Files.delete(new File(local, "hello.txt").toPath());
        // Waiting for the NAS copy to vanish makes sure the delete was synced, so the update
        // center has a row to recover.
        PairJourney.waitForSyncIdle("deleted on the NAS", () -> !Files.exists(journey.nasRoot.resolve("Public/hello.txt")));

        AppJourney.tapDrawerItem(home, home.getString(R.string.file_update_center));
        // the row of the delete, titled with the local path
        AppJourney.tapListRowInfo(home, new File(local, "hello.txt").getPath());
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // The popup is not tapped on screen; its click listener is called directly with the
        // recovery item, as a tap on that item would.
        org.robolectric.Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_recovery));

        // Both sides are checked, so the restore must reach the NAS and then be synced back down
        // to the phone.
        PairJourney.waitForSyncIdle("restored", () -> text.equals(read(journey.nasRoot.resolve("Public/hello.txt")))
                && text.equals(read(new File(local, "hello.txt").toPath())));
    }

    private static String read(java.nio.file.Path path) {
        try {
            return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
