/*
 * Fills the file update center's log past one page and checks the paging. After a first sync that
 * downloads hello.txt and uploads mine.txt, 500 more download entries are written through the same
 * logging call the sync uses. The first page must then hold exactly 500 rows, and the footer must
 * read "500/total, ..." with a total above 500. Tapping the footer loads more rows and turns the
 * footer into the plain row count. The 500 added entries are newer, so the sync's own hello.txt
 * entry can only appear after row 500.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;
import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.transferstatus.TransferExTask;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue;
import com.zendavel.qsyncpro.transferstatus.TransferTaskParam;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * The file update center shows its log 500 rows at a time, newest first: the footer counts them
 * and, tapped, brings the next page (here the sync's first downloads, older than 500 later ones).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class FileUpdateCenterPagingTest {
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
    public void theLogIsShownAPageAtATime() throws Exception {
        FolderSyncActivity home = SyncScreens.mainScreen(journey);
        File local = SyncScreens.localFolder("Sync1", "mine.txt", "mine");
        SyncScreens.addPair(home, "/Public/", local);
        PairJourney.waitForSyncIdle("synced both ways", () -> new File(local, "hello.txt").exists()
                && java.nio.file.Files.exists(journey.nasRoot.resolve("Public/mine.txt")));
        String server = home.getServer().getUniqueID();
        // 500 later downloads, logged as the sync logs a download
        for (int i = 0; i < 500; i++) {
            // Each entry has its own name, n0.txt to n499.txt, in the pair's local folder and in
            // /Public/.
            FileItem item = FileItem.newFileItem(false, local.getPath() + "/n" + i + ".txt", "/Public/n" + i + ".txt");
            // The server ID is set on the item so the entry is logged under this server.
            item.setServerUniqueId(server);
            TransferExTask.insertLogToFileUpdateCenter(home, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, item, home.getServer(), 2,
                    TransferStatusDefineValue.ActionTodo.DOWNLOAD, FileUpdateCenterFragment.LogDisplayAction.FILE_ADDED.ordinal(),
                    TransferTaskParam.SyncType.FOLDER_SYNC.ordinal(), null);
        }
        SyncScreens.openDrawerItem(home, home.getString(R.string.file_update_center));
        View page = home.getVisibleFragmentFromMainContainer().getView();
        TextView footer = page.findViewById(R.id.FileNumbers);
        // A footer matching "500/N, ..." means the first page has loaded.
        AppJourney.waitFor("the first page", () -> footer.getText().toString().matches("500/\\d+, .*"));
        QBU_FolderView list = folderView(page);
        assertEquals(500, list.getListSize());
        // The total is cut out of the footer with the same pattern, so "500/502, ..." gives 502,
        // and the footer text is the failure message.
        assertTrue(footer.getText().toString(), Integer.parseInt(footer.getText().toString().replaceAll("500/(\\d+),.*", "$1")) > 500);

        footer.performClick();
        // Once the last page is in, the footer shows the list size followed by the items word, and
        // that size must be above 500.
        AppJourney.waitFor("the second page", () -> footer.getText().toString().equals(list.getListSize() + " " + home.getString(R.string.items))
                && list.getListSize() > 500);
        boolean helloOnPageTwo = false;
        // Only rows from index 500 on, the second page, are searched for hello.txt.
        for (int i = 500; i < list.getListSize(); i++) {
            helloOnPageTwo |= "hello.txt".equals(((FileUpdateCenterFragment.LogItem) list.getItemByPosition(i)).fileName);
        }
        assertTrue("hello.txt not on the second page", helloOnPageTwo);
    }

    /**
     * Searches depth-first for the first QBU_FolderView that is shown. A hidden one is passed
     * over, but its children are still searched. Returns null when no shown folder view exists.
     */
    private static QBU_FolderView folderView(View view) {
        if (view instanceof QBU_FolderView && view.isShown()) {
            return (QBU_FolderView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            QBU_FolderView found = folderView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
