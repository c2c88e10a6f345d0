/*
 * Checks offline browsing from the server list with no NAS logged in: the copies kept earlier are
 * grouped first by server, then by folder. setUp writes three files and logs in. The test keeps q1
 * and q2, clears the login server, launches the server list, taps its local-folder entry and
 * launches the offline activity it started. The list must show one server, then Public and
 * reports, and at last exactly the two kept files.
 */
package com.zendavel.qsyncpro.nasfilelist;

import android.content.Intent;

import com.zendavel.qsyncpro.serverlogin.ServerLoginActivity;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;

import org.robolectric.RuntimeEnvironment;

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

/** Job: offline browsing without a login, from the server list: servers, then their offline folders. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class OfflineWithoutLoginTest {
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
        home = journey.loginWithTransferService("admin", "admin123");
    }

    @After
    public void tearDown() {
        AppJourney.stopTransferService();
        journey.stop();
    }

    @Test
    public void theServerListOpensTheOfflineCopiesPerServer() {
        OfflineList.keepOfflineAndBrowse(home, "q1.txt", "q2.txt");
        // the app starts again later, with no NAS logged in
        SyncFileManager.getInstance(home).setLoginServer(null);
        ServerLoginActivity servers = AppJourney.launch(new Intent(RuntimeEnvironment.getApplication(), ServerLoginActivity.class));
        AppJourney.tap(servers, R.id.localfolder);
        // The offline activity is launched from the intent the server list started, so it carries
        // whatever extras that tap put in.
        OfflineFolderActivity offline = AppJourney.launch(AppJourney.started(OfflineFolderActivity.class));
        OfflineFolderFileListFragment list = AdvancedSearchTest.fragment(offline, OfflineFolderFileListFragment.class);

        // A single entry is expected because only one server was used.
        AppJourney.waitFor("the servers", () -> list.mFileList != null && list.mFileList.size() == 1);
        // The server entry's name is not fixed here, so the first row is tapped by its own listed
        // name.
        AppJourney.tapListRow(offline, AdvancedSearchTest.names(list).get(0));
        AppJourney.tapListRow(offline, "Public");
        AppJourney.tapListRow(offline, "reports");
        AppJourney.waitFor("the offline files", () -> AdvancedSearchTest.names(list).equals(List.of("q1.txt", "q2.txt")));
    }
}
