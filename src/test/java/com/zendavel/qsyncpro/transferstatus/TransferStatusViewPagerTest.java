/*
 * Checks that stopped folder sync uploads move between the background-task pages of the home
 * screen's drawer. Two files in a local Paired folder are requested as folder sync uploads with no
 * network, so they stay queued and show on the first page. The offline upload list of the transfer
 * center then stops them all, after which the second page lists them and the home menu's start-all
 * resumes them once Wi-Fi is back. Pages are found through the fragment managers, and the server's
 * stored sync upload statuses decide every wait.
 */
package com.zendavel.qsyncpro.transferstatus;

import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncActivity;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue.TypeCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Job: the background-task pages of the drawer: sync tasks waiting or running in "ongoing", the
 * ones stopped in "incomplete", whose menu starts them all again.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferStatusViewPagerTest {
    private AppJourney journey;
    /**
     * Set inside the test from the logged-in home screen; statuses() reads this server's sync
     * upload list, so it must not run before that.
     */
    private QCL_Server server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // There is no wait for the queues here; the test itself already waits until both uploads
        // are done.
        AppJourney.stopTransferService();
        journey.stop();
    }

    @Test
    public void stoppedSyncTasksMoveFromOngoingToIncompleteAndStartAgainFromItsMenu() throws Exception {
        FolderSyncActivity home = journey.loginWithTransferService("admin", "admin123");
        server = home.getServer();
        // The server is registered with the server controller's monitor list before the files are
        // requested, which refer to it only by unique ID.
        new QBW_ServerController(app).newMonitorServer(server);
        setNetwork(null);
        File folder = new File(Environment.getExternalStorageDirectory(), "Paired");
        folder.mkdirs();
        for (String name : new String[]{"a.txt", "b.txt"}) {
            File file = new File(folder, name);
            Files.write(file.toPath(), name.getBytes());
            // Each file is requested as a FOLDER_SYNC upload into /Public/Paired/, with its length
            // passed as a string; these entries are the TYPE_SYNC_UPLOAD list that statuses()
            // reads.
            SyncFileManager.getInstance(app).requestUploadFolderSyncFile(server.getUniqueID(), false, "/Public/Paired/",
                    file.getPath(), name, 0, TransferTaskParam.SyncType.FOLDER_SYNC, String.valueOf(file.length()), 0, null);
        }

        AppJourney.tapDrawerItem(home, app.getString(R.string.str_background_task));
        // The drawer item shows the pager as a fragment of the home activity, and visibleFragment
        // finds it by type.
        TransferStatusViewPager pager = (TransferStatusViewPager) visibleFragment(home);
        // Page 0 is the ongoing page; the wait passes once a.txt appears anywhere in its view.
        AppJourney.waitFor("the ongoing tab", () -> AppJourney.findText(page(pager, 0).getView(), "a.txt") != null);

        // The stop is done from the transfer center's offline upload list, reached through the
        // summary screen as in the center test, while the home screen stays behind.
        TransferStatusSummaryActivity summary = AppJourney.launch(new Intent(app, TransferStatusSummaryActivity.class));
        AppJourney.tap(summary, R.id.transfer_summary_offline_upload);
        TransferStatusCenterActivity center = AppJourney.launch(AppJourney.started(TransferStatusCenterActivity.class));
        AppJourney.waitFor("the offline upload list", () -> TransferStatusCenterActivityTest.row(center, "b.txt") != null);
        Shadows.shadowOf(center).clickMenuItem(R.id.action_stop_all);
        confirm();
        // Both stored entries must reach the stopped value before the incomplete page is checked.
        AppJourney.waitFor("the stop", () -> statuses().equals(java.util.Arrays.asList(5, 5)));

        ((ViewPager) pager.getView().findViewById(R.id.qbu_viewpager)).setCurrentItem(1, false);
        // Position 1 is the incomplete page; idle lets the switch run before the wait looks for
        // b.txt there.
        AppJourney.idle();
        AppJourney.waitFor("the incomplete tab", () -> AppJourney.findText(page(pager, 1).getView(), "b.txt") != null);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // The start-all menu item belongs to the home activity, not the pager, and confirms
        // through a dialog like the center's.
        Shadows.shadowOf(home).clickMenuItem(R.id.action_start_all_incomplete);
        confirm();
        AppJourney.waitFor("the uploads", () -> statuses().equals(java.util.Arrays.asList(2, 2)));
        // readAllBytes throws if the file is missing, so this checks that a.txt reached
        // /Public/Paired/ on the NAS.
        assertNotNull(Files.readAllBytes(journey.nasRoot.resolve("Public/Paired/a.txt")));
    }

    /**
     * Returns the first fragment of the pager type; throwing keeps a missing pager from turning
     * into a later null cast.
     */
    private static Fragment visibleFragment(FolderSyncActivity home) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TransferStatusViewPager) {
                return fragment;
            }
        }
        throw new AssertionError("no background task pages");
    }

    /**
     * Collects the pager's child fragments of the page type in the fragment manager's order and
     * takes the given index. An out-of-range index throws, and the index matches a tab only when
     * the fragments were added in tab order.
     */
    private static TransferStatusFragment page(TransferStatusViewPager pager, int position) {
        List<TransferStatusFragment> pages = new ArrayList<>();
        for (Fragment fragment : pager.getChildFragmentManager().getFragments()) {
            if (fragment instanceof TransferStatusFragment) {
                pages.add((TransferStatusFragment) fragment);
            }
        }
        return pages.get(position);
    }

    private static void confirm() {
        ((AlertDialog) AppJourney.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppJourney.idle();
    }

    private void setNetwork(Integer type) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null type clears the active network; otherwise a connected network of that type is
        // set, and then the change is broadcast.
        Shadows.shadowOf(manager).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppJourney.idle();
    }

    private List<Integer> statuses() {
        List<Integer> statuses = new ArrayList<>();
        for (FileItem row : TransferManager.getInstance().getDBTransferStatusList(server, TypeCode.TYPE_SYNC_UPLOAD, null)) {
            statuses.add(row.getTransferStatus());
        }
        return statuses;
    }
}
