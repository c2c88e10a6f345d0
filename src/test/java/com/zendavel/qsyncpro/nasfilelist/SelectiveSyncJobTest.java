/*
 * Checks that a sub-folder unchecked in the pair's selective-sync tree stops syncing. Setup puts
 * Public/docs/a.txt on the NAS before the main screen opens, so the first sync brings a sub-folder
 * down. The test opens the pair's tree from its info button, expands the root, unchecks docs and
 * saves; two logged NAS writes then follow, one inside docs and one beside it, and a manual sync
 * from the local folder screen must bring only the latter.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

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

/** Selective sync: a sub-folder unchecked in the pair's tree is no longer synced. From the app's start against the NAS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SelectiveSyncJobTest {
    private AppJourney journey;
    private FolderSyncActivity home;
    private File local;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        Files.createDirectories(journey.nasRoot.resolve("Public/docs"));
        Files.write(journey.nasRoot.resolve("Public/docs/a.txt"), "a".getBytes(StandardCharsets.UTF_8));
        home = SyncScreens.mainScreen(journey);
        local = new File(PairJourney.sharedStorage(), "Sync");
        local.mkdirs();
    }

    @After
    public void tearDown() {
        AppJourney.stopTransferService();
        journey.stop();
    }

    @Test
    public void anUncheckedSubFolderIsNoLongerSynced() throws Exception {
        SyncScreens.addPair(home, "/Public/", local);
        // Waiting for docs/a.txt ensures the NAS tree has a docs folder for the selection screen
        // to list.
        PairJourney.waitForSyncIdle("first sync", () -> new File(local, "docs/a.txt").exists());
        SyncScreens.tapPairButton(home, "/Public/", R.id.qbu_sync_scan_right_info_button);
        // The info tap starts the selection activity; launch brings up the activity that was
        // started.
        PairFolderSelectSyncActivity select = AppJourney.launch(AppJourney.started(PairFolderSelectSyncActivity.class));
        ViewGroup tree = select.findViewById(R.id.rv);
        AppJourney.waitFor("the pair's root", () -> treeRow(tree, "/Public/") != null);
        // The toggle expands the root so its sub-folders become rows.
        treeRow(tree, "/Public/").findViewById(R.id.qbu_treeview_toggle).performClick();
        AppJourney.waitFor("its sub-folders", () -> treeRow(tree, "docs") != null);
        treeRow(tree, "docs").findViewById(R.id.qbu_treeview_checkbox).performClick();
        AppJourney.tapMenuItem(select, R.id.action_save);
        // Saving finishes the activity, so finishing marks the new selection as stored.
        AppJourney.waitFor("saved", select::isFinishing);

        PairJourney.writeOnNas(journey, "alice", "Public/docs/b.txt", "left out");
        // writeOnNas also logs each write, so a sync treats both as NAS changes instead of needing
        // a full scan.
        PairJourney.writeOnNas(journey, "alice", "Public/fresh.txt", "from the NAS");
        PairJourney.openLocalFolder(home, "Sync");
        AppJourney.tapMenuItem(home, R.id.action_sync);
        PairJourney.waitForSyncIdle("the NAS change", () -> new File(local, "fresh.txt").exists());
        assertEquals(false, new File(local, "docs/b.txt").exists());
    }

    /** The tree's shown row with the text, null while there is none. */
    private static View treeRow(ViewGroup tree, String text) {
        // Idling first lets posted adapter updates land before the rows are searched.
        AppJourney.idle();
        // Measuring and laying out the tree at 1080 by 1920 px makes it create its visible child
        // rows; only those children are searched, so a row past that height is not found.
        tree.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        tree.layout(0, 0, 1080, 1920);
        for (int i = 0; i < tree.getChildCount(); i++) {
            if (AppJourney.findText(tree.getChildAt(i), text) != null) {
                return tree.getChildAt(i);
            }
        }
        return null;
    }
}
