/*
 * Stores conflict_policy per server with QCL_ServerProfileListDatabaseManager: nas-a and nas-b
 * both get 5 through insertOrUpdate, then update sets nas-b alone to 4. Each server must read back
 * its own value, and a column never written reads back as null.
 */
package com.lanmetro.common.library.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The conflict policy chosen for a server is kept in that server's profile only. */
@RunWith(RobolectricTestRunner.class)
public class QCL_ServerProfileListDatabaseManagerTest {

    @Test
    public void eachServerKeepsItsOwnConflictPolicy() {
        QCL_ServerProfileListDatabaseManager manager =
                new QCL_ServerProfileListDatabaseManager(RuntimeEnvironment.getApplication());
        // No profile row exists yet for nas-a, so this query returns null.
        assertNull(manager.query("nas-a", "conflict_policy"));

        ContentValues askUser = new ContentValues();
        askUser.put("conflict_policy", 5);
        manager.insertOrUpdate(askUser, "nas-a");
        manager.insertOrUpdate(askUser, "nas-b");
        ContentValues keepNas = new ContentValues();
        keepNas.put("conflict_policy", 4);
        // update changes only the row that insertOrUpdate made for nas-b; nas-a must still read 5.
        manager.update(keepNas, "nas-b");

        assertEquals(5, (int) manager.query("nas-a", "conflict_policy").getAsInteger("conflict_policy"));
        assertEquals(4, (int) manager.query("nas-b", "conflict_policy").getAsInteger("conflict_policy"));
        // A column never written for nas-a gives null, not a row with an empty value.
        assertNull(manager.query("nas-a", "conflict_policy_nas"));
    }
}
