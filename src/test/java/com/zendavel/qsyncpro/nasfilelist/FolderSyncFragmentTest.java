/*
 * Pairs a device folder with /Public/, opens the pair's file list from the drawer by its folder
 * name, and creates a folder through the options menu's add-folder dialog. The test then checks
 * that the sync-again action creates that folder on the NAS. The editText helper finds the
 * dialog's input field by searching its view tree.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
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

/** Job: "my device", the paired folder's files on the device; a new folder made there reaches the NAS on "sync again". */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class FolderSyncFragmentTest {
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
    public void newFolderReachesTheNasOnSync() throws Exception {
        FolderSyncActivity home = SyncScreens.mainScreen(journey);
        File local = SyncScreens.localFolder("Sync1", "mine.txt", "mine");
        SyncScreens.addPair(home, "/Public/", local);
        // Waiting for hello.txt on the device lets the first sync finish before the list is
        // checked.
        AppJourney.waitFor("hello.txt on the device", () -> new File(local, "hello.txt").exists());

        SyncScreens.openDrawerItem(home, "Sync1");
        assertTrue(home.getVisibleFragmentFromMainContainer() instanceof FolderSyncFragment);
        AppJourney.waitFor("the files listed", () -> AppJourney.fileListRow(home, "mine.txt") != null
                && AppJourney.fileListRow(home, "hello.txt") != null);

        AppJourney.tapMenuItem(home, R.id.action_add_folder);
        // The name field is found by walking the dialog window's decor view, not by an ID.
        editText(AppJourney.latestDialog().getWindow().getDecorView()).setText("fresh");
        AppJourney.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The folder exists on the device as soon as the dialog is confirmed, before any sync
        // runs.
        assertTrue(new File(local, "fresh").isDirectory());
        AppJourney.waitFor("fresh listed", () -> AppJourney.fileListRow(home, "fresh") != null);

        AppJourney.tapMenuItem(home, R.id.action_sync_again);
        // Public/fresh on the NAS can only come from the sync that the menu action started.
        AppJourney.waitFor("fresh on the NAS", () -> Files.isDirectory(journey.nasRoot.resolve("Public/fresh")));
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // The loop condition ends the walk at once for a view that is not a ViewGroup; children
        // are searched in order, and the first EditText found is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        // The result is null when the subtree holds no EditText, which lets the caller's loop go
        // on to the next sibling.
        return null;
    }
}
