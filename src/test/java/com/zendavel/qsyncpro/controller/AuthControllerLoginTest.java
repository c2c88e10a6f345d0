/*
 * Runs the login step with no screen and checks the number it reports in four cases: a wrong
 * password, an account needing a two-step code, a NAS that is not running, and old firmware. login
 * builds a server entry for the local NAS on the given port. It starts a UDP login through
 * QBW_NASLoginHandler with AuthController doing the authentication, then waits until loginFinished
 * stores a result. Each test starts its own NAS in setUp and stops it in tearDown.
 */
package com.zendavel.qsyncpro.controller;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.base.wrapper.loginmanager.QBW_NASLoginHandler;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.zendavel.qsyncpro.AppJourney;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The login rules the screens rest on: the code a login through QBW_NASLoginHandler and
 * AuthController ends with, against the NAS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthControllerLoginTest {
    private AppJourney journey;

    @Before
    public void setUp() throws Exception {
        journey = AppJourney.startNas();
    }

    @After
    public void tearDown() {
        journey.stop();
    }

    /** Logs in as the add-NAS page does (no page to ask on) and returns the code it ends with. */
    private int login(int port, String user, String password) {
        Context app = RuntimeEnvironment.getApplication();
        QCL_Server server = new QCL_Server();
        server.setUniqueID(UUID.randomUUID().toString());
        server.setName("nas");
        // The NAS runs on this machine, so the host is the loopback address and the port is the
        // only part that varies between tests.
        server.setHost("127.0.0.1");
        server.setPort(String.valueOf(port));
        server.setSSL("0");
        server.setUsername(user);
        server.setPassword(password);
        server.setRememberPassword("1");
        // -1 marks "no result yet", and the wait below ends once any result replaces it. An
        // AtomicInteger lets the listener, which may run on another thread, hand the result back.
        AtomicInteger code = new AtomicInteger(-1);
        new QBW_NASLoginHandler.Builder(app).setQBW_AuthenticationAPI(new AuthController(app)).setLaunchBehavior(1)
                .setSupportRedirect(true).create().NASLoginWithUDP(new QBW_LoginStatusListener() {
                    // Only this callback is read; the rest of the listener is left empty because
                    // the test checks nothing but the final code.
                    @Override
                    public void loginFinished(int resultType, QCL_Session session, QBW_CommandResultController ctrl) {
                        code.set(resultType);
                    }

                    @Override
                    public void notifyTwoStepVerification(boolean isShowDlg) {
                    }

                    @Override
                    public void notifyOnNasLoginStart(QCL_Server targetServer, QCL_IPInfoItem ipInfoItem) {
                    }

                    @Override
                    public void notifyOnNasLoginEnd(QCL_Server targetServer, QCL_IPInfoItem ipInfoItem) {
                    }

                    @Override
                    public void updateServerAsForceSSL(QCL_Server targetServer) {
                    }

                    @Override
                    public void sendInformation(String information) {
                    }

                    @Override
                    public void notifyBatteryInfo(String level, String status) {
                    }

                    @Override
                    public void notifyConnectionTypeChange(String connType) {
                    }
                }, server, new QCL_IPInfoItem());
        AppJourney.waitFor("login result", () -> code.get() != -1);
        return code.get();
    }

    @Test
    public void aWrongPasswordEndsWith3() {
        // The code is returned as the handler reports it: 3 for a wrong password.
        assertEquals(3, login(journey.nas.getPort(), "alice", "wrong"));
    }

    @Test
    public void anAccountWithTwoStepVerificationNeedsItsCode49() {
        assertEquals(49, login(journey.nas.getPort(), "carol", "carol-pw"));
    }

    @Test
    public void aNasThatDoesNotAnswerEndsWith2() {
        int port = journey.nas.getPort();
        // The port is saved before the NAS stops, so the login goes to a port nothing answers and
        // ends with 2; tearDown then stops the NAS a second time.
        journey.stop();
        assertEquals(2, login(port, "admin", "admin123"));
    }

    @Test
    public void firmwareOlderThan420EndsWith11() {
        // The NAS reports firmware 4.1.0 before the login, and the version check ends the login
        // with 11.
        journey.nas.getState().getIdentity().firmwareVersion = "4.1.0";
        assertEquals(11, login(journey.nas.getPort(), "admin", "admin123"));
    }
}
