package com.lanmetro.base.ui.widget.basetype;

/**
 * One row of a folder view: its kind (0 folder, 1 file), title, the flags that decide what the
 * row offers, the caller's object attached to it, its selection state and the caller's key.
 */
public class QBU_FolderItemInfo {
    private final int mItemType;
    private final String mTitle;
    private final boolean mSelectable;
    private final boolean mShowInfo;
    private final boolean mShowSlaveInfo;
    private final Object mAttached;
    private final int mKey;
    private boolean mSelected;

    /**
     * @param itemType      0 for a folder row, 1 for a file row
     * @param selectable    whether the row gets a check box and can be selected in action mode
     * @param showInfo      whether the row shows its info button outside action mode
     * @param showSlaveInfo whether the row shows its second line (size, time...)
     * @param key           the caller's key to find the row again (see getItemPositionByKey)
     */
    public QBU_FolderItemInfo(int itemType, String title, boolean selectable, boolean showInfo,
                              boolean showSlaveInfo, Object attached, boolean selected, int key) {
        mItemType = itemType;
        mTitle = title;
        mSelectable = selectable;
        mShowInfo = showInfo;
        mShowSlaveInfo = showSlaveInfo;
        mAttached = attached;
        mSelected = selected;
        mKey = key;
    }

    public int getItemType() {
        return mItemType;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isSelectable() {
        return mSelectable;
    }

    public boolean isShowInfo() {
        return mShowInfo;
    }

    public boolean isShowSlaveInfo() {
        return mShowSlaveInfo;
    }

    public Object getAttached() {
        return mAttached;
    }

    public int getKey() {
        return mKey;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }
}
