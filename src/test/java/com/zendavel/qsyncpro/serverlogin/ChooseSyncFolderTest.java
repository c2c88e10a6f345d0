/*
 * Opens ChooseSyncFolderActivity for the server stored by a login and checks the choice it saves.
 * The test finds the "Public" row among the NAS share folders, clicks it and taps done. It then
 * reads the saved folder list from SyncFolderInfoController and the intent started for
 * NasFileListHD.
 */
package com.zendavel.qsyncpro.serverlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.nasfilelist.NasFileListHD;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Job: choosing the NAS folders to sync (ChooseSyncFolderActivity, started for the stored NAS). */
@RunWith(RobolectricTestRunner.class)
public class ChooseSyncFolderTest {
    private AppJourney journey;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        AppJourney.runTransferService();
    }

    @After
    public void tearDown() {
        journey.stop();
    }

    @Test
    public void theCheckedShareFolderIsSavedAndTheNasFileListOpens() {
        QCL_Server server = new QBW_ServerController(journey.loginToMainScreen("admin", "admin123")).getServerList().get(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseSyncFolderActivity.class).putExtra("server", server);
        ChooseSyncFolderActivity choose = AppJourney.launch(intent);
        ListView folders = choose.findViewById(R.id.MediaCenterListView);
        AppJourney.waitFor("the NAS's share folders", () -> folders.getAdapter() != null && folders.getAdapter().getCount() > 0);

        // Linear search for the "Public" row. The loop stops at the first match, and row stays -1
        // if no row matches.
        int row = -1;
        for (int i = 0; i < folders.getAdapter().getCount() && row < 0; i++) {
            if ("Public".equals(((FileItem) folders.getAdapter().getItem(i)).getName())) {
                row = i;
            }
        }
        folders.performItemClick(folders.getAdapter().getView(row, null, folders), row, row);
        // Clears the record of started activities, so the NasFileListHD intent read below comes
        // from the done action.
        AppJourney.clearStarted();
        AppJourney.tapMenuItem(choose, R.id.action_done);

        List<FileItem> saved = new SyncFolderInfoController(choose).getInfoList(server.getUniqueID());
        // Exactly one folder is saved for this server: the checked one.
        assertEquals(1, saved.size());
        assertEquals("Public", saved.get(0).getName());
        Intent list = AppJourney.started(NasFileListHD.class);
        assertEquals(server.getUniqueID(), ((QCL_Server) list.getParcelableExtra("server")).getUniqueID());
        assertTrue(choose.isFinishing());
        // Launching the intent checks that NasFileListHD starts with the extras it was given.
        AppJourney.launch(list);
    }
}
