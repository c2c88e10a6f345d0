/*
 * Checks sharing a sync-home folder with users from ShareToUserSettingActivity. Each test opens
 * the screen for the "team" folder created in setUp, chooses users, applies, and reads share 1
 * from the NAS's team folders. The first test chooses one user while the list is filtered by a
 * search and another after the filter is cleared. The second switches the user-type spinner
 * between local and domain users. Both expect each chosen user to end up waiting, with choices
 * kept across list changes.
 */
package com.zendavel.qsyncpro.teamfolder;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.util.Map;

import standin.nas.TeamFolders;

/** Job: a folder of the user's sync home shared to users, from its details in the NAS list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class ShareToUserSettingTest {
    private AppJourney journey;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        AppJourney.runTransferService();
        Files.createDirectories(journey.nasRoot.resolve("homes/admin/.Qsync/team"));
    }

    @After
    public void tearDown() {
        journey.stop();
    }

    @Test
    public void usersFoundAndChosenGetTheFolder() {
        FolderSyncActivity home = journey.loginToMainScreen("admin", "admin123");
        ShareToUserSettingActivity screen = AppJourney.launch(ShareScreens.shareFolder(home, "team"));
        ListView users = screen.findViewById(R.id.list_view);
        ShareScreens.waitForRows(users, "alice", "bob", "carol");

        SearchView search = screen.findViewById(R.id.search_view);
        // Submitting the query narrows the list to matching names. The choice made under the
        // filter must still hold after the filter is cleared.
        search.setQuery("car", true);
        ShareScreens.waitForRows(users, "carol");
        ShareScreens.tapRow(users, "carol");
        search.setQuery("", false);
        ShareScreens.waitForRows(users, "alice", "bob", "carol");
        ShareScreens.tapRow(users, "alice");
        AppJourney.tap(screen, R.id.view_applyBtn);

        AppJourney.waitFor("shared", screen::isFinishing);
        // Share ID 1 is expected to be the first share created on the NAS.
        TeamFolders.Share share = journey.nas.getState().getTeamFolders().getShare(1);
        assertEquals("team", share.folder);
        assertEquals(Map.of("alice", TeamFolders.WAITING, "carol", TeamFolders.WAITING), share.receivers);
    }

    /** The user types are local users and the domain the NAS joined; choices of both are applied. */
    @Test
    public void domainUsersAreChosenAlongWithLocalOnes() {
        // Joins the NAS to a domain with two users before login, so the user-type spinner gets a
        // second entry.
        journey.nas.getState().joinDomain("CORP", "corp.example", "dave", "erin");
        FolderSyncActivity home = journey.loginToMainScreen("admin", "admin123");
        ShareToUserSettingActivity screen = AppJourney.launch(ShareScreens.shareFolder(home, "team"));
        ListView users = screen.findViewById(R.id.list_view);
        ShareScreens.waitForRows(users, "alice", "bob", "carol");
        Spinner types = screen.findViewById(R.id.spinner_user_type);
        // Entry 1 of the spinner is the domain name followed by the users string.
        assertEquals("CORP " + screen.getString(R.string.users), types.getItemAtPosition(1));

        types.setSelection(1);
        // Domain users are listed with the domain prefix and a backslash.
        ShareScreens.waitForRows(users, "CORP\\dave", "CORP\\erin");
        ShareScreens.tapRow(users, "CORP\\erin");
        types.setSelection(0);
        ShareScreens.waitForRows(users, "alice", "bob", "carol");
        ShareScreens.tapRow(users, "bob");
        AppJourney.tap(screen, R.id.view_applyBtn);

        AppJourney.waitFor("shared", screen::isFinishing);
        // Both the domain user and the local user must be among the receivers, each waiting.
        assertEquals(Map.of("bob", TeamFolders.WAITING, "CORP\\erin", TeamFolders.WAITING),
                journey.nas.getState().getTeamFolders().getShare(1).receivers);
    }
}
