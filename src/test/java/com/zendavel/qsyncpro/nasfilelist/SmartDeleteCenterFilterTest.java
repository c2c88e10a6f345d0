/*
 * Checks that the sort chosen in the smart delete center's filter is stored per server and is the
 * row checked when the sorting dialog opens again. After logging in, the test opens the center
 * from the drawer, opens the filter, picks the local path sort and confirms, checks the stored
 * value, then reopens the sort dialog and reads its checked row.
 */
package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Rule of the smart delete center's filter: the sort stored is the one the sorting dialog shows again. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class SmartDeleteCenterFilterTest {
    private AppJourney journey;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
    }

    @After
    public void tearDown() {
        AppJourney.stopTransferService();
        journey.stop();
    }

    @Test
    public void sortChosenInTheFilterIsPreselectedWhenReopened() {
        FolderSyncActivity home = journey.loginToMainScreen("admin", "admin123");
        SyncScreens.openDrawerItem(home, home.getString(R.string.smart_delete_center_text));
        AppJourney.tapMenuItem(home, R.id.action_filter);

        AppJourney.tap(home, R.id.filter_sort_action);
        SyncScreens.chooseInDialog(home.getString(R.string.local_path));
        AppJourney.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The stored value is read back by the server's unique ID, and the test pins its exact
        // string form.
        assertEquals("4,1", SmartDeleteCenterFragment.getStoredFilterSortBy(home, home.getServer().getUniqueID()));

        AppJourney.tap(home, R.id.filter_sort_action);
        // Tapping the sort action again opens a fresh dialog, so its checked row comes from the
        // stored value, not from the earlier dialog.
        ListView rows = ((AlertDialog) AppJourney.latestDialog()).getListView();
        // Positions are zero-based, so the second row must be the one checked.
        assertEquals(1, rows.getCheckedItemPosition());
    }
}
