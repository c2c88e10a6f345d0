package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertEquals;

import com.zendavel.qsyncpro.AppJourney;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The folder-sync jobs, each from the app's start against the NAS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FolderSyncJobsTest {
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
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Files.write(new File(local, "mine.txt").toPath(), "from the phone".getBytes(StandardCharsets.UTF_8));

        PairJourney.addPair(home, "/Public/", "Sync");

        AppJourney.waitFor("downloaded", () -> new File(local, "hello.txt").exists());
        AppJourney.waitFor("uploaded", () -> Files.exists(journey.nasRoot.resolve("Public/mine.txt")));
        assertEquals("from the phone", new String(Files.readAllBytes(journey.nasRoot.resolve("Public/mine.txt")), StandardCharsets.UTF_8));
        assertEquals(Files.getLastModifiedTime(journey.nasRoot.resolve("Public/hello.txt")).toMillis() / 1000,
                new File(local, "hello.txt").lastModified() / 1000);
    }

    @Test
    public void localChangesReachTheNas() throws Exception {
        com.lanmetro.debugtools.DebugLog.setEnable(org.robolectric.RuntimeEnvironment.getApplication(), true);
        org.robolectric.shadows.ShadowLog.stream = System.out;
        PairJourney.addPair(home, "/Public/", "Sync");
        PairJourney.waitForSyncIdle("downloaded", () -> new File(local, "hello.txt").exists());
        java.nio.file.Path nas = journey.nasRoot.resolve("Public");

        Files.write(new File(local, "new.txt").toPath(), "new".getBytes(StandardCharsets.UTF_8));
        PairJourney.waitForSyncIdle("created", () -> Files.exists(nas.resolve("new.txt")));
        Files.write(new File(local, "new.txt").toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        PairJourney.waitForSyncIdle("modified", () -> "changed".equals(read(nas.resolve("new.txt"))));
        Files.move(new File(local, "new.txt").toPath(), new File(local, "renamed.txt").toPath());
        PairJourney.waitForSyncIdle("renamed", () -> Files.exists(nas.resolve("renamed.txt")) && !Files.exists(nas.resolve("new.txt")));
        new File(local, "sub").mkdir();
        PairJourney.waitForSyncIdle("folder made", () -> Files.isDirectory(nas.resolve("sub")));
        Files.move(new File(local, "renamed.txt").toPath(), new File(local, "sub/renamed.txt").toPath());
        PairJourney.waitForSyncIdle("moved", () -> Files.exists(nas.resolve("sub/renamed.txt")) && !Files.exists(nas.resolve("renamed.txt")));
        Files.delete(new File(local, "sub/renamed.txt").toPath());
        PairJourney.waitForSyncIdle("deleted", () -> !Files.exists(nas.resolve("sub/renamed.txt")));
    }

    private static String read(java.nio.file.Path path) {
        try {
            return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
