/*
 * Runs one pair through the buttons on its row in the main screen: pause, resume, a change of sync
 * method, and removal that keeps the files. Each step's effect is read back from
 * FolderSyncPairManager by the server unique ID and the remote path "/Public/". The on-screen text
 * is checked where it changes. The upload of mine.txt is awaited first, so the pair has synced at
 * least that file before any change.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.commonType.EnumUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/** Job: "Manage paired folders": a pair paused, resumed, set to upload only, then removed keeping its files. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class PairFolderManageTest {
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
    public void pairPausedResumedChangedAndRemoved() throws Exception {
        FolderSyncActivity home = SyncScreens.mainScreen(journey);
        File local = SyncScreens.localFolder("Sync1", "mine.txt", "mine");
        SyncScreens.addPair(home, "/Public/", local);
        AppJourney.waitFor("mine.txt on the NAS", () -> Files.exists(journey.nasRoot.resolve("Public/mine.txt")));
        FolderSyncPairManager pairs = FolderSyncPairManager.getInstance(home);
        String server = home.getServer().getUniqueID();

        SyncScreens.tapPairButton(home, "/Public/", R.id.qbu_transfer_right_pause_button);
        // The pause counts only once the stored enabled flag is false and a "Paused" label appears
        // on screen.
        AppJourney.waitFor("paused", () -> !pairs.getPairFolderInfo(server, "/Public/").enabled
                && AppJourney.findText(home.getWindow().getDecorView(), "Paused") != null);

        SyncScreens.tapPairButton(home, "/Public/", R.id.qbu_transfer_right_resume_button);
        AppJourney.waitFor("resumed", () -> pairs.getPairFolderInfo(server, "/Public/").enabled);

        SyncScreens.tapPairButton(home, "/Public/", R.id.qbu_transfer_right_info_button);
        // The method is asserted without a wait, so the choice must be stored by the time
        // chooseInDialog returns.
        SyncScreens.chooseInDialog("Upload only");
        assertEquals(EnumUtil.SyncMethod.UploadOnly, pairs.getPairFolderInfo(server, "/Public/").syncMethod);

        SyncScreens.tapPairButton(home, "/Public/", R.id.qbu_transfer_right_delete_button);
        // The option is matched by its string resource, so it equals the label the dialog actually
        // shows.
        SyncScreens.chooseInDialog(home.getString(R.string.delete_folder_pair_but_keep_files_on_device));
        // After removal the lookup returns null, yet mine.txt must remain on the device, and text
        // containing "incomplete" must appear on screen.
        AppJourney.waitFor("pair removed", () -> pairs.getPairFolderInfo(server, "/Public/") == null);
        assertTrue(new File(local, "mine.txt").exists());
        assertNotNull(AppJourney.findText(home.getWindow().getDecorView(), "incomplete"));
    }
}
