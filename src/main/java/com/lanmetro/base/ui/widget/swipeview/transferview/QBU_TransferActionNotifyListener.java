package com.lanmetro.base.ui.widget.swipeview.transferview;

import android.view.View;

/**
 * Receives the action buttons of a transfer row (QBU_TransferSwipeView).
 */
public interface QBU_TransferActionNotifyListener {

    /**
     * @param action   one of the QBU_TransferSwipeView.ACTION_* codes
     * @param position the position given to the row by setData
     * @param view     the row whose button was tapped
     */
    void actionExecuted(int action, int position, View view);
}
