/*
 * Runs a slide-menu activity under Robolectric and checks the rows it draws and how it handles
 * clicks. MenuFrame builds a fixed menu at start-up. It logs each item handed to
 * onSlideMenuItemClick in mClicked and each item handed to processDelaySlideMenuClick in mShown.
 * Tests read these logs and the titles of the RecyclerView rows. Every click is followed by idling
 * the main looper, since the tests expect the delayed handling to run only once posted work is
 * drained.
 */
package com.lanmetro.base.ui.activity.drawertoolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.slidemenudata.SlideMenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The left slide menu as a drawer activity builds and uses it. */
@RunWith(RobolectricTestRunner.class)
public class QBU_MainFrameWithSlideMenuTest {

    /** A plain item, a group with two folders, and an item whose clicks are refused. */
    public static class MenuFrame extends QBU_MainFrameWithSlideMenu {
        /**
         * Ids of the items passed to onSlideMenuItemClick, in call order.
         */
        final List<Integer> mClicked = new ArrayList<>();
        /**
         * Ids passed to processDelaySlideMenuClick; the tests treat each entry as content the
         * frame showed.
         */
        final List<Integer> mShown = new ArrayList<>();

        @Override
        protected boolean initMainFrameControl(Bundle savedInstanceState) {
            // "Status" (id -1) goes at group 0 with no children, "Device" (id -2) at group 1 with
            // Docs (id 0) and Photos (id 1), and "Remove" (id -3) is appended last.
            insertSlideMenuItem(0, new SlideMenuItem(-1, "Status"), null, true);
            List<SlideMenuItem> folders = Arrays.asList(new SlideMenuItem(0, "Docs"), new SlideMenuItem(1, "Photos"));
            insertSlideMenuItem(1, new SlideMenuItem(-2, "Device"), folders, true);
            addSlideMenuItem(new SlideMenuItem(-3, "Remove"), true);
            // Selecting "Status" and expanding group 1 gives the five-row starting state that
            // every test asserts from.
            setSlideMenuItemSelected(-1);
            expandSlideMenuGroupItem(1, true);
            return true;
        }

        @Override
        protected boolean onSlideMenuItemClick(SlideMenuItem slideMenuItem) {
            mClicked.add(slideMenuItem.mId);
            // Returning false refuses the click on "Remove"; refusedClickKeepsSelectionAndContent
            // expects both selection and mShown to stay unchanged.
            return slideMenuItem.mId != -3;
        }

        @Override
        protected void processDelaySlideMenuClick(SlideMenuItem slideMenuItem) {
            mShown.add(slideMenuItem.mId);
        }
    }

    private MenuFrame mFrame;

    @Before
    public void start() {
        mFrame = Robolectric.buildActivity(MenuFrame.class).setup().get();
        // Drains work posted during start-up, which is how -1 reaches mShown before any test runs.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void showsGroupsWithTheirItemsAndReportsTheChosenItem() {
        // The children of an expanded group follow right after its header row.
        assertEquals(Arrays.asList("Status", "Device", "Docs", "Photos", "Remove"), rowTitles());

        row("Photos").performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList(1), mFrame.mClicked);
        // Only the last entry is checked, because mShown already holds -1 from start-up.
        assertEquals(1, (int) mFrame.mShown.get(mFrame.mShown.size() - 1));
        assertEquals(1, mFrame.getSlideMenuItemSelected().mId);
        assertTrue(row("Photos").isSelected());
    }

    @Test
    public void selectedItemIsShownAtStartWhenTheFrameGotNoContent() {
        assertEquals(Arrays.asList(-1), mFrame.mShown);
    }

    @Test
    public void groupHeaderClickCollapsesTheGroupWithoutReportingIt() {
        // "Device" is a group header; a tap on it is expected to collapse the group and not to
        // call onSlideMenuItemClick.
        row("Device").performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("Status", "Device", "Remove"), rowTitles());
        assertTrue(mFrame.mClicked.isEmpty());
    }

    @Test
    public void refusedClickKeepsSelectionAndContent() {
        row("Remove").performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList(-3), mFrame.mClicked);
        assertEquals(Arrays.asList(-1), mFrame.mShown);
        assertEquals(-1, mFrame.getSlideMenuItemSelected().mId);
    }

    /**
     * Reads only the child views the RecyclerView has attached; the five-row menu fits, so every
     * row is present.
     */
    private List<String> rowTitles() {
        RecyclerView list = mFrame.findViewById(R.id.qbu_slide_menu_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.qbu_slide_menu_item_title)).getText().toString());
        }
        return titles;
    }

    private View row(String title) {
        RecyclerView list = mFrame.findViewById(R.id.qbu_slide_menu_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.qbu_slide_menu_item_title)).getText().toString())) {
                return row;
            }
        }
        // Fails with the missing title instead of a NullPointerException later.
        throw new AssertionError("no menu row " + title);
    }
}
