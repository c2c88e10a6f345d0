/*
 * The constructor only stores what it is given, and nothing happens until initActionView runs.
 * That call needs a menu that already holds R.id.action_search, so it belongs after the menu is
 * inflated. Each listener it installs first does its own keyboard or focus work, then passes the
 * event on to the screen's callback. When the callback is null, expand and collapse are still
 * allowed and the text events report that they were not handled. The keyboard is hidden with the
 * root view's window token when a root view was given, and with the search view's own token
 * otherwise.
 */
package com.zendavel.qsyncpro.common.component;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.SearchView;

import com.zendavel.qsyncpro.R;

/**
 * Sets up the search box of a list screen: the action view of its menu item R.id.action_search,
 * whose typing, expanding, collapsing and closing go to the screen's ISearchViewCallback.
 */
public class SearchViewExt {

    /** What the list screen does with the search box. */
    public interface ISearchViewCallback {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);

        boolean onMenuItemActionExpand(MenuItem item);

        boolean onMenuItemActionCollapse(MenuItem item);

        void onFocusChange(View v, boolean hasFocus);

        /** The box was closed (its close button): the screen leaves its search results. */
        void OnExitSearchMode();
    }

    private final Activity mActivity;
    private final Menu mMenu;
    /**
     * Optional: when it is set, it supplies the window token used to hide the keyboard.
     */
    private final View mRootView;
    private final ISearchViewCallback mCallback;

    public SearchViewExt(Activity activity, Menu menu, View rootView, ISearchViewCallback callback) {
        mActivity = activity;
        mMenu = menu;
        mRootView = rootView;
        mCallback = callback;
    }

    /**
     * Puts the search box on the menu's search item (making one when the menu gave none) and
     * wires it; returns it, or null when the menu has no search item.
     */
    public SearchView initActionView() {
        if (mMenu == null || mActivity == null) {
            return null;
        }
        final MenuItem searchItem = mMenu.findItem(R.id.action_search);
        if (searchItem == null) {
            return null;
        }
        SearchView searchView = null;
        if (searchItem.getActionView() instanceof SearchView) {
            searchView = (SearchView) searchItem.getActionView();
        } else {
            searchView = new SearchView(mActivity);
            searchItem.setActionView(searchView);
        }
        // Collapsing the action view into an icon is what makes the expand and collapse listener
        // below fire at all.
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView.setQueryHint(mActivity.getString(R.string.search));
        // There is no submit button, so a query is submitted only from the keyboard's search or
        // enter key.
        searchView.setSubmitButtonEnabled(false);

        // The listeners below are anonymous classes, so they need a final reference to the view.
        final SearchView view = searchView;
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                hideKeyboard(view);
                // Clearing focus makes the focus listener below report false to the callback
                // before it hears the query.
                view.clearFocus();
                // Returning false, including when there is no callback, lets SearchView carry out
                // its default submit action.
                return mCallback != null && mCallback.onQueryTextSubmit(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return mCallback != null && mCallback.onQueryTextChange(newText);
            }
        });
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (mCallback != null) {
                    mCallback.onFocusChange(v, hasFocus);
                }
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if (mCallback != null) {
                    mCallback.OnExitSearchMode();
                }
                // Returning false keeps SearchView's default close behaviour, which clears the
                // text and iconifies the box after the screen leaves search mode.
                return false;
            }
        });
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // With no callback the item still expands; a callback that returns false keeps it
                // collapsed.
                return mCallback == null || mCallback.onMenuItemActionExpand(item);
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // The keyboard is hidden before the callback, so it goes even if the callback
                // vetoes the collapse.
                hideKeyboard(view);
                return mCallback == null || mCallback.onMenuItemActionCollapse(item);
            }
        });
        return searchView;
    }

    private void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = mRootView != null ? mRootView : view;
        if (manager != null && focus != null) {
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
