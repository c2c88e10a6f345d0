package com.zendavel.qsyncpro.teamfolder;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncActivity;

/** Test helper: the team folder manager of the main screen's drawer, its tabs and rows. */
final class TeamFolderScreens {

    private TeamFolderScreens() {
    }

    /** Opens the drawer's team folder manager on the tab with that title; the pager. */
    static Fragment openManager(FolderSyncActivity home, int tabTitle) {
        AppJourney.tapText(home.findViewById(R.id.qbu_left_drawer), home.getString(R.string.team_folder_manager));
        Fragment pager = home.getVisibleFragmentFromMainContainer();
        // a tab reacts to clicks through its own performClick (no click listener)
        View tab = AppJourney.findText(pager.getView(), home.getString(tabTitle));
        while (!tab.isClickable()) {
            tab = (View) tab.getParent();
        }
        tab.performClick();
        AppJourney.idle();
        return pager;
    }

    /** The shown row of the team-folder list titled so (waiting until it is listed). */
    static View row(Fragment pager, String title) {
        View[] row = new View[1];
        AppJourney.waitFor("team folder row " + title, () -> (row[0] = findRow(pager.getView(), title)) != null);
        return row[0];
    }

    /** Whether a row titled so is shown. */
    static boolean isListed(Fragment pager, String title) {
        return findRow(pager.getView(), title) != null;
    }

    /** Taps a button of the row (R.id.action_button or R.id.remove_button). */
    static void tapRowButton(Fragment pager, String title, int button) {
        View view = row(pager, title).findViewById(button);
        assertNotNull(view);
        view.performClick();
        AppJourney.idle();
    }

    private static View findRow(View view, String title) {
        if (view == null || !view.isShown()) {
            return null;
        }
        // a row is a child of the list holding the folder's title
        TextView text = view.findViewById(R.id.view_main_info_title);
        if (view.getParent() instanceof android.widget.AbsListView && text != null && title.contentEquals(text.getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findRow(group.getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text field of a dialog (a name prompt), null when it has none. */
    static android.widget.EditText editText(android.app.Dialog dialog) {
        return findEditText(dialog.getWindow().getDecorView());
    }

    private static android.widget.EditText findEditText(View view) {
        if (view instanceof android.widget.EditText) {
            return (android.widget.EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
