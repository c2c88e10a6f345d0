/*
 * Checks two team folder rules through the app's screens. The first is how the accept asks again
 * for a name when the given one is refused. The second is how each receiver's share policy on the
 * NAS decides the status a new invitation gets. Both tests seed the NAS team folder state
 * directly, log in, and open the manager through TeamFolderScreens. The policy test then goes into
 * ModifyShareMemberSettingActivity, using ShareScreens to find and tap member rows. The private
 * helpers pick the waiting row, open the members screen, read a member's status text and wait for
 * a name prompt distinct from the previous one.
 */
package com.zendavel.qsyncpro.teamfolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowToast;

import standin.nas.TeamFolders;

/** Rules of the team-folder jobs: the accept's name statuses, and the receivers' share policy. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class TeamFolderRulesTest {
    private AppJourney journey;
    private TeamFolders teamFolders;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        AppJourney.runTransferService();
        teamFolders = journey.nas.getState().getTeamFolders();
    }

    @After
    public void tearDown() {
        journey.stop();
    }

    /** -6 (name taken) and -3 (name not valid) both ask for another name; cancelling fails the accept. */
    @Test
    public void anInvalidNameIsAskedAgainAndCancellingFailsTheAccept() {
        // Two shares named "reports" for alice: a waiting one from admin and an accepted one from
        // bob. Accepting the first therefore clashes on name.
        int reports = teamFolders.share("admin", "reports", "reports", TeamFolders.WAITING, "alice");
        teamFolders.share("bob", "reports", "reports", TeamFolders.ACCEPTED, "alice");
        FolderSyncActivity home = journey.loginToMainScreen("alice", "alice-pw");
        Fragment pager = TeamFolderScreens.openManager(home, R.string.share_with_me);
        // Both rows carry the same title, so this only proves the list is filled. The accept tap
        // must pick the waiting row by its visible button.
        AppJourney.waitFor("both listed", () -> TeamFolderScreens.row(pager, "reports") != null);
        clickAcceptOfWaitingRow(pager);

        // The first prompt follows the name clash. Passing null lets any showing dialog with a
        // text field count.
        Dialog taken = waitForNewDialog(null);
        // A name containing a slash is refused, so a second prompt is expected.
        TeamFolderScreens.editText(taken).setText("a/b");
        AppJourney.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Requiring a dialog other than the first proves the app opened a new prompt, rather than
        // the test re-reading the old one.
        Dialog invalid = waitForNewDialog(taken);
        assertNotSame(taken, invalid);
        // Cancelling the second prompt ends the accept: a failure toast shows and alice's status
        // stays WAITING.
        AppJourney.tapDialogButton(DialogInterface.BUTTON_NEGATIVE);

        assertEquals(home.getString(R.string.accepting_team_folder_failed, "/home/.Qsync/reports"), ShadowToast.getTextOfLatestToast());
        assertEquals(TeamFolders.WAITING, (int) teamFolders.getShare(reports).receivers.get("alice"));
    }

    /** Invited users get what their policy says: one accepts at once, one declines; the members screen shows it. */
    @Test
    public void invitedUsersGetWhatTheirPolicyAsks() {
        // Policies are set before the members screen invites alice and bob, so they apply to those
        // invitations. carol is invited at seeding, as WAITING, with no policy set.
        teamFolders.setPolicy("alice", TeamFolders.POLICY_ALLOW);
        teamFolders.setPolicy("bob", TeamFolders.POLICY_DENY);
        teamFolders.share("admin", "team", "team", TeamFolders.WAITING, "carol");
        FolderSyncActivity home = journey.loginToMainScreen("admin", "admin123");
        Fragment pager = TeamFolderScreens.openManager(home, R.string.share_from_me);

        // The member rows tapped here are alice and bob. Apply sends the change and finishes the
        // screen, which the wait checks with isFinishing.
        ModifyShareMemberSettingActivity members = openMembers(pager);
        ListView list = members.findViewById(R.id.list_view);
        ShareScreens.waitForRows(list, "admin", "alice", "bob", "carol");
        ShareScreens.tapRow(list, "alice");
        ShareScreens.tapRow(list, "bob");
        AppJourney.tap(members, R.id.view_applyBtn);
        AppJourney.waitFor("applied", members::isFinishing);

        // The members screen is opened a second time so the statuses shown come from the NAS after
        // the apply. alice (allow) reads accept, bob (deny) reads declined, and carol stays
        // waiting.
        ListView again = openMembers(pager).findViewById(R.id.list_view);
        ShareScreens.waitForRows(again, "admin", "alice", "bob", "carol");
        assertEquals(home.getString(R.string.accept), status(again, "alice"));
        assertEquals(home.getString(R.string.declined), status(again, "bob"));
        assertEquals(home.getString(R.string.still_waiting), status(again, "carol"));
    }

    /**
     * The action button on the row titled "team" starts the members activity. waitForStarted
     * yields that intent and launch creates the activity from it.
     */
    private static ModifyShareMemberSettingActivity openMembers(Fragment pager) {
        TeamFolderScreens.tapRowButton(pager, "team", R.id.action_button);
        return AppJourney.launch(AppJourney.waitForStarted(ModifyShareMemberSettingActivity.class));
    }

    /**
     * Reads a member row's status text, compared in the test with the localized accept, declined
     * and still-waiting strings.
     */
    private static String status(ListView members, String name) {
        return ((TextView) ShareScreens.row(members, name).findViewById(R.id.textView_status)).getText().toString();
    }

    /** Taps accept on the row still waiting (the accepted one of the same name offers none). */
    private static void clickAcceptOfWaitingRow(Fragment pager) {
        // The row's parent is the list itself, so scanning its children reaches every shown row,
        // the accepted twin included. Only the first child with a visible accept button is
        // clicked. If none has one, the AssertionError fails the test.
        android.widget.AbsListView list = (android.widget.AbsListView) TeamFolderScreens.row(pager, "reports").getParent();
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View accept = list.getChildAt(i).findViewById(R.id.action_button);
            if (accept != null && accept.getVisibility() == android.view.View.VISIBLE) {
                accept.performClick();
                AppJourney.idle();
                return;
            }
        }
        throw new AssertionError("no waiting row");
    }

    private static Dialog waitForNewDialog(Dialog previous) {
        // A dialog counts only if it is not the same object as previous, is showing and holds a
        // text field. This way a prompt from before is not mistaken for a new one.
        AppJourney.waitFor("a name prompt", () -> AppJourney.latestDialog() != null && AppJourney.latestDialog() != previous
                && AppJourney.latestDialog().isShowing() && TeamFolderScreens.editText(AppJourney.latestDialog()) != null);
        return AppJourney.latestDialog();
    }
}
