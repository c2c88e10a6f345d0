package com.lanmetro.base.ui.widget.folderview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.widget.basetype.QBU_FolderItemInfo;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_HolderLayoutPair;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A list or grid of files and folders. Rows are added with addItem (item type 0 folder, 1 file)
 * and drawn by the holder class registered for the item type and display mode (1 list, 0 grid);
 * holders extend FileHolder or FolderHolder. Outside action mode a tap is reported to
 * OnItemClickListener; in action mode a tap toggles the selection of a selectable row and is
 * reported to OnItemSelectListener.
 */
public class QBU_FolderView extends RecyclerView {
    private static final String TAG = "QBU_FolderView - ";

    /** signalType of OnDataEndReached: the user scrolled to the last row. */
    public static final int SIGNAL_SCROLL_TO_END = 0;

    private static final int VIEW_TYPE_FOOTER = -1;

    private final ArrayList<QBU_FolderItemInfo> mItemList = new ArrayList<>();
    private final SparseArray<QBU_HolderLayoutPair> mHolderMap = new SparseArray<>();
    private final FolderAdapter mAdapter = new FolderAdapter();
    private int mDisplayMode = 1;
    private int mColumnCount = 3;
    private boolean mActionMode = false;
    private boolean mTitleMarquee = false;
    private boolean mHasFooter = false;
    private String mFooterText = "";
    private boolean mEndReachedSignalled = false;

    private QBU_FolderViewListener.OnImageLoadingListener mOnImageLoadingListener = null;
    private QBU_FolderViewListener.OnItemClickListener mOnItemClickListener = null;
    private QBU_FolderViewListener.OnItemLongClickListener mOnItemLongClickListener = null;
    private QBU_FolderViewListener.OnItemSelectListener mOnItemSelectListener = null;
    private QBU_FolderViewListener.OnItemInfoClickListener mOnItemInfoClickListener = null;
    private QBU_FolderViewListener.OnDataEndReachedListener mOnDataEndReachedListener = null;

    public QBU_FolderView(Context context) {
        super(context);
        init();
    }

    public QBU_FolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public QBU_FolderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        registerCustomViewType(1, 1, R.layout.qbu_custom_list_file_item, FileHolder.class);
        registerCustomViewType(1, 0, R.layout.qbu_custom_grid_file_item, FileHolder.class);
        registerCustomViewType(0, 1, R.layout.qbu_custom_list_folder_item, FolderHolder.class);
        registerCustomViewType(0, 0, R.layout.qbu_custom_grid_folder_item, FolderHolder.class);
        setAdapter(mAdapter);
        applyLayoutManager();
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                checkDataEndReached(dy);
            }
        });
    }

    /**
     * Sets the row layout and holder class for an item type (0 folder, 1 file) in a display mode
     * (1 list, 0 grid). Register before adding items: rows already drawn keep their holder.
     */
    public void registerCustomViewType(int itemType, int displayMode, int layoutId, Class<? extends ItemHolder> holderClass) {
        mHolderMap.put(getViewType(itemType, displayMode), new QBU_HolderLayoutPair(holderClass, layoutId));
        getRecycledViewPool().clear();
    }

    /** 1 shows a list, 0 a grid of the column count. */
    public void setDisPlayMode(int displayMode) {
        int mode = (displayMode == 0) ? 0 : 1;
        if (mode == mDisplayMode && getLayoutManager() != null) {
            return;
        }
        mDisplayMode = mode;
        applyLayoutManager();
        mAdapter.notifyDataSetChanged();
    }

    public void setColumnCount(int columnCount) {
        mColumnCount = Math.max(1, columnCount);
        if (getLayoutManager() instanceof GridLayoutManager) {
            ((GridLayoutManager) getLayoutManager()).setSpanCount(mColumnCount);
        }
    }

    public void setTitleTextEllipsizeMarqueeEnable(boolean enable) {
        mTitleMarquee = enable;
    }

    /** Shows a last row holding the text, e.g. to keep the last item clear of a floating button. */
    public void setHasFooterView(boolean hasFooter, String footerText) {
        mHasFooter = hasFooter;
        mFooterText = (footerText != null) ? footerText : "";
        mAdapter.notifyDataSetChanged();
    }

    public void setOnImageLoadingListener(QBU_FolderViewListener.OnImageLoadingListener listener) {
        mOnImageLoadingListener = listener;
    }

    public void setOnItemClickListener(QBU_FolderViewListener.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(QBU_FolderViewListener.OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
    }

    public void setOnItemSelectListener(QBU_FolderViewListener.OnItemSelectListener listener) {
        mOnItemSelectListener = listener;
    }

    public void setOnItemInfoClickListener(QBU_FolderViewListener.OnItemInfoClickListener listener) {
        mOnItemInfoClickListener = listener;
    }

    public void setOnDataEndReachedListener(QBU_FolderViewListener.OnDataEndReachedListener listener) {
        mOnDataEndReachedListener = listener;
    }

    /** Adds a row whose key is the attached object's hash code. */
    public void addItem(int itemType, String title, boolean selectable, boolean showInfo, Object attached, boolean selected) {
        addItem(itemType, title, selectable, showInfo, attached, selected, (attached != null) ? attached.hashCode() : 0);
    }

    /** Adds a row that shows its second line. */
    public void addItem(int itemType, String title, boolean selectable, boolean showInfo, Object attached, boolean selected, int key) {
        addItem(itemType, title, selectable, showInfo, true, attached, selected, key);
    }

    /**
     * Adds a row at the end. The rows are drawn at the next notifyDataSetChanged.
     *
     * @param itemType      0 folder, 1 file
     * @param selectable    the row can be selected in action mode
     * @param showInfo      the row shows its info button outside action mode
     * @param showSlaveInfo the row shows its second line
     * @param key           the caller's key, see getItemPositionByKey
     */
    public void addItem(int itemType, String title, boolean selectable, boolean showInfo, boolean showSlaveInfo,
                        Object attached, boolean selected, int key) {
        synchronized (mItemList) {
            mItemList.add(new QBU_FolderItemInfo(itemType, title, selectable, showInfo, showSlaveInfo, attached, selected, key));
        }
        mEndReachedSignalled = false;
    }

    /** Removes the row at the position; the caller notifies. */
    public void dropItem(int position) {
        synchronized (mItemList) {
            if (position >= 0 && position < mItemList.size()) {
                mItemList.remove(position);
            }
        }
    }

    /** Removes every row. */
    public void dropItemList() {
        synchronized (mItemList) {
            mItemList.clear();
        }
        mEndReachedSignalled = false;
        mAdapter.notifyDataSetChanged();
    }

    public void sortFileList(Comparator<QBU_FolderItemInfo> comparator) {
        synchronized (mItemList) {
            Collections.sort(mItemList, comparator);
        }
    }

    public void notifyDataSetChanged() {
        notifyDataSetChanged(false);
    }

    /** Redraws all rows; with animate the rows fade in (callers skip it for long lists). */
    public void notifyDataSetChanged(boolean animate) {
        if (animate) {
            setLayoutAnimation(new LayoutAnimationController(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in)));
            scheduleLayoutAnimation();
        }
        mAdapter.notifyDataSetChanged();
    }

    public void notifyItemChanged(int position) {
        if (position >= 0 && position < mItemList.size()) {
            mAdapter.notifyItemChanged(position);
        }
    }

    /**
     * @return the position of the first row added with the key, or -1. Like getItemByPosition it
     * may be called from a worker thread (transfer progress) while the UI thread changes the rows.
     */
    public int getItemPositionByKey(int key) {
        synchronized (mItemList) {
            for (int i = 0; i < mItemList.size(); i++) {
                if (mItemList.get(i).getKey() == key) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** @return the object attached to the row, or null for a position out of range */
    public Object getItemByPosition(int position) {
        synchronized (mItemList) {
            if (position < 0 || position >= mItemList.size()) {
                return null;
            }
            return mItemList.get(position).getAttached();
        }
    }

    /** @return the number of rows, footer not counted */
    public int getListSize() {
        return mItemList.size();
    }

    public int getFirstVisibleItemPosition() {
        if (getLayoutManager() instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
        }
        return NO_POSITION;
    }

    /**
     * Action mode shows the check boxes of the selectable rows and turns taps into selection;
     * leaving it clears the selection.
     */
    public void setActionMode(boolean actionMode) {
        mActionMode = actionMode;
        if (!actionMode) {
            for (QBU_FolderItemInfo info : mItemList) {
                info.setSelected(false);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /** Selects or clears every selectable row, without reporting each one. */
    public void selectAll(boolean select) {
        for (QBU_FolderItemInfo info : mItemList) {
            if (info.isSelectable()) {
                info.setSelected(select);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private static int getViewType(int itemType, int displayMode) {
        return ((itemType == 0) ? 0 : 2) + ((displayMode == 0) ? 0 : 1);
    }

    private void applyLayoutManager() {
        if (mDisplayMode == 1) {
            setLayoutManager(new LinearLayoutManager(getContext()));
            return;
        }
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), mColumnCount);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The footer takes a whole line.
                return (position >= mItemList.size()) ? gridLayoutManager.getSpanCount() : 1;
            }
        });
        setLayoutManager(gridLayoutManager);
    }

    private void checkDataEndReached(int dy) {
        if (dy <= 0 || mOnDataEndReachedListener == null || mEndReachedSignalled || mItemList.isEmpty()) {
            return;
        }
        if (!(getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        int lastVisible = ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
        if (lastVisible >= mItemList.size() - 1) {
            // Reported once until rows are added or dropped, so one page is asked for once.
            mEndReachedSignalled = true;
            mOnDataEndReachedListener.OnDataEndReached(SIGNAL_SCROLL_TO_END);
        }
    }

    private void onRowClick(int position) {
        if (position < 0 || position >= mItemList.size()) {
            return;
        }
        QBU_FolderItemInfo info = mItemList.get(position);
        if (!mActionMode) {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(position, info.getAttached());
            }
            return;
        }
        if (info.isSelectable()) {
            setRowSelected(position, info, !info.isSelected());
        }
    }

    private boolean onRowLongClick(int position) {
        if (mActionMode) {
            // In action mode a long press acts as a tap.
            return false;
        }
        if (position < 0 || position >= mItemList.size()) {
            return false;
        }
        QBU_FolderItemInfo info = mItemList.get(position);
        if (mOnItemLongClickListener != null) {
            mOnItemLongClickListener.onItemLongClick(position, info.getAttached());
        }
        // When the listener started action mode, the pressed row becomes its first selection.
        if (mActionMode && info.isSelectable() && !info.isSelected() && position < mItemList.size() && mItemList.get(position) == info) {
            setRowSelected(position, info, true);
        }
        return true;
    }

    private void setRowSelected(int position, QBU_FolderItemInfo info, boolean selected) {
        info.setSelected(selected);
        mAdapter.notifyItemChanged(position);
        if (mOnItemSelectListener != null) {
            mOnItemSelectListener.onItemSelect(position, selected, info.getAttached());
        }
    }

    private void onRowInfoClick(int position, View rowView) {
        if (position < 0 || position >= mItemList.size() || mOnItemInfoClickListener == null) {
            return;
        }
        mOnItemInfoClickListener.OnItemInfoClick(position, rowView, mItemList.get(position).getAttached());
    }

    private void bindItem(ItemHolder holder, int position) {
        QBU_FolderItemInfo info = mItemList.get(position);
        Object attached = info.getAttached();
        if (holder.mTittle != null) {
            holder.mTittle.setText(info.getTitle());
            holder.mTittle.setEllipsize(mTitleMarquee ? TextUtils.TruncateAt.MARQUEE : TextUtils.TruncateAt.END);
            holder.mTittle.setSelected(mTitleMarquee);
        }
        boolean showCheckBox = mActionMode && info.isSelectable();
        if (holder.mCheckBox != null) {
            holder.mCheckBox.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
            holder.mCheckBox.setChecked(showCheckBox && info.isSelected());
        }
        holder.itemView.setActivated(showCheckBox && info.isSelected());
        if (holder.mInfoIcon != null) {
            holder.mInfoIcon.setVisibility(!mActionMode && info.isShowInfo() ? View.VISIBLE : View.GONE);
        }
        if (holder.mSlaveInfo != null) {
            holder.mSlaveInfo.setVisibility(info.isShowSlaveInfo() ? View.VISIBLE : View.GONE);
        }
        if (holder.mImage != null && mOnImageLoadingListener != null) {
            mOnImageLoadingListener.onImageLoadingRequest(position, holder.mImage, attached);
        }
        holder.extraDataBind(attached);
    }

    private class FolderAdapter extends RecyclerView.Adapter<ViewHolder> {
        @Override
        public int getItemCount() {
            return mItemList.size() + (mHasFooter ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            if (position >= mItemList.size()) {
                return VIEW_TYPE_FOOTER;
            }
            return getViewType(mItemList.get(position).getItemType(), mDisplayMode);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == VIEW_TYPE_FOOTER) {
                return new FooterHolder(inflater.inflate(R.layout.qbu_folderview_footer, parent, false));
            }
            QBU_HolderLayoutPair pair = mHolderMap.get(viewType);
            View rowView = inflater.inflate(pair.getLayoutId(), parent, false);
            final ItemHolder holder;
            try {
                holder = (ItemHolder) pair.getHolderClass().getConstructor(View.class).newInstance(rowView);
            } catch (ReflectiveOperationException e) {
                DebugLog.log(TAG + "cannot create " + pair.getHolderClass().getName() + ": " + e);
                throw new IllegalStateException("holder needs a public constructor taking a View: " + pair.getHolderClass().getName(), e);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRowClick(holder.getAdapterPosition());
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return onRowLongClick(holder.getAdapterPosition());
                }
            });
            if (holder.mInfoIcon != null) {
                holder.mInfoIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onRowInfoClick(holder.getAdapterPosition(), holder.itemView);
                    }
                });
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (holder instanceof FooterHolder) {
                ((FooterHolder) holder).mText.setText(mFooterText);
                return;
            }
            bindItem((ItemHolder) holder, position);
        }
    }

    private static class FooterHolder extends ViewHolder {
        private final TextView mText;

        FooterHolder(View itemView) {
            super(itemView);
            mText = itemView.findViewById(R.id.qbu_folderview_footer_text);
        }
    }

    /**
     * Base of the row holders: the view binds the title, check box, info button, second line and
     * image, then calls extraDataBind with the row's attached object.
     */
    public abstract static class ItemHolder extends ViewHolder {
        protected TextView mTittle;
        protected ImageView mImage;
        protected ImageView mInfoIcon;
        protected CompoundButton mCheckBox;
        protected View mSlaveInfo;

        public ItemHolder(View itemView) {
            super(itemView);
            mTittle = itemView.findViewById(R.id.qbu_base_item_tittle);
            mImage = itemView.findViewById(R.id.qbu_base_item_graph);
            mInfoIcon = itemView.findViewById(R.id.qbu_base_item_info);
            mCheckBox = itemView.findViewById(R.id.qbu_base_item_checkbox);
            mSlaveInfo = itemView.findViewById(R.id.slave_info);
        }

        /** Binds what the common part does not: the attached object is the caller's. */
        public void extraDataBind(Object data) {
        }
    }

    /** Holder of a file row. */
    public static class FileHolder extends ItemHolder {
        public FileHolder(View itemView) {
            super(itemView);
        }
    }

    /** Holder of a folder row. */
    public static class FolderHolder extends ItemHolder {
        public FolderHolder(View itemView) {
            super(itemView);
        }
    }
}
