/*
 * Checks that refreshing the offline list fetches a newer NAS version of a kept file. Only q1
 * exists on the NAS. After it is kept offline and its first copy arrives, its content is rewritten
 * and its modification time is moved ahead. The test then taps the refresh menu item and polls the
 * local copy until it holds the new text. localText reads that copy or returns null.
 */
package com.zendavel.qsyncpro.nasfilelist;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

/** Job: the offline list's refresh downloads the offline files that changed on the NAS. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class OfflineRefreshTest {
    private AppJourney journey;
    private Path q1;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        q1 = journey.nasRoot.resolve("Public/reports/q1.txt");
        Files.createDirectories(q1.getParent());
        Files.write(q1, "first quarter".getBytes());
    }

    @After
    public void tearDown() {
        AppJourney.stopTransferService();
        journey.stop();
    }

    @Test
    public void refreshDownloadsWhatChangedOnTheNas() throws Exception {
        FolderSyncActivity home = journey.loginWithTransferService("admin", "admin123");
        OfflineList.keepOfflineAndBrowse(home, "q1.txt");
        AppJourney.runStartedServices();
        AppJourney.waitFor("the offline copy", () -> "first quarter".equals(localText()));
        Files.write(q1, "first quarter, revised".getBytes());
        // Pushing the time 60000 ms ahead makes the NAS file plainly newer than the copy just
        // downloaded.
        Files.setLastModifiedTime(q1, FileTime.fromMillis(System.currentTimeMillis() + 60000));

        AppJourney.tapMenuItem(home, R.id.action_refresh);
        // The services started by the refresh are run, as after the first keep.
        AppJourney.runStartedServices();

        AppJourney.waitFor("the new content", () -> "first quarter, revised".equals(localText()));
    }

    /**
     * Returns q1's local text, or null while there is no copy yet. In that case localCopy returns
     * null, and toPath then throws NullPointerException, which is caught like a read error so the
     * caller's wait simply polls again.
     */
    private static String localText() {
        try {
            return new String(Files.readAllBytes(OfflineList.localCopy("/Public/reports/q1.txt").toPath()));
        } catch (IOException | NullPointerException e) {
            return null;
        }
    }
}
