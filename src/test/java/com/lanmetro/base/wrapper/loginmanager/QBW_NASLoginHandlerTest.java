/*
 * Runs QBW_NASLoginHandler.NASLoginWithUDP against a fake authentication API and records the order
 * in which it tries a server's addresses. The server has one LAN address and one host address.
 * FakeAPI logs each address it is asked to use, fails the first attempt with a chosen error code
 * and accepts any later one. Result receives loginFinished and releases a latch, so login() blocks
 * for up to ten seconds and the tests read the code and session after that. Per the test names, a
 * connection failure is expected to move on to the next address, while a wrong password or too-old
 * firmware ends the login.
 */
package com.lanmetro.base.wrapper.loginmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SecurityLoginInfo;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** How QBW_NASLoginHandler goes through a server's addresses (no page, so no dialogs). */
@RunWith(RobolectricTestRunner.class)
public class QBW_NASLoginHandlerTest {

    /**
     * Stored in the server's local-IP map, and expected to be tried first.
     */
    private static final String LAN = "192.168.1.5";
    /**
     * The server's host, expected to be tried second.
     */
    private static final String HOST = "10.0.0.9";

    @Test
    public void afterAConnectionFailureTheNextAddressLogsIn() throws Exception {
        // Code 2 on the first attempt is the case the test name calls a connection failure.
        FakeAPI api = new FakeAPI(2, "sid-1");
        Result result = login(api);

        assertEquals(0, result.code);
        assertEquals("sid-1", result.session.getSid());
        // Exactly two attempts, LAN before host.
        assertEquals(2, api.addresses.size());
        assertEquals(LAN, api.addresses.get(0));
        assertEquals(HOST, api.addresses.get(1));
    }

    @Test
    public void aWrongPasswordEndsTheLoginAtTheFirstAddress() throws Exception {
        // Code 3 is the case the test name calls a wrong password; only one address should be
        // tried.
        FakeAPI api = new FakeAPI(3, "sid-1");
        Result result = login(api);

        assertEquals(3, result.code);
        assertEquals(1, api.addresses.size());
        assertEquals("", result.session.getSid());
        // FakeAPI returns a bare QCL_Session on failure, yet the test expects the reported session
        // to carry the server, so the handler must attach it.
        assertEquals("nas-1", result.session.getServer().getUniqueID());
    }

    @Test
    public void firmwareTooOldIsReportedAs11NotAsAQidSignIn() throws Exception {
        // Error 61 on the only attempt is expected to come back as result 11.
        Result result = login(new FakeAPI(61, "sid-1"));

        assertEquals(11, result.code);
    }

    private Result login(FakeAPI api) throws Exception {
        QCL_Server server = new QCL_Server();
        server.setUniqueID("nas-1");
        server.setHost(HOST);
        HashMap<String, String> local = new HashMap<String, String>();
        // Both the key and the value of the map are the LAN address.
        local.put(LAN, LAN);
        server.setLocalIP(local);

        Result result = new Result();
        // The result may arrive on another thread, so the latch below is what waits for
        // loginFinished.
        new QBW_NASLoginHandler.Builder(RuntimeEnvironment.getApplication())
                .setQBW_AuthenticationAPI(api).setLaunchBehavior(1).setSupportRedirect(true).create()
                .NASLoginWithUDP(result, server, new QCL_IPInfoItem());
        // await returns false on timeout, which fails the test instead of letting it hang.
        assertTrue(result.done.await(10, TimeUnit.SECONDS));
        return result;
    }

    /** The first address fails with firstCode; any other address logs in with sid. */
    private static class FakeAPI implements QBW_AuthenticationAPI {
        final List<String> addresses = new ArrayList<String>();
        private final int firstCode;
        private final String sid;

        FakeAPI(int firstCode, String sid) {
            this.firstCode = firstCode;
            this.sid = sid;
        }

        @Override
        public QCL_Session login(QBW_AuthInfo authInfo, QBW_CommandResultController ctrl) {
            // Only the first address of the info list is read, so the log assumes one address per
            // attempt.
            String address = authInfo.getIPInfoList().get(0).getAddress();
            addresses.add(address);
            // A log size of 1 means this is the first call, which fails with firstCode and an
            // empty session.
            if (addresses.size() == 1) {
                ctrl.setErrorCode(firstCode);
                return new QCL_Session();
            }
            // A session with the supplied sid; its server is copied from authInfo so that
            // result.session.getServer() works.
            QCL_Session session = new QCL_Session("NAS", address, "admin", "pw", true, sid, "8080", "0", "5.0.0", "");
            session.setServer(authInfo.getServer());
            return session;
        }

        /**
         * The remaining API members return fixed values; no assertion in these tests reads them.
         */
        @Override public QCL_Session loginTwoStepVerification(QBW_AuthInfo a, QBW_CommandResultController c, int t) { return null; }
        @Override public String getSecurityQuestion(QCL_Server s, QBW_CommandResultController c) { return ""; }
        @Override public int sendSecurityCodeByMail(QCL_Server s, QBW_CommandResultController c) { return 0; }
        @Override public QBW_SecurityLoginInfo startSecurityLogin(int t, QCL_Server s, QBW_CommandResultController c) { return null; }
        @Override public QBW_SecurityLoginInfo cancelSecurityLogin(int t, String sid, QCL_Server s, QBW_CommandResultController c) { return null; }
        @Override public QCL_Session loginWithSecurityLogin(QBW_AuthInfo a, QBW_SecurityLoginInfo i, QBW_CommandResultController c) { return null; }
        @Override public boolean verify(QCL_Session s, QBW_CommandResultController c) { return false; }
        @Override public boolean logout(QCL_Session s, QBW_CommandResultController c) { return false; }
        @Override public int getQsyncSid(QCL_Session s, QBW_CommandResultController c) { return 0; }
        @Override public boolean qsyncLogout(QCL_Session s, QBW_CommandResultController c) { return false; }
        @Override public void updateQDKServerInfo(QCL_Session s) { }
        @Override public boolean validateStationStatus(QCL_Session s, QBW_CommandResultController c) { return true; }
        @Override public int getStationInstallStatus(QBW_CommandResultController c) { return -1; }
        @Override public boolean isInstallStationVolumeSelectable(QBW_CommandResultController c) { return false; }
        @Override public boolean installStation(Object o, String v, QBW_CommandResultController c, Handler h) { return false; }
        @Override public boolean enableStation(Object o, QBW_CommandResultController c, Handler h) { return false; }
        @Override public boolean enableWebServer(Object o, QBW_CommandResultController c) { return false; }
    }

    private static class Result implements QBW_LoginStatusListener {
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Written by the callback and read by the test thread; the latch's countDown and await
         * already order these accesses.
         */
        volatile int code = -1;
        volatile QCL_Session session;

        @Override
        public void loginFinished(int resultType, QCL_Session s, QBW_CommandResultController c) {
            code = resultType;
            session = s;
            // countDown comes last so that code and session are set before the waiting test wakes.
            done.countDown();
        }

        @Override public void notifyTwoStepVerification(boolean isShowDlg) { }
        @Override public void notifyOnNasLoginStart(QCL_Server server, QCL_IPInfoItem item) { }
        @Override public void notifyOnNasLoginEnd(QCL_Server server, QCL_IPInfoItem item) { }
        @Override public void updateServerAsForceSSL(QCL_Server server) { }
        @Override public void sendInformation(String information) { }
        @Override public void notifyBatteryInfo(String level, String status) { }
        @Override public void notifyConnectionTypeChange(String connType) { }
    }
}
