package com.lanmetro.base.ui.widget.swipeview.transferview.fragment;

import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_HolderLayoutPair;
import com.lanmetro.base.ui.widget.swipeview.QBU_SwipeView;
import com.lanmetro.base.ui.widget.swipeview.R;
import com.lanmetro.base.ui.widget.swipeview.transferview.QBU_TransferActionNotifyListenerV2;
import com.lanmetro.base.ui.widget.swipeview.transferview.QBU_TransferGroupData;
import com.lanmetro.base.ui.widget.swipeview.transferview.viewholder.QBU_TransferItemRightHolder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A background-task detail page: a list of groups, each a header row followed by its task rows
 * while expanded. A task row is a QBU_SwipeView made of a content holder and a menu holder, the
 * two given per group by a BG_Task_SwipeView_Config. The subclass fills the list with
 * addGroupParent / addGroupChild and shows it with notifyDataSetChanged.
 */
public abstract class QBU_BaseBGTask_SwipeDetailFragment extends QBU_BaseFragment {

    private static final String TAG = "QBU_BaseBGTask_SwipeDetailFragment - ";

    /**
     * Loads a row icon; the row hands over its image view and the data to show in it.
     */
    public interface OnImageLoadingListener {
        void onImageLoadingRequest(ImageView imageView, Object src);
    }

    /**
     * The content and menu of a group's task rows. Each holder class needs a public constructor
     * taking the inflated View.
     */
    public static class BG_Task_SwipeView_Config {
        private final QBU_HolderLayoutPair mMainPair;
        private final QBU_HolderLayoutPair mRightPair;

        public BG_Task_SwipeView_Config(QBU_HolderLayoutPair mainPair, QBU_HolderLayoutPair rightPair) {
            mMainPair = mainPair;
            mRightPair = rightPair;
        }
    }

    private static final int VIEW_TYPE_GROUP = 0;

    private static final QBU_HolderLayoutPair GROUP_HEADER_PAIR = new QBU_HolderLayoutPair(
            QBU_BGTaskSwipeDetailFragment.QBU_TransferListGroupHeaderHolder.class, R.layout.qbu_widget_bg_task_header);

    private static class Group {
        final long id;
        QBU_TransferGroupData data;
        int configIndex;
        boolean expanded;
        final ArrayList<Child> children = new ArrayList<>();

        Group(long id) {
            this.id = id;
        }
    }

    private static class Child {
        final Group group;
        final long id;
        Object data;

        Child(Group group, long id) {
            this.group = group;
            this.id = id;
        }
    }

    private final ArrayList<Group> mGroups = new ArrayList<>();
    /**
     * Configs by view type (index + 1); a config keeps its view type for the fragment's life.
     */
    private final ArrayList<BG_Task_SwipeView_Config> mConfigs = new ArrayList<>();
    /**
     * What the list shows: Group and Child entries in display order.
     */
    private final ArrayList<Object> mRows = new ArrayList<>();
    /**
     * Expanded state the user gave groups by tapping their header, by group id; kept across
     * clearAllData so that a refreshed list keeps it.
     */
    private final HashMap<Long, Boolean> mUserExpanded = new HashMap<>();

    private RecyclerView mRecyclerView = null;
    private TextView mBottomTextView = null;
    private final SwipeDetailAdapter mAdapter = new SwipeDetailAdapter();
    private OnImageLoadingListener mImageLoadingListener = null;
    private QBU_TransferActionNotifyListenerV2 mTransferActionNotifyListener = null;

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_fragment_bg_task_swipe_detail;
    }

    /**
     * Sets up the list; false when the layout has no list, and then the subclass should stop too.
     */
    @Override
    protected boolean init(ViewGroup rootView) {
        mRecyclerView = rootView.findViewById(R.id.qbu_background_task_detail_recyclerview);
        mBottomTextView = rootView.findViewById(R.id.qbu_background_task_detail_bottom_textview);
        if (mRecyclerView == null) {
            return false;
        }
        mRecyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        mRecyclerView.setAdapter(mAdapter);
        rebuildRows();
        return true;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }

    /**
     * With stable ids a row keeps its id (group and child id) across notifyDataSetChanged, so the
     * list can animate the change.
     */
    protected void setUseStableID(boolean useStableId) {
        if (mAdapter.hasStableIds() == useStableId) {
            return;
        }
        // The adapter refuses the change while a list observes it.
        if (mRecyclerView != null && mRecyclerView.getAdapter() == mAdapter) {
            mRecyclerView.setAdapter(null);
            mAdapter.setHasStableIds(useStableId);
            mRecyclerView.setAdapter(mAdapter);
        } else {
            mAdapter.setHasStableIds(useStableId);
        }
    }

    /**
     * Used by rows bound from now on.
     */
    protected void setImageLoadingListener(OnImageLoadingListener listener) {
        mImageLoadingListener = listener;
    }

    /**
     * Receives the commands of the rows' menus (QBU_TransferItemRightHolder); used by rows bound
     * from now on.
     */
    protected void setTransferActionNotifyListener(QBU_TransferActionNotifyListenerV2 listener) {
        mTransferActionNotifyListener = listener;
    }

    /**
     * Adds a group, or updates the group with this id. Shown by the next notifyDataSetChanged.
     *
     * @param isAutoExpand whether a new group shows its task rows, unless the user expanded or
     *                     collapsed the group of this id before; a header tap toggles it
     * @param config       the content and menu of the group's task rows
     * @return the group id
     */
    protected long addGroupParent(QBU_TransferGroupData groupData, long id, boolean isAutoExpand, BG_Task_SwipeView_Config config) {
        Group group = findGroup(id);
        if (group == null) {
            group = new Group(id);
            Boolean userExpanded = mUserExpanded.get(id);
            group.expanded = userExpanded != null ? userExpanded : isAutoExpand;
            mGroups.add(group);
        }
        group.data = groupData;
        int index = mConfigs.indexOf(config);
        if (index < 0) {
            mConfigs.add(config);
            index = mConfigs.size() - 1;
        }
        group.configIndex = index;
        return id;
    }

    /**
     * Adds a task row to the group parentId, or updates its row with this id. Shown by the next
     * notifyDataSetChanged.
     *
     * @return the child id, or -1 when there is no such group
     */
    protected long addGroupChild(long parentId, long childId, Object data) {
        Group group = findGroup(parentId);
        if (group == null) {
            return -1;
        }
        for (Child child : group.children) {
            if (child.id == childId) {
                child.data = data;
                return childId;
            }
        }
        Child child = new Child(group, childId);
        child.data = data;
        group.children.add(child);
        return childId;
    }

    /**
     * Removes every group and row; the list changes at the next notifyDataSetChanged.
     */
    protected void clearAllData() {
        mGroups.clear();
    }

    /**
     * Shows the groups and rows as they are now.
     */
    protected void notifyDataSetChanged() {
        rebuildRows();
        mAdapter.notifyDataSetChanged();
    }

    private Group findGroup(long id) {
        for (Group group : mGroups) {
            if (group.id == id) {
                return group;
            }
        }
        return null;
    }

    private void rebuildRows() {
        mRows.clear();
        int taskCount = 0;
        for (Group group : mGroups) {
            mRows.add(group);
            if (group.expanded) {
                mRows.addAll(group.children);
            }
            taskCount += group.children.size();
        }
        if (mBottomTextView != null && isAdded()) {
            mBottomTextView.setText(getString(R.string.qbu_background_task_count, taskCount));
        }
    }

    private static RecyclerView.ViewHolder createHolder(QBU_HolderLayoutPair pair, View view) {
        try {
            return pair.getHolderClass().getConstructor(View.class).newInstance(view);
        } catch (Exception e) {
            throw new IllegalStateException(TAG + "cannot create " + pair.getHolderClass().getName(), e);
        }
    }

    /**
     * Holds a task row: the swipe container and the holders of its content and menu.
     */
    private static class SwipeRowHolder extends RecyclerView.ViewHolder {
        final QBU_SwipeView swipeView;
        final RecyclerView.ViewHolder mainHolder;
        final RecyclerView.ViewHolder rightHolder;

        SwipeRowHolder(QBU_SwipeView swipeView, RecyclerView.ViewHolder mainHolder, RecyclerView.ViewHolder rightHolder) {
            super(swipeView);
            this.swipeView = swipeView;
            this.mainHolder = mainHolder;
            this.rightHolder = rightHolder;
        }
    }

    private class SwipeDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return mRows.size();
        }

        @Override
        public int getItemViewType(int position) {
            Object row = mRows.get(position);
            if (row instanceof Group) {
                return VIEW_TYPE_GROUP;
            }
            return ((Child) row).group.configIndex + 1;
        }

        /**
         * Group id in the high half; the low half is the child id, or all ones for the header.
         */
        @Override
        public long getItemId(int position) {
            Object row = mRows.get(position);
            if (row instanceof Group) {
                return (((Group) row).id << 32) | 0xFFFFFFFFL;
            }
            Child child = (Child) row;
            return (child.group.id << 32) | (child.id & 0xFFFFFFFFL);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == VIEW_TYPE_GROUP) {
                View header = inflater.inflate(GROUP_HEADER_PAIR.getLayoutId(), parent, false);
                return createHolder(GROUP_HEADER_PAIR, header);
            }
            BG_Task_SwipeView_Config config = mConfigs.get(viewType - 1);
            QBU_SwipeView swipeView = new QBU_SwipeView(parent.getContext());
            swipeView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            View main = inflater.inflate(config.mMainPair.getLayoutId(), swipeView, false);
            View right = inflater.inflate(config.mRightPair.getLayoutId(), swipeView, false);
            swipeView.addView(main);
            swipeView.addView(right);
            return new SwipeRowHolder(swipeView, createHolder(config.mMainPair, main), createHolder(config.mRightPair, right));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Object row = mRows.get(position);
            if (row instanceof Group) {
                final Group group = (Group) row;
                if (holder instanceof QBU_BGTaskSwipeDetailFragment.QBU_TransferListGroupHeaderHolder) {
                    ((QBU_BGTaskSwipeDetailFragment.QBU_TransferListGroupHeaderHolder) holder).bindGroup(group.data, group.expanded);
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        group.expanded = !group.expanded;
                        mUserExpanded.put(group.id, group.expanded);
                        QBU_BaseBGTask_SwipeDetailFragment.this.notifyDataSetChanged();
                    }
                });
                return;
            }
            Child child = (Child) row;
            SwipeRowHolder rowHolder = (SwipeRowHolder) holder;
            // A recycled row may still be open from its earlier use.
            rowHolder.swipeView.closeSwipeView();
            if (rowHolder.mainHolder instanceof QBU_BGTaskSwipeDetailFragment.QBU_SwipeMainHolderWrapper) {
                QBU_BGTaskSwipeDetailFragment.QBU_SwipeMainHolderWrapper main = (QBU_BGTaskSwipeDetailFragment.QBU_SwipeMainHolderWrapper) rowHolder.mainHolder;
                main.setParentSwipeView(rowHolder.swipeView);
                main.setOnImageLoadingListener(mImageLoadingListener);
                main.extraDataBind(child.data);
            }
            if (rowHolder.rightHolder instanceof QBU_TransferItemRightHolder) {
                QBU_TransferItemRightHolder right = (QBU_TransferItemRightHolder) rowHolder.rightHolder;
                right.setParentSwipeView(rowHolder.swipeView);
                right.setTransferActionNotifyListener(mTransferActionNotifyListener);
                right.extraDataBind(child.data);
            }
        }
    }
}
