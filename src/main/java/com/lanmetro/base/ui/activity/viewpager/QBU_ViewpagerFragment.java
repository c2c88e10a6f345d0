package com.lanmetro.base.ui.activity.viewpager;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.fragment.QBU_ParentFragment;

/**
 * Tabs of fragments: one tab a page, titled by getFragmentTitleArray in the order of
 * getFragmentArray. The pager opens on getViewPagerStartPosition and reports each switch to
 * onViewPagerSwitch. A back press goes to the page that shows.
 */
public abstract class QBU_ViewpagerFragment extends QBU_ParentFragment {

    private ViewPager mViewPager = null;
    private TabLayout mTabLayout = null;
    private Fragment mCurrentPage = null;
    /** The icon each tab showed last, for showViewPagerTabIcon(false, ...). */
    private int[] mTabIconIds = new int[0];

    /** The pages; asked once each time the view is made. */
    protected abstract QBU_BaseFragment[] getFragmentArray();

    /** One title a page, same order and length as getFragmentArray. */
    protected abstract String[] getFragmentTitleArray();

    protected abstract int getViewPagerStartPosition();

    /** Called with the new page's position when the user switches page. */
    protected abstract void onViewPagerSwitch(int position);

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_fragment_viewpager;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        mViewPager = rootView.findViewById(R.id.qbu_viewpager);
        mTabLayout = rootView.findViewById(R.id.qbu_viewpager_tabs);
        final QBU_BaseFragment[] pages = getFragmentArray();
        final String[] titles = getFragmentTitleArray();
        mTabIconIds = new int[pages.length];
        mViewPager.setAdapter(new PageAdapter(pages, titles));
        mTabLayout.setupWithViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onViewPagerSwitch(position);
            }
        });
        int startPosition = getViewPagerStartPosition();
        if (startPosition >= 0 && startPosition < pages.length) {
            mViewPager.setCurrentItem(startPosition, false);
        }
        return true;
    }

    @Override
    protected void deinit() {
        mCurrentPage = null;
    }

    @Override
    public boolean processBackPressed() {
        if (mCurrentPage instanceof QBU_BaseFragment && ((QBU_BaseFragment) mCurrentPage).processBackPressed()) {
            return true;
        }
        return super.processBackPressed();
    }

    private class PageAdapter extends FragmentPagerAdapter {
        private final QBU_BaseFragment[] mPages;
        private final String[] mTitles;

        PageAdapter(QBU_BaseFragment[] pages, String[] titles) {
            super(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            mPages = pages;
            mTitles = titles;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return mPages[position];
        }

        @Override
        public int getCount() {
            return mPages.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return (mTitles != null && position < mTitles.length) ? mTitles[position] : null;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // A page restored by the fragment manager is not the one in mPages, so the tab link
            // is given to whichever instance the adapter hands out.
            Object page = super.instantiateItem(container, position);
            if (page instanceof QBU_BaseFragment) {
                ((QBU_BaseFragment) page).setViewPagerInterface(new TabIcon(position));
            }
            return page;
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            super.setPrimaryItem(container, position, object);
            mCurrentPage = (Fragment) object;
        }
    }

    private class TabIcon implements QBU_BaseFragment.ViewPagerInterface {
        private final int mPosition;

        TabIcon(int position) {
            mPosition = position;
        }

        @Override
        public void showViewPagerTabIcon(boolean changeIcon, int drawableId) {
            TabLayout.Tab tab = mTabLayout != null ? mTabLayout.getTabAt(mPosition) : null;
            if (tab == null) {
                return;
            }
            if (changeIcon || mTabIconIds[mPosition] == 0) {
                mTabIconIds[mPosition] = drawableId;
            }
            tab.setIcon(mTabIconIds[mPosition]);
        }

        @Override
        public void hideViewPagerTabIcon() {
            TabLayout.Tab tab = mTabLayout != null ? mTabLayout.getTabAt(mPosition) : null;
            if (tab != null) {
                tab.setIcon(null);
            }
        }
    }
}
