/*
 * Shows a two-button message dialog through the QBU_DialogMgr singleton over a bare
 * AppCompatActivity. Each test then clicks one button and checks that only that button's listener
 * ran, with that button's id, and that the dialog closed. Listeners append to mEvents, which is
 * read after the main looper is idled.
 */
package com.lanmetro.base.ui.widget.dialogFrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** A message dialog made by the dialog manager, shown over an activity: its buttons call back. */
@RunWith(RobolectricTestRunner.class)
public class QBU_DialogMgrTest {
    private AppCompatActivity mActivity;
    /**
     * JUnit makes a new instance for each test, so this log starts empty every time.
     */
    private final List<String> mEvents = new ArrayList<>();

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private AlertDialog showMessageDialog() {
        // Only show() displays the dialog; the setters before it just configure the dialog the
        // manager creates.
        QBU_DialogMgr.getInstance().createDialog(mActivity, QBU_DialogDef.MessageDialog)
                .setTitle("Remove")
                .setMessage("Remove the task?")
                .setShowPositiveBtn(true)
                .setPositiveBtnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mEvents.add("positive " + which);
                    }
                })
                .setShowNegativeBtn(true)
                .setNegativeBtnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mEvents.add("negative " + which);
                    }
                })
                .show();
        // Lets any work posted by show() run before the latest dialog is fetched.
        ShadowLooper.idleMainLooper();
        // The cast fails with ClassCastException if the manager shows any dialog type other than
        // the androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void positiveButtonCallsBackAndClosesTheDialog() {
        AlertDialog dialog = showMessageDialog();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // which is the BUTTON_POSITIVE constant itself, and the log holds exactly one event, so
        // the negative listener did not run.
        assertEquals("[positive " + DialogInterface.BUTTON_POSITIVE + "]", mEvents.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void negativeButtonCallsBackItsOwnListener() {
        AlertDialog dialog = showMessageDialog();

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("[negative " + DialogInterface.BUTTON_NEGATIVE + "]", mEvents.toString());
        // The dialog is expected to be dismissed after a negative click as well.
        assertFalse(dialog.isShowing());
    }
}
