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
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * What the sync itself writes on the phone (the files and folders it brings down, a file it
 * removes as the NAS did) is no phone change: nothing is sent back, logged as a phone change or
 * kept as a smart-delete item. From the app's start against the NAS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OwnWritesJobTest {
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
    public void theSyncsOwnWritesAreNotTakenForThePhones() throws Exception {
        home.getSharedPreferences("qsync_preferences", 0).edit().putBoolean("pref_global_setting_smart_delete", true).commit();
        Path gone = journey.nasRoot.resolve("homes/admin/gone.txt");
        Files.write(gone, "gone".getBytes(StandardCharsets.UTF_8));
        PairJourney.addPair(home, "/home/", "Sync");
        PairJourney.waitForSyncIdle("first sync", () -> new File(local, "gone.txt").exists() && new File(local, ".Qsync").isDirectory());

        // another client removes a file on the NAS; the sync removes it on the phone
        Files.delete(gone);
        journey.nas.getState().getFiles().log("delete", journey.nas.getState().getAccount("admin"), gone, null, false);
        PairJourney.openLocalFolder(home, "Sync");
        AppJourney.tapMenuItem(home, R.id.action_sync);
        PairJourney.waitForSyncIdle("removed on the phone", () -> !new File(local, "gone.txt").exists());

        // a phone change made after these is sent after anything they caused
        Files.write(new File(local, "later.txt").toPath(), "later".getBytes(StandardCharsets.UTF_8));
        PairJourney.waitForSyncIdle("the phone change", () -> Files.exists(journey.nasRoot.resolve("homes/admin/later.txt")));
        assertEquals(Arrays.asList("upload /share/DataVol1/homes/admin/later.txt"), journey.nas.getState().getFiles().getLog().stream()
                .filter(change -> !change.action.equals("delete")).map(change -> change.action + " " + change.path).collect(Collectors.toList()));
        String server = home.getServer().getUniqueID();
        int[] rows = new int[1];
        com.zendavel.qsyncpro.database.FileUpdateCenterDatabaseManager.getInstance().query(server, 0, 1, null, null, "notes.txt", rows).close();
        assertEquals("notes.txt logged once (brought down)", 1, rows[0]);
        assertEquals(false, com.zendavel.qsyncpro.database.SmartDeleteDatabaseManager.getInstance().queryItem(server, "/home/gone.txt"));
    }
}
