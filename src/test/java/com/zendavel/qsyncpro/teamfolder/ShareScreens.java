package com.zendavel.qsyncpro.teamfolder;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test helper: the share screens of a sync-home folder, opened from its details in the NAS list. */
final class ShareScreens {

    private ShareScreens() {
    }

    /**
     * In the main screen, the sync folder opened from the drawer, the folder's details shown and
     * its team-folder share button tapped; the intent of the share screen the app starts.
     */
    static Intent shareFolder(FolderSyncActivity home, String folder, Class<? extends android.app.Activity> screen) {
        openSyncFolder(home);
        AppJourney.tapListRowInfo(home, folder);
        AppJourney.tap(home, R.id.folder_shareTeamFolderButton);
        return AppJourney.waitForStarted(screen);
    }

    /** In the main screen, the sync folder ("/home/.Qsync/") opened from the drawer. */
    static void openSyncFolder(FolderSyncActivity home) {
        AppJourney.openDrawerMenu(home);
        AppJourney.tapDrawerRow(home, "NAS-STANDIN", home.getString(R.string.qsync));
        // the list shows the sync folder, or the top of the NAS, from where it is entered
        AppJourney.waitFor("the sync folder listed", () -> {
            if ("/home/.Qsync/".equals(com.zendavel.qsyncpro.common.CommonResource.getCurrentFolderPath())) {
                return true;
            }
            if (AppJourney.fileListRow(home, "Qsync") != null) {
                AppJourney.tapListRow(home, "Qsync");
            }
            return false;
        });
    }

    static Intent shareFolder(FolderSyncActivity home, String folder) {
        return shareFolder(home, folder, ShareToUserSettingActivity.class);
    }

    /** The names the user list shows, in order. */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.textView_name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /** Waits until the user list shows exactly these names. */
    static void waitForRows(ListView list, String... names) {
        AppJourney.waitFor("users " + Arrays.toString(names), () -> list.isShown() && names(list).equals(Arrays.asList(names)));
    }

    /** The row of the user list showing the name. */
    static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.textView_name);
            if (text != null && name.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the row of the user list showing the name. */
    static void tapRow(ListView list, String name) {
        View row = row(list, name);
        assertNotNull("no user " + name, row);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppJourney.idle();
    }
}
