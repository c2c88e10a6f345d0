/*
 * Pairs a device folder with /Public/, opens its file list, taps a file, and checks the viewer
 * intent that the tap started. The intent's data path must end in the device folder's copy of the
 * file.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zendavel.qsyncpro.AppJourney;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** Job: "my device", a tapped file opens in a viewer app, given the device's copy. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class FolderSyncOpenFileTest {
    private AppJourney journey;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
    }

    @After
    public void tearDown() {
        AppJourney.stopTransferService();
        journey.stop();
    }

    @Test
    public void tappedFileOpensInAViewer() throws Exception {
        FolderSyncActivity home = SyncScreens.mainScreen(journey);
        File local = SyncScreens.localFolder("Sync1", "mine.txt", "mine");
        SyncScreens.addPair(home, "/Public/", local);
        SyncScreens.openDrawerItem(home, "Sync1");
        // The list of started activities is cleared so the viewer wait sees only what the tap
        // started.
        AppJourney.clearStarted();

        AppJourney.tapListRow(home, "mine.txt");

        Intent view = SyncScreens.waitForViewer();
        // A path ending in /Sync1/mine.txt shows that the viewer was given the device's copy; the
        // full URI is the failure message.
        assertTrue(view.getData().toString(), view.getData().getPath().endsWith("/Sync1/mine.txt"));
    }
}
