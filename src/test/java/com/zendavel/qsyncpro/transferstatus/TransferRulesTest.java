/*
 * Drives uploads that each hit one rule and checks the outcome three ways: the row text in the
 * upload center, the status in the transfer database, and the file on the NAS. setUp only starts
 * the NAS, so each test logs in itself, choosing the account and with it what the NAS allows.
 * upload writes a local file whose content is its own name and queues it. openUploadCenter goes
 * through the summary screen to the upload list, whose rows are read with
 * TransferStatusCenterActivityTest's helpers. statuses reads the upload rows of the logged-in
 * server from the database.
 */
package com.zendavel.qsyncpro.transferstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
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
import java.util.List;

import standin.nas.NasState;

/**
 * Rules of the transfer queues, seen in the upload list: Wi-Fi only, the NAS's "permission
 * denied", a file that is already there under the "skip" rule, and a failed upload retried.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferRulesTest {
    private AppJourney journey;
    private QCL_Server server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        AppJourney.stopTransferService();
        journey.stop();
    }

    @Test
    public void wifiOnlyHoldsUploadsOnMobileDataUntilWifiComes() throws Exception {
        server = journey.loginWithTransferService("admin", "admin123").getServer();
        // The flag is committed before the network turns to mobile data and before the upload is
        // queued, so the rule is in force when the job is examined.
        preferences().edit().putBoolean("wifi_only", true).commit();
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        upload("photo.jpg", "/Public/");
        TransferStatusCenterActivity center = openUploadCenter();
        AppJourney.waitFor("the held row", () -> app.getString(R.string.only_syncs_when_connected_to_wifi)
                .equals(TransferStatusCenterActivityTest.status(TransferStatusCenterActivityTest.row(center, "photo.jpg"))));
        // Index 0 is the only upload queued in this test; while the Wi-Fi-only text shows, its
        // stored status is 7.
        assertEquals(Integer.valueOf(7), statuses().get(0));

        // Switching to Wi-Fi broadcasts the change, after which the held upload must reach status
        // 2 and land on the NAS.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        AppJourney.waitFor("the upload on Wi-Fi", () -> statuses().contains(2));
        assertTrue(Files.exists(journey.nasRoot.resolve("Public/photo.jpg")));
    }

    @Test
    public void anUploadTheNasRefusesStaysPermissionDenied() throws Exception {
        // Logged in as alice, the upload targets admin's home folder, which the NAS refuses.
        server = journey.loginWithTransferService("alice", "alice-pw").getServer();
        upload("secret.txt", "/homes/admin/");
        TransferStatusCenterActivity center = openUploadCenter();
        AppJourney.waitFor("the refused row", () -> app.getString(R.string.qcl_folder_permission_denied)
                .equals(TransferStatusCenterActivityTest.status(TransferStatusCenterActivityTest.row(center, "secret.txt"))));
        // The refused row's stored status is 8, and the file is absent from the NAS.
        assertEquals(Integer.valueOf(8), statuses().get(0));
        assertTrue(!Files.exists(journey.nasRoot.resolve("homes/admin/secret.txt")));
    }

    @Test
    public void aFileAlreadyOnTheNasIsSkippedThenOverwrittenFromTheMenu() throws Exception {
        server = journey.loginWithTransferService("admin", "admin123").getServer();
        // Upload rule 1 is set before queueing. hello.txt already exists in /Public/ on the NAS,
        // so the row ends skipped with status 6.
        preferences().edit().putInt(TransferStatusDefineValue.TRANSFER_PREFERENCES_UPLOAD_RULE, 1).commit();
        upload("hello.txt", "/Public/");
        TransferStatusCenterActivity center = openUploadCenter();
        AppJourney.waitFor("the skipped row", () -> app.getString(R.string.str_skipped)
                .equals(TransferStatusCenterActivityTest.status(TransferStatusCenterActivityTest.row(center, "hello.txt"))));
        assertEquals(Integer.valueOf(6), statuses().get(0));

        // The overwrite-all-skipped menu item asks for confirmation. After confirming, the same
        // file goes up and the NAS copy holds its content, the name "hello.txt".
        Shadows.shadowOf(center).clickMenuItem(R.id.action_overwrite_all_skipped);
        confirm();
        AppJourney.waitFor("the overwrite", () -> statuses().contains(2));
        assertEquals("hello.txt", new String(Files.readAllBytes(journey.nasRoot.resolve("Public/hello.txt"))));
    }

    @Test
    public void aFailedUploadIsRetriedFromItsRow() throws Exception {
        server = journey.loginWithTransferService("admin", "admin123").getServer();
        // Disabling the sync package on the NAS makes the upload fail, which shows the retry
        // button on its row.
        journey.nas.getState().getPackage(NasState.SYNC_PACKAGE).enabled = false;
        upload("again.txt", "/Public/");
        TransferStatusCenterActivity center = openUploadCenter();
        AppJourney.waitFor("the failed row", () -> {
            TransferListItem row = TransferStatusCenterActivityTest.row(center, "again.txt");
            return row != null && row.findViewById(R.id.qbu_transfer_right_retry_button).getVisibility() == android.view.View.VISIBLE;
        });

        // The package is re-enabled before the retry, so the second attempt can reach status 2.
        journey.nas.getState().getPackage(NasState.SYNC_PACKAGE).enabled = true;
        TransferStatusCenterActivityTest.row(center, "again.txt").findViewById(R.id.qbu_transfer_right_retry_button).performClick();
        AppJourney.waitFor("the retried upload", () -> statuses().contains(2));
        assertTrue(Files.exists(journey.nasRoot.resolve("Public/again.txt")));
    }

    private android.content.SharedPreferences preferences() {
        // The app's "qsync_preferences" file, where the tests put the wifi_only flag and the
        // upload rule.
        return app.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
    }

    private void upload(String name, String nasFolder) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), name.getBytes());
        FileItem item = SyncUtils.genBasicFileItem(app, null, false, nasFolder, file.getAbsolutePath(), nasFolder);
        // The item's time is the file's last-modified time, as a string.
        item.setTime(String.valueOf(file.lastModified()));
        SyncFileManager.getInstance(app).uploadFileToRemoteFolderSyncDirectory("UploadFilesActivity", TransferManager.getInstance(),
                server, file.getAbsolutePath(), item, TypeCode.TYPE_UPLOAD, TransferStatusDefineValue.ActionTodo.UPLOAD);
    }

    private TransferStatusCenterActivity openUploadCenter() {
        TransferStatusSummaryActivity summary = AppJourney.launch(new Intent(app, TransferStatusSummaryActivity.class));
        // The summary's upload entry starts the center activity. started yields its intent and
        // launch creates the activity.
        AppJourney.tap(summary, R.id.transfer_summary_upload);
        return AppJourney.launch(AppJourney.started(TransferStatusCenterActivity.class));
    }

    private static void confirm() {
        ((AlertDialog) AppJourney.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppJourney.idle();
    }

    private void setNetwork(int type) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets a connected network of the given type and broadcasts CONNECTIVITY_ACTION, so the
        // queue's Wi-Fi-only check sees it.
        Shadows.shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppJourney.idle();
    }

    private List<Integer> statuses() {
        List<Integer> statuses = new ArrayList<>();
        // One status per upload row of the logged-in server. The server field must be set by the
        // test's login before this is called.
        for (FileItem row : TransferManager.getInstance().getDBTransferStatusList(server, TypeCode.TYPE_UPLOAD, null)) {
            statuses.add(row.getTransferStatus());
        }
        return statuses;
    }
}
