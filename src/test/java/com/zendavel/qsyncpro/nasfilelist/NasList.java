package com.zendavel.qsyncpro.nasfilelist;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;
import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.datastruct.FileItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the NAS file list as the main screen shows it (the drawer's NAS group child opens
 * it in FolderSyncActivity), driven as a user would: rows, the search box, the sort dialog, the
 * detail drawer's buttons and the drawer's items.
 */
final class NasList {
    final FolderSyncActivity home;

    private NasList(FolderSyncActivity home) {
        this.home = home;
    }

    /** From the app's start: logged in, the drawer opened and the NAS's shared folder tapped. */
    static NasList open(AppJourney journey, String user, String password, String share) {
        return open(journey.loginToMainScreen(user, password), share);
    }

    /** From the main screen the app opened: the drawer opened and the NAS's shared folder tapped. */
    static NasList open(FolderSyncActivity home, String share) {
        AppJourney.openDrawerMenu(home);
        AppJourney.tapDrawerRow(home, "NAS-STANDIN", share);
        NasList list = new NasList(home);
        list.waitIdle();
        return list;
    }

    NasFileListFragment fragment() {
        return (NasFileListFragment) home.getVisibleFragmentFromMainContainer();
    }

    QBU_FolderView view() {
        return home.findViewById(R.id.qbu_flgv_recyclerview);
    }

    /** The names the list shows, in order. */
    List<String> names() {
        List<String> names = new ArrayList<>();
        QBU_FolderView view = view();
        for (int i = 0; i < view.getListSize(); i++) {
            names.add(((FileItem) view.getItemByPosition(i)).getName());
        }
        return names;
    }

    /** Lets the list's background work end (no progress dialog left). */
    void waitIdle() {
        settle();
        AppJourney.waitFor("the list to load", () -> {
            settle();
            android.os.AsyncTask<?, ?, ?> task = (android.os.AsyncTask<?, ?, ?>) (Object) fragment().mBackgroundTask;
            return task == null || task.getStatus() == android.os.AsyncTask.Status.FINISHED;
        });
    }

    /** Waits until the list shows these names (and perhaps others). */
    void waitShows(String... names) {
        AppJourney.waitFor("the list showing " + String.join(", ", names), () -> {
            settle();
            return names().containsAll(java.util.Arrays.asList(names));
        });
    }

    /** Waits until the list no longer shows the name. */
    void waitGone(String name) {
        AppJourney.waitFor("the list dropping " + name, () -> {
            settle();
            return !names().contains(name);
        });
    }

    View row(String name) {
        View[] row = new View[1];
        AppJourney.waitFor("list row " + name, () -> (row[0] = AppJourney.fileListRow(home, name)) != null);
        return row[0];
    }

    /** Runs the main looper on for a second of animations and delayed work. */
    static void settle() {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** Scrolls the list down to its last row, as a fling would. */
    void scrollToEnd() {
        QBU_FolderView list = view();
        list.scrollToPosition(list.getListSize() - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        list.scrollBy(0, list.getHeight());
        settle();
    }

    void tap(String name) {
        row(name).performClick();
        settle();
    }

    void longPress(String name) {
        row(name).performLongClick();
        settle();
    }

    /** Taps the row's info button: the detail drawer opens on the right. */
    void details(String name) {
        row(name).findViewById(R.id.qbu_base_item_info).performClick();
        settle();
    }

    /** Taps a button of the detail drawer. */
    void detailButton(int id) {
        View button = home.findViewById(id);
        assertNotNull("no detail button", button);
        assertTrue("detail button hidden", button.getVisibility() == View.VISIBLE);
        button.performClick();
        settle();
    }

    /** Pulls the list down from its top, as a swipe to refresh does. */
    void pullToRefresh() {
        View layout = home.findViewById(R.id.refresh_swipe_refresh_layout);
        long t = android.os.SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 20; i++) {
            layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 16, android.view.MotionEvent.ACTION_MOVE, x, 10 + i * 40, 0));
        }
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 400, android.view.MotionEvent.ACTION_UP, x, 810, 0));
        // The spinner slides to its place; when that animation ends the layout asks for the refresh.
        android.view.ViewGroup group = (android.view.ViewGroup) layout;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getAnimation() != null) {
                try {
                    java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
                    end.setAccessible(true);
                    end.invoke(child);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        settle();
    }

    /** The first text field of the dialog. */
    static android.widget.EditText editText(android.app.Dialog dialog) {
        return editText(dialog.getWindow().getDecorView());
    }

    private static android.widget.EditText editText(View view) {
        if (view instanceof android.widget.EditText) {
            return (android.widget.EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.EditText found = editText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types the query into the search box of the toolbar and submits it. */
    void search(String query) {
        home.invalidateOptionsMenu();
        settle();
        MenuItem item = ((Toolbar) home.findViewById(R.id.qbu_toolbar)).getMenu().findItem(R.id.action_search);
        assertNotNull("no search", item);
        item.expandActionView();
        ((androidx.appcompat.widget.SearchView) item.getActionView()).setQuery(query, true);
        settle();
        waitIdle();
    }

    /** Waits until the list shows just these names, in this order. */
    void waitOrder(String... names) {
        AppJourney.waitFor("the list showing " + String.join(", ", names), () -> {
            settle();
            return names().equals(java.util.Arrays.asList(names));
        });
    }

    /** The sort option: the row of the sort dialog (0 name, 1 date, 2 size) and a direction button. */
    void sort(int row, int direction) {
        AppJourney.tapMenuItem(home, R.id.action_sorting);
        android.app.Dialog dialog = AppJourney.latestDialog();
        ((android.widget.ListView) dialog.findViewById(R.id.list)).setItemChecked(row, true);
        dialog.findViewById(direction).performClick();
        settle();
    }

    /** Opens the drawer and taps its item with that title, scrolling the menu down to it. */
    void drawerItem(String title) {
        drawerItem(home, title);
    }

    /** Opens the drawer of the main screen and taps its item with that title, scrolling the menu down to it. */
    static void drawerItem(FolderSyncActivity home, String title) {
        AppJourney.openDrawerMenu(home);
        androidx.recyclerview.widget.RecyclerView menu = home.findViewById(R.id.qbu_slide_menu_list);
        for (int position = 0; AppJourney.findText(menu, title) == null && position < menu.getAdapter().getItemCount(); position++) {
            menu.scrollToPosition(position);
            menu.measure(View.MeasureSpec.makeMeasureSpec(menu.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(menu.getHeight(), View.MeasureSpec.EXACTLY));
            menu.layout(menu.getLeft(), menu.getTop(), menu.getRight(), menu.getBottom());
        }
        AppJourney.tapText(menu, title);
        menu.scrollToPosition(0);
        AppJourney.closeDrawerMenu(home);
    }
}
