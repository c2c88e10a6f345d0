/*
 * Tests the saved NAS list kept by QBW_ServerController, each test on a fresh controller over the
 * Robolectric application. The first test adds a server with newServer, then passes a server with
 * another unique ID to updateServer: the entry is stored under the new ID, the old ID no longer
 * resolves, and deleteServer empties the list. The second test renames a server in place with
 * updateServerNoChangeOrderToDB and checks it keeps its position, then passes it to updateServer
 * and checks it moves to the front.
 */
package com.lanmetro.base.wrapper.loginmanager.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanmetro.common.library.datastruct.QCL_Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The saved NAS list kept through QBW_ServerController. */
@RunWith(RobolectricTestRunner.class)
public class QBW_ServerControllerTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void serverIsSavedUpdatedUnderANewIdAndDeleted() {
        QBW_ServerController controller = new QBW_ServerController(mContext);
        assertTrue(controller.newServer(server("uid-1", "Office NAS", "2020-01-01 10:00:00.000")));

        // The replacement has a new unique ID and an empty modified time; only its ID and name are
        // checked below.
        QCL_Server moved = server("uid-2", "Office NAS (new box)", "");
        assertTrue(controller.updateServer("uid-1", moved));

        // A count of 1 after this shows the update replaced the uid-1 entry rather than adding a
        // second one.
        assertNull(controller.getServer("uid-1"));
        assertEquals("Office NAS (new box)", controller.getServer("uid-2").getName());
        assertEquals(1, controller.getSeverListCount());

        assertTrue(controller.deleteServer("uid-2"));
        // Deleting the only server leaves getServerList returning an empty list, not null, since
        // size() is called on it.
        assertEquals(0, controller.getServerList().size());
    }

    @Test
    public void updateServerMovesItToTheTopWhileNoChangeOrderKeepsItsPlace() {
        QBW_ServerController controller = new QBW_ServerController(mContext);
        // The modified times are a year apart, and the next assertions expect the 2021 server
        // listed first before any update.
        controller.newServer(server("old", "Old", "2020-01-01 10:00:00.000"));
        controller.newServer(server("recent", "Recent", "2021-01-01 10:00:00.000"));

        QCL_Server renamed = controller.getServer("old");
        renamed.setName("Old renamed");
        controller.updateServerNoChangeOrderToDB("old", renamed);
        ArrayList<QCL_Server> list = controller.getServerList();
        assertEquals("recent", list.get(0).getUniqueID());
        assertEquals("Old renamed", list.get(1).getName());

        // Passing the unchanged entry to updateServer is enough to move it to index 0, ahead of
        // "recent".
        controller.updateServer("old", controller.getServer("old"));
        assertEquals("old", controller.getServerList().get(0).getUniqueID());
    }

    /**
     * Only the unique ID, name and modified time vary between servers; the host and username are
     * the same for all.
     */
    private static QCL_Server server(String uniqueId, String name, String modifiedTime) {
        QCL_Server server = new QCL_Server();
        server.setUniqueID(uniqueId);
        server.setName(name);
        server.setHost("192.168.1.20");
        server.setUsername("alice");
        server.setModifiedTime(modifiedTime);
        return server;
    }
}
