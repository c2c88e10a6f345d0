/*
 * Pairs a device folder holding mine.txt and old.txt with /Public/ and waits until both are on the
 * NAS. Through the pair's file list it renames old.txt to new.txt and deletes mine.txt, checking
 * each change on the device at once. It then waits for sync to repeat both changes on the NAS.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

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

/** Job: "my device": a file renamed and one deleted there are renamed and deleted on the NAS by sync. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class FolderSyncRenameDeleteTest {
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
    public void renameAndDeleteReachTheNas() throws Exception {
        FolderSyncActivity home = SyncScreens.mainScreen(journey);
        File local = SyncScreens.localFolder("Sync1", "mine.txt", "mine");
        // A second file goes into the same Sync1 folder, so that one file can be renamed and
        // another deleted.
        SyncScreens.localFolder("Sync1", "old.txt", "old");
        SyncScreens.addPair(home, "/Public/", local);
        // Both files have to be on the NAS first; otherwise the later checks that they are absent
        // could pass without any sync.
        AppJourney.waitFor("both on the NAS", () -> Files.exists(journey.nasRoot.resolve("Public/mine.txt"))
                && Files.exists(journey.nasRoot.resolve("Public/old.txt")));

        SyncScreens.openDrawerItem(home, "Sync1");
        AppJourney.tapListRowInfo(home, "old.txt");
        AppJourney.tap(home, R.id.file_renameButton);
        ((EditText) AppJourney.latestDialog().findViewById(R.id.foldername)).setText("new.txt");
        AppJourney.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The rename happens on the device as soon as the dialog is confirmed.
        assertTrue(new File(local, "new.txt").exists());

        AppJourney.tapListRowInfo(home, "mine.txt");
        AppJourney.tap(home, R.id.file_deleteButton);
        AppJourney.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(local, "mine.txt").exists());

        // The rename is proved on the NAS only when new.txt is present and old.txt is gone.
        AppJourney.waitFor("renamed on the NAS", () -> Files.exists(journey.nasRoot.resolve("Public/new.txt"))
                && !Files.exists(journey.nasRoot.resolve("Public/old.txt")));
        AppJourney.waitFor("deleted on the NAS", () -> !Files.exists(journey.nasRoot.resolve("Public/mine.txt")));
    }
}
