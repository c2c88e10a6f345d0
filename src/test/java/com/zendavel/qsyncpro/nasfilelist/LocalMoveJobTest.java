/*
 * Pairs Public with Sync, waits for the first sync to bring down hello.txt and an empty sub
 * folder, then moves the file into sub on the local side. The test passes once the NAS holds the
 * same text under sub and no longer holds it at the top.
 */
package com.zendavel.qsyncpro.nasfilelist;

import com.zendavel.qsyncpro.AppJourney;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** A local file moved into a sub-folder that the first sync made reaches the NAS there. From the app's start against the NAS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LocalMoveJobTest {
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
    public void aFileMovedIntoASyncedSubFolderReachesTheNas() throws Exception {
        Path nas = journey.nasRoot.resolve("Public");
        // Made empty on the NAS before pairing; the first-sync wait below checks that it came down
        // as a directory.
        Files.createDirectory(nas.resolve("sub"));
        // The NAS text is taken before pairing so that the moved copy can be compared with it.
        String text = read(nas.resolve("hello.txt"));
        PairJourney.addPair(home, "/Public/", "Sync");
        PairJourney.waitForSyncIdle("downloaded", () -> new File(local, "hello.txt").exists() && new File(local, "sub").isDirectory());

        Files.move(new File(local, "hello.txt").toPath(), new File(local, "sub/hello.txt").toPath());
        // Content equal at the new place and the old place gone, so a copy upload alone does not
        // pass.
        PairJourney.waitForSyncIdle("moved", () -> text.equals(read(nas.resolve("sub/hello.txt"))) && !Files.exists(nas.resolve("hello.txt")));
    }

    private static String read(Path path) {
        try {
            return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
