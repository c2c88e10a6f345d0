/*
 * Drives one paired folder through two conflicts in a row, each time after writing a conflict
 * policy number into the server's profile record, and checks which side's edit both copies end
 * with. setUp logs in with the transfer service running and creates the local Sync folder under
 * shared storage. The test adds the pair and waits for the first download before it sets any
 * policy or makes any edit. Each conflict is made by editing hello.txt on the NAS as another user
 * and then on the phone, so both sides have changed since the last sync.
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

/** Conflict policies 3 (keep the local copy) and 4 (keep the NAS copy), as stored for the server. From the app's start against the NAS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConflictKeepPolicyTest {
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
    public void keepLocalThenKeepNasPolicies() throws Exception {
        PairJourney.addPair(home, "/Public/", "Sync");
        // hello.txt must be on the phone first, so the later writes to it are edits of a synced
        // file and not new files.
        PairJourney.waitForSyncIdle("first sync", () -> new File(local, "hello.txt").exists());
        java.nio.file.Path nasFile = journey.nasRoot.resolve("Public/hello.txt");

        storePolicy(3);
        PairJourney.writeOnNas(journey, "alice", "Public/hello.txt", "NAS edit");
        Files.write(new File(local, "hello.txt").toPath(), "phone edit".getBytes(StandardCharsets.UTF_8));
        // Both copies must hold the phone's text, because under policy 3 the local copy overwrites
        // the NAS copy.
        PairJourney.waitForSyncIdle("the local copy kept", () -> "phone edit".equals(read(nasFile))
                && "phone edit".equals(read(new File(local, "hello.txt").toPath())));

        storePolicy(4);
        PairJourney.writeOnNas(journey, "alice", "Public/hello.txt", "NAS edit 2");
        Files.write(new File(local, "hello.txt").toPath(), "phone edit 2".getBytes(StandardCharsets.UTF_8));
        // Under policy 4 the NAS text replaces the phone's second edit on both sides.
        PairJourney.waitForSyncIdle("the NAS copy kept", () -> "NAS edit 2".equals(read(new File(local, "hello.txt").toPath()))
                && "NAS edit 2".equals(read(nasFile)));
        // The local folder holds exactly one entry, so neither conflict left an extra renamed copy
        // beside hello.txt.
        assertEquals(1, local.list().length);
    }

    /** The policy as the preferences screen stores it for the server. */
    private void storePolicy(int policy) {
        android.content.ContentValues values = new android.content.ContentValues();
        // The row is picked by the logged-in server's unique ID, so the policy applies to that
        // server's pairs.
        values.put("conflict_policy", policy);
        new com.lanmetro.common.library.database.QCL_ServerProfileListDatabaseManager(home)
                .insertOrUpdate(values, home.getServer().getUniqueID());
    }

    private static String read(java.nio.file.Path path) {
        try {
            return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // An unreadable or missing file gives null instead of an exception, so a
            // waitForSyncIdle condition stays false until the content is there.
            return null;
        }
    }
}
