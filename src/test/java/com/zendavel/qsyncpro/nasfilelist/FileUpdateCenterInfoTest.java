/*
 * Syncs a new pair until hello.txt has come down, then opens the file update center from the
 * drawer. It taps the info button on hello.txt's row and reads three fields of the dialog that
 * opens. The expected values are the file name, the local folder path with a trailing slash, and
 * NAS as the origin.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** Job: the file update center, the info of a logged download (its info button opens it at once): its name, folder and origin. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class FileUpdateCenterInfoTest {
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
    public void infoShowsTheLoggedDownload() throws Exception {
        FolderSyncActivity home = SyncScreens.mainScreen(journey);
        File local = SyncScreens.localFolder("Sync1", "mine.txt", "mine");
        SyncScreens.addPair(home, "/Public/", local);
        PairJourney.waitForSyncIdle("hello.txt on the device", () -> new File(local, "hello.txt").exists());
        SyncScreens.openDrawerItem(home, home.getString(R.string.file_update_center));

        SyncScreens.updateCenterRow(home, "hello.txt").findViewById(com.lanmetro.base.ui.R.id.qbu_base_item_info).performClick();
        // Idling lets the dialog be built and shown before its window is read.
        AppJourney.idle();

        View info = AppJourney.latestDialog().getWindow().getDecorView();
        assertEquals("hello.txt", text(info, R.id.info_file_name));
        // The path field ends with a slash, so the folder path is compared with one added.
        assertEquals(local.getPath() + "/", text(info, R.id.info_file_path));
        assertEquals("NAS", text(info, R.id.update_from));
    }

    private static String text(View root, int id) {
        // Throws if the id is missing or isn't a TextView, which fails the test at that field.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
