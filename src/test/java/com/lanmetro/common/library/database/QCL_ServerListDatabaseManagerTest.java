/*
 * Writes one QCL_Server with every field set into the serverlist table through
 * QCL_ServerListDatabaseManager, then reads it back by unique ID with a second manager instance.
 * Fields stored as text come back typed: the port as an int, the SSL flag as a boolean and the
 * function bits as a testable set. A query for an ID that was never saved returns null.
 */
package com.lanmetro.common.library.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanmetro.common.library.datastruct.QCL_Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Saving a NAS in the serverlist table and reading it back. */
@RunWith(RobolectricTestRunner.class)
public class QCL_ServerListDatabaseManagerTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void savedServerIsReadBackWithItsFields() {
        QCL_Server server = new QCL_Server();
        server.setUniqueID("uid-1");
        server.setName("Office NAS");
        server.setHost("192.168.1.20");
        server.setPort("8081");
        server.setSSL("1");
        server.setUsername("alice");
        server.setPassword("s3cret");
        server.setRememberPassword("1");
        server.setFWversoin("5.1.0");
        server.setQsyncVersion("4.3.0");
        server.setNASUid("suid-9");
        server.setInternalHttpsPort(443);
        // 6 is 4 | 2, so the bit 4 checked through isSupport below is set.
        server.setFunctionBit(6L);

        // The test treats -1 from insert as a failed write; any other value passes.
        assertTrue(new QCL_ServerListDatabaseManager(mContext).insert(server) != -1);
        QCL_Server read = new QCL_ServerListDatabaseManager(mContext).query("uid-1");

        assertEquals("Office NAS", read.getName());
        assertEquals("192.168.1.20", read.getHost());
        // The port was set as the text "8081" and must come back as the int 8081.
        assertEquals(8081, read.getPortInt());
        // The SSL flag was set as "1" and must read back as true.
        assertTrue(read.isSSL());
        assertEquals("alice", read.getUsername());
        assertEquals("s3cret", read.getPassword());
        assertEquals("1", read.getDoRememberPassword());
        assertEquals("5.1.0", read.getFWversion());
        assertEquals("4.3.0", read.getQsyncVersion());
        assertEquals("suid-9", read.getNASUid());
        assertEquals(443, read.getInternalHttpsPort());
        assertTrue(read.isSupport(new long[]{4L}));
        assertNull(new QCL_ServerListDatabaseManager(mContext).query("uid-2"));
    }
}
