/*
 * Drives the first-run setup end to end against the NAS server. It logs in, opens the server list,
 * and picks its only server, which lands in the setup screen. There it adds one pair (the NAS's
 * /Qsync/ folder with a newly made Photos folder on the device), steps through the settings step,
 * and finally checks the saved pair and the activity that is launched next. Each test gets its own
 * NAS server and transfer service, which are started in setUp and stopped in tearDown.
 */
package com.zendavel.qsyncpro.InitialSetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.commonType.PairFolderInfo;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncActivity;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.zendavel.qsyncpro.nasfilelist.PairFolderAddActivity;
import com.zendavel.qsyncpro.serverlogin.ServerLoginActivity;
import com.zendavel.qsyncpro.serverlogin.WelcomeLoginServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.util.List;

/**
 * Job: the initial setup after a login from the server list: the first pair is chosen
 * (PairFolderManageFragmentInit, PairFolderAddFragmentInit), the settings step is done
 * (GlobalSettingsFragmentInit), the pair is saved and the app goes on to its main page.
 */
@RunWith(RobolectricTestRunner.class)
public class InitialSetupTest {
    private AppJourney journey;

    @Before
    public void setUp() throws Exception {
        // Starts the NAS server before each test; the journey it returns is stopped again in
        // tearDown.
        journey = AppJourney.startNas();
        AppJourney.runTransferService();
    }

    @After
    public void tearDown() {
        journey.stop();
    }

    @Test
    public void theFirstPairIsSavedAndTheMainPageOpens() {
        // The logged-in server's unique ID is used at the end to read back the pairs saved for it.
        QCL_Server server = new QBW_ServerController(journey.loginToMainScreen("admin", "admin123")).getServerList().get(0);
        File photos = new File(Environment.getExternalStorageDirectory(), "Photos");
        // mkdirs() returns false if Photos already exists, so this also asserts that the folder is
        // new.
        assertTrue(photos.mkdirs());

        // The server list's login opens the main screen in its initial setup.
        WelcomeLoginServer welcome = AppJourney.launch(new Intent(RuntimeEnvironment.getApplication(), WelcomeLoginServer.class));
        ((BottomNavigationView) welcome.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_server_list);
        ServerLoginActivity list = AppJourney.launch(AppJourney.started(ServerLoginActivity.class));
        ListView servers = list.findViewById(R.id.realServerListView);
        // The list loads asynchronously; it should hold exactly one server, the one just logged
        // in.
        AppJourney.waitFor("server list", () -> servers.getAdapter() != null && servers.getAdapter().getCount() == 1);
        // Clears the recorded started intents before the row click, so the wait below finds the
        // intent that the click caused.
        AppJourney.clearStarted();
        // Clicks a freshly built row view for position 0, which runs that row's own click
        // handling.
        servers.getAdapter().getView(0, null, servers).performClick();
        FolderSyncActivity setup = AppJourney.launch(AppJourney.waitForStarted(FolderSyncActivity.class));
        assertTrue(setup.getVisibleFragmentFromMainContainer() instanceof PairFolderManageFragmentInit);

        // Add a pair: the NAS's Qsync folder with the device's Photos folder.
        Shadows.shadowOf(setup).clickMenuItem(R.id.action_add_new_pair_folder);
        // The intent is kept so that the add screen's result can be delivered back for it below.
        Intent addIntent = AppJourney.started(PairFolderAddActivity.class);
        PairFolderAddActivity add = AppJourney.launch(addIntent);
        AppJourney.tap(add, R.id.pair_folder_add_remote);
        // Tapping the remote field opens a NAS folder chooser. Choosing /Qsync/ opens its folders
        // in a dialog, which is then confirmed.
        AppJourney.waitFor("NAS folders", () -> AppJourney.latestDialog() != null && AppJourney.latestDialog().isShowing());
        DialogList.tapItem("/Qsync/");
        AppJourney.waitFor("Qsync folders", () -> AppJourney.latestDialog() != null && AppJourney.latestDialog().isShowing());
        AppJourney.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppJourney.tap(add, R.id.pair_folder_add_local);
        // The local chooser first lists storages by name. Internal storage leads to the Photos
        // folder made above, which is then confirmed.
        DialogList.tapItem(add.getString(R.string.internal_storage));
        DialogList.tapItem("Photos");
        AppJourney.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        Shadows.shadowOf(add).clickMenuItem(R.id.action_save);
        assertTrue(add.isFinishing());
        // The add screen's result is not passed back to the caller on its own here, so it is
        // delivered by hand with the code and data the add screen set.
        Shadows.shadowOf(setup).receiveResult(addIntent, Shadows.shadowOf(add).getResultCode(), Shadows.shadowOf(add).getResultIntent());
        AppJourney.idle();

        // Next, then Done in the settings step.
        Shadows.shadowOf(setup).clickMenuItem(R.id.action_next);
        AppJourney.idle();
        assertTrue(setup.getVisibleFragmentFromMainContainer() instanceof GlobalSettingsFragmentInit);
        Shadows.shadowOf(setup).clickMenuItem(R.id.action_done);
        // Confirms the dialog that Done opens.
        AppJourney.tapDialogButton(DialogInterface.BUTTON_POSITIVE);

        FolderSyncPairManager pairManager = FolderSyncPairManager.getInstance(setup);
        // The pair may be saved off the main thread, so this waits until one is listed for the
        // server.
        AppJourney.waitFor("pair saved", () -> !pairManager.getPairFolderInfoList(server.getUniqueID()).isEmpty());
        List<PairFolderInfo> pairs = pairManager.getPairFolderInfoList(server.getUniqueID());
        assertEquals(1, pairs.size());
        // The saved local path ends in a slash, for example /sdcard/Photos/.
        assertEquals(photos.getPath() + "/", pairs.get(0).localPath);
        Intent next = AppJourney.started(WelcomeLoginServer.class);
        // The extra names the step that launched the main page.
        assertEquals(GlobalSettingsFragmentInit.class, next.getSerializableExtra("launch_main_page_from"));
        // The setup activity reports this result code to its caller when it closes.
        assertEquals(GlobalSettingsFragmentInit.RESULT_CODE_DESTORY_ACTIVITY, Shadows.shadowOf((Activity) setup).getResultCode());
        AppJourney.launch(next);
        AppJourney.started(FolderSyncActivity.class);
    }
}
