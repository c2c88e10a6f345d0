/*
 * Checks the settings pages and actions that go beyond plain switches: file-name filters that
 * folder sync then skips, clearing the cache, resetting warnings, the region page, the developer
 * page in debug mode, About from the drawer, and the vendor ID sign-in row. setUp starts the NAS
 * through AppJourney, runs the transfer service and logs in as admin; most tests then open
 * GlobalSettingsActivity with openSettingsPage, tap rows, and check the saved state through the
 * managers or the preferences file. tearDown stops the journey.
 */
package com.zendavel.qsyncpro.globalsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmetro.base.ui.activity.debuglog.QBU_DevelopFragment;
import com.lanmetro.base.ui.activity.startupwizard.region.QBU_RegionSettingActivity;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.qid.QBW_QidLogin2;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.LogReporter;
import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.commonType.EnumUtil;
import com.zendavel.qsyncpro.commonModule.AboutFragment;
import com.zendavel.qsyncpro.nasfilelist.FilterDirManager;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncActivity;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * Jobs: the pages and actions of the settings screen: file-name filters that sync then skips, clear
 * cache, reset warnings, region, the developer page in debug mode, About, and the vendor ID row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SettingsPagesTest {
    private AppJourney journey;
    private FolderSyncActivity home;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        AppJourney.runTransferService();
        home = journey.loginToMainScreen("admin", "admin123");
    }

    @After
    public void tearDown() {
        journey.stop();
    }

    /** The settings page as the NAS file list opens it, for the logged-in server. */
    private GlobalSettingsActivity openSettingsPage() {
        // The intent carries the logged-in server under the extra "server".
        Intent intent = new Intent(home, GlobalSettingsActivity.class);
        intent.putExtra("server", SyncFileManager.getInstance(home).getLoginServer());
        return AppJourney.launch(intent);
    }

    @Test
    public void fileNameFilterAddedOnTheSettingsPageIsSkippedBySync() throws Exception {
        QCL_Server server = SyncFileManager.getInstance(home).getLoginServer();
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(server, false, new QBW_CommandResultController());
        // A fresh temporary folder serves as the local side of the sync pair.
        File local = Files.createTempDirectory("pair").toFile();
        // Pairs /Public/ with the temporary folder for sync both ways, so filters have a pair of
        // this server to apply to.
        assertTrue(FolderSyncPairManager.getInstance(home).insertPairFolder(session, "/Public/", local.getPath() + "/",
                "/Public/", EnumUtil.SyncMethod.Both, true, false));
        FilterDirManager filters = FilterDirManager.getInstance(home);
        // With no filter yet, the path is not filtered.
        assertEquals(EnumUtil.FilterReason.FILTER_NONE, filters.isPathInAllFilterList(server.getUniqueID(), "/Public/draft.tmp"));

        GlobalSettingsActivity settings = openSettingsPage();
        AppJourney.tap(settings, R.id.filter_ext_file_name_setting);
        // The filter row opens FilterSettingsFragment inside the settings page, not a new
        // activity.
        assertTrue(settings.getVisibleFragmentFromMainContainer() instanceof FilterSettingsFragment);
        AppJourney.tap(settings, R.id.filter_settings_add);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's text field is found by walking its views, then filled with the pattern.
        findEditText(dialog.getWindow().getDecorView()).setText("*.tmp");
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppJourney.idle();

        // The pattern "*.tmp" filters draft.tmp by its file name but leaves draft.txt, so the
        // match is on the extension.
        assertEquals(EnumUtil.FilterReason.FILTER_FILE_NAME, filters.isPathInAllFilterList(server.getUniqueID(), "/Public/draft.tmp"));
        assertEquals(EnumUtil.FilterReason.FILTER_NONE, filters.isPathInAllFilterList(server.getUniqueID(), "/Public/draft.txt"));
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when the tree
     * holds none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void clearCacheEmptiesTheCacheFolders() throws Exception {
        File cached = new File(home.getCacheDir(), "listing.json");
        // 2048 zero bytes in the cache folder give the size text something to count.
        Files.write(cached.toPath(), new byte[2048]);
        GlobalSettingsActivity settings = openSettingsPage();
        TextView size = settings.findViewById(R.id.cache_size);
        // waitFor polls until the size text is filled, since it may be set after the page opens.
        AppJourney.waitFor("cache size", () -> size.getText().length() > 0);
        String before = size.getText().toString();

        AppJourney.tap(settings, R.id.clear_cache);

        // The file is gone right after the tap, and the size text must then change from its first
        // value.
        assertFalse(cached.exists());
        AppJourney.waitFor("cache size again", () -> !before.equals(size.getText().toString()));
    }

    @Test
    public void resetWarningsShowsTheWarningsAgain() {
        // Setting this warning to 0 leaves a warning to reset, so the reset row shows.
        home.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).edit().putInt("show_open_video_message", 0).commit();
        GlobalSettingsActivity settings = openSettingsPage();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.linearLayout_ResetAllWarningMessages).getVisibility());

        AppJourney.tap(settings, R.id.linearLayout_ResetAllWarningMessages);

        // The reset sets the warning back to 1 and then hides the row.
        assertEquals(1, home.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("show_open_video_message", 0));
        assertEquals(View.GONE, settings.findViewById(R.id.linearLayout_ResetAllWarningMessages).getVisibility());
    }

    @Test
    public void regionRowOpensTheRegionPage() {
        GlobalSettingsActivity settings = openSettingsPage();
        AppJourney.tap(settings, R.id.region_setting);
        // started returns the intent the tap sent for the region activity; launching it checks
        // that the page opens without finishing at once.
        Activity region = AppJourney.launch(AppJourney.started(QBU_RegionSettingActivity.class));
        assertFalse(region.isFinishing());
    }

    @Test
    public void developerPageOpensOnlyInDebugMode() {
        GlobalSettingsActivity settings = openSettingsPage();
        // With debug logging off the developer section is hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.DevelopLayout).getVisibility());
        settings.finish();

        // Turns debug logging on; the page is then opened again so its rows are laid out with the
        // new state.
        LogReporter.setLogReorter(home, true, "");
        settings = openSettingsPage();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.DevelopLayout).getVisibility());
        AppJourney.tap(settings, R.id.tv_DEVELOPER_SECTION);
        assertTrue(settings.getVisibleFragmentFromMainContainer() instanceof QBU_DevelopFragment);
    }

    @Test
    public void aboutOpensFromTheDrawer() {
        AppJourney.tapText(home, home.getString(R.string.qbu_help_and_feedback));
        assertTrue(home.getVisibleFragmentFromMainContainer() instanceof AboutFragment);
    }

    @Test
    public void vendorIdSignInIsNotAvailableAndTheListShowsNone() {
        GlobalSettingsActivity settings = openSettingsPage();
        ViewGroup accounts = settings.findViewById(R.id.manage_qid);
        // Before any sign-in the account list holds a single row.
        assertEquals(1, accounts.getChildCount());

        AppJourney.tapText(settings, settings.getString(R.string.qid_add));
        org.robolectric.shadows.ShadowActivity.IntentForResult signIn = Shadows.shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(QBW_QidLogin2.class.getName(), signIn.intent.getComponent().getClassName());
        // The sign-in page is started for a result with request code 10200.
        assertEquals(10200, signIn.requestCode);
        QBW_QidLogin2 page = AppJourney.launch(signIn.intent);
        // The sign-in page shows its not-available message instead of a form.
        assertEquals(page.getString(com.lanmetro.base.wrapper.R.string.qbw_qid_signin_not_available),
                ((TextView) page.findViewById(com.lanmetro.base.wrapper.R.id.qbw_qid_message)).getText().toString());
        page.findViewById(com.lanmetro.base.wrapper.R.id.qbw_qid_close).performClick();
        // The page's result code from closing is fed back to the settings page as the reply to the
        // sign-in request.
        Shadows.shadowOf(settings).receiveResult(signIn.intent, Shadows.shadowOf(page).getResultCode(), null);
        AppJourney.idle();

        accounts = settings.findViewById(R.id.manage_qid);
        assertEquals(1, accounts.getChildCount());
        // Still one row after the reply, and it is the qid_signin row, so no account was added.
        assertNotNull(accounts.findViewById(R.id.qid_signin));
    }
}
