/*
 * Pairs /Public/ on the NAS with a Paired folder on device storage, then opens the smart delete
 * center's filter page and drives the folder picker for each side. setUp inserts the pair directly
 * through FolderSyncPairManager, using a session acquired for the login server. open taps a filter
 * row and builds the FolderSelectorActivity that the tap started. pick walks that activity from
 * the pair's root to a folder and confirms the choice. Each test then reads the path the filter
 * stored under the server's unique ID.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.FolderSelector.FolderSelectorActivity;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Job: the folder picker pages (FolderSelectorActivity), local and NAS side, as the smart delete
 * center's filter opens them: from the sync pair's root down to a folder, which is picked.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderPickerTest {
    private AppJourney journey;
    private FolderSyncActivity home;
    /**
     * The login server; setUp acquires its session and the tests use its unique ID to read back
     * the stored filter paths.
     */
    private QCL_Server server;
    private File local;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        // docs is created on the NAS before login, giving the NAS page a folder below the pair
        // root to pick.
        Files.createDirectories(journey.nasRoot.resolve("Public/docs"));
        home = journey.loginToMainScreen("admin", "admin123");
        server = SyncFileManager.getInstance(home).getLoginServer();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(server, false, new QBW_CommandResultController());
        local = new File(android.os.Environment.getExternalStorageDirectory(), "Paired");
        // photos gives the device page a folder to pick; mkdirs also creates Paired itself.
        new File(local, "photos").mkdirs();
        // The local path is given with a closing slash, and the sync method is Both; setUp fails
        // here if the manager reports that the insert did not succeed.
        assertTrue(FolderSyncPairManager.getInstance(home).insertPairFolder(session, "/Public/", local.getPath() + "/",
                "/Public/", com.zendavel.qsyncpro.commonType.EnumUtil.SyncMethod.Both, true, false));
        // the drawer's smart delete center, its filter page from the options menu
        NasList.drawerItem(home, home.getString(R.string.smart_delete_center_text));
        AppJourney.tapMenuItem(home, R.id.action_filter);
        // The filter page replaces the fragment in the main container, so the rows are tapped only
        // after it becomes the visible fragment.
        AppJourney.waitFor("the filter page", () -> home.getVisibleFragmentFromMainContainer() instanceof SmartDeleteCenterFilterFragment);
    }

    @After
    public void tearDown() {
        journey.stop();
    }

    @Test
    public void theNasPageGoesDownFromThePairRootToThePickedFolder() {
        FolderSelectorActivity picker = open(R.id.filter_remote_path);
        pick(picker, "docs");
        // The stored remote path keeps a closing slash: /Public/ with docs below it gives
        // /Public/docs/.
        assertEquals("/Public/docs/", SmartDeleteCenterFragment.getStoredFilterRemotePath(home, server.getUniqueID()));
    }

    @Test
    public void theDevicePageGoesDownFromThePairRootToThePickedFolder() {
        FolderSelectorActivity picker = open(R.id.filter_local_path);
        pick(picker, "photos");
        // The device side follows the same form: the local path, then /photos, then a closing
        // slash.
        assertEquals(local.getPath() + "/photos/", SmartDeleteCenterFragment.getStoredFilterLocalPath(home, server.getUniqueID()));
    }

    private FolderSelectorActivity open(int row) {
        AppJourney.tap(home, row);
        // Robolectric does not start activities by itself, so the started intent is fetched and
        // launched here.
        return AppJourney.launch(AppJourney.waitForStarted(FolderSelectorActivity.class));
    }

    /** Enters the pair's root (the one row of the first page), then the folder, and picks it. */
    private static void pick(FolderSelectorActivity picker, String folder) {
        android.view.ViewGroup list = picker.findViewById(R.id.folder_selector_list);
        // The first page has exactly one row, the pair's root, and this count is the sign that the
        // page has loaded.
        AppJourney.waitFor("the pair root", () -> list.getChildCount() == 1);
        // Clicking the root row enters it, and that listing should then contain the folder.
        list.getChildAt(0).performClick();
        AppJourney.idle();
        AppJourney.waitFor("the folder " + folder, () -> AppJourney.findText(list, folder) != null);
        AppJourney.tapText(list, folder);
        // The path label shows that the folder was entered, so OK confirms that folder rather than
        // the root.
        AppJourney.waitFor("the folder entered", () -> ((android.widget.TextView) picker.findViewById(R.id.folder_selector_path))
                .getText().toString().contains(folder));
        AppJourney.tap(picker, R.id.folder_selector_ok);
    }
}
