/*
 * Puts a QBU_FolderView into a bare activity with one folder row and two file rows. It checks
 * which holder draws each row, that taps are reported, and how action mode changes selection and
 * the row widgets. Listeners log "click", "select" and "long" events in mEvents in call order.
 * Each change to the items or the mode is followed by notifyDataSetChanged or by idling the main
 * looper, so rows are bound before row(position) looks them up.
 */
package com.lanmetro.base.ui.widget.folderview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanmetro.base.ui.R;
import com.zendavel.qsyncpro.common.FolderSelector.FolderInfo;
import com.zendavel.qsyncpro.common.FolderSelector.ViewHolderLocalDir;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** A folder view in an activity: rows drawn by their holders, taps, action-mode selection. */
@RunWith(RobolectricTestRunner.class)
public class QBU_FolderViewTest {
    private QBU_FolderView mFolderView;
    private final List<String> mEvents = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mFolderView = new QBU_FolderView(activity);
        // The folder picker's row holder draws folders; files keep the view's own holder.
        mFolderView.registerCustomViewType(0, 1, R.layout.hd_folder_listview_item, ViewHolderLocalDir.class);
        // Logs the tapped position with the object passed to addItem for that row.
        mFolderView.setOnItemClickListener(new QBU_FolderViewListener.OnItemClickListener() {
            @Override
            public int onItemClick(int position, Object objectInfo) {
                mEvents.add("click " + position + " " + objectInfo);
                return 0;
            }
        });
        mFolderView.setOnItemSelectListener(new QBU_FolderViewListener.OnItemSelectListener() {
            @Override
            public void onItemSelect(int position, boolean isSelected, Object objectInfo) {
                mEvents.add("select " + position + " " + isSelected);
            }
        });
        activity.setContentView(mFolderView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FolderInfo docs = new FolderInfo("/", "Documents", "Documents", "/Documents/", "folder");
        // The first argument 0 matches the custom view type registered above; the last is the key
        // that getItemPositionByKey looks up.
        mFolderView.addItem(0, "Documents", true, false, docs, false, 11);
        mFolderView.addItem(1, "report.pdf", true, true, "report.pdf", false, 12);
        // report.pdf and locked.bin differ only in the third argument, and the action-mode test
        // expects it to decide whether a row can be selected.
        mFolderView.addItem(1, "locked.bin", false, true, "locked.bin", false, 13);
        mFolderView.setDisPlayMode(1);
        redraw();
    }

    private void redraw() {
        mFolderView.notifyDataSetChanged();
        ShadowLooper.idleMainLooper();
    }

    private View row(int position) {
        // findViewByPosition returns null for rows that are not laid out; all three rows fit in
        // the activity here.
        return mFolderView.getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void rowsAreDrawnByTheirHoldersAndATapIsReported() {
        // Row 0 has type 0, so it uses ViewHolderLocalDir and its title sits in ItemTitle, while
        // file rows use qbu_base_item_tittle from the view's own holder.
        assertTrue(mFolderView.getChildViewHolder(row(0)) instanceof ViewHolderLocalDir);
        assertEquals("Documents", ((TextView) row(0).findViewById(R.id.ItemTitle)).getText().toString());
        assertEquals("report.pdf", ((TextView) row(1).findViewById(R.id.qbu_base_item_tittle)).getText().toString());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.qbu_base_item_info).getVisibility());

        // No looper idle is done before the check, so the test expects the click listener to be
        // called synchronously.
        row(1).performClick();

        assertEquals("[click 1 report.pdf]", mEvents.toString());
        assertEquals(1, mFolderView.getItemPositionByKey(12));
        // getItemByPosition returns the object given to addItem, here the plain String.
        assertEquals("report.pdf", mFolderView.getItemByPosition(1));
    }

    @Test
    public void inActionModeATapTogglesOnlySelectableRows() {
        mFolderView.setActionMode(true);
        ShadowLooper.idleMainLooper();

        row(1).performClick();
        // locked.bin is tapped as well, but the log is expected to contain only the select for row
        // 1.
        row(2).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("[select 1 true]", mEvents.toString());
        CheckBox checkBox = row(1).findViewById(R.id.qbu_base_item_checkbox);
        assertEquals(View.VISIBLE, checkBox.getVisibility());
        assertTrue(checkBox.isChecked());
        assertEquals(View.GONE, row(2).findViewById(R.id.qbu_base_item_checkbox).getVisibility());
        // The info text that is visible outside action mode is expected to be hidden in it.
        assertEquals(View.GONE, row(1).findViewById(R.id.qbu_base_item_info).getVisibility());
    }

    @Test
    public void aLongPressThatStartsActionModeSelectsThePressedRow() {
        mFolderView.setOnItemLongClickListener(new QBU_FolderViewListener.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(int position, Object objectInfo) {
                mEvents.add("long " + position);
                mFolderView.setActionMode(true);
            }
        });

        // The long-click listener itself turns action mode on; the pressed row is expected to be
        // selected in the same gesture and logged after "long".
        row(1).performLongClick();
        ShadowLooper.idleMainLooper();

        assertEquals("[long 1, select 1 true]", mEvents.toString());
        mFolderView.setActionMode(false);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, row(1).findViewById(R.id.qbu_base_item_checkbox).getVisibility());
        // Position 3 is past the three items, and the test expects null rather than an exception.
        assertNull(mFolderView.getItemByPosition(3));
    }
}
