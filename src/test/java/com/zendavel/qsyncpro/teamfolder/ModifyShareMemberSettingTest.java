/*
 * Checks the member screen of a shared sync-home folder. The test creates a share with one
 * accepted and one declined receiver, opens ModifyShareMemberSettingActivity through ShareScreens
 * and checks each member's status text. It then taps two rows and applies. The NAS's receiver map
 * must then show the tapped accepted member removed, the declined one kept and the newly tapped
 * user waiting.
 */
package com.zendavel.qsyncpro.teamfolder;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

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

/** Job: the members of a shared sync-home folder, from its details in the NAS list: their status, added and removed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class ModifyShareMemberSettingTest {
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
    public void membersShowTheirStatusAndAreAddedAndRemoved() {
        TeamFolders teamFolders = journey.nas.getState().getTeamFolders();
        int team = teamFolders.share("admin", "team", "team", TeamFolders.ACCEPTED, "alice");
        // Adds a declined receiver straight into the share's receiver map.
        teamFolders.getShare(team).receivers.put("bob", TeamFolders.DECLINED);
        FolderSyncActivity home = journey.loginToMainScreen("admin", "admin123");
        ModifyShareMemberSettingActivity screen = AppJourney.launch(
                ShareScreens.shareFolder(home, "team", ModifyShareMemberSettingActivity.class));
        ListView members = screen.findViewById(R.id.list_view);
        // Besides the two receivers, the list shows the owner and a user not yet in the share, in
        // exactly this order.
        ShareScreens.waitForRows(members, "admin", "alice", "bob", "carol");
        assertEquals(screen.getString(R.string.accept), status(members, "alice"));
        assertEquals(screen.getString(R.string.declined), status(members, "bob"));

        // Each tap toggles membership: the existing member is removed and the new user added, as
        // the final map shows.
        ShareScreens.tapRow(members, "alice");
        ShareScreens.tapRow(members, "carol");
        AppJourney.tap(screen, R.id.view_applyBtn);

        AppJourney.waitFor("members changed", screen::isFinishing);
        assertEquals(Map.of("bob", TeamFolders.DECLINED, "carol", TeamFolders.WAITING), teamFolders.getShare(team).receivers);
    }

    /**
     * Reads the status text of the row showing the name; it throws a NullPointerException if no
     * visible row shows that name.
     */
    private static String status(ListView members, String name) {
        return ((TextView) ShareScreens.row(members, name).findViewById(R.id.textView_status)).getText().toString();
    }
}
