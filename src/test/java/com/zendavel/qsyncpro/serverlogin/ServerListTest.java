/*
 * Covers the server list of ServerLoginActivity, with a NAS stored by a login in setUp and kept in
 * stored. openServerList reaches the list through the welcome screen's bottom navigation and waits
 * for its single row. Tests then tap or long-press that row, or reach the list through a
 * GET_CONTENT request. One test drives the same-NAS question raised by
 * CommonResource.UpdateDomainListThread. tearDown stops the journey after each test.
 */
package com.zendavel.qsyncpro.serverlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.IntentDef;
import com.zendavel.qsyncpro.editserver.EditServerActivity;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job: the server list (ServerLoginActivity with only_show_server_list) opened from the welcome screen. */
@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
    private AppJourney journey;
    private QCL_Server stored;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        AppJourney.runTransferService();
        FolderSyncActivity home = journey.loginToMainScreen("admin", "admin123");
        // The first stored server; tests change this object and write it back.
        stored = new QBW_ServerController(home).getServerList().get(0);
    }

    @After
    public void tearDown() {
        journey.stop();
    }

    /** The welcome screen's "server list" item opens the list, which shows the stored NAS. */
    private ListView openServerList() {
        // Selecting the navigation item starts ServerLoginActivity, and the started intent is then
        // launched by hand.
        WelcomeLoginServer welcome = AppJourney.launch(new Intent(RuntimeEnvironment.getApplication(), WelcomeLoginServer.class));
        ((BottomNavigationView) welcome.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_server_list);
        ServerLoginActivity list = AppJourney.launch(AppJourney.started(ServerLoginActivity.class));
        ListView servers = list.findViewById(R.id.realServerListView);
        AppJourney.waitFor("server list", () -> servers.getAdapter() != null && servers.getAdapter().getCount() == 1);
        // Clears started activities so later lookups see only what the test's own taps start.
        AppJourney.clearStarted();
        return servers;
    }

    @Test
    public void tappingAServerWhosePasswordIsNotRememberedAsksTheAccountAndLogsIn() {
        // Clearing the remembered password and writing the profile back makes a tap ask for the
        // account instead of logging in directly.
        stored.setRememberPassword("0");
        stored.setPassword("");
        new QBW_ServerController(RuntimeEnvironment.getApplication()).updateServer(stored.getUniqueID(), stored);
        ListView servers = openServerList();

        servers.getAdapter().getView(0, null, servers).performClick();
        AppJourney.idle();
        Dialog account = ShadowDialog.getLatestDialog();
        // The password typed must match the one used in setUp for the login to go through.
        AppJourney.type(account, R.id.editText_userpassword, "admin123");
        account.findViewById(R.id.btn_ok).performClick();

        Intent main = AppJourney.waitForStarted(FolderSyncActivity.class);
        assertEquals(stored.getUniqueID(), ((QCL_Server) main.getParcelableExtra("server")).getUniqueID());
        // Besides carrying the tapped server, the main screen must be started with the
        // InitialSetup flag set.
        assertTrue(main.getBooleanExtra(IntentDef.InitialSetup, false));
    }

    @Test
    public void longPressEditsOrDeletesTheServer() {
        ListView servers = openServerList();

        servers.getAdapter().getView(0, null, servers).performLongClick();
        AppJourney.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        AppJourney.idle();
        Intent edit = AppJourney.started(EditServerActivity.class);
        assertEquals(stored.getUniqueID(), ((QCL_Server) edit.getParcelableExtra("server")).getUniqueID());

        servers.getAdapter().getView(0, null, servers).performLongClick();
        AppJourney.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AppJourney.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppJourney.waitFor("deleted", () -> new QBW_ServerController(RuntimeEnvironment.getApplication()).getServerList().isEmpty());
    }

    /**
     * Another app asks for a file (GET_CONTENT): Android finds the server list for it; the tapped
     * NAS logs in, its files are reached from the drawer, and the tapped file goes back to the caller.
     */
    @Test
    public void anotherAppsRequestForAFileGetsTheNasFileTapped() {
        // Android must resolve the request to ServerLoginActivity on its own, which tests the
        // manifest's intent filter.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(pick, PackageManager.MATCH_DEFAULT_ONLY);
        assertNotNull(target);
        assertEquals(ServerLoginActivity.class.getName(), target.activityInfo.name);

        // The activity is launched with the request's action, type and category, so it opens as a
        // file picker.
        ServerLoginActivity list = AppJourney.launch(pick.setClassName(target.activityInfo.packageName, target.activityInfo.name));
        ListView servers = list.findViewById(R.id.realServerListView);
        AppJourney.waitFor("server list", () -> servers.getAdapter() != null && servers.getAdapter().getCount() == 1);
        AppJourney.clearStarted();

        servers.getAdapter().getView(0, null, servers).performClick();
        Intent mainIntent = AppJourney.waitForStarted(FolderSyncActivity.class);
        FolderSyncActivity main = AppJourney.launch(mainIntent);
        AppJourney.openDrawerMenu(main);
        // The NAS's Public folder is opened from the drawer and the file row tapped. The main
        // screen must finish with RESULT_OK and an intent whose data path ends with the file name.
        AppJourney.tapDrawerRow(main, "NAS-STANDIN", "Public");
        AppJourney.tapListRow(main, "hello.txt");
        AppJourney.waitFor("the file handed back", main::isFinishing);
        Intent picked = org.robolectric.Shadows.shadowOf(main).getResultIntent();
        assertEquals(android.app.Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(main).getResultCode());
        assertTrue(picked.getData().getPath().endsWith("hello.txt"));

        // The main screen's result is fed back to the list by hand. The list must then finish and
        // pass the same data URI on to its own caller.
        org.robolectric.Shadows.shadowOf(list).receiveResult(mainIntent, android.app.Activity.RESULT_OK, picked);
        assertTrue(list.isFinishing());
        assertEquals(picked.getData(), org.robolectric.Shadows.shadowOf(list).getResultIntent().getData());
    }

    /**
     * After a login to a NAS not yet confirmed as the stored one (the stand-in, on the phone's own
     * address, always is), the NAS reports another DDNS name: the app asks whether it is the same
     * NAS, and OK stores the name.
     */
    @Test
    public void okOnTheSameNasQuestionStoresTheNasNewName() {
        // The stored profile gets an old DDNS name while the NAS reports another, so the two names
        // differ.
        stored.setDDNS("old.example.net");
        QBW_ServerController servers = new QBW_ServerController(RuntimeEnvironment.getApplication());
        servers.updateServer(stored.getUniqueID(), stored);
        journey.nas.getState().getIdentity().ddns = "new.example.net";
        ListView list = openServerList();
        // A session for the stored server is acquired and marked as not yet confirmed, which is
        // the case in which the question is asked.
        QCL_Session session = QBW_SessionManager.acquireSingletonObject().acquireSession(stored, false, new QBW_CommandResultController());
        session.getServer().setSameNasConfirmSuccess(false);

        // The thread runs with the list's context so the dialog appears over the list. OK on that
        // dialog must store the NAS's new name, which is read back through getServer.
        new CommonResource.UpdateDomainListThread(list.getContext(), servers, stored.getUniqueID(), session, 1, new QBW_CommandResultController()).start();
        AppJourney.waitFor("the same-NAS question", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppJourney.waitFor("the new name stored", () -> "new.example.net".equals(servers.getServer(stored.getUniqueID()).getDDNS()));
    }
}
