/*
 * Checks the transfer notifications through Robolectric's shadow notification and service state.
 * setUp starts the NAS and logs in with the transfer service, keeping the server that uploads go
 * to. The first test holds an upload offline to inspect the running notification and follows its
 * tap into the main screen. It then restores Wi-Fi and waits for the completed text.
 * transferNotification and textOf find the notification by id and inflate its remote views to read
 * them. The second test starts the service the way folder sync does, then follows the foreground
 * notification's close action through the dialog to the service stopping.
 */
package com.zendavel.qsyncpro.transferstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import androidx.fragment.app.Fragment;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.NotificationMgr;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.nasfilelist.CloseAppDialogActivity;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncActivity;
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

/**
 * Job: the notifications of the transfers: one while items run, whose tap opens the background
 * tasks, one when they are done, and the service's own with its close action.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferNotificationTest {
    private AppJourney journey;
    private QCL_Server server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        app = RuntimeEnvironment.getApplication();
        server = journey.loginWithTransferService("admin", "admin123").getServer();
    }

    @After
    public void tearDown() {
        AppJourney.stopTransferService();
        journey.stop();
    }

    @Test
    public void runningUploadsShowANotificationThatOpensTheBackgroundTasksThenACompletedOne() throws Exception {
        // With no network the upload stays queued, so the running notification can be inspected
        // before it completes.
        setNetwork(null);
        File file = new File(Environment.getExternalStorageDirectory(), "report.txt");
        Files.write(file.toPath(), "quarterly".getBytes());
        // The item targets /Public/ for the file just written, and the call queues it as a plain
        // upload.
        FileItem item = SyncUtils.genBasicFileItem(app, null, false, "/Public/", file.getAbsolutePath(), "/Public/");
        SyncFileManager.getInstance(app).uploadFileToRemoteFolderSyncDirectory("UploadFilesActivity", TransferManager.getInstance(),
                server, file.getAbsolutePath(), item, TypeCode.TYPE_UPLOAD, TransferStatusDefineValue.ActionTodo.UPLOAD);

        AppJourney.waitFor("the transfer notification", () -> transferNotification() != null);
        // The notification's content intent is a PendingIntent; its saved intent is what a tap
        // would start.
        Intent tap = Shadows.shadowOf(transferNotification().contentIntent).getSavedIntent();
        AppJourney.launch(tap);
        // The tap's intent starts FolderSyncActivity. Creating it shows which fragment it opens:
        // the transfer status pager.
        FolderSyncActivity home = AppJourney.launch(AppJourney.started(FolderSyncActivity.class));
        assertTrue(visibleFragment(home) instanceof TransferStatusViewPager);

        // The expected text is built with the app's own message function, so the test checks how
        // title and message are assembled, not their wording.
        assertEquals(app.getString(R.string.str_transfer_status) + " "
                + NotificationMgr.getTransferStatusMessageString(app, 0, 0, 0, 0, 1, 0), textOf(transferNotification()));
        // Wi-Fi releases the upload. The notification under the same id must then carry the
        // completed text.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        String completed = app.getString(R.string.str_completed_tasks) + " " + NotificationMgr.getTransferStatusMessageString(app, 0, 0, 1);
        AppJourney.waitFor("the completed notification", () -> completed.equals(textOf(transferNotification())));
    }

    @Test
    public void theForegroundServiceNotificationClosesTheApp() {
        // as folder sync starts the service when it isn't bound yet: with a connection of its own
        TransferManager.getInstance().changeService(app, true, new android.content.ServiceConnection() {
            @Override
            public void onServiceConnected(android.content.ComponentName name, android.os.IBinder binder) {
            }

            @Override
            public void onServiceDisconnected(android.content.ComponentName name) {
            }
        });
        // Running started services creates TransferService, which posts the foreground
        // notification read next.
        AppJourney.runStartedServices();
        TransferService service = TransferManager.getInstance().getTransferService();
        Notification foreground = Shadows.shadowOf(service).getLastForegroundNotification();
        assertNotNull(foreground);
        // The close action is taken as the foreground notification's first action.
        Notification.Action close = foreground.actions[0];
        assertEquals(app.getString(R.string.close_app_completely_notification), close.title.toString());

        // The action's PendingIntent opens CloseAppDialogActivity. Confirming its dialog must stop
        // TransferService.
        CloseAppDialogActivity dialog = AppJourney.launch(Shadows.shadowOf(close.actionIntent).getSavedIntent());
        ((AlertDialog) AppJourney.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppJourney.idle();
        Intent stopped = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(TransferService.class.getName(), stopped.getComponent().getClassName());
        // After the stop, running services again lets the service leave the foreground.
        // TransferManager's instance is then gone and no connection stays bound.
        AppJourney.runStartedServices();
        assertTrue(Shadows.shadowOf(service).isForegroundStopped());
        assertNull(TransferManager.getInstance());
        // stopped and bound by nothing: Android destroys the service
        assertTrue(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        assertTrue(dialog.isFinishing());
    }

    private Notification transferNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both the running and the completed texts are read from the notification posted under
        // this id.
        return Shadows.shadowOf(manager).getNotification(555555);
    }

    private static String textOf(Notification notification) {
        // Inflates the RemoteViews and joins title and message with one space, the same way the
        // expected strings are joined.
        android.view.View view = notification.contentView.apply(RuntimeEnvironment.getApplication(), null);
        return ((android.widget.TextView) view.findViewById(R.id.textView_Title)).getText() + " "
                + ((android.widget.TextView) view.findViewById(R.id.textView_Message)).getText();
    }

    private static Fragment visibleFragment(FolderSyncActivity home) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            // Returns the first visible fragment whose class name lacks "SlideMenu", or null if
            // none is visible.
            if (fragment.isVisible() && !(fragment.getClass().getName().contains("SlideMenu"))) {
                return fragment;
            }
        }
        return null;
    }

    private void setNetwork(Integer type) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null type removes the active network; otherwise a connected network of that type is
        // set. It then broadcasts and idles so receivers see the change before returning.
        Shadows.shadowOf(manager).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppJourney.idle();
    }
}
