package com.lanmetro.base.ui.activity.fragment.slidemenudata;

/**
 * One entry of the left slide menu of QBU_MainFrameWithSlideMenu: a top-level item, a group
 * header or a child of a group. The frame shows mTitle and mIconResId and hands the item back on a
 * click; the other fields are the caller's.
 */
public class SlideMenuItem {
    /** The id the frame selects and reports the item by. */
    public int mId;
    /** The drawable shown before the title, 0 for none. */
    public int mIconResId;
    public String mTitle;
    /** A number of the caller's, carried with the item. */
    public int mBtnId = 0;
    /** Any data of the caller's, carried with the item (for example a folder path). */
    public Object mExtendData = null;

    public SlideMenuItem(int id, String title) {
        this(id, 0, title);
    }

    public SlideMenuItem(int id, int iconResId, String title) {
        mId = id;
        mIconResId = iconResId;
        mTitle = title;
    }
}
