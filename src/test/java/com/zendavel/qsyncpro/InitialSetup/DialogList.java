package com.zendavel.qsyncpro.InitialSetup;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zendavel.qsyncpro.AppJourney;

/** Test helper: the list shown in the latest dialog (folder choosers, pickers). */
public final class DialogList {

    private DialogList() {
    }

    /** Taps the row of the latest dialog's list that shows the text. */
    public static void tapItem(String text) {
        ListView list = findList(AppJourney.latestDialog().getWindow().getDecorView());
        assertNotNull("no list in the dialog", list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppJourney.findText(row, text) != null) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                AppJourney.idle();
                return;
            }
        }
        throw new AssertionError("no row \"" + text + "\" in the dialog");
    }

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
