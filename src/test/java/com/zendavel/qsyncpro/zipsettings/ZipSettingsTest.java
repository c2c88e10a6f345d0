/*
 * Checks that the compression choices on the zip settings screen decide the archive the NAS makes.
 * setUp writes about 4000 lines of repetitive text to the Public share. The test opens that share
 * from the drawer, long-presses the file, starts compression from the action mode, picks a level
 * and a format in the settings dialogs and submits. The archive's entry must have exactly the
 * compressed size that a raw deflate at best speed gives, which ties the chosen level to the bytes
 * written.
 */
package com.zendavel.qsyncpro.zipsettings;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncActivity;
import com.zendavel.qsyncpro.nasfilelist.NasFileListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Job: the zip settings of a NAS file (from the NAS list's compress action) reach the NAS's compress request. */
@RunWith(RobolectricTestRunner.class)
public class ZipSettingsTest {
    private AppJourney journey;
    private byte[] notes;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        StringBuilder text = new StringBuilder();
        // The counters repeat (i % 97 cycles every 97 lines, i * 31 % 1000 every 1000 lines),
        // giving about 135 KB of text that deflate compresses well.
        for (int i = 0; i < 4000; i++) {
            text.append("line ").append(i % 97).append(" of the meeting notes, ").append(i * 31 % 1000).append('\n');
        }
        notes = text.toString().getBytes();
        Files.write(journey.nasRoot.resolve("Public/notes.txt"), notes);
    }

    @After
    public void tearDown() {
        journey.stop();
    }

    @Test
    public void theChosenLevelAndFormatMakeTheArchive() throws Exception {
        FolderSyncActivity home = journey.loginWithTransferService("admin", "admin123");
        AppJourney.openDrawerMenu(home);
        AppJourney.tapDrawerRow(home, "NAS-STANDIN", "Public");
        // The wait also drives navigation: while the current folder is not /Public/, it taps the
        // Public row whenever one is listed, so it works whether the drawer lands in the share
        // list or in the share itself.
        AppJourney.waitFor("the share listed", () -> {
            if ("/Public/".equals(CommonResource.getCurrentFolderPath())) {
                return true;
            }
            if (AppJourney.fileListRow(home, "Public") != null) {
                AppJourney.tapListRow(home, "Public");
            }
            return false;
        });
        AppJourney.longPressListRow(home, "notes.txt");
        // The last NasFileListFragment found is used; if there is none, list stays null.
        NasFileListFragment list = null;
        for (androidx.fragment.app.Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NasFileListFragment) {
                list = (NasFileListFragment) fragment;
            }
        }
        AppJourney.tapActionModeItem(list, R.id.action_compress);
        ZipSettingsActivity zip = AppJourney.launch(AppJourney.started(ZipSettingsActivity.class));

        choose(zip, R.id.CompressLevel, 2);     // Fast
        choose(zip, R.id.CompressFormat, 0);    // ZIP
        AppJourney.tapMenuItem(zip, R.id.action_compress);

        Path archive = journey.nasRoot.resolve("Public/notes.zip");
        AppJourney.waitFor("the archive", zip::isFinishing);
        try (ZipFile file = new ZipFile(archive.toFile())) {
            ZipEntry entry = file.getEntry("notes.txt");
            // A raw deflate (nowrap true) is what a ZIP entry stores, so its size at BEST_SPEED
            // has to equal the entry's compressed size exactly.
            assertEquals(deflated(notes, Deflater.BEST_SPEED), entry.getCompressedSize());
        }
    }

    /** Taps a row of the form, then the choice at that position of its dialog. */
    private static void choose(ZipSettingsActivity zip, int row, int position) {
        AppJourney.tap(zip, row);
        AlertDialog dialog = (AlertDialog) AppJourney.latestDialog();
        // Clicks the list item at that position, passing the position as both position and id and
        // a null view, so the dialog's item listener runs as it would for a user tap.
        dialog.getListView().performItemClick(null, position, position);
        AppJourney.idle();
    }

    private static long deflated(byte[] data, int level) {
        Deflater deflater = new Deflater(level, true);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Each deflate call fills at most 8192 bytes, so the loop runs until the stream is
        // finished; out.size() is then the compressed byte count.
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        return out.size();
    }
}
