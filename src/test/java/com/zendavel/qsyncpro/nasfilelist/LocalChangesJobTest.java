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

/** Job 2: files created, modified, renamed and deleted in a paired local folder reach the NAS. From the app's start against the NAS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LocalChangesJobTest {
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
    public void localChangesReachTheNas() throws Exception {
        Files.createDirectory(journey.nasRoot.resolve("Public/sub"));
        PairJourney.addPair(home, "/Public/", "Sync");
        PairJourney.waitForSyncIdle("downloaded", () -> new File(local, "hello.txt").exists() && new File(local, "sub").isDirectory());
        java.nio.file.Path nas = journey.nasRoot.resolve("Public");

        Files.write(new File(local, "new.txt").toPath(), "new".getBytes(StandardCharsets.UTF_8));
        PairJourney.waitForSyncIdle("created", () -> Files.exists(nas.resolve("new.txt")));
        Files.write(new File(local, "new.txt").toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        PairJourney.waitForSyncIdle("modified", () -> "changed".equals(read(nas.resolve("new.txt"))));
        Files.move(new File(local, "new.txt").toPath(), new File(local, "renamed.txt").toPath());
        PairJourney.waitForSyncIdle("renamed", () -> Files.exists(nas.resolve("renamed.txt")) && !Files.exists(nas.resolve("new.txt")));
        Files.delete(new File(local, "renamed.txt").toPath());
        PairJourney.waitForSyncIdle("deleted", () -> !Files.exists(nas.resolve("renamed.txt")));
    }

    private static String read(java.nio.file.Path path) {
        try {
            return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
