/*
 * Finds the list inside the newest dialog that is still showing one and clicks the row whose view
 * contains a given text. After the click it runs pending main-thread work so the click's effects
 * are in place before the test goes on.
 */
package com.zendavel.qsyncpro.InitialSetup;

import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zendavel.qsyncpro.AppJourney;

import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Test helper: the list shown in a dialog (folder choosers, pickers). */
public final class DialogList {

    private DialogList() {
    }

    /** Taps the row that shows the text in the list of the latest dialog still showing one. */
    public static void tapItem(String text) {
        // Dialogs are scanned newest first. A showing dialog without a ListView is passed over for
        // older ones, and the scan stops at the first list found.
        ListView list = null;
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0 && list == null; i--) {
            if (dialogs.get(i).isShowing()) {
                list = findList(dialogs.get(i).getWindow().getDecorView());
            }
        }
        // Fails the test when no showing dialog holds a list.
        assertNotNull("no list in a dialog", list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built fresh from the adapter with no recycled view. That row, its
            // position and its adapter id are what the item click listener receives.
            View row = list.getAdapter().getView(i, null, list);
            if (AppJourney.findText(row, text) != null) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                AppJourney.idle();
                return;
            }
        }
        // Reached only when no row matched, so the test fails with the missing text.
        throw new AssertionError("no row \"" + text + "\" in the dialog");
    }

    /**
     * Depth-first search in child order, returning the first ListView found or null.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
