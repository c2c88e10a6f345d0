/*
 * Pairs a device folder that holds mine.txt and a sub folder with /Public/. It then moves mine.txt
 * into sub from the pair's file list, using the move dialog's folder browser. The test checks the
 * move on the device, then on the NAS, where the file must be in sub and gone from the top level.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertFalse;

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

/** Job: "my device": a file moved there into a subfolder (chosen in the folder dialog) is moved on the NAS by sync. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class FolderSyncMoveTest {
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
    public void moveReachesTheNas() throws Exception {
        FolderSyncActivity home = SyncScreens.mainScreen(journey);
        File local = SyncScreens.localFolder("Sync1", "mine.txt", "mine");
        // The call with nulls only creates Sync1/sub, with no file inside it.
        SyncScreens.localFolder("Sync1/sub", null, null);
        SyncScreens.addPair(home, "/Public/", local);
        // The wait includes sub on the NAS, so the target folder exists on both sides before the
        // move.
        AppJourney.waitFor("mine.txt and sub on the NAS", () -> Files.exists(journey.nasRoot.resolve("Public/mine.txt"))
                && Files.isDirectory(journey.nasRoot.resolve("Public/sub")));

        SyncScreens.openDrawerItem(home, "Sync1");
        AppJourney.tapListRowInfo(home, "mine.txt");
        AppJourney.tap(home, R.id.file_moveButton);
        SyncScreens.waitForDialog(home.getString(R.string.internal_storage));
        // The dialog is walked one level at a time: internal storage, then Sync1, then sub; the
        // positive button confirms the level reached.
        SyncScreens.chooseInDialog(home.getString(R.string.internal_storage));
        SyncScreens.chooseInDialog("Sync1");
        SyncScreens.chooseInDialog("sub");
        AppJourney.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppJourney.waitFor("moved on the device", () -> new File(local, "sub/mine.txt").exists());

        // Both conditions are needed, because a copy would pass the first check alone.
        AppJourney.waitFor("moved on the NAS", () -> Files.exists(journey.nasRoot.resolve("Public/sub/mine.txt"))
                && !Files.exists(journey.nasRoot.resolve("Public/mine.txt")));
        // The old device copy must be gone too, so the move was not a copy.
        assertFalse(new File(local, "mine.txt").exists());
    }
}
