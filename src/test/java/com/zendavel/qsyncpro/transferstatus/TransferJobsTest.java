/*
 * Runs transfers through the app against the NAS. Each test queues work from one of three places:
 * the upload screen, SyncFileManager's folder sync requests, or TransferManager directly. It then
 * polls the transfer database through statuses until rows reach status 2, and compares file bytes
 * on both sides. setUp starts the NAS, binds the transfer service, logs in and runs started
 * services in that order. The server read from the main screen keys every queue call and database
 * query. tearDown stops the transfer service before stopping the journey.
 */
package com.zendavel.qsyncpro.transferstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.ListView;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.component.FolderInfo;
import com.zendavel.qsyncpro.database.QsyncTransferDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncActivity;
import com.zendavel.qsyncpro.nasfilelist.UploadFilesActivity;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue.TypeCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/** Jobs: uploads and downloads queued through TransferManager run in TransferService against the NAS. */
@RunWith(RobolectricTestRunner.class)
public class TransferJobsTest {
    private AppJourney journey;
    /**
     * The logged-in server. Its unique id keys the sync requests and the download folder, and it
     * selects the database rows read by statuses.
     */
    private QCL_Server server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        app = RuntimeEnvironment.getApplication();
        AppJourney.bindTransferService();
        // Login comes after the bind. runStartedServices then lets any service the login started
        // run before a test queues work.
        FolderSyncActivity home = journey.loginToMainScreen("admin", "admin123");
        AppJourney.runStartedServices();
        server = home.getServer();
    }

    @After
    public void tearDown() {
        AppJourney.stopTransferService();
        journey.stop();
    }

    @Test
    public void uploadFromTheDeviceLandsInTheNasFolderAndItsRowEndsDone() throws Exception {
        LinkedList<FolderInfo> folder = new LinkedList<>();
        folder.add(new FolderInfo("/Public/"));
        // The upload screen reads its target NAS folder from CommonResource's current path, so
        // /Public/ is set before it opens.
        CommonResource.setCurrentFolderPath(folder);
        // The file to upload is written to the device's external storage, which the upload screen
        // lists.
        Files.write(new File(Environment.getExternalStorageDirectory(), "report.txt").toPath(), "quarterly".getBytes());
        UploadFilesActivity upload = AppJourney.launch(new Intent(app, UploadFilesActivity.class)
                .putExtra("MODE", 1).putExtra("server", server));
        ListView files = upload.findViewById(R.id.upload_files_list);
        // Only rows whose item equals "report.txt" end checked and every other row is unchecked,
        // so nothing else left in storage is sent.
        for (int i = 0; i < files.getCount(); i++) {
            files.setItemChecked(i, "report.txt".equals(files.getAdapter().getItem(i)));
        }
        AppJourney.tap(upload, R.id.upload_files_button);

        // The wait ends once any upload row reaches status 2, the status RecordingListener records
        // as done. The NAS copy must then hold the same bytes.
        AppJourney.waitFor("the upload", () -> statuses(TypeCode.TYPE_UPLOAD).contains(2));
        assertEquals("quarterly", new String(Files.readAllBytes(journey.nasRoot.resolve("Public/report.txt"))));
    }

    @Test
    public void syncUploadsQueuedOfflineGoUpAsOneMultipartBatch() throws Exception {
        // Registers the server with the controller's monitor, then takes the network away so the
        // three requests below are queued while offline.
        new QBW_ServerController(app).newMonitorServer(server);
        setNetwork(null);
        File folder = new File(Environment.getExternalStorageDirectory(), "Paired");
        folder.mkdirs();
        // Each file's content is its own name, so the NAS copy of b.txt must read "b.txt".
        for (String name : new String[]{"a.txt", "b.txt", "c.txt"}) {
            File file = new File(folder, name);
            Files.write(file.toPath(), name.getBytes());
            // Each request targets /Public/Paired/ and carries the file's length as a string.
            SyncFileManager.getInstance(app).requestUploadFolderSyncFile(server.getUniqueID(), false, "/Public/Paired/",
                    file.getPath(), name, 0, TransferTaskParam.SyncType.FOLDER_SYNC, String.valueOf(file.length()), 0, null);
        }
        // A synchronized list, since the listener fills it while the test thread reads it. The
        // assertion copies it before taking subList.
        List<String> events = Collections.synchronizedList(new ArrayList<String>());
        TransferManager.getInstance().setOnTransferStatusListener(new RecordingListener(events), true);

        // Restoring Wi-Fi sends the connectivity broadcast again, which the queue has been held
        // waiting for.
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        // Collections.frequency counts rows at status 2; the wait ends when all three reach it.
        AppJourney.waitFor("the batch", () -> Collections.frequency(statuses(TypeCode.TYPE_SYNC_UPLOAD), 2) == 3);

        assertEquals("b.txt", new String(Files.readAllBytes(journey.nasRoot.resolve("Public/Paired/b.txt"))));
        // The first three events must all be starts, so all three items began before any finished.
        // For example, [start a.txt, start b.txt, start c.txt, done a.txt, ...] gives a count of
        // 3. events.toString() is the failure message.
        assertEquals(events.toString(), 3, new ArrayList<>(events).subList(0, 3).stream().filter(e -> e.startsWith("start")).count());
    }

    @Test
    public void downloadLandsInTheDownloadFolder() throws Exception {
        // A FileItem built by hand for /Public/hello.txt. That file must already exist on the NAS,
        // since the assertion reads it from nasRoot.
        FileItem item = new FileItem();
        item.setName("hello.txt");
        item.setExtension("txt");
        item.setType("file");
        item.setTargetPathAndDisplayPath("/Public/", "/Public/");
        // The local destination comes from the app's own rule for this folder and server, so the
        // assertion looks where the app writes.
        String dest = CommonResource.getDownloadDestFolderPath(app, "/Public/", server.getUniqueID(), false);
        item.setDownloadDestPath(dest);
        // Queued straight on TransferManager with the DOWNLOAD action and NOT_SYNC, bypassing any
        // screen.
        TransferManager.getInstance().addTransferItem(TypeCode.TYPE_DOWNLOAD, new TransferTaskParam("doDownloadFile",
                TransferStatusDefineValue.ActionTodo.DOWNLOAD, server, item, item.getTargetPath(), TransferTaskParam.SyncType.NOT_SYNC));

        AppJourney.waitFor("the download", () -> statuses(TypeCode.TYPE_DOWNLOAD).contains(2));
        assertEquals(new String(Files.readAllBytes(journey.nasRoot.resolve("Public/hello.txt"))),
                new String(Files.readAllBytes(new File(dest, "hello.txt").toPath())));
    }

    private void setNetwork(NetworkInfo info) {
        // Sets the active network on the shadow connectivity manager, where null means no network.
        // It broadcasts CONNECTIVITY_ACTION so receivers react, then idles so the broadcast is
        // handled before returning.
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(manager).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppJourney.idle();
    }

    private List<Integer> statuses(TypeCode type) {
        List<Integer> statuses = new ArrayList<>();
        // One status per database row of this server and type; the waits search the whole list.
        for (FileItem row : TransferManager.getInstance().getDBTransferStatusList(server, type, null)) {
            statuses.add(row.getTransferStatus());
        }
        return statuses;
    }

    /** Records the queue's starts and finishes in order. */
    private static final class RecordingListener implements OnTransferStatusListener {
        private final List<String> events;

        RecordingListener(List<String> events) {
            this.events = events;
        }

        @Override
        public void onTransferStatus(TypeCode typeCode, int completeCount, int totalCount, int incompleteCount, int totalIncompleteCount, float transferRate) {
        }

        @Override
        public boolean onItemProgressChanged(TypeCode typeCode, FileItem fileItem, String serverName, int progress, float speed, long transferredSize, long totalSize) {
            return false;
        }

        @Override
        public void onItemInserted(TypeCode typeCode) {
        }

        @Override
        public void onItemStart(TypeCode typeCode, FileItem fileItem) {
            // Starts are logged with the file name, for example "start a.txt".
            events.add("start " + fileItem.getName());
        }

        @Override
        public void onItemStatusChanged(TypeCode typeCode, FileItem fileItem, int transferStatus) {
            // Only status 2 is recorded, as "done"; every other status change is ignored.
            if (transferStatus == 2) {
                events.add("done " + fileItem.getName());
            }
        }
    }
}
