/*
 * Checks the whole offline path for two kept files. The transfer service downloads them, offline
 * browsing lists them, and tapping one opens its local copy. setUp only prepares three NAS files,
 * and the login happens inside the test. The test then keeps q1 and q2 offline, runs the started
 * services and polls until both local copies exist. tearDown stops the service, then the NAS.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zendavel.qsyncpro.AppJourney;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Job: files kept offline are downloaded by the transfer service, listed in offline browsing and
 * opened from their local copy. (Its own class: the event-log worker keeps the first test's app.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class OfflineDownloadTest {
    private AppJourney journey;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        Path reports = journey.nasRoot.resolve("Public/reports");
        Files.createDirectories(reports);
        Files.write(reports.resolve("q1.txt"), "first quarter".getBytes());
        Files.write(reports.resolve("q2.txt"), "second quarter".getBytes());
        Files.write(reports.resolve("q3.txt"), "third quarter".getBytes());
    }

    @After
    public void tearDown() {
        AppJourney.stopTransferService();
        journey.stop();
    }

    @Test
    public void filesKeptOfflineAreDownloadedListedAndOpened() throws Exception {
        FolderSyncActivity home = journey.loginWithTransferService("admin", "admin123");
        OfflineFolderFileListFragment list = OfflineList.keepOfflineAndBrowse(home, "q1.txt", "q2.txt");
        // Runs the services the app has started so far, so the queued downloads can happen before
        // the local copies are polled.
        AppJourney.runStartedServices();
        AppJourney.waitFor("the offline copies", () -> OfflineList.localCopy("/Public/reports/q1.txt") != null
                && OfflineList.localCopy("/Public/reports/q2.txt") != null);
        // Only the two kept files are listed, and q3, never kept offline, is absent.
        assertEquals(List.of("q1.txt", "q2.txt"), AdvancedSearchTest.names(list));
        // The local copy of q1 must hold exactly the bytes written in setUp.
        assertEquals("first quarter", new String(Files.readAllBytes(OfflineList.localCopy("/Public/reports/q1.txt").toPath())));
        // Started intents are cleared before the tap, so getNextStartedActivity below returns what
        // the tap caused rather than an earlier start.
        AppJourney.clearStarted();

        AppJourney.tapListRow(home, "q1.txt");

        Intent view = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // localCopy puts a file under a server sub-folder followed by the NAS path, so only the
        // end of the URI path is fixed. The full URI is the failure message.
        assertTrue(view.getData().toString(), view.getData().getPath().endsWith("/Public/reports/q1.txt"));
    }
}
