/*
 * Checks smart delete from start to finish: with the setting turned on, a file deleted on the
 * phone stays on the NAS, is listed in the smart delete center and is fetched back from there. The
 * pair is made with a local file mine.txt, which must reach the NAS before smart delete is
 * switched on in settings. The file is deleted from its info screen, the center is polled until it
 * lists the file, and tapping that row and confirming brings the file back and empties the list.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/**
 * Job: with smart delete on, a file deleted on the device stays on the NAS and is kept in the
 * smart delete center (a sync in between leaves it out), from where it is fetched back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class SmartDeleteCenterTest {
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
    public void deletedFileIsKeptAndFetchedBack() throws Exception {
        FolderSyncActivity home = SyncScreens.mainScreen(journey);
        File local = SyncScreens.localFolder("Sync1", "mine.txt", "mine");
        SyncScreens.addPair(home, "/Public/", local);
        // The upload must finish first, or the NAS would have no copy to keep once the phone
        // deletes it.
        AppJourney.waitFor("mine.txt on the NAS", () -> Files.exists(journey.nasRoot.resolve("Public/mine.txt")));
        SyncScreens.openDrawerItem(home, home.getString(R.string.qbu_settings));
        AppJourney.tap(home, R.id.item_smart_delete);

        SyncScreens.openDrawerItem(home, "Sync1");
        AppJourney.tapListRowInfo(home, "mine.txt");
        AppJourney.tap(home, R.id.file_deleteButton);
        AppJourney.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The phone copy is gone at once, so what follows tests only what the NAS and the center
        // keep.
        assertFalse(new File(local, "mine.txt").exists());

        SyncScreens.openDrawerItem(home, home.getString(R.string.smart_delete_center_text));
        // The user refreshes the list now and then until the device has handled the deletion.
        int[] checks = {0};
        AppJourney.waitFor("mine.txt kept", () -> {
            if (AppJourney.findText(home.findViewById(R.id.smart_delete_center_list), "mine.txt") != null) {
                return true;
            }
            // Every 50th poll taps refresh: polls 50, 100 and so on refresh the list, the others
            // only look for the row.
            if (++checks[0] % 50 == 0) {
                AppJourney.tapMenuItem(home, R.id.action_refresh);
            }
            return false;
        });
        // After the center lists the file, the NAS must still hold it and the phone must still
        // lack it.
        assertTrue(Files.exists(journey.nasRoot.resolve("Public/mine.txt")));
        assertFalse(new File(local, "mine.txt").exists());

        AppJourney.tapText(home.findViewById(R.id.smart_delete_center_list), "mine.txt");
        AppJourney.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppJourney.waitFor("mine.txt back on the device", () -> new File(local, "mine.txt").exists());
        // Once fetched back, the item leaves the center's list.
        AppJourney.waitFor("the list emptied", () -> AppJourney.findText(home.findViewById(R.id.smart_delete_center_list), "mine.txt") == null);
    }
}
