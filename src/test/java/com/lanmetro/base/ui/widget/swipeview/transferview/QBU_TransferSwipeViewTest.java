/*
 * Assembles a transfer row by hand from its main and right-menu layouts and marks it failed at
 * position 3. It then checks that the menu offers retry and delete but not resume. It also checks
 * that tapping the more icon opens the swipe menu, and that retry closes it and reports
 * ACTION_RETRY with the row's position.
 */
package com.lanmetro.base.ui.widget.swipeview.transferview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetro.base.ui.widget.swipeview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** A failed transfer row: its menu offers retry and delete, and retry reaches the listener. */
@RunWith(RobolectricTestRunner.class)
public class QBU_TransferSwipeViewTest {

    @Test
    public void failedRowRetriesThroughItsMenu() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QBU_TransferSwipeView row = new QBU_TransferSwipeView(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The main layout is added first and the right menu second, both before any data or status
        // is set.
        row.addView(inflater.inflate(R.layout.qbu_transfer_list_item_main, row, false));
        row.addView(inflater.inflate(R.layout.qbu_transfer_list_item_right, row, false));
        activity.setContentView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final List<String> events = new ArrayList<>();
        row.setTransferItemRetryActionNotifyListener(new QBU_TransferActionNotifyListener() {
            @Override
            public void actionExecuted(int action, int position, View view) {
                events.add(action + "@" + position);
            }
        });
        // 3 is the position that the listener later receives, as the expected "@3" shows.
        row.setData(null, 3, 0);
        row.showTransferFailedStatus();
        // The row is measured and laid out by hand at 480 px wide before any click, with its
        // height left free.
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 480, row.getMeasuredHeight());

        assertEquals(View.VISIBLE, row.findViewById(R.id.qbu_transfer_right_retry_button).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.qbu_transfer_right_delete_button).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.qbu_transfer_right_resume_button).getVisibility());

        row.findViewById(R.id.qbu_transfer_more_icon_layout).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(row.isSwipeViewOpened());

        // One retry click is expected both to close the menu and to notify the listener exactly
        // once.
        row.findViewById(R.id.qbu_transfer_right_retry_button).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(row.isSwipeViewOpened());
        assertEquals("[" + QBU_TransferSwipeView.ACTION_RETRY + "@3]", events.toString());
    }
}
