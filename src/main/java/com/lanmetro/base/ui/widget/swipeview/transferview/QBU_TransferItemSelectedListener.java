package com.lanmetro.base.ui.widget.swipeview.transferview;

/**
 * Receives taps on a closed transfer row.
 */
public interface QBU_TransferItemSelectedListener {

    void notifyItemSelected(QBU_TransferSwipeView item);
}
