/*
 * Stores a *.bak file-name filter for the server and reloads the filter list. It then puts .bak
 * and .txt files on both sides before the pair exists. The first sync must carry the .txt files
 * and skip both .bak files, one in each direction.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertFalse;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.database.BlackListDatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Job: a file the settings' file-name filters name is synced neither way. From the app's start against the NAS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FileNameFilterJobTest {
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
    public void filesTheFileNameFiltersNameAreSyncedNeitherWay() throws Exception {
        // a filter as the settings' filter page stores it
        android.content.ContentValues filter = new android.content.ContentValues();
        filter.put("server_uid", home.getServer().getUniqueID());
        filter.put("file_filter", "*.bak");
        BlackListDatabaseManager.getInstance().insertFileFilter(home, new java.util.ArrayList<>(java.util.Collections.singletonList(filter)));
        // The in-memory filter list is reloaded after the insert, so the sync that follows uses
        // the new row.
        FilterDirManager.getInstance(home).updateFileFilterList();
        // Every file exists before addPair, so the first sync is the one that decides about each
        // of them.
        Files.write(new File(local, "report.bak").toPath(), "local".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(local, "keep.txt").toPath(), "local".getBytes(StandardCharsets.UTF_8));
        Path nas = journey.nasRoot.resolve("Public");
        Files.write(nas.resolve("nas-side.bak"), "nas".getBytes(StandardCharsets.UTF_8));

        PairJourney.addPair(home, "/Public/", "Sync");
        // hello.txt coming down and keep.txt going up show the sync ran both ways, so the missing
        // .bak files are not merely late.
        PairJourney.waitForSyncIdle("first sync", () -> new File(local, "hello.txt").exists() && Files.exists(nas.resolve("keep.txt")));

        assertFalse(Files.exists(nas.resolve("report.bak")));
        assertFalse(new File(local, "nas-side.bak").exists());
    }
}
