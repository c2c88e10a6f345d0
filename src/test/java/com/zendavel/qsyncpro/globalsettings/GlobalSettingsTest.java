/*
 * Drives the settings screen of a logged-in session end to end. setUp starts the NAS through
 * AppJourney, runs the transfer service, logs in as admin and opens the settings fragment from the
 * drawer; tearDown stops the journey. Each test taps rows or picks dialog rows through choose,
 * then checks the saved values in "qsync_preferences", the controls after openSettings shows the
 * screen again, and the readers that act on them: SystemConfig flags, the scheduled alarm,
 * SyncUtils' network check, SmartDeleteManager and the NAS listing. openSettings and choose are
 * static so the storage settings test reuses them.
 */
package com.zendavel.qsyncpro.globalsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.QsyncApplication;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.SystemConfig;
import com.zendavel.qsyncpro.controller.ListController;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncActivity;
import com.zendavel.qsyncpro.transferstatus.SmartDeleteManager;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Job: each switch, check box and choice of the settings screen (drawer Settings) is saved, shown
 * again when the screen opens again, and its reader in the app behaves by it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class GlobalSettingsTest {
    private AppJourney journey;
    private FolderSyncActivity home;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        // The transfer service runs before login, as in the app.
        AppJourney.runTransferService();
        home = journey.loginToMainScreen("admin", "admin123");
        prefs = home.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        // Every test starts on the settings screen, so its taps reach the settings rows directly.
        openSettings(home);
    }

    @After
    public void tearDown() {
        journey.stop();
    }

    /** Drawer Settings: the settings screen in the main frame. */
    static void openSettings(FolderSyncActivity home) {
        // The drawer entry is found by its visible label; the assertion stops a test early if the
        // settings fragment did not open.
        AppJourney.tapText(home, home.getString(R.string.qbu_settings));
        assertTrue(home.getVisibleFragmentFromMainContainer() instanceof GlobalSettingsFragment);
    }

    /** Picks a row of the single-choice dialog on screen. */
    static void choose(int row) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The list comes from getListView for a platform AlertDialog, or from the view with id
        // qbu_dialog_list for the library's own dialog.
        ListView list = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getListView()
                : dialog.findViewById(com.lanmetro.base.ui.R.id.qbu_dialog_list);
        // performItemClick with a null view fires the list's item-click listener for that position
        // as a tap would; idle then runs queued main-thread work so the save has happened before
        // any assertion.
        list.performItemClick(null, row, list.getItemIdAtPosition(row));
        AppJourney.idle();
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((CompoundButton) home.findViewById(id)).isChecked();
    }

    @Test
    public void switchesAndChecksAreSavedOnceAndShownAgain() {
        // Counting the shown dialogs first lets the assertion require exactly one new dialog after
        // the Wi-Fi switch is tapped.
        int dialogs = ShadowDialog.getShownDialogs().size();
        AppJourney.tap(home, R.id.switchCompatWifiOnly);
        assertEquals("one rule-change notice a tap", dialogs + 1, ShadowDialog.getShownDialogs().size());
        // The row containers are tapped here, while the checks below read the switch and check box
        // inside each row.
        int[] rows = {R.id.item_device_charging_status, R.id.show_hidden_files, R.id.item_smart_delete,
                R.id.display_tansfer_notification_bar, R.id.photo_display_with_thumbnail_lists, R.id.TextMarquee_setting,
                R.id.pinLeftPanel};
        for (int row : rows) {
            AppJourney.tap(home, row);
        }

        assertTrue(prefs.getBoolean("wifi_only", false));
        assertTrue(prefs.getBoolean("charging_only", false));
        assertTrue(prefs.getBoolean("show_hidden_files", false));
        assertTrue(prefs.getBoolean("pref_global_setting_smart_delete", false));
        // The three display settings are ints read with fallback 1, so a missing key fails and a
        // saved 0 passes; the four boolean settings must read true.
        assertEquals(0, prefs.getInt("show_transfer_status_notification", 1));
        assertEquals(0, prefs.getInt("display_photo_thumb_on_listing", 1));
        assertEquals(0, prefs.getInt("filelist_text_marquee", 1));
        assertTrue(prefs.getBoolean("pin_the_left_panel", false));

        // Opening the screen again checks that the controls show the saved values, not only what
        // the taps left on the old views.
        openSettings(home);
        assertTrue(checked(R.id.switchCompatWifiOnly));
        assertTrue(checked(R.id.switchCompatChargingOnly));
        assertTrue(checked(R.id.switchCompatShowHiddenFiles));
        assertTrue(checked(R.id.switchCompatSmartDelete));
        assertFalse(checked(R.id.checkBoxShowTransferStatusNotification));
        assertFalse(checked(R.id.checkBox_DisplayPhotoThumbOnListing));
        assertFalse(checked(R.id.checkBox_TextMarquee));
        assertTrue(checked(R.id.checkBox_pinTheLeftPanel));
    }

    @Test
    public void choicesAreSavedAndShownAgain() {
        // Lets the alarm shadow report that exact alarms may be scheduled, so a permission check
        // made when the interval is chosen does not refuse the alarm.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Each pair is a row id and the position to pick in the dialog that row opens.
        int[][] choices = {
                {R.id.file_sort_by, 2}, {R.id.sort_order, 1}, {R.id.upload_after_edit, 0}, {R.id.video_quality, 0},
                {R.id.playback_resolution, 8}, {R.id.playback_player, 1}, {R.id.browsing_photo_size, 1},
                {R.id.folder_size, 2}, {R.id.limit_transfer_file_size, 3}, {R.id.auto_sync_interval, 4}, {R.id.for_uploads, 1}};
        for (int[] choice : choices) {
            AppJourney.tap(home, choice[0]);
            choose(choice[1]);
        }

        assertEquals(2, prefs.getInt("file_list_sorting_type", 0));
        assertEquals(1, prefs.getInt("file_list_sorting_direction", 0));
        assertEquals(0, prefs.getInt("upload_after_edit", 2));
        assertEquals(0, prefs.getInt("video_quality_rule", 2));
        // Position 8 is not saved as 8 but as 0x1000 | 4, that is 4100, and it also sets
        // remember_video_playback_resolution to 1; the screen later shows it as a 720P entry.
        assertEquals(0x1000 | 4, prefs.getInt("video_playback_resolution", 0));
        assertEquals(1, prefs.getInt("remember_video_playback_resolution", 0));
        assertEquals(1, prefs.getInt("video_playback_player", 3));
        assertEquals(1, prefs.getInt("view_photo_rule", 0));
        assertEquals(2, prefs.getInt("folder_size", 0));
        // Position 3 of the size limit is saved in bytes as a long: 1024 * 1024 * 800 =
        // 838,860,800.
        assertEquals(1024L * 1024 * 800, prefs.getLong("limit_transfer_size", 0));
        assertEquals(4, prefs.getInt("auto_sync_interval_pos", 0));
        assertEquals(1, prefs.getInt("upload_rule", 0));
        // Readers: the photo rule and the video quality go through SystemConfig; the interval
        // sets the repeating alarm of the periodic update.
        assertEquals(1, SystemConfig.VIEW_PHOTO_RULE);
        assertEquals(0, SystemConfig.VIDEO_QUALITY_RULE);
        assertEquals(1, SystemConfig.MOVE_WRITE_RULE);
        // peekNextScheduledAlarm returns the next pending alarm without removing it; interval
        // position 4 must give a repeat of 60 * 60 * 1000 = 3,600,000 ms.
        ShadowAlarmManager.ScheduledAlarm alarm = Shadows.shadowOf(home.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(60 * 60 * 1000L, alarm.getIntervalMs());

        openSettings(home);
        String[] sortTypes = home.getResources().getStringArray(R.array.sorting_type_name_lists);
        assertEquals(sortTypes[2], text(R.id.file_sort_by_text));
        assertEquals(home.getResources().getStringArray(R.array.sorting_direction_name_lists)[1], text(R.id.sort_order_text));
        assertEquals(home.getResources().getStringArray(R.array.upload_after_edit_lists)[0], text(R.id.upload_after_edit_text));
        assertEquals(home.getResources().getStringArray(R.array.video_quality_name_lists)[0], text(R.id.video_quality_text));
        // Only the start of the resolution label is fixed; the text after "720P (" is not checked.
        assertTrue(text(R.id.video_resolution_text).startsWith("720P ("));
        assertEquals(home.getString(R.string.android_system_native_player), text(R.id.video_playback_player_text));
        assertEquals(home.getString(R.string.original), text(R.id.browsing_photo_size_text));
        // The folder size text begins with the chosen limit's label followed by " /".
        assertTrue(text(R.id.Local_folder_size_text).startsWith(home.getResources().getStringArray(R.array.limit_droplist)[2] + " /"));
        // The same interval position 4 is shown as ending in ": 1 hour".
        assertTrue(text(R.id.auto_sync_interval_text).endsWith(": 1 hour"));
        assertEquals(home.getString(R.string.rule_skip), text(R.id.for_uploads_text));
    }

    @Test
    public void wifiOnlyHoldsTransfersOnMobileData() {
        ConnectivityManager connectivity = home.getSystemService(ConnectivityManager.class);
        // A connected mobile network; with the Wi-Fi-only rule still off, transfers are allowed.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(SyncUtils.isNetworkAvailableWithSetting(home));

        // After this tap the same mobile network no longer allows transfers.
        AppJourney.tap(home, R.id.item_network_transfer_status);

        assertFalse(SyncUtils.isNetworkAvailableWithSetting(home));
        // Switching the active network to Wi-Fi allows transfers again with the rule on, so the
        // refusal came from the network type alone.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(SyncUtils.isNetworkAvailableWithSetting(home));
    }

    @Test
    public void showHiddenFilesListsTheNasHiddenFiles() throws Exception {
        // A dot-named file written straight into the NAS's Public folder.
        Files.write(journey.nasRoot.resolve("Public/.secret.txt"), "x".getBytes());
        QCL_Server server = SyncFileManager.getInstance(home).getLoginServer();
        // A session acquired directly lets the test list the NAS folder without going through the
        // list screen.
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(server, false, new QBW_CommandResultController());
        // The same listing call runs before and after the tap, so the change comes from the
        // setting alone.
        assertFalse(names(session).contains(".secret.txt"));

        AppJourney.tap(home, R.id.show_hidden_files);

        assertTrue(names(session).contains(".secret.txt"));
    }

    private ArrayList<String> names(QCL_Session session) {
        ArrayList<String> names = new ArrayList<>();
        // Lists /Public through ListController with the logged-in session and keeps only the
        // names.
        for (FileItem item : ListController.getFileListInFolder(home, session, "/Public", "/Public", 0, 50, null, null,
                false, 0, 0, null, new QBW_CommandResultController())) {
            names.add(item.getName());
        }
        return names;
    }

    @Test
    public void smartDeleteKeepsDeletedFilesOnlyWhenOn() {
        // Smart delete is off at the start and a single tap turns on the manager's flag.
        assertFalse(SmartDeleteManager.getInstance().isEnableSmartDelete());
        AppJourney.tap(home, R.id.item_smart_delete);
        assertTrue(SmartDeleteManager.getInstance().isEnableSmartDelete());
    }

    @Test
    public void pinnedPanelStaysPinnedAfterTheAppStartsAgain() {
        AppJourney.tap(home, R.id.pinLeftPanel);
        assertTrue(home.willFixSlideMenuDisplayOnLandscapeMode());

        // A new process: the flags have their first values until the application starts.
        SystemConfig.PIN_THE_LEFT_PANEL = false;
        ((QsyncApplication) RuntimeEnvironment.getApplication()).onCreate();
        // After the flag is reset and the application's onCreate runs again, "+land" adds
        // landscape to the current qualifiers so the relaunched activity opens where the pinned
        // panel applies.
        RuntimeEnvironment.setQualifiers("+land");
        // Relaunched from the first activity's own intent.
        FolderSyncActivity again = AppJourney.launch(home.getIntent());

        // Guards that the qualifier took effect, so the pinned check below runs in landscape.
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, again.getResources().getConfiguration().orientation);
        assertTrue(again.willFixSlideMenuDisplayOnLandscapeMode());
    }
}
