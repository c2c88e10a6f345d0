package com.lanmetro.base.ui.widget.swipeview.transferview;

/**
 * Data of a group header row in a background-task detail list.
 */
public class QBU_TransferGroupData {

    public String title;

    public QBU_TransferGroupData(String title) {
        this.title = title;
    }
}
