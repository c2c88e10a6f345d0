/*
 * Adds a sync pair between the NAS's /Public/ and the phone's Sync folder from the main screen,
 * and checks the first sync in both directions. A file written locally before the pair exists must
 * be uploaded with its content intact. hello.txt must come down with its NAS modification time.
 * setUp logs in with the transfer service and creates Sync under shared storage.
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

/** A pair added from the main screen, with its first sync both ways. From the app's start against the NAS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PairAddJobTest {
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
    public void addingAPairBringsTheNasFilesDownAndTheLocalOnesUp() throws Exception {
        // This file is written before addPair, so it is local content that already exists when the
        // pair is made.
        Files.write(new File(local, "mine.txt").toPath(), "from the phone".getBytes(StandardCharsets.UTF_8));

        PairJourney.addPair(home, "/Public/", "Sync");

        // This test does not write hello.txt, so it must already be in Public on the NAS.
        PairJourney.waitForSyncIdle("downloaded", () -> new File(local, "hello.txt").exists());
        PairJourney.waitForSyncIdle("uploaded", () -> Files.exists(journey.nasRoot.resolve("Public/mine.txt")));
        assertEquals("from the phone", new String(Files.readAllBytes(journey.nasRoot.resolve("Public/mine.txt")), StandardCharsets.UTF_8));
        // The times are compared in whole seconds by dividing milliseconds by 1000. For example,
        // 12345 ms and 12999 ms both give 12, so sub-second differences between the file systems
        // pass.
        assertEquals(Files.getLastModifiedTime(journey.nasRoot.resolve("Public/hello.txt")).toMillis() / 1000,
                new File(local, "hello.txt").lastModified() / 1000);
    }
}
