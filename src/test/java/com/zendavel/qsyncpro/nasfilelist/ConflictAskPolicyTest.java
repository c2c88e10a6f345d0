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

/** Job 4, conflict policy 5 (ask): the conflict dialog's choice is carried out. From the app's start against the NAS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConflictAskPolicyTest {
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
    public void theAskedChoiceKeepsTheNasCopy() throws Exception {
        android.content.ContentValues policy = new android.content.ContentValues();
        policy.put("conflict_policy", 5);
        new com.lanmetro.common.library.database.QCL_ServerProfileListDatabaseManager(home)
                .insertOrUpdate(policy, home.getServer().getUniqueID());
        PairJourney.addPair(home, "/Public/", "Sync");
        PairJourney.waitForSyncIdle("first sync", () -> new File(local, "hello.txt").exists());
        // the add screen finished: the main screen comes back to the front
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);

        PairJourney.writeOnNas(journey, "alice", "Public/hello.txt", "NAS edit");
        Files.write(new File(local, "hello.txt").toPath(), "phone edit".getBytes(StandardCharsets.UTF_8));

        String keepNas = home.getString(R.string.replace_local_file_with_file_on_the_nas);
        AppJourney.waitFor("the conflict dialog", () -> AppJourney.latestDialog() != null && AppJourney.latestDialog().isShowing()
                && AppJourney.latestDialog().findViewById(R.id.qbu_dialog_list) != null);
        PairJourney.clickRow(AppJourney.latestDialog().findViewById(R.id.qbu_dialog_list), keepNas);
        PairJourney.waitForSyncIdle("the NAS copy kept", () -> "NAS edit".equals(read(new File(local, "hello.txt").toPath())));
        assertEquals(1, local.list().length);
    }

    private static String read(java.nio.file.Path path) {
        try {
            return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
