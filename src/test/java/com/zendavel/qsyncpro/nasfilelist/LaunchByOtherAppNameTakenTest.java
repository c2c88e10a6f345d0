/*
 * Pairs the device folder Sync, which already holds minutes.txt, with Public/Sync on the NAS by
 * saving PairFolderAddActivity started with extras. It then shares a file of the same name through
 * LaunchByOtherAppTest.share, picks the Sync folder and saves. The old file must keep its content,
 * and the shared one must be saved under a numbered name beside it.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Environment;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * Job: another app hands a file to this one (see LaunchByOtherAppTest), whose name is already
 * taken in the picked sync folder. A class of its own, as one class adds one pair.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchByOtherAppNameTakenTest {
    private AppJourney journey;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        // Public/Sync is created on the NAS so the pair's remote folder exists when the pair is
        // saved.
        Files.createDirectories(journey.nasRoot.resolve("Public/Sync"));
    }

    @After
    public void tearDown() {
        AppJourney.stopTransferService();
        journey.stop();
    }

    @Test
    public void aSharedFileOfATakenNameIsSavedBesideTheOldOne() throws Exception {
        FolderSyncActivity home = journey.loginWithTransferService("admin", "admin123");
        File local = new File(Environment.getExternalStorageDirectory(), "Sync");
        local.mkdirs();
        // This file takes the name minutes.txt before the pair is made and before the share
        // happens.
        Files.write(new File(local, "minutes.txt").toPath(), "last week's minutes".getBytes());
        // The add screen receives the server's unique ID, the remote folder and the local folder
        // as extras, so no picking is needed before saving.
        PairFolderAddActivity add = AppJourney.launch(new Intent(RuntimeEnvironment.getApplication(), PairFolderAddActivity.class)
                .putExtra("SERVER_UNIQUE_ID", home.getServer().getUniqueID())
                .putExtra("REMOTE_DIR", "/Public/Sync/").putExtra("LOCAL_DIR", local.getPath()));
        AppJourney.tapMenuItem(add, R.id.action_save);
        // The add screen finishing is taken as the sign that the pair was saved.
        AppJourney.waitFor("the pair", add::isFinishing);
        LaunchByOtherAppActivity screen = LaunchByOtherAppTest.share("minutes.txt", "meeting minutes");
        AppJourney.tapListRow(screen, "Sync");
        AppJourney.tap(screen, R.id.save_button);

        // The share screen finishing marks the end of the copy.
        AppJourney.waitFor("the copy", screen::isFinishing);
        assertEquals("last week's minutes", new String(Files.readAllBytes(new File(local, "minutes.txt").toPath())));
        // The number goes before the extension: minutes.txt becomes minutes (1).txt.
        assertEquals("meeting minutes", new String(Files.readAllBytes(new File(local, "minutes (1).txt").toPath())));
    }
}
