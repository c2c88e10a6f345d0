/*
 * Feeds NAS XML replies to QCL_SaxXMLParser with one of the two authenticator handlers. Parsing
 * runs in the parser's constructor, and the handler then holds what was read:
 * XMLLoginSettingParser fills a QAuthLoginSetting, and XMLResultParser fills a result code and a
 * QAuthGrantResult. A reply cut off mid-document keeps the values parsed before the error, and an
 * empty reply leaves the result at -1.
 */
package com.zendavel.qdk.qtshttp.authenticator.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanmetro.common.library.parser.QCL_SaxXMLParser;
import com.zendavel.qdk.qtshttp.authenticator.data.QAuthGrantResult;
import com.zendavel.qdk.qtshttp.authenticator.data.QAuthLoginSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * NAS XML replies (QDocRoot with CDATA values) read through QCL_SaxXMLParser into the two
 * authenticator parsers.
 */
@RunWith(RobolectricTestRunner.class)
public class XMLParsersTest {

    /**
     * max_device_number holds " 5 " with spaces that must not stop it reading as 5; the
     * passwordless values have no CDATA; qrcode_en and approve_login_en appear in both groups with
     * opposite values.
     */
    private static final String LOGIN_SETTING_REPLY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<QDocRoot version=\"1.0\">\n"
            + "  <authPassed><![CDATA[1]]></authPassed>\n"
            + "  <backup_email><![CDATA[admin@example.com]]></backup_email>\n"
            + "  <max_device_number><![CDATA[ 5 ]]></max_device_number>\n"
            + "  <second_sv_info>\n"
            + "    <second_sv_en><![CDATA[1]]></second_sv_en>\n"
            + "    <second_sv_date><![CDATA[1700000000]]></second_sv_date>\n"
            + "    <qrcode_en><![CDATA[1]]></qrcode_en>\n"
            + "    <approve_login_en><![CDATA[0]]></approve_login_en>\n"
            + "  </second_sv_info>\n"
            + "  <passwordless>\n"
            + "    <passwordless_en>1</passwordless_en>\n"
            + "    <qrcode_en>0</qrcode_en>\n"
            + "    <approve_login_en>1</approve_login_en>\n"
            + "  </passwordless>\n"
            + "</QDocRoot>";

    @Test
    public void readsTheLoginSettingReply() {
        XMLLoginSettingParser handler = new XMLLoginSettingParser();
        QCL_SaxXMLParser parser = new QCL_SaxXMLParser(LOGIN_SETTING_REPLY, handler);
        // getParseData returns the same handler object that was passed in.
        assertSame(handler, parser.getParseData());

        QAuthLoginSetting setting = handler.getQAuthLoginSetting();
        assertEquals("admin@example.com", setting.backupEmail);
        assertEquals(5, setting.maxDeviceNumber);
        assertTrue(setting.is2svEnabled);
        // The date is read as a long, 1700000000.
        assertEquals(1700000000L, setting.date2sv);
        assertTrue(setting.isPasswordLessEnabled);
        // qrcode_en and approve_login_en count for the group they are in.
        assertTrue(setting.isQrcode2svEnabled);
        // approve_login_en is 0 inside second_sv_info, so this is false even though passwordless
        // sets it to 1.
        assertFalse(setting.isApproveLogin2svEnabled);
        // The 1 in second_sv_info must not carry over to passwordless, whose qrcode_en is 0.
        assertFalse(setting.isQrcodePasswordLessEnabled);
        assertTrue(setting.isApproveLoginPasswordLessEnabled);
    }

    @Test
    public void readsTheGrantReply() {
        XMLResultParser handler = new XMLResultParser();
        new QCL_SaxXMLParser("<QDocRoot version=\"1.0\"><result><![CDATA[0]]></result>"
                + "<grant><![CDATA[approve]]></grant></QDocRoot>", handler);
        QAuthGrantResult result = handler.getGrantResult();
        // The result text "0" becomes the error code 0.
        assertEquals(0, result.errorCode);
        assertEquals("approve", result.grant);
    }

    @Test
    public void brokenReplyKeepsWhatWasReadBeforeTheError() {
        XMLResultParser handler = new XMLResultParser();
        // The grant element is never closed, so parsing fails after result has ended: 3 is kept
        // and grant stays at its empty default.
        new QCL_SaxXMLParser("<QDocRoot><result>3</result><grant>", handler);
        assertEquals(3, handler.getResult());
        assertEquals("", handler.getGrantResult().grant);

        XMLResultParser empty = new XMLResultParser();
        // An empty reply reads nothing, so the result stays at -1.
        new QCL_SaxXMLParser("", empty);
        assertEquals(-1, empty.getResult());
    }
}
