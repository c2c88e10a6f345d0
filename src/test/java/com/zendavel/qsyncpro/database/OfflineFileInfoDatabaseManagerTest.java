/*
 * Inserts one offline-browse row straight into the table, then checks the manager finds it by
 * server, NAS uid, user and folder. It then marks the row deleted, after which queryFileExist
 * reports it absent. queryFileExistIgnoreEnable, given the same sync type, still finds it.
 */
package com.zendavel.qsyncpro.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.zendavel.qsyncpro.database.base.QsyncProSQLiteDatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An offline file found in its NAS folder, then marked as deleted on the device. */
@RunWith(RobolectricTestRunner.class)
public class OfflineFileInfoDatabaseManagerTest {

    private static final String SERVER = "offline-test-server";
    private static final String NAS_UID = "nas-1";
    private static final String USER = "user-1";
    private static final String DIR = "/Public/docs/";

    @Before
    public void setUp() {
        QsyncProSQLiteDatabaseManager.initDatabase(RuntimeEnvironment.getApplication());
    }

    @Test
    public void fileFoundByFolderStopsBeingOfflineOnceMarkedDeleted() {
        ContentValues values = new ContentValues();
        values.put(OfflineFileInfoDatabaseManager.COLUMNNAME_SERVER_UNIQUEID, SERVER);
        values.put(OfflineFileInfoDatabaseManager.COLUMNNAME_NASUID, NAS_UID);
        values.put(OfflineFileInfoDatabaseManager.COLUMNNAME_NAS_USER_ID, USER);
        values.put(OfflineFileInfoDatabaseManager.COLUMNNAME_FROM_PATH, DIR);
        values.put(OfflineFileInfoDatabaseManager.COLUMNNAME_FILE_NAME, "report.pdf");
        values.put(OfflineFileInfoDatabaseManager.COLUMNNAME_EXTENSION, "pdf");
        // The sync type is stored as the enum's ordinal, the same number later passed to
        // queryFileExistIgnoreEnable.
        values.put(OfflineFileInfoDatabaseManager.COLUMNNAME_FOLDER_SYNC,
                OfflineFileInfoDatabaseManager.SyncType.OFFLINE_BROWSE.ordinal());
        // The row goes in through the writable database directly, so only the manager's lookup and
        // marking calls are exercised.
        QsyncProSQLiteDatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .insert(OfflineFileInfoDatabaseManager.TABLENAME, null, values);
        OfflineFileInfoDatabaseManager manager = OfflineFileInfoDatabaseManager.getInstance();

        // The folder lookup must return exactly this one file.
        Cursor cursor = manager.queryByFolder(SERVER, NAS_UID, USER, DIR);
        try {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("report.pdf", cursor.getString(cursor.getColumnIndex("file_name")));
        } finally {
            cursor.close();
        }

        // Marking returns 1, the one row changed.
        assertEquals(1, manager.markAsDeleted(SERVER, NAS_UID, USER, DIR, "report.pdf"));
        // A file marked deleted stops counting for queryFileExist, but its row is kept: the lookup
        // that ignores this flag still finds it under its sync type.
        assertFalse(manager.queryFileExist(SERVER, NAS_UID, USER, DIR, "report.pdf"));
        assertTrue(manager.queryFileExistIgnoreEnable(SERVER, NAS_UID, USER, DIR, "report.pdf",
                OfflineFileInfoDatabaseManager.SyncType.OFFLINE_BROWSE.ordinal()));
    }
}
