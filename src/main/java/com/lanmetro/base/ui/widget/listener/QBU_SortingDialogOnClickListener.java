package com.lanmetro.base.ui.widget.listener;

/**
 * Answer of the sorting dialog (QBU_DialogManagerV2.showSortingDialog).
 */
public interface QBU_SortingDialogOnClickListener {

    /**
     * A direction button was clicked.
     *
     * @param title         the label of the chosen sort field
     * @param sortBy        its index in the dialog's list
     * @param sortDirection 0 ascending, 1 descending
     */
    void onDirectionButtonClick(String title, int sortBy, int sortDirection);
}
