/*
 * Adds two pairs, /Public/ and /home/, each with one local file. It waits until both files are on
 * the NAS and both rows are in the file update center. It then picks the second pair in the filter
 * page's pair dialog, goes back, and waits until only that pair's file is listed.
 */
package com.zendavel.qsyncpro.nasfilelist;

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

/** Job: the file update center filtered by a pair (the filter page's pair dialog) lists only that pair's log. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class FileUpdateCenterPairFilterTest {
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
    public void pairFilterListsOnlyItsLog() throws Exception {
        FolderSyncActivity home = SyncScreens.mainScreen(journey);
        File one = SyncScreens.localFolder("Sync1", "mine.txt", "mine");
        SyncScreens.addPair(home, "/Public/", one);
        File two = SyncScreens.localFolder("Sync2", "other.txt", "other");
        SyncScreens.addPair(home, "/home/", two);
        AppJourney.waitFor("both uploaded", () -> Files.exists(journey.nasRoot.resolve("Public/mine.txt"))
                && Files.exists(journey.nasRoot.resolve("homes/admin/other.txt")));

        SyncScreens.openDrawerItem(home, home.getString(R.string.file_update_center));
        AppJourney.waitFor("both logged", () -> shown(home, "mine.txt") && shown(home, "other.txt"));

        AppJourney.tapMenuItem(home, R.id.action_filter);
        AppJourney.tap(home, R.id.filter_pair_folder);
        // The pair is chosen by its local folder path with a slash added.
        SyncScreens.chooseInDialog(two.getPath() + "/");
        // Going back leaves the filter page so the filtered list is shown.
        home.onBackPressed();
        AppJourney.idle();

        AppJourney.waitFor("only other.txt listed", () -> !shown(home, "mine.txt") && shown(home, "other.txt"));
    }

    /** A shown row of the update center's list shows this file name. */
    private static boolean shown(FolderSyncActivity home, String name) {
        // A match that is found but not shown counts as not listed.
        android.widget.TextView text = AppJourney.findText(home.findViewById(R.id.qbu_flgv_recyclerview), name);
        return text != null && text.isShown();
    }
}
