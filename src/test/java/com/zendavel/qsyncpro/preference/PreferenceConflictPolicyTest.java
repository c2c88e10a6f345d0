/*
 * Checks the preferences page reached from Settings. With the NAS in user control mode, the server
 * profile starts with conflict_policy_nas 1 and conflict_policy 5. Picking row 3 of the
 * conflict-policy dialog must store mOptionOrder[3] in the profile and show the matching label.
 * SyncFileConflictPolicy must then return that value for a two-way sync on a session.
 * openPreferences waits for both the mode text and the profile column, so profile reads come only
 * after the NAS has answered.
 */
package com.zendavel.qsyncpro.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.widget.TextView;

import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.database.QCL_ServerProfileListDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.commonType.EnumUtil;
import com.zendavel.qsyncpro.globalsettings.GlobalSettingsFragment;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncActivity;
import com.zendavel.qsyncpro.transferstatus.SyncFileConflictPolicy;
import com.zendavel.qsyncpro.transferstatus.SyncFileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job: the preferences page from the settings screen: the name-conflict policy of the server,
 * kept in its profile and used by sync. (Its own class: the policy singleton keeps its first app.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PreferenceConflictPolicyTest {
    private AppJourney journey;
    private FolderSyncActivity home;
    private QCL_Server server;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
        AppJourney.runTransferService();
        home = journey.loginToMainScreen("admin", "admin123");
        // The login server's unique ID is the key of every profile row read below.
        server = SyncFileManager.getInstance(home).getLoginServer();
    }

    @After
    public void tearDown() {
        journey.stop();
    }

    /** Drawer Settings, then the preferences row; waits for the NAS's answer. */
    private PreferenceActivity openPreferences(int nasMode) {
        AppJourney.tapText(home, home.getString(R.string.qbu_settings));
        // Fails right away if tapping Settings did not put GlobalSettingsFragment in the main
        // container.
        assertTrue(home.getVisibleFragmentFromMainContainer() instanceof GlobalSettingsFragment);
        AppJourney.tap(home, R.id.preference_setting);
        PreferenceActivity page = AppJourney.launch(AppJourney.started(PreferenceActivity.class));
        // nasMode is a string resource ID; its text is what the mode row must show.
        String expected = page.getString(nasMode);
        TextView mode = page.findViewById(R.id.nas_control_mode);
        // Ends when the row shows the expected mode and the profile holds a conflict_policy_nas
        // entry, which is what stored then reads.
        AppJourney.waitFor("NAS control mode", () -> expected.contentEquals(mode.getText())
                && new QCL_ServerProfileListDatabaseManager(page).query(server.getUniqueID(), "conflict_policy_nas") != null);
        return page;
    }

    private int stored(String column) {
        ContentValues values = new QCL_ServerProfileListDatabaseManager(home).query(server.getUniqueID(), column);
        // getAsInteger gives null for a missing or non-numeric column, and unboxing that into int
        // throws NullPointerException.
        return values.getAsInteger(column);
    }

    @Test
    public void conflictPolicyIsKeptInTheServerProfileAndUsedBySync() {
        PreferenceActivity page = openPreferences(R.string.nas_control_mode_user);
        assertEquals(1, stored("conflict_policy_nas"));
        assertEquals(5, stored("conflict_policy"));

        AppJourney.tap(page, R.id.conflict_policies);
        android.widget.ListView list = ShadowDialog.getLatestDialog().findViewById(com.lanmetro.base.ui.R.id.qbu_dialog_list);
        // The tap is by position 3 and id 3; the value stored is not 3 itself but mOptionOrder[3],
        // which maps dialog rows to policy codes.
        list.performItemClick(null, 3, 3);
        AppJourney.idle();

        assertEquals(PreferenceDefineValue.mOptionOrder[3], stored("conflict_policy"));
        // The label shown must be entry 3 of the policies string array, the same index as the
        // tapped row.
        assertEquals(page.getResources().getStringArray(R.array.set_up_policies_to_handle_name_conflicts_during_file_synchronization)[3],
                ((TextView) page.findViewById(R.id.Local_conflict_policies_text)).getText().toString());
        QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(server, false, new QBW_CommandResultController());
        // The policy sync reads for SyncMethod.Both must equal the stored choice, tying the page's
        // setting to sync.
        assertEquals(PreferenceDefineValue.mOptionOrder[3],
                SyncFileConflictPolicy.getInstance(home).getConflictPolicy(session, EnumUtil.SyncMethod.Both));
    }
}
