/*
 * Drives the transfer status center end to end on Robolectric against a NAS started by AppJourney.
 * Each test queues uploads or a download through the app's own managers, then opens the center the
 * way the summary screen does. It then finds list rows by file name and checks both their status
 * text and the status values stored for the server. Network loss is simulated by clearing the
 * shadow connectivity manager's active network and broadcasting the change, which the tests rely
 * on to keep uploads waiting. Menu actions pass through a confirmation dialog, and tearDown waits
 * for both queues to rest before stopping the transfer service and then the NAS.
 */
package com.zendavel.qsyncpro.transferstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.datastruct.FileItem;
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
import java.util.Arrays;
import java.util.List;

/** Job: the transfer status center, reached from the background-task summary, lists a queue and acts on it. */
@RunWith(RobolectricTestRunner.class)
public class TransferStatusCenterActivityTest {
    private AppJourney journey;
    /**
     * Server of the logged-in home screen; every queue call and statuses() lookup below is keyed
     * by it, so setUp must set it before any test helper runs.
     */
    private QCL_Server server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        app = RuntimeEnvironment.getApplication();
        // Only the server of the returned home screen is kept; the tests open their own screens.
        server = journey.loginWithTransferService("admin", "admin123").getServer();
    }

    @After
    public void tearDown() {
        // The list's last refreshes run while the app's transfer manager is still there.
        AppJourney.waitFor("the queues to rest", () -> !TransferManager.getInstance().isTaskExecuting(TypeCode.TYPE_UPLOAD)
                && !TransferManager.getInstance().isTaskExecuting(TypeCode.TYPE_DOWNLOAD));
        AppJourney.idle();
        // The service is stopped only after both queues are idle, and before the NAS, so no
        // transfer is still running when the NAS goes away.
        AppJourney.stopTransferService();
        journey.stop();
    }

    @Test
    public void theUploadListShowsADoneUploadAndRemovesCompletedTasks() throws Exception {
        upload("report.txt", "/Public/");
        // Waits on the stored status rather than the screen, so the center opens on a finished
        // task; 2 is also the value the start-all step waits for once files exist on the NAS.
        AppJourney.waitFor("the upload", () -> statuses(TypeCode.TYPE_UPLOAD).contains(2));

        TransferStatusCenterActivity center = openCenter(R.id.transfer_summary_upload);
        AppJourney.waitFor("the list", () -> row(center, "report.txt") != null);
        assertEquals(app.getString(R.string.uploaded), status(row(center, "report.txt")));
        // The time column of a finished row must equal the completion time formatted by the same
        // helper, character for character.
        assertEquals(QCL_HelperUtil.transferTimeFormat(row(center, "report.txt").getData().getCompleteTime()), ((TextView) row(center, "report.txt").findViewById(R.id.qbu_transfer_start_time)).getText().toString());

        // Remove completed asks for confirmation first; nothing is removed until confirm() presses
        // the dialog's positive button.
        Shadows.shadowOf(center).clickMenuItem(R.id.action_remove_completed);
        confirm();
        // The removal must show in both places: the stored upload list of the server is empty and
        // no row named report.txt is laid out.
        AppJourney.waitFor("the removal", () -> statuses(TypeCode.TYPE_UPLOAD).isEmpty() && row(center, "report.txt") == null);
    }

    @Test
    public void aWaitingUploadIsStoppedAndResumedFromItsRow() throws Exception {
        // With no active network the upload is queued but does not run, so its row stays waiting
        // and offers the pause button.
        setNetwork(null);
        upload("later.txt", "/Public/");
        TransferStatusCenterActivity center = openCenter(R.id.transfer_summary_upload);
        AppJourney.waitFor("the waiting row", () -> row(center, "later.txt") != null);

        // tap() first asserts the button is visible, so this also checks that a waiting row shows
        // pause.
        tap(row(center, "later.txt"), R.id.qbu_transfer_right_pause_button);
        AppJourney.waitFor("the stop", () -> app.getString(R.string.str_stopped).equals(status(row(center, "later.txt"))));
        // Only one upload is queued, so index 0 is it; 5 is the stored value that goes with the
        // stopped label checked just above.
        assertEquals(Integer.valueOf(5), statuses(TypeCode.TYPE_UPLOAD).get(0));

        // Connectivity is restored before resuming so the upload can reach the NAS; the file then
        // has to appear under the NAS root's Public folder.
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        tap(row(center, "later.txt"), R.id.qbu_transfer_right_resume_button);
        AppJourney.waitFor("the resumed upload", () -> app.getString(R.string.uploaded).equals(status(row(center, "later.txt"))));
        assertTrue(Files.exists(journey.nasRoot.resolve("Public/later.txt")));
    }

    @Test
    public void waitingUploadsAreStoppedStartedAndRemovedFromTheMenu() throws Exception {
        AppJourney.grantAllFilesAccess();
        setNetwork(null);
        upload("one.txt", "/Public/");
        upload("two.txt", "/Public/");
        TransferStatusCenterActivity center = openCenter(R.id.transfer_summary_upload);
        AppJourney.waitFor("the waiting rows", () -> row(center, "one.txt") != null && row(center, "two.txt") != null);

        Shadows.shadowOf(center).clickMenuItem(R.id.action_stop_all);
        confirm();
        // Both stored entries must carry 5, the same value a single stop gives; the list
        // comparison is order-sensitive, but the two values are equal.
        AppJourney.waitFor("the stop", () -> statuses(TypeCode.TYPE_UPLOAD).equals(Arrays.asList(5, 5)));

        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        Shadows.shadowOf(center).clickMenuItem(R.id.action_start_all_incomplete);
        confirm();
        // Start all incomplete resumes both uploads; only two.txt is checked on disk, while
        // one.txt is covered by its stored status.
        AppJourney.waitFor("the uploads", () -> statuses(TypeCode.TYPE_UPLOAD).equals(Arrays.asList(2, 2)));
        assertTrue(Files.exists(journey.nasRoot.resolve("Public/two.txt")));

        Shadows.shadowOf(center).clickMenuItem(R.id.action_remove_all);
        confirm();
        // Remove all clears tasks that are already finished too, since both uploads are complete
        // by this point.
        AppJourney.waitFor("the removal", () -> statuses(TypeCode.TYPE_UPLOAD).isEmpty() && row(center, "one.txt") == null);
    }

    @Test
    public void aDownloadedFileOpensFromItsRowAndTheRowIsRemoved() throws Exception {
        // The download item is built by hand: name, extension, NAS folder and the local
        // destination folder that CommonResource derives from this server's unique ID.
        FileItem item = new FileItem();
        item.setName("hello.txt");
        item.setExtension("txt");
        item.setTargetPathAndDisplayPath("/Public/", "/Public/");
        item.setDownloadDestPath(CommonResource.getDownloadDestFolderPath(app, "/Public/", server.getUniqueID(), false));
        // Queued directly on the transfer manager, with no screen involved, as a non-sync download
        // of /Public/hello.txt.
        TransferManager.getInstance().addTransferItem(TypeCode.TYPE_DOWNLOAD, new TransferTaskParam("doDownloadFile",
                TransferStatusDefineValue.ActionTodo.DOWNLOAD, server, item, item.getTargetPath(), TransferTaskParam.SyncType.NOT_SYNC));
        AppJourney.waitFor("the download", () -> statuses(TypeCode.TYPE_DOWNLOAD).contains(2));

        TransferStatusCenterActivity center = openCenter(R.id.transfer_summary_download);
        AppJourney.waitFor("the list", () -> app.getString(R.string.downloaded).equals(status(row(center, "hello.txt"))));
        // Clicking a finished download row starts a VIEW intent whose data URI ends in the file
        // name; the shadow records the intent instead of launching a viewer.
        row(center, "hello.txt").performClick();
        Intent open = Shadows.shadowOf(center).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getData().toString().endsWith("hello.txt"));

        // The row's delete button must remove the task from the stored download list and from the
        // laid-out rows.
        tap(row(center, "hello.txt"), R.id.qbu_transfer_right_delete_button);
        AppJourney.waitFor("the removal", () -> statuses(TypeCode.TYPE_DOWNLOAD).isEmpty() && row(center, "hello.txt") == null);
    }

    private void upload(String name, String nasFolder) throws Exception {
        // Each file is written to external storage with its own name as its content, so every body
        // is small and non-empty.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), name.getBytes());
        // The item is built as the sync utilities build it for a local path and NAS folder, and
        // its time is taken from the file's modified time.
        FileItem item = SyncUtils.genBasicFileItem(app, null, false, nasFolder, file.getAbsolutePath(), nasFolder);
        item.setTime(String.valueOf(file.lastModified()));
        // Queued through SyncFileManager as an UPLOAD into the plain upload queue that
        // statuses(TYPE_UPLOAD) reads.
        SyncFileManager.getInstance(app).uploadFileToRemoteFolderSyncDirectory("UploadFilesActivity", TransferManager.getInstance(),
                server, file.getAbsolutePath(), item, TypeCode.TYPE_UPLOAD, TransferStatusDefineValue.ActionTodo.UPLOAD);
    }

    /** The summary screen as the file list opens it, then the row of one queue. */
    private TransferStatusCenterActivity openCenter(int summaryRow) {
        TransferStatusSummaryActivity summary = AppJourney.launch(new Intent(app, TransferStatusSummaryActivity.class));
        AppJourney.tap(summary, summaryRow);
        // The center is launched from the intent that the summary row tap started, so it opens
        // with whatever that intent carries, as when a user taps the row.
        return AppJourney.launch(AppJourney.started(TransferStatusCenterActivity.class));
    }

    /**
     * Presses the positive button of the latest dialog, then idles so the confirmed action runs
     * before the caller checks anything.
     */
    private static void confirm() {
        ((AlertDialog) AppJourney.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppJourney.idle();
    }

    private static void tap(View row, int buttonId) {
        View button = row.findViewById(buttonId);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        AppJourney.idle();
    }

    /** The row of the list that shows the file, as laid out now. */
    static TransferListItem row(TransferStatusCenterActivity center, String name) {
        ListView list = center.findViewById(R.id.listView_commonlist);
        // The list is measured and laid out at a fixed 1080 by 1920 on every call, so adapter
        // changes since the last call become child rows; a ListView only makes children for rows
        // that fit, so a row below that height would not be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Rows not yet bound to data are skipped; matching is by exact file name, the first
            // match wins, and null means no such row is laid out.
            if (child instanceof TransferListItem && ((TransferListItem) child).getData() != null
                    && name.equals(((TransferListItem) child).getData().getName())) {
                return (TransferListItem) child;
            }
        }
        return null;
    }

    static String status(TransferListItem row) {
        // Accepts null so that waitFor conditions can call status(row(...)) before the row exists;
        // equals on a constant string then simply gives false.
        return row == null ? null : ((TextView) row.findViewById(R.id.qbu_transfer_status)).getText().toString();
    }

    private void setNetwork(NetworkInfo info) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null info clears the active network; the broadcast tells registered receivers of the
        // change, and idle lets them run.
        Shadows.shadowOf(manager).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppJourney.idle();
    }

    private List<Integer> statuses(TypeCode type) {
        List<Integer> statuses = new ArrayList<>();
        // Reads the stored list for this server and queue type with a null third argument; the
        // result keeps the stored order, which the list-equality waits depend on.
        for (FileItem row : TransferManager.getInstance().getDBTransferStatusList(server, type, null)) {
            statuses.add(row.getTransferStatus());
        }
        return statuses;
    }
}
