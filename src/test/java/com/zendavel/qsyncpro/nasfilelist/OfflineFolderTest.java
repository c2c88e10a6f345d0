package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zendavel.qsyncpro.AppJourney;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Job: offline browsing, the files kept offline downloaded and listed from the local database. */
@RunWith(RobolectricTestRunner.class)
public class OfflineFolderTest {
    private AppJourney journey;
    private FolderSyncActivity home;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        Path reports = journey.nasRoot.resolve("Public/reports");
        Files.createDirectories(reports);
        Files.write(reports.resolve("q1.txt"), "first quarter".getBytes());
        Files.write(reports.resolve("q2.txt"), "second quarter".getBytes());
        Files.write(reports.resolve("q3.txt"), "third quarter".getBytes());
        AppJourney.bindTransferService();
        home = journey.loginToMainScreen("admin", "admin123");
        AppJourney.runStartedServices();
    }

    @After
    public void tearDown() {
        AppJourney.stopTransferService();
        journey.stop();
    }

    @Test
    public void filesKeptOfflineAreDownloadedAndListedFolderByFolder() throws Exception {
        OfflineList.openNasFolder(home, "Public", "reports");
        OfflineList.keepOffline(home, "q1.txt", "q2.txt");
        AppJourney.runStartedServices();
        AppJourney.waitFor("the offline copies", () -> OfflineList.localCopy("/Public/reports/q2.txt") != null);
        assertEquals("first quarter", new String(Files.readAllBytes(OfflineList.localCopy("/Public/reports/q1.txt").toPath())));

        OfflineFolderFileListFragment list = OfflineList.openOfflineBrowsing(home);
        assertEquals(List.of("Public"), AdvancedSearchTest.names(list));
        AppJourney.tapListRow(home, "Public");
        AppJourney.tapListRow(home, "reports");
        AppJourney.waitFor("the offline files", () -> AppJourney.fileListRow(home, "q2.txt") != null);
        assertEquals(List.of("q1.txt", "q2.txt"), AdvancedSearchTest.names(list));
    }
}
