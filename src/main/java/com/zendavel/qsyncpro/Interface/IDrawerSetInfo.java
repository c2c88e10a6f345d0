package com.zendavel.qsyncpro.Interface;

import android.graphics.drawable.Drawable;
import android.view.Menu;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.zendavel.qsyncpro.datastruct.FileItem;

import java.util.ArrayList;

/**
 * What a fragment may ask of the drawer activity that hosts it (CommonDrawerActivity). It extends
 * IServer because fragments that test for this interface then read the server through IServer.
 */
public interface IDrawerSetInfo extends IServer {

    /** Lists the local sync folders under the drawer's local device group. */
    void setDrawerSyncFolder(ArrayList<FileItem> mDataList, boolean select_root_layer);

    /** Lists the NAS sync folders under the drawer's NAS group. */
    void setDrawerRemoteSyncFolder(ArrayList<FileItem> mDataList, boolean select_root_layer);

    /** Selects the local folder item with that local path, or with that name when the path is null. */
    void selectMenuItem(String name, String localPath);

    void setServerName(String serverName);

    /** Shows the session's account and connection in the drawer header. */
    void setServerAccount(QCL_Session session);

    /** Shows the details of the item in the right drawer. */
    void notifyFileInfoClick(String full_path, boolean isFolder, int fileCount, FileItem fileItem, Drawable imageCacheDrawable, QCL_Server server, QCL_Session session, int layoutLevel);

    boolean isDrawersOpen();

    void closeDrawers();

    /** Makes the server the host's current one. */
    void setServer(QCL_Server qcl_server);

    void hideAllMenuItems(Menu mMenu);

    /** Pins the left panel in landscape, as the "pin the left panel" setting says. */
    void setDisplayFixSlideMenuOnLandscapeMode(boolean mode);

    /** Opens the offline browsing content, as its drawer item would. */
    void setOfflineBrowsingSlideMenu();
}
