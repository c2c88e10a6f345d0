package com.lanmetro.base.ui.widget.swipeview.transferview;

/**
 * Receives the commands of a row's swipe menu (QBU_TransferItemRightHolder) in a background-task
 * detail list.
 */
public interface QBU_TransferActionNotifyListenerV2 {

    /**
     * Called at once when a menu button is tapped.
     *
     * @param command one of the QBU_TransferItemRightHolder.COMMAND_* codes
     * @param src     the data of the row
     */
    void actionExecuted(int command, Object src);

    /**
     * Called shortly after the tap, once per burst of taps: the command to carry out.
     */
    void actionDelayExecuted(int command, Object src);
}
