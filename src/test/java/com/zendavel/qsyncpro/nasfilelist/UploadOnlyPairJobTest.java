/*
 * Checks the upload-only sync method end to end. After a first two-way sync of a Sync folder with
 * Public, the pair's method is switched through the manage page's row action and its method
 * dialog, and the stored pair must then read UploadOnly. A file is then written on the NAS by
 * another account, a menu sync is tapped and a local file is written. The wait ends when the local
 * text is on the NAS, and the NAS file must still be missing from the phone.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertEquals;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Sync methods: a pair changed to upload only sends local changes up and brings nothing down. From the app's start against the NAS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UploadOnlyPairJobTest {
    private AppJourney journey;
    private FolderSyncActivity home;
    private File local;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        home = journey.loginWithTransferService("admin", "admin123");
        local = new File(PairJourney.sharedStorage(), "Sync");
        local.mkdirs();
    }

    @After
    public void tearDown() {
        AppJourney.stopTransferService();
        journey.stop();
    }

    @Test
    public void anUploadOnlyPairSendsLocalChangesUpAndBringsNothingDown() throws Exception {
        PairJourney.addPair(home, "/Public/", "Sync");
        // hello.txt showing up locally marks the first two-way sync as done, before the method
        // changes.
        PairJourney.waitForSyncIdle("first sync", () -> new File(local, "hello.txt").exists());
        String server = home.getServer().getUniqueID();
        // Battery optimization is marked as ignored because the pair screens ask for it before
        // going on.
        org.robolectric.Shadows.shadowOf(home.getSystemService(android.os.PowerManager.class))
                .setIgnoringBatteryOptimizations(home.getPackageName(), true);
        // get() throws when no PairFolderManageFragment is attached, failing the test if the
        // manage page is not showing.
        PairFolderManageFragment page = (PairFolderManageFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PairFolderManageFragment).findFirst().get();

        // the row's change-sync-method action, as the row's swipe menu runs it
        page.actionDelayExecuted(4, FolderSyncPairManager.getInstance(home).searchPairFolderInfo(server, "/Public/"));
        // Waits until a showing dialog holds qbu_dialog_list, the list clickRow searches for the
        // method's row.
        AppJourney.waitFor("the methods", () -> AppJourney.latestDialog() != null && AppJourney.latestDialog().isShowing()
                && AppJourney.latestDialog().findViewById(R.id.qbu_dialog_list) != null);
        PairJourney.clickRow(AppJourney.latestDialog().findViewById(R.id.qbu_dialog_list), "Upload only");
        // Read back from the pair manager, so the choice must be stored and not only shown.
        assertEquals(com.zendavel.qsyncpro.commonType.EnumUtil.SyncMethod.UploadOnly,
                FolderSyncPairManager.getInstance(home).searchPairFolderInfo(server, "/Public/").syncMethod);

        PairJourney.writeOnNas(journey, "alice", "Public/fresh.txt", "from the NAS");
        PairJourney.openLocalFolder(home, "Sync");
        AppJourney.tapMenuItem(home, R.id.action_sync);
        // The local file is written only after the sync tap; the wait then allows for whichever
        // pass carries it up.
        Files.write(new File(local, "mine.txt").toPath(), "phone only".getBytes(StandardCharsets.UTF_8));
        PairJourney.waitForSyncIdle("the local change", () -> "phone only".equals(read(journey.nasRoot.resolve("Public/mine.txt"))));
        // Checked only after mine.txt reached the NAS, so a pass that ran after fresh.txt was
        // written has had its chance to bring it down.
        assertEquals(false, new File(local, "fresh.txt").exists());
    }

    /**
     * Gives null for a missing NAS file, so the wait keeps polling until the upload lands.
     */
    private static String read(java.nio.file.Path path) {
        try {
            return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
