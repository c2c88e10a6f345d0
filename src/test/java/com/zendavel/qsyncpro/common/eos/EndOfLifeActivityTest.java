/*
 * Checks that the end-of-service notice closes when its close icon is tapped, and that ticking
 * "don't show again" first stores a flag in shared preferences. With that flag stored, a later
 * notice finishes at once; without it, the notice stays open.
 */
package com.zendavel.qsyncpro.common.eos;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.CheckBox;

import com.zendavel.qsyncpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The end-of-service notice and its "don't show again" choice. */
@RunWith(RobolectricTestRunner.class)
public class EndOfLifeActivityTest {

    @Test
    public void dontShowAgainIsRememberedAndTheNoticeClosesAtOnceNextTime() {
        EndOfLifeActivity notice = Robolectric.buildActivity(EndOfLifeActivity.class).setup().get();
        ((CheckBox) notice.findViewById(R.id.qbu_eol_dont_show_again)).setChecked(true);
        notice.findViewById(R.id.iv_close).performClick();
        // Runs queued main-thread work so the close and the preference write take effect before
        // the asserts.
        ShadowLooper.idleMainLooper();

        assertTrue(notice.isFinishing());
        // The flag lives in the "PREFERENCE_EOL_NAME" preferences file under EndOfLifeFragment's
        // key and defaults to false.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCE_EOL_NAME", Context.MODE_PRIVATE)
                .getBoolean(EndOfLifeFragment.PREFERENCE_EOL_LIMIT_DONT_SHOW_KEY, false));
        // A second notice built after the flag is stored is already finishing once setup()
        // returns.
        assertTrue(Robolectric.buildActivity(EndOfLifeActivity.class).setup().get().isFinishing());
    }

    @Test
    public void closingWithoutTheChoiceShowsTheNoticeAgain() {
        EndOfLifeActivity notice = Robolectric.buildActivity(EndOfLifeActivity.class).setup().get();
        notice.findViewById(R.id.iv_close).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(notice.isFinishing());
        // Without the ticked box nothing is stored, so a new notice stays open.
        assertFalse(Robolectric.buildActivity(EndOfLifeActivity.class).setup().get().isFinishing());
    }
}
