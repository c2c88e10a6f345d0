/*
 * Follows a file shared by another app from the share intent to the upload folder choice on the
 * NAS. The test logs in once so a server is stored, then sends ACTION_SEND with a temp file to
 * ServerLoginActivity, picks the upload-now item and taps the single server in
 * ChoosePhotoAutoUploadServer. It checks the extras of the intent started for
 * UploadFolderSelectorActivity and that the chooser finishes, then launches the selector and waits
 * for its folder list.
 */
package com.zendavel.qsyncpro.serverlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.InitialSetup.DialogList;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.uploadfile.UploadFolderSelectorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Job: a file shared from another app is uploaded to a NAS chosen in ChoosePhotoAutoUploadServer. */
@RunWith(RobolectricTestRunner.class)
public class ChoosePhotoAutoUploadServerTest {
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
    public void choosingTheNasForASharedFileLogsInAndOpensTheUploadFolderChoice() throws Exception {
        // The login stores the NAS, and the upload intent must later carry this server's unique
        // ID.
        String serverId = new com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController(
                journey.loginToMainScreen("admin", "admin123")).getServerList().get(0).getUniqueID();
        File shared = Files.createTempFile("note", ".txt").toFile();

        // Another app shares a file: Android starts the app's share target with it.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .setClass(RuntimeEnvironment.getApplication(), ServerLoginActivity.class)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        ServerLoginActivity share = AppJourney.launch(send);
        // The share target must stay open rather than finish at once, so that its dialog list can
        // be tapped.
        assertFalse(share.isFinishing());
        DialogList.tapItem(share.getString(R.string.upload_to_the_nas_now));

        ChoosePhotoAutoUploadServer choose = AppJourney.launch(AppJourney.started(ChoosePhotoAutoUploadServer.class));
        ListView servers = choose.findViewById(R.id.realServerListView);
        // Exactly one server row, the one stored by the login, is expected before row 0 is
        // clicked.
        AppJourney.waitFor("server list", () -> servers.getAdapter() != null && servers.getAdapter().getCount() == 1);
        servers.performItemClick(servers.getAdapter().getView(0, null, servers), 0, 0);

        Intent upload = AppJourney.waitForStarted(UploadFolderSelectorActivity.class);
        assertEquals(serverId, ((QCL_Server) upload.getParcelableExtra("server")).getUniqueID());
        assertTrue(upload.getBooleanExtra("openin", false));
        // The function extra is compared with 7 and read with a default of 0, so a missing extra
        // fails the check too.
        assertEquals(7, upload.getIntExtra("function", 0));
        assertTrue(choose.isFinishing());
        UploadFolderSelectorActivity selector = AppJourney.launch(upload);
        ListView folders = selector.findViewById(R.id.upload_folder_list);
        // Only a non-empty folder list is required, which shows the selector reached the NAS with
        // the server it was passed.
        AppJourney.waitFor("the NAS's share folders", () -> folders.getAdapter().getCount() > 0);
    }
}
