/*
 * Drives the main screen under Robolectric against a NAS that is started for each test. The first
 * test syncs a folder pair both ways, opens the file update center from the drawer, and searches
 * it through the options menu's search item. The second test checks that the screen can switch to
 * Settings while the search box has focus. setUp starts the NAS, and tearDown stops the transfer
 * service before it stops the NAS. The shown helper decides whether a file counts as listed in the
 * update center's recycler view.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/** Job: the file update center searched by a keyword lists only the logged files whose name holds it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class FileUpdateCenterSearchTest {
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
    public void keywordListsOnlyMatchingFiles() throws Exception {
        FolderSyncActivity home = SyncScreens.mainScreen(journey);
        File local = SyncScreens.localFolder("Sync1", "mine.txt", "mine");
        SyncScreens.addPair(home, "/Public/", local);
        // Waits until mine.txt is on the NAS and hello.txt has appeared in the local folder, so
        // both directions of the first sync have run.
        AppJourney.waitFor("synced both ways", () -> Files.exists(journey.nasRoot.resolve("Public/mine.txt"))
                && new File(local, "hello.txt").exists());

        SyncScreens.openDrawerItem(home, home.getString(R.string.file_update_center));
        // Both rows must be shown before searching, so that mine.txt vanishing later is caused by
        // the search and not by a log that is still loading.
        AppJourney.waitFor("both logged", () -> shown(home, "mine.txt") && shown(home, "hello.txt"));

        // Robolectric's shadow gives access to the activity's options menu, which the update
        // center fragment fills.
        MenuItem search = Shadows.shadowOf(home).getOptionsMenu().findItem(R.id.action_search);
        assertNotNull(search);
        // The action view is expanded before the query is set, and setQuery with submit true sends
        // the keyword at once.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("hel", true);
        AppJourney.idle();

        // "hel" is part of hello.txt but not of mine.txt, so only hello.txt may stay shown.
        AppJourney.waitFor("only hello.txt listed", () -> !shown(home, "mine.txt") && shown(home, "hello.txt"));
    }

    /** Leaving the update center for Settings while its search box has the focus does not crash. */
    @Test
    public void settingsFromTheDrawerWhileSearching() throws Exception {
        FolderSyncActivity home = SyncScreens.mainScreen(journey);
        SyncScreens.openDrawerItem(home, home.getString(R.string.file_update_center));
        MenuItem search = Shadows.shadowOf(home).getOptionsMenu().findItem(R.id.action_search);
        search.expandActionView();
        // Focus is put on the search view so that the drawer switch below happens in the
        // focused-search state.
        search.getActionView().requestFocus();
        AppJourney.idle();

        SyncScreens.openDrawerItem(home, home.getString(R.string.qbu_settings));
        AppJourney.idle();
        // The test passes when Settings is the visible fragment after the switch, with no crash on
        // the way.
        assertTrue(home.getVisibleFragmentFromMainContainer() instanceof com.zendavel.qsyncpro.globalsettings.GlobalSettingsFragment);
    }

    /** A shown row of the update center's list shows this file name. */
    private static boolean shown(FolderSyncActivity home, String name) {
        android.widget.TextView text = AppJourney.findText(home.findViewById(R.id.qbu_flgv_recyclerview), name);
        // A missing text view and one that exists but is not shown both count as not listed.
        return text != null && text.isShown();
    }
}
