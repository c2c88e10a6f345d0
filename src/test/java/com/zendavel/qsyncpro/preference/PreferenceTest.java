/*
 * Drives the preferences page against a NAS started in setUp, logged in as the admin account.
 * setUp stores the journey, the main screen and the login server, which the helpers and the test
 * share. openPreferences goes from Settings to PreferenceActivity and waits until the page shows
 * the expected mode and the server's conflict_policy_nas column exists, so that stored can read
 * it. The test then unlocks the client-policy button with the manager password, using findEditText
 * to type it.
 */
package com.zendavel.qsyncpro.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmetro.common.library.database.QCL_ServerProfileListDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.globalsettings.GlobalSettingsFragment;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncActivity;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job: the preferences page from the settings screen: the NAS's central control, read from the
 * NAS and switched with the manager password.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PreferenceTest {
    private AppJourney journey;
    private FolderSyncActivity home;
    /**
     * Login server taken from SyncFileManager after login; its unique ID keys every profile query
     * in this class.
     */
    private QCL_Server server;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        AppJourney.runTransferService();
        home = journey.loginToMainScreen("admin", "admin123");
        server = SyncFileManager.getInstance(home).getLoginServer();
    }

    @After
    public void tearDown() {
        journey.stop();
    }

    /** Drawer Settings, then the preferences row; waits for the NAS's answer. */
    private PreferenceActivity openPreferences(int nasMode) {
        // nasMode is a string resource ID. The wait compares its text with nas_control_mode and
        // also needs the conflict_policy_nas row, because stored calls getAsInteger on the query
        // result right after this returns.
        AppJourney.tapText(home, home.getString(R.string.qbu_settings));
        assertTrue(home.getVisibleFragmentFromMainContainer() instanceof GlobalSettingsFragment);
        AppJourney.tap(home, R.id.preference_setting);
        PreferenceActivity page = AppJourney.launch(AppJourney.started(PreferenceActivity.class));
        String expected = page.getString(nasMode);
        TextView mode = page.findViewById(R.id.nas_control_mode);
        AppJourney.waitFor("NAS control mode", () -> expected.contentEquals(mode.getText())
                && new QCL_ServerProfileListDatabaseManager(page).query(server.getUniqueID(), "conflict_policy_nas") != null);
        return page;
    }

    /**
     * Reads one integer column of the login server's profile row, so the caller must first make
     * sure the row holds that column, as openPreferences does.
     */
    private int stored(String column) {
        ContentValues values = new QCL_ServerProfileListDatabaseManager(home).query(server.getUniqueID(), column);
        return values.getAsInteger(column);
    }

    @Test
    public void centralControlIsReadFromTheNasAndSwitchedWithTheManagerPassword() {
        // Puts the NAS's sync config in manager mode with "4" and the password "secret" before the
        // page opens, so the page reads central control from the NAS.
        journey.nas.getState().getSyncConfig().setManagerMode(true, "4", "secret");
        PreferenceActivity page = openPreferences(R.string.nas_control_mode_central);
        assertEquals(2, stored("conflict_policy_nas"));
        View useClientPolicy = page.findViewById(R.id.btn_use_client_in_central_control);
        assertTrue(useClientPolicy.isEnabled());
        // The shown conflict policy must equal entry 4 of the policy array, the same number handed
        // to setManagerMode.
        assertEquals(page.getResources().getStringArray(R.array.set_up_policies_to_handle_name_conflicts_during_file_synchronization)[4],
                ((TextView) page.findViewById(R.id.central_control_conflict_policies)).getText().toString());

        useClientPolicy.performClick();
        // The dialog is not there at once, so the wait needs it showing and holding an EditText
        // before the password is typed.
        AppJourney.waitFor("password dialog", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText("secret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Waits on both sides: the NAS config must report the client policy and the page must show
        // the button back to central control. Only then is the stored value expected to have moved
        // from 2 to 3.
        AppJourney.waitFor("client policy in central control", () -> journey.nas.getState().getSyncConfig().isClientPolicy()
                && page.findViewById(R.id.btn_use_central_control).getVisibility() == View.VISIBLE);
        assertEquals(3, stored("conflict_policy_nas"));
    }

    /**
     * Depth-first search of a view tree for the first EditText, visiting children in index order.
     * It returns null when the tree holds none, which the dialog wait relies on.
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
}
