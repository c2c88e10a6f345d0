/*
 * Drives the app end to end against the test NAS. It pairs a local folder holding a top-level file
 * and a file in a subfolder, and waits until both are on the NAS share. It then taps the smart
 * delete item of the settings page, deletes both files from the folder sync list, and opens the
 * smart delete center. The center must list both files before the filter is set, and only the
 * subfolder's file after a local path filter of that subfolder is chosen. Each step waits on what
 * the screens or the NAS show rather than on fixed delays.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.view.View;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.FolderSelector.FolderSelectorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/**
 * Job: the smart delete center filtered by a local path (chosen in the folder selector of its
 * filter page) lists only the kept items under that folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class SmartDeletePathFilterTest {
    /**
     * Made in setUp for each test and stopped in tearDown after the transfer service.
     */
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
    public void localPathFilterListsOnlyItsItems() throws Exception {
        FolderSyncActivity home = SyncScreens.mainScreen(journey);
        File local = SyncScreens.localFolder("Sync1", "mine.txt", "mine");
        // This folder sits inside Sync1, so the single pair of Sync1 also carries sub/deep.txt;
        // its return value is not needed.
        SyncScreens.localFolder("Sync1/sub", "deep.txt", "deep");
        SyncScreens.addPair(home, "/Public/", local);
        // Both NAS paths must exist before any delete, so the first sync of the pair has carried
        // the top-level file and the nested file.
        AppJourney.waitFor("both on the NAS", () -> Files.exists(journey.nasRoot.resolve("Public/mine.txt"))
                && Files.exists(journey.nasRoot.resolve("Public/sub/deep.txt")));
        SyncScreens.openDrawerItem(home, home.getString(R.string.qbu_settings));
        AppJourney.tap(home, R.id.item_smart_delete);

        // The deletes are done from the pair's folder list, first at its top level and then inside
        // sub after tapping that row.
        SyncScreens.openDrawerItem(home, "Sync1");
        delete(home, "mine.txt");
        AppJourney.tapListRow(home, "sub");
        delete(home, "deep.txt");

        SyncScreens.openDrawerItem(home, home.getString(R.string.smart_delete_center_text));
        // A one-element array lets the lambda count its polls. Every 50th failed poll (50, 100,
        // ...) taps refresh, so the list is reloaded from time to time instead of being read only
        // as first built.
        int[] checks = {0};
        AppJourney.waitFor("both kept", () -> {
            if (AppJourney.findText(home.findViewById(R.id.smart_delete_center_list), "mine.txt") != null
                    && AppJourney.findText(home.findViewById(R.id.smart_delete_center_list), "deep.txt") != null) {
                return true;
            }
            if (++checks[0] % 50 == 0) {
                AppJourney.tapMenuItem(home, R.id.action_refresh);
            }
            return false;
        });

        AppJourney.tapMenuItem(home, R.id.action_filter);
        AppJourney.tap(home, R.id.filter_local_path);
        // The local path row starts FolderSelectorActivity, which is launched here from its
        // started intent.
        FolderSelectorActivity selector = AppJourney.launch(AppJourney.started(FolderSelectorActivity.class));
        AppJourney.waitFor("the pair folder offered", () -> ((android.view.ViewGroup) selector.findViewById(R.id.folder_selector_list)).getChildCount() > 0);
        // The first row is taken as the pair folder; tapFirst fails if the list has no child.
        tapFirst(((com.lanmetro.base.ui.widget.folderview.QBU_FolderView) selector.findViewById(R.id.folder_selector_list)));
        AppJourney.waitFor("sub offered", () -> AppJourney.findText(selector.findViewById(R.id.folder_selector_list), "sub") != null);
        AppJourney.tapText(selector.findViewById(R.id.folder_selector_list), "sub");
        // sub no longer being listed shows that the selector has entered sub and no longer shows
        // its parent.
        AppJourney.waitFor("in sub", () -> AppJourney.findText(selector.findViewById(R.id.folder_selector_list), "sub") == null);
        AppJourney.tap(selector, R.id.folder_selector_ok);
        // Back leaves the filter page, so the center's list shows the filtered result.
        home.onBackPressed();
        AppJourney.idle();

        // mine.txt lies in Sync1 itself, outside the chosen sub folder, so it must drop out while
        // deep.txt stays.
        AppJourney.waitFor("only deep.txt listed", () -> AppJourney.findText(home.findViewById(R.id.smart_delete_center_list), "mine.txt") == null
                && AppJourney.findText(home.findViewById(R.id.smart_delete_center_list), "deep.txt") != null);
    }

    /** Deletes a file of the folder sync list from its details panel. */
    private static void delete(FolderSyncActivity home, String name) {
        AppJourney.tapListRowInfo(home, name);
        AppJourney.tap(home, R.id.file_deleteButton);
        // The positive button confirms the delete asked in the dialog.
        AppJourney.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    private static void tapFirst(com.lanmetro.base.ui.widget.folderview.QBU_FolderView list) {
        // getChildAt gives null when the list has no child, which assertNotNull reports before any
        // tap.
        View row = list.getChildAt(0);
        assertNotNull(row);
        row.performClick();
        AppJourney.idle();
    }
}
