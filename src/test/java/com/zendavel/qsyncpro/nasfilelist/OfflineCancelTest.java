/*
 * Drives offline browsing through the app's own screens to check that cancelling offline keeping
 * for one checked file drops both its database record and its list row. setUp starts a NAS, writes
 * three files into Public/reports and logs in with the transfer service running. The test keeps
 * only q1 and q2 offline, so q3 never appears in the offline list. tearDown stops the transfer
 * service before the NAS.
 */
package com.zendavel.qsyncpro.nasfilelist;

import android.content.DialogInterface;

import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Job: offline browsing, a checked file no longer kept offline. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class OfflineCancelTest {
    private AppJourney journey;
    private FolderSyncActivity home;
    private Path reports;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        reports = journey.nasRoot.resolve("Public/reports");
        Files.createDirectories(reports);
        Files.write(reports.resolve("q1.txt"), "first quarter".getBytes());
        Files.write(reports.resolve("q2.txt"), "second quarter".getBytes());
        Files.write(reports.resolve("q3.txt"), "third quarter".getBytes());
        // The files are written before login, so they are already on the NAS when any screen lists
        // the folder.
        home = journey.loginWithTransferService("admin", "admin123");
    }

    @After
    public void tearDown() {
        AppJourney.stopTransferService();
        journey.stop();
    }

    @Test
    public void aCheckedFileIsNoLongerKeptOffline() {
        OfflineFolderFileListFragment list = OfflineList.keepOfflineAndBrowse(home, "q1.txt", "q2.txt");
        QCL_Server server = home.getServer();

        AppJourney.longPressListRow(home, "q1.txt");
        AppJourney.tapActionModeItem(list, R.id.action_cancel_offline);
        // The confirmation dialog shows up asynchronously, so the test polls until the latest
        // dialog is showing before it taps that dialog's positive button.
        AppJourney.waitFor("the question", () -> AppJourney.latestDialog() != null && AppJourney.latestDialog().isShowing());
        AppJourney.tapDialogButton(AppJourney.latestDialog(), DialogInterface.BUTTON_POSITIVE);

        // The lookup uses the same server identifiers and the slash-wrapped folder path
        // "/Public/reports/" that keepOfflineAndBrowse waits on, so both calls check the same
        // record.
        AppJourney.waitFor("the offline record dropped", () -> !OfflineFileInfoDatabaseManager.getInstance().queryFileExist(server.getUniqueID(),
                server.getNASUid(), server.getNasUserId(), "/Public/reports/", "q1.txt"));
        // The list must shrink from q1 and q2 to exactly q2.
        AppJourney.waitFor("the list without it", () -> AdvancedSearchTest.names(list).equals(List.of("q2.txt")));
    }
}
