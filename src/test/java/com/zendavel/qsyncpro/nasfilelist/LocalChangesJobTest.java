/*
 * Pairs the NAS Public share with a local Sync folder through the app, with the transfer service
 * running, then makes one local change at a time and waits until the NAS tree under
 * journey.nasRoot shows it. Each wait reads the NAS files directly, so a step starts only after
 * the one before it has landed. The read helper turns a missing file into null, which keeps those
 * checks false instead of failing them. setUp logs in before the folder is made, and tearDown
 * stops the transfer service before the NAS.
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

/** Files created, modified, renamed and deleted in a paired local folder (and in a folder the first sync made there) reach the NAS. From the app's start against the NAS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LocalChangesJobTest {
    private AppJourney journey;
    private FolderSyncActivity home;
    private File local;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        home = journey.loginWithTransferService("admin", "admin123");
        // The local end of the pair; mkdirs's result is ignored, so a folder that already exists
        // does not fail setup.
        local = new File(PairJourney.sharedStorage(), "Sync");
        local.mkdirs();
    }

    @After
    public void tearDown() {
        AppJourney.stopTransferService();
        journey.stop();
    }

    @Test
    public void localChangesReachTheNas() throws Exception {
        // A NAS sub-folder with a file in it, made before pairing, so that the first sync creates
        // sub locally and the later steps can change things inside it.
        Files.createDirectory(journey.nasRoot.resolve("Public/sub"));
        Files.write(journey.nasRoot.resolve("Public/sub/n3.txt"), "n3".getBytes(StandardCharsets.UTF_8));
        PairJourney.addPair(home, "/Public/", "Sync");
        // hello.txt is not written here; it comes with the share's starting content, so both files
        // arriving means the first sync has finished.
        PairJourney.waitForSyncIdle("downloaded", () -> new File(local, "hello.txt").exists() && new File(local, "sub/n3.txt").exists());
        java.nio.file.Path nas = journey.nasRoot.resolve("Public");

        // in a folder the first sync made
        Files.write(new File(local, "sub/n3.txt").toPath(), "n3 edit".getBytes(StandardCharsets.UTF_8));
        // n3.txt already exists on the NAS, so the check compares content rather than existence.
        PairJourney.waitForSyncIdle("edited in sub", () -> "n3 edit".equals(read(nas.resolve("sub/n3.txt"))));
        Files.write(new File(local, "sub/n5-new.txt").toPath(), "n5".getBytes(StandardCharsets.UTF_8));
        PairJourney.waitForSyncIdle("created in sub", () -> Files.exists(nas.resolve("sub/n5-new.txt")));
        // An empty local folder must reach the NAS as a directory, not as a file.
        Files.createDirectory(new File(local, "sub/deeper").toPath());
        PairJourney.waitForSyncIdle("folder made in sub", () -> Files.isDirectory(nas.resolve("sub/deeper")));

        // The same create, modify, rename and delete sequence, now at the top of the paired
        // folder.
        Files.write(new File(local, "new.txt").toPath(), "new".getBytes(StandardCharsets.UTF_8));
        PairJourney.waitForSyncIdle("created", () -> Files.exists(nas.resolve("new.txt")));
        Files.write(new File(local, "new.txt").toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        PairJourney.waitForSyncIdle("modified", () -> "changed".equals(read(nas.resolve("new.txt"))));
        Files.move(new File(local, "new.txt").toPath(), new File(local, "renamed.txt").toPath());
        // Both halves are needed: a copy that left new.txt behind would also create renamed.txt.
        PairJourney.waitForSyncIdle("renamed", () -> Files.exists(nas.resolve("renamed.txt")) && !Files.exists(nas.resolve("new.txt")));
        Files.delete(new File(local, "renamed.txt").toPath());
        PairJourney.waitForSyncIdle("deleted", () -> !Files.exists(nas.resolve("renamed.txt")));
    }

    /**
     * Null on IOException (for example, a file not there yet) makes "x".equals(read(...)) false,
     * so the wait keeps polling.
     */
    private static String read(java.nio.file.Path path) {
        try {
            return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
