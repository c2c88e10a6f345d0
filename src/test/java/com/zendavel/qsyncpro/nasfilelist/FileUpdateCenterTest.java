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
        for (int i = 2; i <= 4; i++) {
            Files.write(new File(local, "mine" + i + ".txt").toPath(), "mine too".getBytes());
        }
        SyncScreens.addPair(home, "/Public/", local);
        AppJourney.waitFor("synced both ways", () -> Files.exists(journey.nasRoot.resolve("Public/mine.txt"))
                && new File(local, "hello.txt").exists());

        SyncScreens.openDrawerItem(home, home.getString(R.string.file_update_center));
        assertTrue(home.getVisibleFragmentFromMainContainer() instanceof FileUpdateCenterFragment);
        AppJourney.waitFor("all logged", () -> shown(home, "mine.txt") && shown(home, "mine2.txt") && shown(home, "mine3.txt")
                && shown(home, "mine4.txt") && shown(home, "hello.txt"));
        // the first sync's uploads (those queued behind the first go as a multipart batch) are new files on the NAS
        String added = home.getString(R.string.file_add);
        for (String name : new String[]{"mine.txt", "mine2.txt", "mine3.txt", "mine4.txt"}) {
            assertTrue(name, action(home, name).endsWith(added));
        }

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

    /** The action line of the update center's row of this file. */
    private static String action(FolderSyncActivity home, String name) {
        android.view.ViewGroup list = home.findViewById(R.id.qbu_flgv_recyclerview);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppJourney.findText(list.getChildAt(i), name) != null) {
                return ((android.widget.TextView) list.getChildAt(i).findViewById(R.id.qbu_base_item_media_action)).getText().toString();
            }
        }
        return "";
    }

    /** A shown row of the update center's list shows this file name (its title is the folder). */
    private static boolean shown(FolderSyncActivity home, String name) {
        android.widget.TextView text = AppJourney.findText(home.findViewById(R.id.qbu_flgv_recyclerview), name);
        return text != null && text.isShown();
    }
}
