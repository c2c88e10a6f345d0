/*
 * Tests the screen that receives a file shared by another app. With a pair saved through
 * PairFolderAddActivity, the user picks the pair's folder and saves, and the file is copied there.
 * With no pair, nothing is listed, save is disabled, and back closes the screen. share builds the
 * SEND intent and launches the screen for it, and the name-taken test reuses it.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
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
 * Job: another app hands a file to this one (its SEND intent filter): the user picks a folder of
 * a sync pair and the file is copied into it, for folder sync to take it to the NAS.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchByOtherAppTest {
    private AppJourney journey;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        // Public/Sync is created on the NAS so the pair's remote folder exists when it is saved.
        Files.createDirectories(journey.nasRoot.resolve("Public/Sync"));
    }

    @After
    public void tearDown() {
        AppJourney.stopTransferService();
        journey.stop();
    }

    @Test
    public void aSharedFileIsSavedInThePickedSyncFolder() throws Exception {
        FolderSyncActivity home = journey.loginWithTransferService("admin", "admin123");
        File local = new File(Environment.getExternalStorageDirectory(), "Sync");
        local.mkdirs();
        PairFolderAddActivity add = AppJourney.launch(new Intent(RuntimeEnvironment.getApplication(), PairFolderAddActivity.class)
                .putExtra("SERVER_UNIQUE_ID", home.getServer().getUniqueID())
                .putExtra("REMOTE_DIR", "/Public/Sync/").putExtra("LOCAL_DIR", local.getPath()));
        AppJourney.tapMenuItem(add, R.id.action_save);
        // The add screen finishing is taken as the pair being saved.
        AppJourney.waitFor("the pair", add::isFinishing);
        LaunchByOtherAppActivity screen = share("minutes.txt", "meeting minutes");
        // The pair is listed by its local folder's name, Sync.
        AppJourney.tapListRow(screen, "Sync");
        AppJourney.tap(screen, R.id.save_button);

        AppJourney.waitFor("the copy", screen::isFinishing);
        // The content is checked, not just that the file exists.
        assertEquals("meeting minutes", new String(Files.readAllBytes(new File(local, "minutes.txt").toPath())));
    }

    @Test
    public void withNoSyncPairNothingIsListedAndBackLeaves() throws Exception {
        LaunchByOtherAppActivity screen = share("minutes.txt", "meeting minutes");
        // The folder list is the child fragment in launch_by_other_app_container, which sits
        // inside LaunchByOtherAppFragment; AdvancedSearchTest's helper finds the outer fragment.
        LaunchByOtherAppFragment2 picker = (LaunchByOtherAppFragment2) AdvancedSearchTest.fragment(screen, LaunchByOtherAppFragment.class)
                .getChildFragmentManager().findFragmentById(R.id.launch_by_other_app_container);
        // Both a list that was never set and an empty list count as nothing listed.
        assertTrue(picker.mFileList == null || picker.mFileList.isEmpty());
        // With nothing picked, save must be disabled.
        assertFalse(screen.findViewById(R.id.save_button).isEnabled());

        screen.onBackPressed();
        AppJourney.idle();

        assertTrue(screen.isFinishing());
    }

    /** Another app's share of a file with that content, as Android starts this app's screen for it. */
    static LaunchByOtherAppActivity share(String name, String content) throws Exception {
        // The shared file is written into the app's cache folder and passed as a file URI in
        // EXTRA_STREAM, with type text/plain and an explicit target class.
        File shared = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(shared.toPath(), content.getBytes());
        return AppJourney.launch(new Intent(Intent.ACTION_SEND)
                .setClass(RuntimeEnvironment.getApplication(), LaunchByOtherAppActivity.class)
                .setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));
    }
}
