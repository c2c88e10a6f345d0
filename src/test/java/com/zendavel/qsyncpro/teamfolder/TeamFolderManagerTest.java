/*
 * Drives the team folder manager end to end. Each test seeds shares straight into the NAS's team
 * folder state and logs a user in to reach the main screen. It then opens the manager on one tab
 * through TeamFolderScreens and taps row buttons and dialog buttons. Finally it waits until both
 * the NAS state and the shown list reflect each action. setUp starts the NAS and runs the transfer
 * service before every test, and tearDown stops the journey after it. The share ids returned at
 * seeding are the handles used later to read each share's receiver statuses back.
 */
package com.zendavel.qsyncpro.teamfolder;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.nas.TeamFolders;

/** Job: the drawer's team folder manager, folders shared with the user and by the user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class TeamFolderManagerTest {
    private AppJourney journey;
    /**
     * Read from the NAS state once in setUp. Tests seed shares through it and poll it to see what
     * the app did on the NAS.
     */
    private TeamFolders teamFolders;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        AppJourney.runTransferService();
        // Read only after startNas, since the team folder state belongs to the NAS the journey
        // started.
        teamFolders = journey.nas.getState().getTeamFolders();
    }

    @After
    public void tearDown() {
        journey.stop();
    }

    @Test
    public void sharedWithMeAcceptUnderAnotherNameDeclineLeaveAndRemove() {
        // Seeds four shares for alice. Two are WAITING from admin ("reports", "plans"), one is
        // already ACCEPTED from bob ("Reports"), and one is DECLINED ("gone"). Each call returns
        // the id used below to read that share back.
        int reports = teamFolders.share("admin", "reports", "reports", TeamFolders.WAITING, "alice");
        int bobReports = teamFolders.share("bob", "Reports", "Reports", TeamFolders.ACCEPTED, "alice");
        int plans = teamFolders.share("admin", "plans", "plans", TeamFolders.WAITING, "alice");
        int gone = teamFolders.share("bob", "gone", "gone", TeamFolders.DECLINED, "alice");
        // Logging in as the receiver lists all four on the shared-with-me tab.
        FolderSyncActivity home = journey.loginToMainScreen("alice", "alice-pw");
        Fragment pager = TeamFolderScreens.openManager(home, R.string.share_with_me);

        // "reports" clashes with the accepted "Reports": the app asks for another name
        TeamFolderScreens.tapRowButton(pager, "reports", R.id.action_button);
        // Polls until the latest dialog is showing and has a message view, so the text field is
        // not touched before the prompt is up.
        AppJourney.waitFor("rename prompt", () -> AppJourney.latestDialog() != null && AppJourney.latestDialog().isShowing()
                && AppJourney.latestDialog().findViewById(android.R.id.message) != null);
        // The typed text becomes the name under which alice accepts, which receiverNames must then
        // hold.
        TeamFolderScreens.editText(AppJourney.latestDialog()).setText("reports-admin");
        AppJourney.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The NAS side is checked first: alice's status on that share turns ACCEPTED.
        AppJourney.waitFor("accepted", () -> teamFolders.getShare(reports).receivers.get("alice") == TeamFolders.ACCEPTED);
        assertEquals("reports-admin", teamFolders.getShare(reports).receiverNames.get("alice"));
        // On the list, the row is now titled with the new name and its accept button is no longer
        // VISIBLE. Being GONE or INVISIBLE both pass.
        AppJourney.waitFor("row accepted", () -> TeamFolderScreens.row(pager, "reports-admin").findViewById(R.id.action_button).getVisibility() != android.view.View.VISIBLE);

        // Removing an accepted share asks for confirmation. Confirming sets alice's status to
        // LEFT, keeping her entry, and the row then leaves the list.
        TeamFolderScreens.tapRowButton(pager, "Reports", R.id.remove_button);
        AppJourney.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppJourney.waitFor("left", () -> teamFolders.getShare(bobReports).receivers.get("alice") == TeamFolders.LEFT);
        AppJourney.waitFor("left row dropped", () -> !TeamFolderScreens.isListed(pager, "Reports"));

        // The same remove button on a row still waiting, once confirmed, declines instead: the
        // status turns DECLINED and the row drops.
        TeamFolderScreens.tapRowButton(pager, "plans", R.id.remove_button);
        AppJourney.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppJourney.waitFor("declined", () -> teamFolders.getShare(plans).receivers.get("alice") == TeamFolders.DECLINED);
        AppJourney.waitFor("declined row dropped", () -> !TeamFolderScreens.isListed(pager, "plans"));

        // For a share already declined, no dialog is tapped. The remove tap alone deletes alice
        // from the share's receivers and drops the row.
        TeamFolderScreens.tapRowButton(pager, "gone", R.id.remove_button);
        AppJourney.waitFor("event removed", () -> !teamFolders.getShare(gone).receivers.containsKey("alice"));
        AppJourney.waitFor("row dropped", () -> !TeamFolderScreens.isListed(pager, "gone"));
    }

    @Test
    public void sharedByMeShowsTheReceiversAndUnshares() {
        // One share from admin, already accepted by two receivers, alice and bob.
        int team = teamFolders.share("admin", "team", "team", TeamFolders.ACCEPTED, "alice", "bob");
        // Logging in as the sharer lists the share on the shared-by-me tab.
        FolderSyncActivity home = journey.loginToMainScreen("admin", "admin123");
        Fragment pager = TeamFolderScreens.openManager(home, R.string.share_from_me);

        // The descriptor names one receiver and counts the others. With receivers alice and bob,
        // the expected text is the format filled with "alice" and 1.
        TextView shared = TeamFolderScreens.row(pager, "team").findViewById(R.id.view_slave_info_descriptor);
        assertEquals(home.getString(R.string.you_shared_with_and_users, "alice", 1), shared.getText().toString());
        // Removing and confirming unshares the folder entirely: getShare returns null for its id,
        // and then the row goes.
        TeamFolderScreens.tapRowButton(pager, "team", R.id.remove_button);
        AppJourney.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppJourney.waitFor("unshared", () -> teamFolders.getShare(team) == null);
        AppJourney.waitFor("row dropped", () -> !TeamFolderScreens.isListed(pager, "team"));
    }
}
