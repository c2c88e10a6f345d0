/*
 * Taps the main screen's drawer items one by one and checks which fragment each puts in the main
 * container. It also checks the two drawer paths that start other screens: the team folder members
 * screen and Edit connection. A second test removes the NAS through the drawer and answers both
 * confirmation dialogs, which leads back to the welcome screen. tapItem finds a drawer item by its
 * title text, and open returns whatever fragment the main container shows after that tap.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.commonModule.AboutFragment;
import com.zendavel.qsyncpro.editserver.EditServerActivity;
import com.zendavel.qsyncpro.globalsettings.GlobalSettingsFragment;
import com.zendavel.qsyncpro.serverlogin.WelcomeLoginServer;
import com.zendavel.qsyncpro.sharelinklist.ShareLinkListFragment;
import com.zendavel.qsyncpro.teamfolder.ModifyShareMemberSettingActivity;
import com.zendavel.qsyncpro.teamfolder.TeamFolderViewPager;
import com.zendavel.qsyncpro.transferstatus.TransferStatusViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.nas.TeamFolders;

/** Job: the main screen's drawer, each item opening its screen; Edit connection and Remove NAS. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class DrawerTest {
    private AppJourney journey;
    private FolderSyncActivity home;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        AppJourney.runTransferService();
        home = journey.loginToMainScreen("admin", "admin123");
    }

    @After
    public void tearDown() {
        journey.stop();
    }

    private void tapItem(int title) {
        AppJourney.tapText(home.findViewById(R.id.qbu_left_drawer), home.getString(title));
    }

    private Fragment open(int title) {
        tapItem(title);
        return home.getVisibleFragmentFromMainContainer();
    }

    @Test
    public void eachItemOpensItsScreen() {
        // Creates an accepted team folder share on the NAS that involves admin and alice; the
        // members screen must later receive its returned ID.
        int shareId = journey.nas.getState().getTeamFolders().share("admin", "team", "team", TeamFolders.ACCEPTED, "alice");

        assertTrue(open(R.string.manage_paired_folders) instanceof PairFolderManageFragment);
        assertTrue(open(R.string.offline_browsing) instanceof OfflineFolderFileListFragment);
        assertTrue(open(R.string.str_background_task) instanceof TransferStatusViewPager);
        assertTrue(open(R.string.file_update_center) instanceof FileUpdateCenterFragment);
        assertTrue(open(R.string.smart_delete_center_text) instanceof SmartDeleteCenterFragment);
        assertTrue(open(R.string.manage_shared_link) instanceof ShareLinkListFragment);
        assertTrue(open(R.string.qbu_settings) instanceof GlobalSettingsFragment);
        assertTrue(open(R.string.qbu_help_and_feedback) instanceof AboutFragment);
        assertTrue(open(R.string.link_status) instanceof LinkStatusFragment);

        Fragment teamFolders = open(R.string.team_folder_manager);
        assertTrue(teamFolders instanceof TeamFolderViewPager);
        // The team folder list loads after the page opens, so the test waits for an action button
        // that has a click listener before it taps that button.
        AppJourney.waitFor("team folder", () -> teamFolders.getView().findViewById(R.id.action_button) != null
                && teamFolders.getView().findViewById(R.id.action_button).hasOnClickListeners());
        teamFolders.getView().findViewById(R.id.action_button).performClick();
        Intent members = AppJourney.waitForStarted(ModifyShareMemberSettingActivity.class);
        // share_id travels as a string, so the int ID is turned into a string before the
        // comparison.
        assertEquals(String.valueOf(shareId), members.getStringExtra("share_id"));

        tapItem(R.string.edit_this_connect);
        Intent edit = AppJourney.started(EditServerActivity.class);
        // Edit connection must get the same server as the main screen's own intent, compared by
        // unique ID.
        assertEquals(((QCL_Server) home.getIntent().getParcelableExtra("server")).getUniqueID(), ((QCL_Server) edit.getParcelableExtra("server")).getUniqueID());
    }

    @Test
    public void removeNasForgetsTheServerAndGoesBackToTheWelcomeScreen() {
        tapItem(R.string.remove_nas);
        // The confirmation dialog is kept so the wait below can tell the next dialog apart from
        // it.
        Dialog confirm = ShadowDialog.getLatestDialog();
        AppJourney.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The wait needs both an empty server list and a new dialog that is showing; the second
        // positive tap answers that new dialog.
        AppJourney.waitFor("removed", () -> new QBW_ServerController(RuntimeEnvironment.getApplication()).getServerList().isEmpty()
                && ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog().isShowing());
        AppJourney.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The welcome screen must be started with the SET_BACKGROUND_SERVICE extra, and the main
        // screen must be finishing.
        assertTrue(AppJourney.started(WelcomeLoginServer.class).hasExtra(WelcomeLoginServer.SET_BACKGROUND_SERVICE));
        assertTrue(home.isFinishing());
    }
}
