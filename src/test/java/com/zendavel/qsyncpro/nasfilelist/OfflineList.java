package com.zendavel.qsyncpro.nasfilelist;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.common.SystemConfig;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Steps of the offline-browsing journeys: files kept offline from the NAS list, the offline list opened. */
final class OfflineList {
    private OfflineList() {
    }

    /** From the main screen: the share opened from the drawer, then its sub folder entered. */
    static void openNasFolder(FolderSyncActivity home, String share, String folder) {
        AppJourney.openDrawerMenu(home);
        AppJourney.tapDrawerRow(home, "NAS-STANDIN", share);
        AppJourney.waitFor("the share listed", () -> {
            if (("/" + share + "/").equals(CommonResource.getCurrentFolderPath())) {
                return true;
            }
            if (AppJourney.fileListRow(home, share) != null) {
                AppJourney.tapListRow(home, share);
            }
            return false;
        });
        AppJourney.tapListRow(home, folder);
        AppJourney.waitFor("the folder listed", () -> ("/" + share + "/" + folder + "/").equals(CommonResource.getCurrentFolderPath()));
    }

    /** The rows checked in the NAS list and made available offline. */
    static void keepOffline(FolderSyncActivity home, String... names) {
        AppJourney.longPressListRow(home, names[0]);
        for (int i = 1; i < names.length; i++) {
            AppJourney.tapListRow(home, names[i]);
        }
        AppJourney.tapActionModeItem(AdvancedSearchTest.fragment(home, NasFileListFragment.class), R.id.action_offline);
    }

    /** The drawer's "Offline browsing" row tapped: the offline list, once it shows its first level. */
    static OfflineFolderFileListFragment openOfflineBrowsing(FolderSyncActivity home) {
        AppJourney.openDrawerMenu(home);
        AppJourney.tapDrawerRow(home, "Offline browsing");
        OfflineFolderFileListFragment list = AdvancedSearchTest.fragment(home, OfflineFolderFileListFragment.class);
        AppJourney.waitFor("the offline list", () -> list.mFileList != null && !list.mFileList.isEmpty());
        return list;
    }

    /**
     * From the main screen: the NAS's /Public/reports/ opened, the files checked and kept offline,
     * then the offline list opened and entered down to that folder.
     */
    static OfflineFolderFileListFragment keepOfflineAndBrowse(FolderSyncActivity home, String... names) {
        openNasFolder(home, "Public", "reports");
        keepOffline(home, names);
        com.lanmetro.common.library.datastruct.QCL_Server server = home.getServer();
        AppJourney.waitFor("the offline records", () -> com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager.getInstance()
                .queryFileExist(server.getUniqueID(), server.getNASUid(), server.getNasUserId(), "/Public/reports/", names[names.length - 1]));
        OfflineFolderFileListFragment list = openOfflineBrowsing(home);
        AppJourney.tapListRow(home, "Public");
        AppJourney.tapListRow(home, "reports");
        AppJourney.waitFor("the offline files", () -> AppJourney.fileListRow(home, names[names.length - 1]) != null);
        return list;
    }

    /** The local offline copy of a NAS path (under the server's sub-folder), null while there is none. */
    static File localCopy(String nasPath) {
        File[] servers = new File(SystemConfig.getOfflineFileDestPath(RuntimeEnvironment.getApplication())).listFiles();
        for (File server : servers == null ? new File[0] : servers) {
            File copy = new File(server, nasPath);
            if (copy.exists()) {
                return copy;
            }
        }
        return null;
    }
}
