/*
 * After a sync of a pair between a device folder and /Public/, opens the link status page from the
 * drawer and checks what it shows. The checks cover the session's connection label, the pair's row
 * by local folder name, and on the server tab the NAS use of the pair's share and its remote path.
 * The expected use is computed from the NAS files on disk and formatted the same way the screen
 * formats it.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import standin.nas.NasFiles;

/**
 * Job: the link status page after pairing: the connection of the session, the pair's row and, on
 * its server tab, the pair's NAS folder and the NAS use of its share.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class LinkStatusTest {
    private AppJourney journey;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
    }

    @After
    public void tearDown() {
        AppJourney.stopTransferService();
        journey.stop();
    }

    @Test
    public void showsTheConnectionThePairAndItsNasUse() throws Exception {
        FolderSyncActivity home = SyncScreens.mainScreen(journey);
        File local = SyncScreens.localFolder("Sync1", "mine.txt", "mine");
        SyncScreens.addPair(home, "/Public/", local);
        // Waiting for both directions of the first sync gives the share its final size before its
        // use is read.
        AppJourney.waitFor("synced both ways", () -> Files.exists(journey.nasRoot.resolve("Public/mine.txt"))
                && new File(local, "hello.txt").exists());

        SyncScreens.openDrawerItem(home, home.getString(R.string.link_status));
        assertTrue(home.getVisibleFragmentFromMainContainer() instanceof LinkStatusFragment);

        // Formatted with an empty argument, the string keeps only its fixed words; the check is a
        // prefix match, so the label may go on to name the connection.
        String connected = home.getString(R.string.link_status_connected_via, "");
        AppJourney.waitFor("the connection shown", () -> ((TextView) home.findViewById(R.id.link_status_connection)).getText().toString().startsWith(connected));
        AppJourney.waitFor("the pair's row", () -> AppJourney.findText(home.findViewById(R.id.link_status_pair_folder_list), local.getName()) != null);
        // The expected use is the size NasFiles gives for the Public folder, passed through the
        // same bytesToHuman call, so units and rounding match.
        String used = QCL_FileSizeConvert.bytesToHuman(home, NasFiles.size(journey.nasRoot.resolve("Public")));
        // contentEquals compares the expected string with the view's CharSequence as it is.
        AppJourney.waitFor("the NAS use of /Public/", () -> used.contentEquals(((TextView) home.findViewById(R.id.remote_use_total_size)).getText()));
        // The server tab shows the pair's remote folder with its closing slash.
        assertEquals("/Public/", ((TextView) home.findViewById(R.id.select_paired_folder_options)).getText().toString());
    }
}
