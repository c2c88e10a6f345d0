/*
 * Sets the settings' transfer size limit to its first choice, then pairs a folder holding one big
 * and one small file. Only the small file may reach the NAS, while the big one must appear in the
 * transfer manager's list of sync items held by the size limit. The limit is chosen before the
 * pair exists, so the first sync already applies it.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.transferstatus.TransferManager;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue.TypeCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job: a paired file over the settings' transfer size limit is held (status 115) and not sent. From the app's start against the NAS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TransferSizeLimitJobTest {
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
    public void aSyncFileOverTheLimitIsHeldAndNotSent() throws Exception {
        NasList.drawerItem(home, home.getString(R.string.qbu_settings));
        AppJourney.tap(home, R.id.limit_transfer_file_size);
        ((android.widget.ListView) AppJourney.latestDialog().findViewById(R.id.qbu_dialog_list)).performItemClick(null, 0, 0); // 100 MB
        AppJourney.idle();
        try (RandomAccessFile big = new RandomAccessFile(new File(local, "big.bin"), "rw")) {
            // 101 × 1024 × 1024 = 105,906,176 bytes, just over 100 × 1024 × 1024 = 104,857,600.
            // setLength sizes the file without writing its data.
            big.setLength(101L * 1024 * 1024);
        }
        // The small file shows that the sync ran, so a missing big file means it was held, not
        // that no sync has happened yet.
        Files.write(new File(local, "small.txt").toPath(), "small".getBytes(StandardCharsets.UTF_8));

        PairJourney.addPair(home, "/Public/", "Sync");
        TransferManager transfers = TransferManager.getInstance();
        // The wait needs both signs: small.txt on the NAS and a non-empty held list for sync
        // transfers.
        PairJourney.waitForSyncIdle("the big file held", () -> Files.exists(journey.nasRoot.resolve("Public/small.txt"))
                && !transfers.getDBTransferLimitTransferSizeList(null, TypeCode.TYPE_SYNC).isEmpty());

        // get(0) must be big.bin, the only file over the limit.
        assertEquals("big.bin", transfers.getDBTransferLimitTransferSizeList(null, TypeCode.TYPE_SYNC).get(0).getName());
        assertFalse(Files.exists(journey.nasRoot.resolve("Public/big.bin")));
    }
}
