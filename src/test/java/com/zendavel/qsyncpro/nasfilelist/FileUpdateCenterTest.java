package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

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

/** Job: the file update center lists what the sync did; its filter (back from it) keeps the downloads; remove all empties it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class FileUpdateCenterTest {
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
    public void listsFiltersAndRemovesTheSyncLog() throws Exception {
        FolderSyncActivity home = SyncScreens.mainScreen(journey);
        File local = SyncScreens.localFolder("Sync1", "mine.txt", "mine");
        SyncScreens.addPair(home, "/Public/", local);
        AppJourney.waitFor("synced both ways", () -> Files.exists(journey.nasRoot.resolve("Public/mine.txt"))
                && new File(local, "hello.txt").exists());

        SyncScreens.openDrawerItem(home, home.getString(R.string.file_update_center));
        assertTrue(home.getVisibleFragmentFromMainContainer() instanceof FileUpdateCenterFragment);
        AppJourney.waitFor("both logged", () -> shown(home, "mine.txt") && shown(home, "hello.txt"));

        AppJourney.tapMenuItem(home, R.id.action_filter);
        AppJourney.tap(home, R.id.filter_log_action);
        SyncScreens.chooseInDialog(FileUpdateCenterFragment.getLogAction(home, 1));
        home.onBackPressed();
        AppJourney.idle();

        AppJourney.waitFor("mine.txt filtered out", () -> !shown(home, "mine.txt") && shown(home, "hello.txt"));

        AppJourney.tapMenuItem(home, R.id.action_remove_all_items);
        AppJourney.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppJourney.waitFor("the log emptied", () -> !shown(home, "hello.txt"));
    }

    /** A shown row of the update center's list shows this file name (its title is the folder). */
    private static boolean shown(FolderSyncActivity home, String name) {
        android.widget.TextView text = AppJourney.findText(home.findViewById(R.id.qbu_flgv_recyclerview), name);
        return text != null && text.isShown();
    }
}
