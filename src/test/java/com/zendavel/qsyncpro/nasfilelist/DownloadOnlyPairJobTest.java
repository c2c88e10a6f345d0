/*
 * Switches an existing pair to download only, through the pair page's change-method action and its
 * dialog. It then writes a local file and a NAS file and runs a manual Sync. The NAS file must
 * arrive on the phone, while the local file must neither reach the NAS nor show up in the file
 * update center's log. The test waits for the local file's offline record before it makes the NAS
 * change, so the app has already seen mine.txt when the Sync runs.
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

/** Sync methods: a pair changed to download only brings NAS changes down and sends nothing up. From the app's start against the NAS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadOnlyPairJobTest {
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
    public void aDownloadOnlyPairBringsNasChangesDownAndSendsNothingUp() throws Exception {
        PairJourney.addPair(home, "/Public/", "Sync");
        PairJourney.waitForSyncIdle("first sync", () -> new File(local, "hello.txt").exists());
        String server = home.getServer().getUniqueID();
        org.robolectric.Shadows.shadowOf(home.getSystemService(android.os.PowerManager.class))
                .setIgnoringBatteryOptimizations(home.getPackageName(), true);
        // The pair page is found among the activity's fragments; get() throws if it isn't
        // attached, which fails the test at once.
        PairFolderManageFragment page = (PairFolderManageFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PairFolderManageFragment).findFirst().get();

        // the row's change-sync-method action, as the row's swipe menu runs it
        page.actionDelayExecuted(4, FolderSyncPairManager.getInstance(home).searchPairFolderInfo(server, "/Public/"));
        AppJourney.waitFor("the methods", () -> AppJourney.latestDialog() != null && AppJourney.latestDialog().isShowing()
                && AppJourney.latestDialog().findViewById(R.id.qbu_dialog_list) != null);
        PairJourney.clickRow(AppJourney.latestDialog().findViewById(R.id.qbu_dialog_list), "Download only");
        // The method is read back from the pair manager, which confirms it is stored before any
        // file changes.
        assertEquals(com.zendavel.qsyncpro.commonType.EnumUtil.SyncMethod.DownloadOnly,
                FolderSyncPairManager.getInstance(home).searchPairFolderInfo(server, "/Public/").syncMethod);

        Files.write(new File(local, "mine.txt").toPath(), "phone only".getBytes(StandardCharsets.UTF_8));
        // the phone file's change is queued (its record made) before the NAS change comes down
        AppJourney.waitFor("mine.txt queued", () -> com.zendavel.qsyncpro.transferstatus.SyncProcessHelper.getInstance(home)
                .getOfflineFileInfo("/Public/", "mine.txt", home.getServer()) != null);
        PairJourney.writeOnNas(journey, "alice", "Public/fresh.txt", "from the NAS");
        PairJourney.openLocalFolder(home, "Sync");
        AppJourney.tapMenuItem(home, R.id.action_sync);
        PairJourney.waitForSyncIdle("the NAS change", () -> "from the NAS".equals(read(new File(local, "fresh.txt").toPath())));
        // The check runs only after the NAS change has come down, so mine.txt is still absent from
        // the NAS after a finished Sync round.
        assertEquals(false, Files.exists(journey.nasRoot.resolve("Public/mine.txt")));
        int[] rows = new int[1];
        // The one-element array receives the count of log rows named mine.txt for this server; the
        // cursor is closed at once because only the count is used.
        com.zendavel.qsyncpro.database.FileUpdateCenterDatabaseManager.getInstance().query(server, 0, 1, null, null, "mine.txt", rows).close();
        assertEquals("mine.txt not logged as uploaded", 0, rows[0]);
    }

    private static String read(java.nio.file.Path path) {
        try {
            return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // A failed read gives null, so the wait condition stays false instead of throwing.
            return null;
        }
    }
}
