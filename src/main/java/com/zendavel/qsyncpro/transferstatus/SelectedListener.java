package com.zendavel.qsyncpro.transferstatus;

/**
 * Receives taps on a closed transfer row, as QBU_TransferItemSelectedListener does for
 * QBU_TransferSwipeView.
 */
public interface SelectedListener {

    void notifyItemSelected(TransferListItem item);
}
