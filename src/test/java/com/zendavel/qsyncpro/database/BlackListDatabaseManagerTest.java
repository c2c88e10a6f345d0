/*
 * Tests the black list through BlackListDatabaseManager. Folder paths per server are inserted
 * without duplicates and deleted with or without the folders under them. File-name filters are
 * read back either as typed or as regular expressions. Each test uses a random server id, so only
 * that test's rows come back for it. isBlocked repeats the prefix check a reader of the list
 * makes, so the tests show what a stored path blocks.
 */
package com.zendavel.qsyncpro.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.zendavel.qsyncpro.commonType.EnumUtil.DbBlackListAddBy;
import com.zendavel.qsyncpro.database.base.QsyncProSQLiteDatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The black list as FilterDirManager reads it: blocked NAS folders matched by prefix, and
 * file-name filters joined into one regular expression.
 */
@RunWith(RobolectricTestRunner.class)
public class BlackListDatabaseManagerTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final BlackListDatabaseManager mManager = BlackListDatabaseManager.getInstance();
    /**
     * JUnit makes a new instance per test method, so each test gets its own id and its own rows.
     */
    private final String mUid = "srv-" + UUID.randomUUID();

    @Before
    public void initDatabase() {
        // The database is set up before each test, ahead of any manager call.
        QsyncProSQLiteDatabaseManager.initDatabase(mContext);
    }

    /** FilterDirManager.isPathInBlackList with prefix matching. */
    private boolean isBlocked(String path) {
        ArrayList<String> list = mManager.query(mContext).get(mUid);
        if (list != null) {
            for (String entry : list) {
                // This is a plain startsWith, so an entry with its trailing slash blocks only what
                // lies inside it: "/Share/a/" blocks "/Share/a/x/report.txt" but not
                // "/Share/a_b/report.txt".
                if (path.startsWith(entry)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void blockedFolderIsStoredOnceAndRemovedWithWhatLiesUnderIt() {
        mManager.insertBlockPathNotDuplicated(mUid, "/Share/a/", false, DbBlackListAddBy.BY_SELECT_SYNC);
        // A second insert of the same path returns -1 even with a different add-by reason, so the
        // path stays stored once.
        assertEquals(-1, mManager.insertBlockPathNotDuplicated(mUid, "/Share/a/", false, DbBlackListAddBy.BY_SIBLING_FOLDER));
        mManager.insertBlockPathNotDuplicated(mUid, "/Share/a/b/", false, DbBlackListAddBy.BY_SELECT_SYNC);
        mManager.insertBlockPathNotDuplicated(mUid, "/Share/a_b/", false, DbBlackListAddBy.BY_SELECT_SYNC);
        // Entries come back in the order they were inserted.
        assertEquals(Arrays.asList("/Share/a/", "/Share/a/b/", "/Share/a_b/"), mManager.query(mContext).get(mUid));
        assertTrue(isBlocked("/Share/a/x/report.txt"));

        // With the flag true, deleting "/Share/a/" removes it and "/Share/a/b/" below it, 2 rows.
        // It keeps "/Share/a_b/", whose name only starts the same way.
        assertEquals(2, mManager.delete(mContext, mUid, "/Share/a/", true, null));

        // Nothing blocks this path any more, while the kept "/Share/a_b/" still blocks its own
        // files.
        assertFalse(isBlocked("/Share/a/b/report.txt"));
        assertTrue(isBlocked("/Share/a_b/report.txt"));
    }

    @Test
    public void deleteParentRemovesOnlyAncestorsAddedThatWay() {
        mManager.insertBlockPathNotDuplicated(mUid, "/Share/", false, DbBlackListAddBy.BY_SIBLING_FOLDER);
        mManager.insertBlockPathNotDuplicated(mUid, "/Share/a/", false, DbBlackListAddBy.BY_SELECT_SYNC);
        mManager.insertBlockPathNotDuplicated(mUid, "/Share/a/b/", false, DbBlackListAddBy.BY_SIBLING_FOLDER);
        mManager.insertBlockPathNotDuplicated(mUid, "/Other/", false, DbBlackListAddBy.BY_SIBLING_FOLDER);

        // Only ancestors of "/Share/a/b/" that were added by sibling folder are removed, so the
        // count is 1: "/Share/". "/Share/a/" was added by select sync, the path is not its own
        // ancestor, and "/Other/" is no ancestor at all.
        assertEquals(1, mManager.deleteParent(mContext, mUid, "/Share/a/b/", DbBlackListAddBy.BY_SIBLING_FOLDER));

        assertEquals(Arrays.asList("/Share/a/", "/Share/a/b/", "/Other/"), mManager.query(mContext).get(mUid));
    }

    @Test
    public void fileFilterMatchesBareNamesLikeItsWildcards() {
        ArrayList<ContentValues> filters = new ArrayList<>();
        for (String filter : new String[]{"*.part*", "thumbs.db", "~*.*", "#*.*"}) {
            ContentValues values = new ContentValues();
            values.put("server_uid", mUid);
            // Filter rows carry an empty block path, and the folder query below leaves them out.
            values.put("block_path", "");
            values.put("file_filter", filter);
            filters.add(values);
        }
        mManager.insertFileFilter(mContext, filters);
        mManager.insertBlockPathNotDuplicated(mUid, "/Share/a/", false, DbBlackListAddBy.BY_SELECT_SYNC);

        assertEquals(Arrays.asList("/Share/a/"), mManager.query(mContext).get(mUid));
        // With false the filters come back as typed; with true they come back as regular
        // expressions, joined below.
        assertEquals("*.part*", mManager.queryFileFilter(mContext, false).get(mUid).get(0));
        // FilterDirManager joins the patterns with "|" and matches one file name.
        Pattern pattern = Pattern.compile(TextUtils.join("|", mManager.queryFileFilter(mContext, true).get(mUid)));
        // "*" stands for any run of characters and case is ignored ("Thumbs.db"), so each of these
        // names matches one filter.
        for (String name : new String[]{"report.part1", "Thumbs.db", "~$budget.xlsx", "#draft.txt"}) {
            assertTrue(name, pattern.matcher(name).find());
        }
        // find would match anywhere, so these misses show each expression is anchored to the whole
        // name. "thumbs.dbx" runs past the end, "draft#1.txt" does not start with "#", and
        // "partial" has no dot before "part".
        for (String name : new String[]{"report.txt", "thumbs.dbx", "draft#1.txt", "partial"}) {
            assertFalse(name, pattern.matcher(name).find());
        }
    }
}
