/*
 * From a file's details in the offline list, renames one file and deletes another. The effects are
 * checked in the NAS directory itself rather than in the app. setUp writes q1, q2 and q3 and logs
 * in. The test keeps q1 and q2 offline, renames q1 to q1-final.txt, deletes q2, and confirms q3 is
 * untouched. Both dialogs come from latestDialog, so they are told apart by identity.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Job: offline browsing, a file renamed and another deleted on the NAS from their details. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class OfflineNasOperationsTest {
    private AppJourney journey;
    private FolderSyncActivity home;
    private Path reports;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        reports = journey.nasRoot.resolve("Public/reports");
        Files.createDirectories(reports);
        Files.write(reports.resolve("q1.txt"), "first quarter".getBytes());
        Files.write(reports.resolve("q2.txt"), "second quarter".getBytes());
        Files.write(reports.resolve("q3.txt"), "third quarter".getBytes());
        home = journey.loginWithTransferService("admin", "admin123");
    }

    @After
    public void tearDown() {
        AppJourney.stopTransferService();
        journey.stop();
    }

    @Test
    public void renameAndDeleteFromTheDetailsActOnTheNas() {
        OfflineList.keepOfflineAndBrowse(home, "q1.txt", "q2.txt");

        // Opens the details of q1, where the rename button brings up a dialog with a text field.
        AppJourney.tapListRowInfo(home, "q1.txt");
        AppJourney.tap(home, R.id.file_renameButton);
        AppJourney.waitFor("the rename dialog", () -> AppJourney.latestDialog() instanceof AlertDialog && AppJourney.latestDialog().isShowing());
        AlertDialog rename = (AlertDialog) AppJourney.latestDialog();
        // The new name goes into the first text field found in the dialog's view tree.
        AdvancedSearchTest.firstEditText(rename.getWindow().getDecorView()).setText("q1-final.txt");
        AppJourney.tapDialogButton(rename, DialogInterface.BUTTON_POSITIVE);
        // A rename means the new name exists and the old one is gone, so both are checked.
        AppJourney.waitFor("the file renamed", () -> Files.exists(reports.resolve("q1-final.txt")));
        assertFalse(Files.exists(reports.resolve("q1.txt")));

        AppJourney.tapListRowInfo(home, "q2.txt");
        AppJourney.tap(home, R.id.file_deleteButton);
        // Excluding the rename dialog stops the wait from ending on it while the delete question
        // has not yet been shown.
        AppJourney.waitFor("the question", () -> AppJourney.latestDialog() != null && AppJourney.latestDialog() != rename
                && AppJourney.latestDialog().isShowing());
        AppJourney.tapDialogButton(AppJourney.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        AppJourney.waitFor("the file deleted", () -> !Files.exists(reports.resolve("q2.txt")));
        // q3 was never selected, so its survival shows the delete touched only q2.
        assertTrue(Files.exists(reports.resolve("q3.txt")));
    }
}
