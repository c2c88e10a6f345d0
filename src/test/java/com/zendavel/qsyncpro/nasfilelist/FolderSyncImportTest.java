/*
 * Pairs a device folder with /Public/ and opens its file list. It then taps import, finds the
 * ACTION_GET_CONTENT intent that the tap started, and returns a picked document to the activity as
 * the result. The test passes once the document's content is in the local folder and in Public on
 * the NAS. read turns a file that is missing or unreadable into null, so the polling wait can keep
 * checking while the copy is not there yet.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Job: "my device", import: the document chosen in the file picker (ACTION_GET_CONTENT, its result
 * handed back to the screen's activity as Android does) is copied into the folder and reaches the NAS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class FolderSyncImportTest {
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
    public void pickedDocumentIsImportedAndSynced() throws Exception {
        FolderSyncActivity home = SyncScreens.mainScreen(journey);
        File local = SyncScreens.localFolder("Sync1", "mine.txt", "mine");
        SyncScreens.addPair(home, "/Public/", local);
        PairJourney.waitForSyncIdle("first sync", () -> new File(local, "hello.txt").exists());
        SyncScreens.openDrawerItem(home, "Sync1");
        AppJourney.waitFor("the files listed", () -> AppJourney.fileListRow(home, "mine.txt") != null);
        // Clearing the started activities here makes the scan below see only what the import tap
        // started.
        AppJourney.clearStarted();

        AppJourney.tapMenuItem(home, R.id.action_import);
        Intent pick = null;
        // Started-for-result intents are taken one at a time until one has ACTION_GET_CONTENT; the
        // others are skipped, and the loop ends when none are left.
        for (org.robolectric.shadows.ShadowActivity.IntentForResult started; pick == null
                && (started = Shadows.shadowOf(home).getNextStartedActivityForResult()) != null; ) {
            pick = Intent.ACTION_GET_CONTENT.equals(started.intent.getAction()) ? started.intent : null;
        }
        assertNotNull("no file picker started", pick);
        // The result goes back through the shadow as RESULT_OK, with the document's URI as the
        // intent's data, which is what a picker returns.
        Shadows.shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(SyncScreens.pickedDocument("picked.txt", "picked")));

        // Both copies are compared by content, so a file that exists but is still empty does not
        // end the wait.
        AppJourney.waitFor("picked.txt in the folder and on the NAS", () -> "picked".equals(read(new File(local, "picked.txt").toPath()))
                && "picked".equals(read(journey.nasRoot.resolve("Public/picked.txt"))));
    }

    private static String read(java.nio.file.Path path) {
        try {
            return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // A missing file gives null, which equals nothing, so the condition stays false
            // instead of throwing.
            return null;
        }
    }
}
