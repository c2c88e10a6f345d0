/*
 * Stores conflict policy 1 for the server and then turns on the NAS's central management with a
 * policy of its own, all before the pair is added. It then checks that a conflict is settled by
 * the NAS's rule and not by the stored one. The expected result is the phone's edit in hello.txt
 * on the NAS, with the NAS's earlier edit kept in one renamed copy beside it.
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

/** The NAS central policy: under central control the NAS's conflict policy wins over the one stored for the server. From the app's start against the NAS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConflictNasPolicyTest {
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
    public void centralRenameOnNasPolicyWinsOverTheStoredOne() throws Exception {
        android.content.ContentValues policy = new android.content.ContentValues();
        policy.put("conflict_policy", 1);
        new com.lanmetro.common.library.database.QCL_ServerProfileListDatabaseManager(home)
                .insertOrUpdate(policy, home.getServer().getUniqueID());
        // Central control is switched on before the pair exists, so the app sees it from its first
        // sync round on.
        journey.nas.getState().getSyncConfig().setManagerMode(true, "2", "");
        PairJourney.addPair(home, "/Public/", "Sync");
        PairJourney.waitForSyncIdle("first sync", () -> new File(local, "hello.txt").exists());

        PairJourney.writeOnNas(journey, "alice", "Public/hello.txt", "NAS edit");
        Files.write(new File(local, "hello.txt").toPath(), "phone edit".getBytes(StandardCharsets.UTF_8));

        java.nio.file.Path nas = journey.nasRoot.resolve("Public");
        // The wait requires exactly two entries in the NAS folder, so the filter below can take
        // copies[0] as the one renamed conflict copy.
        PairJourney.waitForSyncIdle("the conflict", () -> "phone edit".equals(read(nas.resolve("hello.txt")))
                && nas.toFile().list().length == 2);
        // Every entry except hello.txt is the conflict copy, and the wait above makes sure there
        // is exactly one.
        File[] copies = nas.toFile().listFiles((dir, name) -> !name.equals("hello.txt"));
        assertEquals("NAS edit", read(copies[0].toPath()));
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
