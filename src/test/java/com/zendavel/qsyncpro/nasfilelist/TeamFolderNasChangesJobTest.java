/*
 * Checks that a member's pair picks up the owner's changes in a shared team folder. Setup writes a
 * file under the owner's .Qsync folder on the test NAS, records in the NAS state that this folder
 * is shared with the member account as accepted, and logs in as the member. The member pairs the
 * /Qsync/ row with a Survey folder, where the team folder shows up as a bird-survey subfolder.
 * After the first sync copies the file, the owner rewrites it and adds another, and a menu sync
 * must bring both down.
 */
package com.zendavel.qsyncpro.nasfilelist;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.nas.TeamFolders;

/** A team folder a member paired with the sync folder: the owner's NAS changes reach the member's phone on the next sync. From the app's start against the NAS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TeamFolderNasChangesJobTest {
    private AppJourney journey;
    private FolderSyncActivity home;
    private File team;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        // The owner's files live under homes/admin/.Qsync on the NAS; the member reaches them only
        // through the team folder share.
        Files.createDirectories(journey.nasRoot.resolve("homes/admin/.Qsync/bird-survey"));
        Files.write(journey.nasRoot.resolve("homes/admin/.Qsync/bird-survey/heron-count.txt"), "two herons".getBytes(StandardCharsets.UTF_8));
        journey.nas.getState().getTeamFolders().share("admin", "bird-survey", "bird-survey", TeamFolders.ACCEPTED, "alice");
        home = journey.loginWithTransferService("alice", "alice-pw");
        File local = new File(PairJourney.sharedStorage(), "Survey");
        local.mkdirs();
        // team is only a path at this point; the first sync has to create it inside the paired
        // folder.
        team = new File(local, "bird-survey");
    }

    @After
    public void tearDown() {
        AppJourney.stopTransferService();
        journey.stop();
    }

    @Test
    public void theOwnersChangesInATeamFolderReachTheMembersPhone() throws Exception {
        PairJourney.addPair(home, "/Qsync/", "Survey");
        // This wait passes only once the team folder's file is placed under the pair's local
        // folder by its share name.
        PairJourney.waitForSyncIdle("first sync", () -> "two herons".equals(read(new File(team, "heron-count.txt"))));
        PairJourney.openLocalFolder(home, "Survey");

        // Both writes are made as the owner at the NAS path under homes, not through the member's
        // view.
        PairJourney.writeOnNas(journey, "admin", "homes/admin/.Qsync/bird-survey/heron-count.txt", "five herons");
        PairJourney.writeOnNas(journey, "admin", "homes/admin/.Qsync/bird-survey/kingfisher.txt", "one kingfisher");
        AppJourney.tapMenuItem(home, R.id.action_sync);

        // Both the rewritten text and the new file must be present, so a pass that brought only
        // one of them keeps the wait polling.
        PairJourney.waitForSyncIdle("the owner's changes", () -> "five herons".equals(read(new File(team, "heron-count.txt")))
                && "one kingfisher".equals(read(new File(team, "kingfisher.txt"))));
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
