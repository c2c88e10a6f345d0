/*
 * Callbacks a list screen receives to refresh the list, a thumbnail or the floating button, and to
 * show an item's progress or removal.
 */
package com.zendavel.qsyncpro.nasfilelist;

import com.zendavel.qsyncpro.datastruct.FileItem;

public interface IOnListItemListener
{
    void onListRefresh(boolean isScrollTop);
    void onListRefreshListDataSet();
    void onListSubThumbnailChanged(FileItem file);
    void onRefreshFab(boolean isForceToHideOrContract);
    void onItemProgress(FileItem item, int progress);
    void onItemRemove(FileItem item);
}
