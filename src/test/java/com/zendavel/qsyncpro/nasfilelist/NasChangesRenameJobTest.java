package com.zendavel.qsyncpro.nasfilelist;

import android.database.Cursor;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Job 3, a rename made on the NAS: it reaches the paired local folder on the next sync, and the app keeps one record of the renamed file. From the app's start against the NAS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NasChangesRenameJobTest {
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
    public void aFileRenamedOnTheNasOverAnotherKeepsOneRecord() throws Exception {
        Path nas = journey.nasRoot.resolve("Public");
        Files.write(nas.resolve("greeting.txt"), "old greeting".getBytes(StandardCharsets.UTF_8));
        PairJourney.addPair(home, "/Public/", "Sync");
        PairJourney.waitForSyncIdle("first sync", () -> new File(local, "hello.txt").exists() && new File(local, "greeting.txt").exists());
        PairJourney.openLocalFolder(home, "Sync");

        // another client of the NAS deletes greeting.txt and renames hello.txt to greeting.txt; the NAS logs both
        standin.nas.NasFiles files = journey.nas.getState().getFiles();
        standin.nas.Account alice = journey.nas.getState().getAccount("alice");
        Files.delete(nas.resolve("greeting.txt"));
        files.log("delete", alice, nas.resolve("greeting.txt"), null, false);
        Files.move(nas.resolve("hello.txt"), nas.resolve("greeting.txt"));
        files.log("rename", alice, nas.resolve("greeting.txt"), nas.resolve("hello.txt"), false);
        AppJourney.tapMenuItem(home, R.id.action_sync);
        PairJourney.waitForSyncIdle("the rename", () -> !new File(local, "hello.txt").exists() && records("hello.txt") == 0);

        AppJourney.waitFor("one record of greeting.txt", () -> records("greeting.txt") == 1);
    }

    /** The app's records of the file in the paired NAS folder. */
    private int records(String name) {
        QCL_Server server = home.getServer();
        Cursor rows = OfflineFileInfoDatabaseManager.getInstance().query(server.getNASUid(), server.getNasUserId(), "/Public/", name);
        try {
            return rows.getCount();
        } finally {
            rows.close();
        }
    }
}
