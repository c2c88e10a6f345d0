/*
 * Drives the app end to end against a NAS that serves the folder tree under journey.nasRoot, so
 * files that setUp writes there become the NAS's Public share. The first test marks a.txt for
 * offline use from its details panel. It waits until the offline database lists the file and the
 * local copy holds all 11 bytes, then cancels the mark through action mode and a confirmation
 * dialog. The second test builds a BROWSE_FOLDER intent from the logged-in server's fields and
 * expects the screen that answers it to list a file found only in the requested subfolder.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.Interface.IServer;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/** Jobs: offline marks, and a NAS folder opened from another app. */
@RunWith(RobolectricTestRunner.class)
public class NasOfflineAndBrowseIntentTest {
    private AppJourney journey;
    /**
     * The NAS's Public folder; setUp fills it and the tests read paths relative to it.
     */
    private Path pub;

    @Before
    public void setUp() throws Exception {
        // startNas must run first, because nasRoot, used on the next line, belongs to the journey
        // it returns.
        journey = AppJourney.startNas();
        pub = journey.nasRoot.resolve("Public");
        Files.createDirectories(pub.resolve("docs"));
        Files.write(pub.resolve("docs/inside.txt"), "i".getBytes());
        // "download me" is 11 bytes, the length the first test waits for on the local copy.
        Files.write(pub.resolve("a.txt"), "download me".getBytes());
    }

    @After
    public void tearDown() {
        // The first test logs in with the transfer service running, so it is stopped here as well
        // as the journey.
        AppJourney.stopTransferService();
        journey.stop();
    }

    @Test
    public void aFileIsKeptOfflineFromItsDetailsThenNoLonger() throws Exception {
        // Uses the login that also runs the transfer service, because the offline mark downloads
        // the file and the test waits for that copy.
        NasList list = NasList.open(journey.loginWithTransferService("admin", "admin123"), "Public");
        // The home activity implements IServer. Its server's unique ID, NAS UID and NAS user ID
        // key each offline database lookup below.
        QCL_Server server = ((IServer) list.home).getServer();
        OfflineFileInfoDatabaseManager offline = OfflineFileInfoDatabaseManager.getInstance();
        list.details("a.txt");
        list.detailButton(R.id.file_offlineBrowsingButton);
        // Each check first runs the services the button started, so the download can move forward
        // between lookups. The folder is passed as "/Public/", with both slashes.
        AppJourney.waitFor("the offline copy", () -> {
            AppJourney.runStartedServices();
            return offline.queryFileExist(server.getUniqueID(), server.getNASUid(), server.getNasUserId(), "/Public/", "a.txt");
        });
        // The copy's folder is the download destination that CommonResource gives for /Public/ on
        // this server.
        File copy = new File(CommonResource.getDownloadDestFolderPath(list.home, "/Public/", server.getUniqueID(), true), "a.txt");
        // Waiting on the exact length rather than existence makes sure the whole file has arrived,
        // not just a partly written one.
        AppJourney.waitFor("the offline file", () -> copy.length() == 11);

        // The long press opens action mode, which carries the cancel-offline item tapped next.
        list.longPress("a.txt");
        AppJourney.tapActionModeItem(list.fragment(), R.id.action_cancel_offline);
        // The dialog is checked to be showing before its positive button is tapped.
        AppJourney.waitFor("the question", () -> AppJourney.latestDialog() != null && AppJourney.latestDialog().isShowing());
        AppJourney.tapDialogButton(AppJourney.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Passes once the same lookup used above returns false.
        AppJourney.waitFor("the offline copy dropped", () -> !offline.queryFileExist(server.getUniqueID(), server.getNASUid(),
                server.getNasUserId(), "/Public/", "a.txt"));
    }

    @Test
    public void anotherAppOpensANasFolderByItsServerExtras() {
        FolderSyncActivity home = journey.loginToMainScreen("admin", "admin123");
        QCL_Server server = ((IServer) home).getServer();
        Intent browse = new Intent("com.zendavel.common.intent.action.BROWSE_FOLDER")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("server_id", server.getUniqueID())
                .putExtra("server_name", server.getName())
                .putExtra("server_host", "127.0.0.1")
                .putExtra("server_port", String.valueOf(journey.nas.getPort()))
                .putExtra("username", "admin")
                .putExtra("password", "admin123")
                .putExtra("use_ssl", "0")
                .putExtra("nas_folder_path", "/Public/docs");
        // Resolving through the package manager checks that this app's manifest registers a screen
        // for the action; the assert fails with a message if none does.
        android.content.pm.ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(browse, 0);
        org.junit.Assert.assertNotNull("no screen answers BROWSE_FOLDER", target);
        // The resolved package and class are set explicitly before launch, and the result is
        // expected to be a NasFileListHD.
        NasFileListHD screen = AppJourney.launch(browse.setClassName(target.activityInfo.packageName, target.activityInfo.name));

        // inside.txt exists only in /Public/docs, so its row shows that the folder path extra was
        // followed rather than the share root.
        AppJourney.waitFor("the folder listed", () -> AppJourney.fileListRow(screen, "inside.txt") != null);
    }
}
