package com.zendavel.qsyncpro.transferstatus;

/**
 * Receives the action buttons of a transfer row, as QBU_TransferActionNotifyListener does for
 * QBU_TransferSwipeView.
 */
public interface TransferItemActionNotifyListener {

    /**
     * @param command  one of the QBU_TransferSwipeView.ACTION_* codes
     * @param position the position given to the row by setData
     * @param listItem the row whose button was tapped
     */
    void actionExecuted(int command, int position, TransferListItem listItem);
}
