package com.lanmetro.base.ui.widget.folderview;

import android.view.View;
import android.widget.ImageView;

/**
 * Callbacks of QBU_FolderView. Positions are row positions in the list; the Object is the one
 * attached to the row by addItem.
 */
public interface QBU_FolderViewListener {

    /** A row is being bound: the listener fills its image (thumbnail or type icon). */
    interface OnImageLoadingListener {
        void onImageLoadingRequest(int position, ImageView imageView, Object objectInfo);
    }

    /** A row was tapped outside action mode. The return value is not used by the view. */
    interface OnItemClickListener {
        int onItemClick(int position, Object objectInfo);
    }

    /** A row was long-pressed outside action mode. */
    interface OnItemLongClickListener {
        void onItemLongClick(int position, Object objectInfo);
    }

    /** A selectable row changed its selection in action mode. */
    interface OnItemSelectListener {
        void onItemSelect(int position, boolean isSelected, Object objectInfo);
    }

    /** The info button of a row was tapped; the View is the whole row. */
    interface OnItemInfoClickListener {
        void OnItemInfoClick(int position, View rowView, Object objectInfo);
    }

    /** The list was scrolled to its last row (signalType QBU_FolderView.SIGNAL_SCROLL_TO_END). */
    interface OnDataEndReachedListener {
        void OnDataEndReached(int signalType);
    }
}
