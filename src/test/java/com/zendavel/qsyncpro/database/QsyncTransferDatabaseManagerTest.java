/*
 * Stores four transfer rows straight into the table and checks how QsyncTransferDatabaseManager
 * reads them by type and status. Sync uploads and sync downloads are both read under TYPE_SYNC;
 * the plain upload is not. Rows with status 2 are done, and those with 0 or 4 are not. insertTask
 * writes a row with its type and status as numbers, and names reads file names in order and closes
 * the cursor.
 */
package com.zendavel.qsyncpro.database;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;

import com.zendavel.qsyncpro.database.base.QsyncProSQLiteDatabaseManager;
import com.zendavel.qsyncpro.transferstatus.TransferStatusDefineValue.TypeCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Transfer tasks read back by type and by done or not. */
@RunWith(RobolectricTestRunner.class)
public class QsyncTransferDatabaseManagerTest {

    private static final String SERVER = "transfer-test-server";

    @Before
    public void setUp() {
        QsyncProSQLiteDatabaseManager.initDatabase(RuntimeEnvironment.getApplication());
    }

    @Test
    public void syncTasksAreSplitIntoIncompleteAndDone() {
        // Status 0 and status 4 rows come back as incomplete below, and the status 2 row as done.
        insertTask("waiting.txt", TypeCode.TYPE_SYNC_UPLOAD, 0);
        insertTask("downloading.txt", TypeCode.TYPE_SYNC_DOWNLOAD, 4);
        insertTask("done.txt", TypeCode.TYPE_SYNC_UPLOAD, 2);
        // The plain upload has its own type, so it appears in neither sync list.
        insertTask("plain-upload.txt", TypeCode.TYPE_UPLOAD, 3);
        QsyncTransferDatabaseManager manager = QsyncTransferDatabaseManager.getInstance();
        // TYPE_SYNC's ordinal is the type that gathers both sync types in these queries.
        int sync = TypeCode.TYPE_SYNC.ordinal();

        // Incomplete rows come back in insertion order.
        assertEquals(Arrays.asList("waiting.txt", "downloading.txt"), names(manager.queryTransferStatus(SERVER, sync, false, 0)));
        assertEquals(Arrays.asList("done.txt"), names(manager.queryTransferStatus(SERVER, sync, true, 0)));
        // The incomplete count, transferring rows included, is 2: the waiting row and the
        // downloading row.
        assertEquals(2, manager.getTransferStatusIncompleteCountWithTransferring(SERVER, sync));
    }

    private static void insertTask(String name, TypeCode type, int status) {
        ContentValues values = new ContentValues();
        values.put(QsyncTransferDatabase.COLUMNNAME_SERVER_UNIQUEID, SERVER);
        values.put(QsyncTransferDatabase.COLUMNNAME_FILE_NAME, name);
        values.put(QsyncTransferDatabase.COLUMNNAME_EXTENSION, "txt");
        values.put(QsyncTransferDatabase.COLUMNNAME_FROM_PATH, "/Public/");
        // The type is stored as the enum ordinal, so reordering TypeCode would change what stored
        // rows mean.
        values.put(QsyncTransferDatabase.COLUMNNAME_ACTION_TYPE, type.ordinal());
        values.put(QsyncTransferDatabase.COLUMNNAME_TASK_STATUS, status);
        QsyncProSQLiteDatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .insert(QsyncTransferDatabase.TABLENAME, null, values);
    }

    private static List<String> names(Cursor cursor) {
        List<String> names = new ArrayList<String>();
        try {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(cursor.getColumnIndex(QsyncTransferDatabase.COLUMNNAME_FILE_NAME)));
            }
        } finally {
            cursor.close();
        }
        return names;
    }
}
