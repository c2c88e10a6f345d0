/*
 * Tests conflict policy 5 from login onward. With the transfer service running, the test stores
 * the policy in the server profile database, pairs /Public/ with a local Sync folder and waits
 * until the first sync brings hello.txt. It then stops the file observers, edits hello.txt on both
 * sides and starts a sync from the local folder's menu. In the conflict dialog it checks that the
 * detail shows today's modification date, picks the keep-the-NAS row, and waits until the local
 * file holds the NAS text and is the only file.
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

/** Conflict policy 5 (ask): the conflict dialog's choice is carried out. From the app's start against the NAS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConflictAskPolicyTest {
    private AppJourney journey;
    /**
     * The main screen, returned by the login that starts the transfer service; it is the context
     * for database, pairing and menu steps.
     */
    private FolderSyncActivity home;
    /**
     * The local Sync folder in shared storage; mkdirs creates it before the pair points at it.
     */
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
    public void theAskedChoiceKeepsTheNasCopy() throws Exception {
        android.content.ContentValues policy = new android.content.ContentValues();
        policy.put("conflict_policy", 5);
        // The policy row is written for this server's unique id, before the pair exists.
        new com.lanmetro.common.library.database.QCL_ServerProfileListDatabaseManager(home)
                .insertOrUpdate(policy, home.getServer().getUniqueID());
        PairJourney.addPair(home, "/Public/", "Sync");
        PairJourney.waitForSyncIdle("first sync", () -> new File(local, "hello.txt").exists());
        // the add screen finished: the main screen comes back to the front
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);

        // a phone edit the app did not see (its observers stopped, as when it is closed): the Sync finds it with the NAS's change
        com.zendavel.qsyncpro.transferstatus.SyncFileManager.getInstance(home)
                .removeFileObserverByRemoteList(home.getServer().getUniqueID(), java.util.Collections.singletonList("/Public/"));
        // The phone edit is made first, then the NAS edit, so both sides differ from the synced
        // copy.
        Files.write(new File(local, "hello.txt").toPath(), "phone edit".getBytes(StandardCharsets.UTF_8));
        PairJourney.writeOnNas(journey, "alice", "Public/hello.txt", "NAS edit");
        PairJourney.openLocalFolder(home, "Sync");
        // With the observers removed, only this manual sync finds the phone edit.
        AppJourney.tapMenuItem(home, R.id.action_sync);

        String keepNas = home.getString(R.string.replace_local_file_with_file_on_the_nas);
        // The conflict dialog is recognised by its qbu_dialog_list, which holds the choices.
        AppJourney.waitFor("the conflict dialog", () -> AppJourney.latestDialog() != null && AppJourney.latestDialog().isShowing()
                && AppJourney.latestDialog().findViewById(R.id.qbu_dialog_list) != null);
        String detail = ((android.widget.TextView) AppJourney.latestDialog().findViewById(R.id.qbu_dialog_detail)).getText().toString();
        // Today is formatted as yyyy/MM/dd in the default locale; the phone edit was made during
        // the test, so its date is today.
        String today = new java.text.SimpleDateFormat("yyyy/MM/dd", java.util.Locale.getDefault()).format(new java.util.Date());
        org.junit.Assert.assertTrue(detail, detail.contains(home.getString(R.string.str_date_modified) + " : " + today));
        PairJourney.clickRow(AppJourney.latestDialog().findViewById(R.id.qbu_dialog_list), keepNas);
        PairJourney.waitForSyncIdle("the NAS copy kept", () -> "NAS edit".equals(read(new File(local, "hello.txt").toPath())));
        // A single file in Sync shows that the NAS copy replaced the local one and no renamed copy
        // was kept.
        assertEquals(1, local.list().length);
    }

    /**
     * Returns null on an IOException, so polling conditions just fail while the file is missing.
     */
    private static String read(java.nio.file.Path path) {
        try {
            return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
