/*
 * Inserts smart-delete records for three folders whose names differ only by "_" against "x" or by
 * case. It deletes by one folder's remote path and checks that only that folder's record goes.
 * This shows the path is matched literally: "_" is no wildcard and case counts.
 */
package com.zendavel.qsyncpro.database;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zendavel.qsyncpro.database.base.QsyncProSQLiteDatabaseManager;
import com.zendavel.qsyncpro.datastruct.FileItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.UUID;

/** The smart-delete records of a folder, dropped as SmartDeleteManager drops them. */
@RunWith(RobolectricTestRunner.class)
public class SmartDeleteDatabaseManagerTest {

    private final SmartDeleteDatabaseManager mManager = SmartDeleteDatabaseManager.getInstance();
    private final String mUid = "srv-" + UUID.randomUUID();

    @Before
    public void initDatabase() {
        QsyncProSQLiteDatabaseManager.initDatabase(RuntimeEnvironment.getApplication());
    }

    @Test
    public void deletingAFolderLeavesFoldersItsNameOnlyLooksLike() {
        mManager.insertItem(mUid, Arrays.asList(
                FileItem.newFileItem(false, "/sdcard/Sync/a_b/x.txt", "/Share/a_b/x.txt"),
                FileItem.newFileItem(false, "/sdcard/Sync/axb/x.txt", "/Share/axb/x.txt"),
                FileItem.newFileItem(false, "/sdcard/Sync/A_B/x.txt", "/Share/A_B/x.txt")));

        // Deleting by "/Share/a_b/" must drop only the record under that folder.
        mManager.deleteByRemotePath(true, mUid, "/Share/a_b/");
        assertFalse(mManager.queryItem(mUid, "/Share/a_b/x.txt"));
        // "axb" would match "a_b" if "_" stood for any character, and "A_B" would match if case
        // were ignored; both records must stay.
        assertTrue("axb's record kept", mManager.queryItem(mUid, "/Share/axb/x.txt"));
        assertTrue("A_B's record kept", mManager.queryItem(mUid, "/Share/A_B/x.txt"));
    }
}
