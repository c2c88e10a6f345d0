package com.zendavel.qsyncpro.nasfilelist;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zendavel.qsyncpro.AppJourney;
import com.zendavel.qsyncpro.R;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** Test helper of the folder-sync jobs: pairs added from the main screen as a user adds them. */
final class PairJourney {

    private PairJourney() {
    }

    /**
     * Shared storage on a path without "sdcard" (the local folder chooser reads an "sdcard" path
     * holding digits, as the test's temp paths do, as a read-only card).
     */
    static File sharedStorage() {
        File storage = ShadowEnvironment.addExternalDir("shared-storage");
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        return storage;
    }

    /** Clicks the row of a list (a dialog's or a screen's) that shows the text. */
    static void clickRow(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (AppJourney.findText(row, text) != null) {
                list.performItemClick(row, i, adapter.getItemId(i));
                AppJourney.idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * From the main screen: the paired folders page, its add action, the NAS folder chosen among
     * the shares (a share's name as listed, e.g. "/Public/") and the local folder under the shared
     * storage, then saved; subFolders, as the chooser lists them (e.g. "/Public/docs/"), open a
     * folder below the share. Returns the add screen (finishing once the pair is made).
     */
    static PairFolderAddActivity addPair(Activity home, String share, String localName, String... subFolders) {
        AppJourney.tapDrawerItem(home, home.getString(R.string.manage_paired_folders));
        AppJourney.tapMenuItem(home, R.id.action_add_new_pair_folder);
        PairFolderAddActivity add = AppJourney.launch(AppJourney.started(PairFolderAddActivity.class));
        AppJourney.tap(add, R.id.pair_folder_add_remote);
        AppJourney.waitFor("shares", () -> AppJourney.latestDialog() != null && AppJourney.latestDialog().isShowing());
        clickRow(AppJourney.latestDialog().findViewById(R.id.qbu_dialog_list), share);
        AppJourney.waitFor(share, () -> AppJourney.latestDialog() != null && AppJourney.latestDialog().isShowing());
        for (String subFolder : subFolders) {
            clickRow(AppJourney.latestDialog().findViewById(R.id.qbu_dialog_list), subFolder);
            AppJourney.waitFor(subFolder, () -> AppJourney.latestDialog() != null && AppJourney.latestDialog().isShowing());
        }
        AppJourney.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppJourney.tap(add, R.id.pair_folder_add_local);
        Dialog chooser = AppJourney.latestDialog();
        clickRow(chooser.findViewById(R.id.IDLV_FOLDERS), add.getString(R.string.internal_storage));
        clickRow(chooser.findViewById(R.id.IDLV_FOLDERS), localName);
        AppJourney.tapDialogButton(chooser, DialogInterface.BUTTON_POSITIVE);
        AppJourney.tapMenuItem(add, R.id.action_save);
        AppJourney.waitFor("pair added", add::isFinishing);
        return add;
    }

    /** Waits until a sync change has been carried out: then no sync transfer waits or runs. */
    static void waitForSyncIdle(String what, java.util.function.BooleanSupplier done) {
        com.zendavel.qsyncpro.transferstatus.TransferManager transfers = com.zendavel.qsyncpro.transferstatus.TransferManager.getInstance();
        AppJourney.waitFor(what, () -> done.getAsBoolean()
                && !transfers.isTaskExecuting(com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD)
                && !transfers.isTaskExecuting(com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD));
    }

    /** Another client of the NAS writes a file there (tree path, e.g. "Public/a.txt"); the NAS logs it. */
    static void writeOnNas(AppJourney journey, String user, String treePath, String text) throws java.io.IOException {
        java.nio.file.Path file = journey.nasRoot.resolve(treePath);
        java.nio.file.Files.write(file, text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        journey.nas.getState().getFiles().log("upload", journey.nas.getState().getAccount(user), file, null, false);
    }

    /** Opens the folder-sync screen of the drawer's device group at the paired local folder. */
    static FolderSyncFragment openLocalFolder(FolderSyncActivity home, String localName) {
        AppJourney.openDrawerMenu(home);
        AppJourney.tapDrawerRow(home, com.lanmetro.common.library.util.QCL_AndroidDevice.getDeviceName(), localName);
        AppJourney.idle();
        for (androidx.fragment.app.Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FolderSyncFragment) {
                return (FolderSyncFragment) fragment;
            }
        }
        throw new AssertionError("no folder-sync screen");
    }
}
