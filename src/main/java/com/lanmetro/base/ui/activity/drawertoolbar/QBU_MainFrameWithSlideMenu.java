package com.lanmetro.base.ui.activity.drawertoolbar;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.slidemenudata.SlideMenuItem;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The main frame: a toolbar and main container with a left slide menu and a right drawer.
 * <p>
 * The menu is a list of top-level entries, each a SlideMenuItem; an entry inserted with a child
 * list is a group that expands to show its children. The group index is the entry's position in
 * that list. Insert, add and remove only change the list (they may run off the UI thread);
 * redrawSlideMenuItems shows it. A click on an item goes to onSlideMenuItemClick; when that
 * accepts it, the item becomes the selected one, the drawer closes and processDelaySlideMenuClick
 * switches the content once the drawer is shut. A click on a group header expands or collapses
 * it, unless isSlideMenuGroupItemSupported makes the header an item.
 * <p>
 * When initMainFrameControl put no fragment in the main container, the selected item's content
 * is shown as though it had been chosen.
 */
public abstract class QBU_MainFrameWithSlideMenu extends QBU_Toolbar {
    private static final String TAG = "QBU_MainFrameWithSlideMenu - ";
    private static final String SLIDE_MENU_FRAGMENT_TAG = "qbu_left_slide_menu";
    /** The drawer ids onDrawerOpened reports. */
    private static final int DRAWER_LEFT = 0;
    private static final int DRAWER_RIGHT = 1;

    protected SlideMenuFragment mLeftSlideMenuFragment = null;
    private DrawerLayout mDrawerLayout = null;
    private View mLeftDrawer = null;
    private View mRightDrawer = null;
    private ActionBarDrawerToggle mDrawerToggle = null;
    private boolean mLeftDrawerLockedClosed = false;
    private boolean mFixSlideMenuOnLandscape = false;
    /** An accepted menu click waiting for the left drawer to close. */
    private SlideMenuItem mPendingMenuClick = null;

    /**
     * A menu item was clicked. True makes it the selected item and has processDelaySlideMenuClick
     * switch the content; false leaves the menu as it was.
     */
    protected abstract boolean onSlideMenuItemClick(SlideMenuItem slideMenuItem);

    /** Switches the content to the chosen item, after the drawer closed. */
    protected abstract void processDelaySlideMenuClick(SlideMenuItem slideMenuItem);

    /**
     * True when the subclass drives the menu itself: the action bar gets no menu button.
     */
    protected boolean enableSlideMenuManualControl() {
        return false;
    }

    /** The unique id of the server the frame shows, null when none. */
    protected String getCurrentServerUniqueID() {
        return null;
    }

    /** True when a click on the header of group groupIndex is an item click, not expand/collapse. */
    protected boolean isSlideMenuGroupItemSupported(int groupIndex) {
        return false;
    }

    /** True keeps the right drawer from opening by a swipe; openRightDrawer still opens it. */
    protected boolean defaultOnRightDrawerLocked() {
        return false;
    }

    /** A drawer was opened or closed: 0 the left one, 1 the right one. */
    protected void onDrawerOpened(int drawerId, boolean isOpened) {
    }

    /** Menu row background, 0 for none. */
    protected int getItemBackgroundResId() {
        return 0;
    }

    /** Background of the selected menu row, 0 for none. */
    protected int getItemSelectedBackgroundResId() {
        return R.color.qbu_slide_menu_item_selected;
    }

    /** The left drawer is opening: the menu's content may be brought up to date here. */
    protected void onAskToRefreshSlideMenuContent() {
    }

    @Override
    protected int getIdFrameLayout() {
        return R.layout.qbu_main_frame_with_slide_menu;
    }

    @Override
    protected void onInitMainFrame(Bundle savedInstanceState) {
        mDrawerLayout = findViewById(R.id.qbu_drawer_layout);
        mLeftDrawer = findViewById(R.id.qbu_left_drawer);
        mRightDrawer = findViewById(R.id.qbu_right_drawer);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment restored = fragmentManager.findFragmentByTag(SLIDE_MENU_FRAGMENT_TAG);
        if (restored instanceof SlideMenuFragment) {
            // A restored menu is empty: initMainFrameControl fills it again.
            mLeftSlideMenuFragment = (SlideMenuFragment) restored;
        } else {
            mLeftSlideMenuFragment = new SlideMenuFragment();
            fragmentManager.beginTransaction()
                    .replace(R.id.qbu_left_drawer, mLeftSlideMenuFragment, SLIDE_MENU_FRAGMENT_TAG)
                    .commitNow();
        }

        if (!enableSlideMenuManualControl()) {
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.qbu_open_slide_menu, R.string.qbu_close_slide_menu);
            setActionBarDisplayHomeAsUpEnabled(true);
        }
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                if (drawerView == mLeftDrawer && mDrawerToggle != null) {
                    mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
                }
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                boolean left = drawerView == mLeftDrawer;
                if (left) {
                    if (mDrawerToggle != null) {
                        mDrawerToggle.onDrawerOpened(drawerView);
                    }
                    onAskToRefreshSlideMenuContent();
                }
                QBU_MainFrameWithSlideMenu.this.onDrawerOpened(left ? DRAWER_LEFT : DRAWER_RIGHT, true);
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                boolean left = drawerView == mLeftDrawer;
                if (left) {
                    if (mDrawerToggle != null) {
                        mDrawerToggle.onDrawerClosed(drawerView);
                    }
                } else if (defaultOnRightDrawerLocked()) {
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
                }
                QBU_MainFrameWithSlideMenu.this.onDrawerOpened(left ? DRAWER_LEFT : DRAWER_RIGHT, false);
                if (left && mPendingMenuClick != null) {
                    SlideMenuItem item = mPendingMenuClick;
                    mPendingMenuClick = null;
                    processDelaySlideMenuClick(item);
                }
            }
        });
        if (defaultOnRightDrawerLocked()) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
        }

        super.onInitMainFrame(savedInstanceState);

        mLeftSlideMenuFragment.redraw();
        applyLeftDrawerMode();
        if (savedInstanceState == null) {
            fragmentManager.executePendingTransactions();
            SlideMenuItem selected = getSlideMenuItemSelected();
            if (getVisibleFragmentFromMainContainer() == null && selected != null) {
                processDelaySlideMenuClick(selected);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
        applyLeftDrawerMode();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu button opens and closes the left drawer; the toggle respects its locks.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ---- menu content ----

    /**
     * Puts an entry at groupIndex (or last when the list is shorter). With a child list (even an
     * empty one) the entry is a group, shown collapsed; null makes it a plain item.
     */
    public void insertSlideMenuItem(int groupIndex, SlideMenuItem item, List<SlideMenuItem> childList, boolean visible) {
        mLeftSlideMenuFragment.insertGroup(groupIndex, new MenuGroup(item, childList, visible));
    }

    /** Appends a plain item after all entries. */
    public void addSlideMenuItem(SlideMenuItem item, boolean visible) {
        mLeftSlideMenuFragment.insertGroup(Integer.MAX_VALUE, new MenuGroup(item, null, visible));
    }

    /** Removes the entry at groupIndex with its children. */
    public void removeSlideMenuGroupItem(int groupIndex) {
        mLeftSlideMenuFragment.removeGroup(groupIndex);
    }

    /** Removes every entry and child with this id. */
    public void removeSlideMenuItemById(int id) {
        mLeftSlideMenuFragment.removeById(id);
    }

    /** Shows the menu as it now is. UI thread. */
    public void redrawSlideMenuItems() {
        mLeftSlideMenuFragment.redraw();
    }

    /**
     * Marks the first item with this id (entries in order, each followed by its children) as the
     * selected one. The content is not switched. UI thread.
     */
    public void setSlideMenuItemSelected(int id) {
        SlideMenuItemInfo info = mLeftSlideMenuFragment.findById(id);
        if (info == null) {
            DebugLog.log(TAG + "no menu item with id " + id);
            return;
        }
        mLeftSlideMenuFragment.mSelectedItem = info.mItem;
        mLeftSlideMenuFragment.redraw();
    }

    /** The selected item, or null. */
    public SlideMenuItem getSlideMenuItemSelected() {
        return mLeftSlideMenuFragment != null ? mLeftSlideMenuFragment.mSelectedItem : null;
    }

    /** Expands or collapses the group at groupIndex. UI thread. */
    public void expandSlideMenuGroupItem(int groupIndex, boolean expand) {
        mLeftSlideMenuFragment.setGroupExpanded(groupIndex, expand);
        mLeftSlideMenuFragment.redraw();
    }

    /**
     * The account line at the top of the menu: an icon (0 for none), the user name and the
     * connection. UI thread.
     */
    public void setAccountInfo(int iconResId, String accountName, String accountInfo) {
        mLeftSlideMenuFragment.mAccountIconResId = iconResId;
        mLeftSlideMenuFragment.mAccountName = accountName;
        mLeftSlideMenuFragment.mAccountInfo = accountInfo;
        mLeftSlideMenuFragment.showAccountInfo();
    }

    // ---- drawers ----

    public boolean isLeftDrawerOpened() {
        // A pinned menu is part of the screen, not an open drawer.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START) && !isLeftDrawerPinned();
    }

    /** Opens or closes the left drawer; a locked-closed or pinned drawer stays as it is. */
    public void openLeftDrawer(boolean open) {
        if (mDrawerLayout == null || mLeftDrawerLockedClosed || isLeftDrawerPinned()) {
            return;
        }
        if (open) {
            mDrawerLayout.openDrawer(GravityCompat.START);
        } else {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /** Opens or closes the right drawer, locked or not. */
    public void openRightDrawer(boolean open) {
        if (mDrawerLayout == null) {
            return;
        }
        if (open) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.END);
            mDrawerLayout.openDrawer(GravityCompat.END);
        } else {
            mDrawerLayout.closeDrawer(GravityCompat.END);
        }
    }

    /** Shows the fragment in the right drawer in place of any before it. */
    public void addFragmentToRightDrawer(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.qbu_right_drawer, fragment).commitAllowingStateLoss();
    }

    /** True keeps the left drawer shut: no swipe, no menu button. */
    public void lockLeftDrawerClosed(boolean lock) {
        mLeftDrawerLockedClosed = lock;
        applyLeftDrawerMode();
    }

    /** True pins the menu beside the content in landscape. */
    public void displayFixSlideMenuOnLandscapeMode(boolean fix) {
        mFixSlideMenuOnLandscape = fix;
        applyLeftDrawerMode();
    }

    public boolean willFixSlideMenuDisplayOnLandscapeMode() {
        return mFixSlideMenuOnLandscape;
    }

    private boolean isLeftDrawerPinned() {
        return mFixSlideMenuOnLandscape && !mLeftDrawerLockedClosed
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Pinned: the drawer is locked open without scrim and the content starts beside it. Else the
     * drawer slides over the content, locked closed when asked.
     */
    private void applyLeftDrawerMode() {
        if (mDrawerLayout == null) {
            return;
        }
        boolean pinned = isLeftDrawerPinned();
        View content = findViewById(R.id.qbu_frame_root);
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) content.getLayoutParams();
        if (pinned) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, GravityCompat.START);
            mDrawerLayout.setScrimColor(Color.TRANSPARENT);
            params.leftMargin = getResources().getDimensionPixelSize(R.dimen.qbu_slide_menu_width);
        } else {
            mDrawerLayout.setDrawerLockMode(mLeftDrawerLockedClosed ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED
                    : DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
            mDrawerLayout.setScrimColor(DEFAULT_SCRIM_COLOR);
            params.leftMargin = 0;
        }
        content.setLayoutParams(params);
        if (mDrawerToggle != null) {
            mDrawerToggle.setDrawerIndicatorEnabled(!mLeftDrawerLockedClosed && !pinned);
        }
    }

    /** DrawerLayout's own scrim colour. */
    private static final int DEFAULT_SCRIM_COLOR = 0x99000000;

    /** A row of the menu was clicked. */
    private void onSlideMenuRowClick(SlideMenuItemInfo info) {
        MenuGroup group = mLeftSlideMenuFragment.getGroup(info.mGroupIndex);
        if (group == null) {
            return;
        }
        if (info.mChildIndex < 0 && group.mChildren != null && !isSlideMenuGroupItemSupported(info.mGroupIndex)) {
            group.mExpanded = !group.mExpanded;
            mLeftSlideMenuFragment.redraw();
            return;
        }
        if (!onSlideMenuItemClick(info.mItem)) {
            return;
        }
        mLeftSlideMenuFragment.mSelectedItem = info.mItem;
        mLeftSlideMenuFragment.redraw();
        if (isLeftDrawerOpened()) {
            mPendingMenuClick = info.mItem;
            openLeftDrawer(false);
        } else {
            processDelaySlideMenuClick(info.mItem);
        }
    }

    /** A top-level entry of the menu. */
    private static class MenuGroup {
        final SlideMenuItem mItem;
        /** Null for a plain item. */
        final List<SlideMenuItem> mChildren;
        final boolean mVisible;
        boolean mExpanded = false;

        MenuGroup(SlideMenuItem item, List<SlideMenuItem> children, boolean visible) {
            mItem = item;
            mChildren = children != null ? new ArrayList<SlideMenuItem>(children) : null;
            mVisible = visible;
        }
    }

    /** Where a menu item sits: its entry and, for a child, its place in the group. */
    public static class SlideMenuItemInfo {
        private final int mGroupIndex;
        /** -1 for the entry itself. */
        private final int mChildIndex;
        private final SlideMenuItem mItem;

        SlideMenuItemInfo(int groupIndex, int childIndex, SlideMenuItem item) {
            mGroupIndex = groupIndex;
            mChildIndex = childIndex;
            mItem = item;
        }

        /** The SlideMenuItem. */
        public Object getItemAttached() {
            return mItem;
        }
    }

    /**
     * The left slide menu: an account line and the list of entries. It holds the menu; the frame
     * changes it.
     */
    public static class SlideMenuFragment extends Fragment {
        /** Guarded by itself: the frame may change it off the UI thread. */
        private final List<MenuGroup> mGroups = new ArrayList<MenuGroup>();
        /** The rows shown, made from mGroups by redraw. UI thread. */
        private final List<SlideMenuItemInfo> mRows = new ArrayList<SlideMenuItemInfo>();
        private SlideMenuItem mSelectedItem = null;
        private int mAccountIconResId = 0;
        private String mAccountName = null;
        private String mAccountInfo = null;
        private View mRootView = null;
        private RecyclerView.Adapter<RowHolder> mAdapter = null;

        public boolean isSlideMenuGroupExpanded(int groupIndex) {
            MenuGroup group = getGroup(groupIndex);
            return group != null && group.mExpanded;
        }

        /** Where the selected item sits, or null when none is selected or it was removed. */
        public SlideMenuItemInfo getSlideMenuItemInfoSelected() {
            if (mSelectedItem == null) {
                return null;
            }
            synchronized (mGroups) {
                for (int i = 0; i < mGroups.size(); i++) {
                    MenuGroup group = mGroups.get(i);
                    if (group.mItem == mSelectedItem) {
                        return new SlideMenuItemInfo(i, -1, group.mItem);
                    }
                    if (group.mChildren != null) {
                        int childIndex = group.mChildren.indexOf(mSelectedItem);
                        if (childIndex >= 0) {
                            return new SlideMenuItemInfo(i, childIndex, mSelectedItem);
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mRootView = inflater.inflate(R.layout.qbu_slide_menu_fragment, container, false);
            RecyclerView recyclerView = mRootView.findViewById(R.id.qbu_slide_menu_list);
            recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
            mAdapter = new RowAdapter();
            recyclerView.setAdapter(mAdapter);
            redraw();
            showAccountInfo();
            return mRootView;
        }

        @Override
        public void onDestroyView() {
            mRootView = null;
            mAdapter = null;
            super.onDestroyView();
        }

        MenuGroup getGroup(int groupIndex) {
            synchronized (mGroups) {
                return (groupIndex >= 0 && groupIndex < mGroups.size()) ? mGroups.get(groupIndex) : null;
            }
        }

        void insertGroup(int groupIndex, MenuGroup group) {
            synchronized (mGroups) {
                mGroups.add(Math.max(0, Math.min(groupIndex, mGroups.size())), group);
            }
        }

        void removeGroup(int groupIndex) {
            synchronized (mGroups) {
                if (groupIndex >= 0 && groupIndex < mGroups.size()) {
                    mGroups.remove(groupIndex);
                }
            }
        }

        void removeById(int id) {
            synchronized (mGroups) {
                for (int i = mGroups.size() - 1; i >= 0; i--) {
                    MenuGroup group = mGroups.get(i);
                    if (group.mItem.mId == id) {
                        mGroups.remove(i);
                    } else if (group.mChildren != null) {
                        for (int j = group.mChildren.size() - 1; j >= 0; j--) {
                            if (group.mChildren.get(j).mId == id) {
                                group.mChildren.remove(j);
                            }
                        }
                    }
                }
            }
        }

        void setGroupExpanded(int groupIndex, boolean expand) {
            MenuGroup group = getGroup(groupIndex);
            if (group != null) {
                group.mExpanded = expand;
            }
        }

        SlideMenuItemInfo findById(int id) {
            synchronized (mGroups) {
                for (int i = 0; i < mGroups.size(); i++) {
                    MenuGroup group = mGroups.get(i);
                    if (group.mItem.mId == id) {
                        return new SlideMenuItemInfo(i, -1, group.mItem);
                    }
                    if (group.mChildren != null) {
                        for (int j = 0; j < group.mChildren.size(); j++) {
                            if (group.mChildren.get(j).mId == id) {
                                return new SlideMenuItemInfo(i, j, group.mChildren.get(j));
                            }
                        }
                    }
                }
            }
            return null;
        }

        /** Makes the rows from the menu: visible entries, with the children of expanded groups. */
        void redraw() {
            mRows.clear();
            synchronized (mGroups) {
                for (int i = 0; i < mGroups.size(); i++) {
                    MenuGroup group = mGroups.get(i);
                    if (!group.mVisible) {
                        continue;
                    }
                    mRows.add(new SlideMenuItemInfo(i, -1, group.mItem));
                    if (group.mChildren != null && group.mExpanded) {
                        for (int j = 0; j < group.mChildren.size(); j++) {
                            mRows.add(new SlideMenuItemInfo(i, j, group.mChildren.get(j)));
                        }
                    }
                }
            }
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }

        void showAccountInfo() {
            if (mRootView == null) {
                return;
            }
            View account = mRootView.findViewById(R.id.qbu_slide_menu_account);
            ImageView icon = mRootView.findViewById(R.id.qbu_slide_menu_account_icon);
            TextView name = mRootView.findViewById(R.id.qbu_slide_menu_account_name);
            TextView info = mRootView.findViewById(R.id.qbu_slide_menu_account_info);
            boolean hasAccount = !TextUtils.isEmpty(mAccountName) || !TextUtils.isEmpty(mAccountInfo);
            account.setVisibility(hasAccount ? View.VISIBLE : View.GONE);
            if (mAccountIconResId != 0) {
                icon.setImageResource(mAccountIconResId);
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
            name.setText(mAccountName);
            info.setText(mAccountInfo);
        }

        private QBU_MainFrameWithSlideMenu getFrame() {
            return getActivity() instanceof QBU_MainFrameWithSlideMenu ? (QBU_MainFrameWithSlideMenu) getActivity() : null;
        }

        private class RowAdapter extends RecyclerView.Adapter<RowHolder> {
            @NonNull
            @Override
            public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.qbu_slide_menu_item, parent, false);
                return new RowHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull RowHolder holder, int position) {
                final SlideMenuItemInfo info = mRows.get(position);
                MenuGroup group = getGroup(info.mGroupIndex);
                boolean isGroupHeader = info.mChildIndex < 0 && group != null && group.mChildren != null;
                holder.mTitle.setText(info.mItem.mTitle);
                if (info.mItem.mIconResId != 0) {
                    holder.mIcon.setImageResource(info.mItem.mIconResId);
                    holder.mIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.mIcon.setVisibility(View.GONE);
                }
                holder.mExpand.setVisibility(isGroupHeader ? View.VISIBLE : View.GONE);
                holder.mExpand.setRotation(isGroupHeader && group.mExpanded ? 180f : 0f);
                int indent = info.mChildIndex >= 0 ? holder.itemView.getResources().getDimensionPixelSize(R.dimen.qbu_slide_menu_child_indent) : 0;
                holder.itemView.setPaddingRelative(holder.mBasePaddingStart + indent, holder.itemView.getPaddingTop(),
                        holder.itemView.getPaddingEnd(), holder.itemView.getPaddingBottom());

                boolean selected = info.mItem == mSelectedItem;
                holder.itemView.setSelected(selected);
                QBU_MainFrameWithSlideMenu frame = getFrame();
                int backgroundResId = frame == null ? 0
                        : (selected ? frame.getItemSelectedBackgroundResId() : frame.getItemBackgroundResId());
                if (backgroundResId != 0) {
                    holder.itemView.setBackgroundResource(backgroundResId);
                } else {
                    holder.itemView.setBackground(null);
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        QBU_MainFrameWithSlideMenu frame = getFrame();
                        if (frame != null) {
                            frame.onSlideMenuRowClick(info);
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                return mRows.size();
            }
        }
    }

    private static class RowHolder extends RecyclerView.ViewHolder {
        final ImageView mIcon;
        final TextView mTitle;
        final ImageView mExpand;
        final int mBasePaddingStart;

        RowHolder(View itemView) {
            super(itemView);
            mIcon = itemView.findViewById(R.id.qbu_slide_menu_item_icon);
            mTitle = itemView.findViewById(R.id.qbu_slide_menu_item_title);
            mExpand = itemView.findViewById(R.id.qbu_slide_menu_item_expand);
            mBasePaddingStart = itemView.getPaddingStart();
        }
    }
}
