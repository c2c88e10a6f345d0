/*
 * Checks that a search within offline browsing narrows the kept files to those whose name contains
 * the typed key. setUp places three files on the NAS and logs in. The test keeps q1 and q2 offline
 * and confirms both are listed. It then types "q2" into the toolbar search and waits for the list
 * to hold only q2.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertEquals;

import android.view.Menu;

import androidx.appcompat.widget.SearchView;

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

/** Job: offline browsing, searched: the files kept offline whose name holds the key, from the local database. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class OfflineFolderTest {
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
    public void searchListsTheOfflineFilesWhoseNameHoldsTheKey() {
        OfflineFolderFileListFragment list = OfflineList.keepOfflineAndBrowse(home, "q1.txt", "q2.txt");
        // This baseline shows both kept files are present, so a later single entry shows filtering
        // and not a missing file.
        assertEquals(List.of("q1.txt", "q2.txt"), AdvancedSearchTest.names(list));
        Menu menu = org.robolectric.Shadows.shadowOf(home).getOptionsMenu();
        // The search item is expanded first so its SearchView is active. Passing true as
        // setQuery's second argument submits the query at once.
        menu.findItem(R.id.action_search).expandActionView();
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("q2", true);

        // The result arrives asynchronously. The key "q2" matches q2.txt but not q1.txt.
        AppJourney.waitFor("the search result", () -> AdvancedSearchTest.names(list).equals(List.of("q2.txt")));
    }
}
