package com.zendavel.qsyncpro.datastruct;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zendavel.qsyncpro.common.SystemConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** How a FileItem is built from paths, and how the app finds and places files by it. */
@RunWith(RobolectricTestRunner.class)
public class FileItemTest {

    @Test
    public void pathPairSplitsIntoFolderAndNameAndJoinsBack() {
        // The smart-delete table stores the joined paths and rebuilds items from them.
        FileItem file = FileItem.newFileItem(false, "/sdcard/Sync/a/b.txt", "/Public/a/b.txt");
        assertEquals("b.txt", file.getName());
        assertEquals("/Public/a/", file.getTargetPath());
        assertEquals("/sdcard/Sync/a/", file.getDownloadDestPath());
        assertEquals("/Public/a/b.txt", file.getRemotePath());
        assertEquals("/sdcard/Sync/a/b.txt", file.getLocalPath());

        FileItem folder = FileItem.newFileItem(true, "", "/Public/a/c/");
        assertEquals("c", folder.getName());
        assertEquals("/Public/a/", folder.getTargetPath());
        assertEquals("/Public/a/c/", folder.getRemotePath());
    }

    @Test
    public void localListItemFindsTheTransferRowOfItsNasFile() {
        // The folder-sync list passes the remote folder of a local file; progress callbacks carry
        // a transfer entry for the same NAS file.
        FileItem listItem = FileItem.newFileItem(false, "/sdcard/Sync/a/b.txt", "/Public/a/");
        FileItem transfer = new FileItem();
        transfer.setTargetPath("/Public/a/");
        transfer.setName("b.txt");
        transfer.setDownloadDestPath("/elsewhere/");
        assertEquals(SystemConfig.getNasFileHashCode(transfer), SystemConfig.getNasFileHashCode(listItem));

        FileItem header = new FileItem();
        header.setListType(1);
        ArrayList<FileItem> rows = new ArrayList<>();
        rows.add(header);
        rows.add(FileItem.newFileItem(false, "", "/Public/a/other.txt"));
        rows.add(listItem);
        assertEquals(2, SystemConfig.findFileItemInList(rows, transfer));
    }

    @Test
    public void downloadPathIsTheChosenFolderElseTheDefault() {
        Context context = RuntimeEnvironment.getApplication();
        String defaultPath = SystemConfig.getDefaultDownloadPath(context);
        assertEquals(defaultPath, SystemConfig.getDownloadPath(context));

        context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).edit()
                .putString("download_folder_path", "/storage/card/Downloads").commit();
        assertEquals("/storage/card/Downloads/", SystemConfig.getDownloadPath(context));
    }
}
