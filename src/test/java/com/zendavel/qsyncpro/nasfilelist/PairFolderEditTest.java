/*
 * Checks that editing a pair while the NAS is unreachable does not lose the pair. After a pair of
 * /Public/ and Sync1 finishes its first sync, the edit screen is launched with the pair's fields
 * as extras. /home/ is picked as the new remote folder, the NAS is stopped, and Save is tapped.
 * Once the save's progress dialog closes, the pair for /Public/ must still exist with the same
 * local path.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.commonType.PairFolderInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Job: editing a folder pair (its "Edit paired sync folder" screen); saving replaces the pair. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class PairFolderEditTest {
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
    public void aPairEditedWhileTheNasIsDownIsKept() throws Exception {
        FolderSyncActivity home = SyncScreens.mainScreen(journey);
        File local = SyncScreens.localFolder("Sync1", null, null);
        PairFolderInfo pair = SyncScreens.addPair(home, "/Public/", local);
        PairJourney.waitForSyncIdle("first sync", () -> new File(local, "hello.txt").exists());
        // The edit screen as the update center's "Edit paired sync folder" starts it.
        PairFolderAddActivity edit = AppJourney.launch(new Intent(home, PairFolderAddActivity.class)
                .putExtra("LOCAL_DIR", pair.localPath).putExtra("REMOTE_DIR", pair.remotePath)
                .putExtra("NAS_REAL_PATH", pair.nasRealPath).putExtra("SERVER_UNIQUE_ID", pair.serverUniqueId));
        // The remote chooser waits for the /home/ entry and chooses it. It then waits for "..",
        // which shows the folder was entered, and confirms with the positive button.
        AppJourney.tap(edit, R.id.pair_folder_add_remote);
        SyncScreens.waitForDialog("/home/");
        SyncScreens.chooseInDialog("/home/");
        SyncScreens.waitForDialog("..");
        AppJourney.tapDialogButton(DialogInterface.BUTTON_POSITIVE);

        // The NAS is stopped only after the folder choice that needed it, so the save runs against
        // an unreachable server.
        journey.stop();
        // The shown dialogs are counted before Save. The dialog at that index is therefore the
        // first one the save shows, and it is taken as its progress dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        AppJourney.tapMenuItem(edit, R.id.action_save);
        Dialog progress = ShadowDialog.getShownDialogs().get(shown);
        AppJourney.waitFor("the save to end", () -> !progress.isShowing());

        // The lookup uses the original remote path "/Public/", not "/home/", because the pair must
        // survive unchanged when the save cannot reach the NAS.
        PairFolderInfo kept = FolderSyncPairManager.getInstance(home).getPairFolderInfo(pair.serverUniqueId, "/Public/");
        assertNotNull("the edited pair is lost", kept);
        assertEquals(pair.localPath, kept.localPath);
    }
}
