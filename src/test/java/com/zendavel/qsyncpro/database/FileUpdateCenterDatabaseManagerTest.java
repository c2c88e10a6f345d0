/*
 * Tests query on the update-center log. Rows are filtered by server, action code, folder and
 * search key, returned newest first and paged, and the count of all matches is written to
 * total[0]. log inserts one row per call, so later rows are newer. names reads a cursor's file
 * names in order and closes the cursor.
 */
package com.zendavel.qsyncpro.database;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;

import com.zendavel.qsyncpro.database.base.QsyncProSQLiteDatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** The update-center log as FileUpdateCenterFragment pages through it. */
@RunWith(RobolectricTestRunner.class)
public class FileUpdateCenterDatabaseManagerTest {

    private final FileUpdateCenterDatabaseManager mManager = FileUpdateCenterDatabaseManager.getInstance();
    private final String mUid = "srv-" + UUID.randomUUID();

    @Before
    public void initDatabase() {
        QsyncProSQLiteDatabaseManager.initDatabase(RuntimeEnvironment.getApplication());
    }

    private void log(String serverUid, String remoteDir, String fileName, int taskTodo) {
        ContentValues values = new ContentValues();
        values.put("server_unique_id", serverUid);
        values.put("from_path", remoteDir);
        values.put("to_path", "/sdcard/Sync/");
        values.put("file_name", fileName);
        // task_todo holds the action code the query filters by.
        values.put("task_todo", taskTodo);
        mManager.insert(values);
    }

    private List<String> names(Cursor cursor) {
        List<String> names = new ArrayList<>();
        while (cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndex("file_name")));
        }
        cursor.close();
        return names;
    }

    @Test
    public void filteredByActionAndPagedNewestFirst() {
        // The codes for f0 to f4 are 3, 1, 4, 3 and 5. Rows with 3 or 4 are f0, f2 and f3, so the
        // total is 3, and newest first they are f3, f2, f0.
        int[] todo = {3, 1, 4, 3, 5};
        for (int i = 0; i < todo.length; i++) {
            log(mUid, "/Share/", "f" + i, todo[i]);
        }
        // A row with the same code on another server must not be counted.
        log("other-" + mUid, "/Share/", "x", 3);
        int[] total = new int[1];

        // The first page of two gives f3 and f2; the next call, starting at 2, gives f0, the only
        // one left.
        assertEquals(Arrays.asList("f3", "f2"), names(mManager.query(mUid, 0, 2, "", new int[]{3, 4}, "", total)));
        assertEquals(3, total[0]);
        assertEquals(Arrays.asList("f0"), names(mManager.query(mUid, 2, 4, "", new int[]{3, 4}, "", total)));
        // Null folder, actions and key leave only the server filter, giving all five of this
        // server's rows.
        assertEquals(5, names(mManager.query(mUid, 0, 500, null, null, null, total)).size());
    }

    @Test
    public void folderAndSearchKeyAreTakenLiterally() {
        log(mUid, "/Share/a/", "x_1.txt", 1);
        log(mUid, "/Share/a/sub/", "x11.txt", 1);
        log(mUid, "/Share/ab/", "x_1.txt", 1);
        int[] total = new int[1];

        // Folder "/Share/a/" includes its subfolder "/Share/a/sub/" but not "/Share/ab/", and the
        // newer x11.txt comes first.
        assertEquals(Arrays.asList("x11.txt", "x_1.txt"), names(mManager.query(mUid, 0, 500, "/Share/a/", null, "", total)));
        // Key "X_1" matches "x_1.txt" but not "x11.txt", so case is ignored and "_" is no
        // wildcard; the folder also keeps out "/Share/ab/x_1.txt", leaving a total of 1.
        assertEquals(Arrays.asList("x_1.txt"), names(mManager.query(mUid, 0, 500, "/Share/a/", null, "X_1", total)));
        assertEquals(1, total[0]);
    }

    @Test
    public void folderWithoutSlashLeavesOutSiblingWithSamePrefix() {
        log(mUid, "/Share/a/", "mine.txt", 1);
        log(mUid, "/Share/ab/", "other.txt", 1);
        int[] total = new int[1];

        // Without the trailing slash the folder still stops at its own boundary, so "/Share/ab/"
        // is left out.
        assertEquals(Arrays.asList("mine.txt"), names(mManager.query(mUid, 0, 500, "/Share/a", null, "", total)));
        assertEquals(1, total[0]);
    }
}
