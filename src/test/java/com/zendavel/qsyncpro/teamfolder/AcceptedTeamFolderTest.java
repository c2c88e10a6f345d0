package com.zendavel.qsyncpro.teamfolder;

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
import java.nio.file.Path;

import standin.nas.TeamFolders;

/** Job: a team folder the user accepted, in the NAS list's team-folder root of the sync folder. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class AcceptedTeamFolderTest {
    private AppJourney journey;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        AppJourney.runTransferService();
        Path team = Files.createDirectories(journey.nasRoot.resolve("homes/admin/.Qsync/team"));
        Files.write(team.resolve("plan.txt"), "plan".getBytes());
        journey.nas.getState().getTeamFolders().share("admin", "team", "team", TeamFolders.ACCEPTED, "alice");
    }

    @After
    public void tearDown() {
        journey.stop();
    }

    @Test
    public void anAcceptedFolderIsListedAndOpensOnItsFiles() {
        FolderSyncActivity home = journey.loginToMainScreen("alice", "alice-pw");
        ShareScreens.openSyncFolder(home);
        AppJourney.tapListRow(home, home.getString(R.string.accepted_team_folder));
        AppJourney.tapListRow(home, "team");
        AppJourney.waitFor("the team folder's file", () -> AppJourney.fileListRow(home, "plan.txt") != null);
    }
}
