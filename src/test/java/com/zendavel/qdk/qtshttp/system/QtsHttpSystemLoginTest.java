package com.zendavel.qdk.qtshttp.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpServer;
import com.zendavel.qdk.qtshttp.QtsHttpServerInfo;
import com.zendavel.qdk.qtshttp.QtsHttpStationType;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNotAuthorizedException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.nas.NasServer;

/**
 * The system login (QtsHttpServer.login, openSystem) against the NAS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class QtsHttpSystemLoginTest {

    /** Its Base64 text ends in "+", which a form decoder would turn into a blank. */
    private static final String PASSWORD = "admin-pass~~";

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so every test gets its
     * own accounts file and root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private NasServer nas;

    @Before
    public void startNas() throws Exception {
        File accounts = folder.newFile("accounts.txt");
        // One newline-terminated account line: user, password and 1.
        Files.write(accounts.toPath(), ("admin " + PASSWORD + " 1\n").getBytes(StandardCharsets.UTF_8));
        nas = NasServer.start(0, folder.newFolder("root").toPath(), accounts.toPath());
    }

    @After
    public void stopNas() {
        nas.stop();
    }

    private QtsHttpServer server(String password) {
        // Only the host, user and password matter here; the other arguments are the same for both
        // tests.
        QtsHttpServerInfo info = new QtsHttpServerInfo("127.0.0.1", "admin", password, false, "", "server-1", false);
        QtsHttpServer server = new QtsHttpServer(info, RuntimeEnvironment.getApplication());
        server.setSystemPortNum(nas.getPort());
        return server;
    }

    @Test
    public void rightPasswordOpensTheSystemWithALiveSession() throws Exception {
        QtsHttpServer server = server(PASSWORD);
        server.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, new QtsHttpCancelController());
        QtsHttpSystem system = server.openSystem();

        assertEquals("1", system.getIsAdmin());
        assertNotNull("the sid is a session of the NAS", nas.getState().getSessionAccount(system.getSid()));
    }

    @Test
    public void wrongPasswordIsNotAuthorized() throws Exception {
        // This is PASSWORD without its trailing "~~", so only the end of the password differs.
        QtsHttpServer server = server("admin-pass");
        try {
            server.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, new QtsHttpCancelController());
            fail("logged in with a wrong password");
        } catch (QtsHttpNotAuthorizedException expected) {
            // the NAS refused it
        }
        // After the refused login, openSystem must also fail, so the attempt left no session
        // behind.
        try {
            server.openSystem();
            fail("a system without a login");
        } catch (QtsHttpNotAuthorizedException expected) {
            // no session
        }
    }
}
