package com.lanmetro.base.ui.widget.recycleview.viewholder;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A row layout and the view holder class that binds it. The holder class needs a public
 * constructor taking the inflated row View, so that a list can create it by reflection.
 */
public class QBU_HolderLayoutPair {
    private final Class<? extends RecyclerView.ViewHolder> mHolderClass;
    private final int mLayoutId;

    public QBU_HolderLayoutPair(Class<? extends RecyclerView.ViewHolder> holderClass, int layoutId) {
        mHolderClass = holderClass;
        mLayoutId = layoutId;
    }

    public Class<? extends RecyclerView.ViewHolder> getHolderClass() {
        return mHolderClass;
    }

    public int getLayoutId() {
        return mLayoutId;
    }
}
