/*
 * Checks a team folder that was shared to a second user and accepted, both when browsed and when
 * paired. setUp creates the folder with one file in the admin's sync home and registers the share
 * as accepted. The first test opens the folder through the accepted team folder row. The second
 * pairs the sync folder from PairFolderAddActivity and checks that the team folder is paired along
 * with it, using chooseItem to tap dialog rows by their text.
 */
package com.zendavel.qsyncpro.teamfolder;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncActivity;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.zendavel.qsyncpro.nasfilelist.PairFolderAddActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import standin.nas.TeamFolders;

/** Job: a team folder the user accepted, in the NAS list's team-folder root of the sync folder, and paired with it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class AcceptedTeamFolderTest {
    private AppJourney journey;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        AppJourney.runTransferService();
        // The folder is created on the NAS disk under the sharing user's .Qsync directory, and it
        // holds one file that the first test expects to see.
        Path team = Files.createDirectories(journey.nasRoot.resolve("homes/admin/.Qsync/team"));
        Files.write(team.resolve("plan.txt"), "plan".getBytes());
        // Registers the share with ACCEPTED status for the receiving user, so the tests skip any
        // invitation step.
        journey.nas.getState().getTeamFolders().share("admin", "team", "team", TeamFolders.ACCEPTED, "alice");
    }

    @After
    public void tearDown() {
        journey.stop();
    }

    @Test
    public void anAcceptedFolderIsListedAndOpensOnItsFiles() {
        // Logs in as the receiving user, not the owner.
        FolderSyncActivity home = journey.loginToMainScreen("alice", "alice-pw");
        ShareScreens.openSyncFolder(home);
        AppJourney.tapListRow(home, home.getString(R.string.accepted_team_folder));
        AppJourney.tapListRow(home, "team");
        AppJourney.waitFor("the team folder's file", () -> AppJourney.fileListRow(home, "plan.txt") != null);
    }

    @Test
    public void theSyncFolderPairedTakesTheAcceptedFolderAlong() {
        FolderSyncActivity home = journey.loginToMainScreen("alice", "alice-pw");
        AppJourney.tapText(home.findViewById(R.id.qbu_left_drawer), home.getString(R.string.manage_paired_folders));
        AppJourney.tapMenuItem(home, R.id.action_add_new_pair_folder);
        PairFolderAddActivity add = AppJourney.launch(AppJourney.started(PairFolderAddActivity.class));

        AppJourney.tap(add, R.id.pair_folder_add_remote);
        // The remote folder dialog must show a ".." row before OK is tapped.
        chooseItem("/Qsync/");
        AppJourney.waitFor("the sync folder's dialog", () -> AppJourney.latestDialog().isShowing()
                && AppJourney.findText(AppJourney.latestDialog().getWindow().getDecorView(), "..") != null);
        AppJourney.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppJourney.tap(add, R.id.pair_folder_add_local);
        chooseItem(add.getString(R.string.internal_storage));
        AppJourney.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppJourney.tapMenuItem(add, R.id.action_save);

        String uid = home.getServer().getUniqueID();
        FolderSyncPairManager pairs = FolderSyncPairManager.getInstance(home);
        // Pairing counts as done only when the sync folder pair and at least one team folder pair
        // both exist.
        AppJourney.waitFor("paired", () -> pairs.getPairFolderInfo(uid, "/home/.Qsync/") != null && !pairs.getPairFolderTeamFolderList(uid).isEmpty());
        // Exactly one team folder pair is expected, keyed by a qtf path, and its local path is the
        // team folder's name under external storage.
        assertEquals(List.of("qtf://1/"), pairs.getPairFolderTeamFolderList(uid));
        assertEquals(android.os.Environment.getExternalStorageDirectory() + "/team/", pairs.getPairFolderInfo(uid, "qtf://1/").localPath);
    }

    /** The list a dialog shows. */
    private static ListView listOf(Dialog dialog) {
        return findList(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first search of the view tree for the first ListView, returning null if there is none.
     */
    private static ListView findList(android.view.View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row of the latest list dialog showing the text, once shown. */
    private static void chooseItem(String text) {
        // A one-element array lets the lambda hand the found row out of the wait.
        android.view.View[] row = new android.view.View[1];
        AppJourney.waitFor("item " + text, () -> {
            Dialog dialog = AppJourney.latestDialog();
            // A dialog that is gone or hidden yields no list, so the wait keeps polling until the
            // latest dialog shows the text.
            ListView list = dialog == null || !dialog.isShowing() ? null : listOf(dialog);
            row[0] = list == null ? null : AppJourney.findText(list, text);
            return row[0] != null;
        });
        ListView list = listOf(AppJourney.latestDialog());
        android.view.View item = row[0];
        // findText may return a view nested inside the row. Climbing parents up to the list's
        // direct child gives the row view that getPositionForView accepts.
        while (item.getParent() != list) {
            item = (android.view.View) item.getParent();
        }
        int position = list.getPositionForView(item);
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
        AppJourney.idle();
    }
}
