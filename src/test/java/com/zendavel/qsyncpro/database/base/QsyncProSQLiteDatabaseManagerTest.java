/*
 * Opens the app database and, for each listed CREATE_TABLE_SQL string, takes the table name out
 * with a regular expression. It then checks that sqlite_master holds exactly one table by that
 * name. A table is checked here only if its statement is in the list.
 */
package com.zendavel.qsyncpro.database.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zendavel.qsyncpro.database.BlackListDatabaseManager;
import com.zendavel.qsyncpro.database.FileUpdateCenterDatabaseManager;
import com.zendavel.qsyncpro.database.KeepFileDateTimeDatabaseManager;
import com.zendavel.qsyncpro.database.OfflineFileInfoDatabaseManager;
import com.zendavel.qsyncpro.database.QsyncLogDatabaseManager;
import com.zendavel.qsyncpro.database.QsyncLogPauseDatabaseManager;
import com.zendavel.qsyncpro.database.QsyncTransferDatabase;
import com.zendavel.qsyncpro.database.SyncedViewDatabase;
import com.zendavel.qsyncpro.database.SyncingFolderDatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Opening the app's database creates the table of every CREATE_TABLE_SQL. */
@RunWith(RobolectricTestRunner.class)
public class QsyncProSQLiteDatabaseManagerTest {

    /**
     * Matches "create table" with case ignored, an optional "if not exists" and an optional
     * opening backquote, double quote or bracket, and captures the name as word characters. For
     * example, "CREATE TABLE IF NOT EXISTS [log_pause] (" gives "log_pause".
     */
    private static final Pattern TABLE_NAME =
            Pattern.compile("(?i)create\\s+table\\s+(?:if\\s+not\\s+exists\\s+)?[`\"\\[]?(\\w+)");

    @Test
    public void everyTableExistsAfterOpen() {
        // initDatabase runs before getInstance, and getReadableDatabase opens the database,
        // creating its tables.
        QsyncProSQLiteDatabaseManager.initDatabase(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = QsyncProSQLiteDatabaseManager.getInstance(RuntimeEnvironment.getApplication())
                .getReadableDatabase();
        String[] createSqls = {
                QsyncTransferDatabase.CREATE_TABLE_SQL,
                SyncedViewDatabase.CREATE_TABLE_SQL,
                OfflineFileInfoDatabaseManager.CREATE_TABLE_SQL,
                BlackListDatabaseManager.CREATE_TABLE_SQL,
                FileUpdateCenterDatabaseManager.CREATE_TABLE_SQL,
                KeepFileDateTimeDatabaseManager.CREATE_TABLE_SQL,
                QsyncLogDatabaseManager.CREATE_TABLE_SQL,
                QsyncLogPauseDatabaseManager.CREATE_TABLE_SQL,
                SyncingFolderDatabaseManager.CREATE_TABLE_SQL,
        };
        for (String sql : createSqls) {
            Matcher matcher = TABLE_NAME.matcher(sql);
            // Each statement must contain a name the pattern can find; the statement is the
            // failure message.
            assertTrue(sql, matcher.find());
            Cursor cursor = db.rawQuery("select count(*) from sqlite_master where type='table' and name=?",
                    new String[]{matcher.group(1)});
            try {
                cursor.moveToFirst();
                // The table name is the failure message, and a count of 1 means the table exists.
                assertEquals(matcher.group(1), 1, cursor.getInt(0));
            } finally {
                cursor.close();
            }
        }
    }
}
