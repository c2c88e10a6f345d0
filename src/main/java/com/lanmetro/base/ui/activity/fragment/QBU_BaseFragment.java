package com.lanmetro.base.ui.activity.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Base of the library's and the app's fragments. The fragment names its layout, the base
 * inflates it and hands the root to init; deinit runs when the view goes. The options menu, the
 * configuration change and the title of the host's action bar go through the abstract methods
 * below, and the host asks processBackPressed before its own back handling.
 */
public abstract class QBU_BaseFragment extends Fragment {

    /**
     * What a page of a QBU_ViewpagerFragment may ask of its tab.
     */
    public interface ViewPagerInterface {
        /**
         * Shows an icon on the page's tab: drawableId when changeIcon is true or the tab had none,
         * else the icon it showed last.
         */
        void showViewPagerTabIcon(boolean changeIcon, int drawableId);

        void hideViewPagerTabIcon();
    }

    /** The fragment's layout; 0 gives an empty FrameLayout. */
    protected abstract int getIdFragmentContentLayout();

    /**
     * Called with the inflated root each time the view is made. The result is not used.
     */
    protected abstract boolean init(ViewGroup rootView);

    /** Called when the view is destroyed. */
    protected abstract void deinit();

    /** The host's action bar title while this fragment shows; null leaves the title as it is. */
    public abstract String getActionBarTitleString();

    /** The host's action bar subtitle while this fragment shows; null shows none. */
    public abstract String getActionBarSubtitleString();

    /** True when the fragment adds items to the options menu (doCreateOptionsMenu...). */
    protected abstract boolean hasFragmentOptionsMenu();

    protected abstract void doCreateOptionsMenu(Menu menu, MenuInflater inflater);

    protected abstract void doPrepareOptionsMenu(Menu menu);

    protected abstract boolean doOptionsItemSelected(MenuItem item);

    protected abstract void doConfigurationChanged(Configuration newConfig);

    /**
     * Asked by the host on a back press before its own handling; true when the fragment took it.
     */
    public abstract boolean processBackPressed();

    /**
     * Given by a QBU_ViewpagerFragment to each of its pages. Pages that mark their tab keep it;
     * the others need not.
     */
    public void setViewPagerInterface(ViewPagerInterface viewPagerInterface) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (hasFragmentOptionsMenu()) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId = getIdFragmentContentLayout();
        ViewGroup rootView;
        if (layoutId != 0) {
            View view = inflater.inflate(layoutId, container, false);
            if (view instanceof ViewGroup) {
                rootView = (ViewGroup) view;
            } else {
                // init takes a ViewGroup, so a single-view layout is wrapped.
                rootView = new FrameLayout(inflater.getContext());
                rootView.addView(view);
            }
        } else {
            rootView = new FrameLayout(inflater.getContext());
        }
        init(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        deinit();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            updateActionBarTitle();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A fragment shown again after the one above it was popped takes the title back.
        if (!hidden && isResumed()) {
            updateActionBarTitle();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        doCreateOptionsMenu(menu, inflater);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        doPrepareOptionsMenu(menu);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (doOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        doConfigurationChanged(newConfig);
    }

    /**
     * Puts the fragment's title and subtitle in the host's action bar. Only a fragment of the
     * host's own (not a page inside another fragment) does.
     */
    protected final void updateActionBarTitle() {
        if (getParentFragment() != null || !(getActivity() instanceof AppCompatActivity)) {
            return;
        }
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        String title = getActionBarTitleString();
        if (title != null) {
            // The activity's title too, so that getTitle() stays in step.
            getActivity().setTitle(title);
            actionBar.setTitle(title);
        }
        actionBar.setSubtitle(getActionBarSubtitleString());
    }
}
