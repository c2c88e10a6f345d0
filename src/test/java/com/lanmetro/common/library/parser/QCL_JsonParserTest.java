/*
 * Reads one login reply string through QCL_JsonParser. hasTagValue is false for a missing member
 * and for a JSON null alike, getTagIntegerValue gives -1 for text that is not a number, and
 * getJsonArray gives null for a missing member or a reply that does not parse.
 */
package com.lanmetro.common.library.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The NAS sync login reply read as the login does: numbers come back as text, a missing member
 * as "" (which the login takes as "no status"), and a reply that is not JSON as an empty one.
 */
@RunWith(RobolectricTestRunner.class)
public class QCL_JsonParserTest {

    /**
     * status is a JSON number and func_bits a string of digits, so reading as text and as int both
     * meet either form; extra is a JSON null.
     */
    private static final String LOGIN_REPLY = "{\"status\":1,\"sid\":\"k3l9x0qa\",\"func_bits\":\"1023\","
            + "\"admingroup\":\"1\",\"servername\":\"NAS-Office\",\"extra\":null}";

    @Test
    public void readsTheLoginReply() {
        QCL_JsonParser parser = new QCL_JsonParser(LOGIN_REPLY);
        assertEquals("1", parser.getTagValue("status"));
        assertEquals("k3l9x0qa", parser.getTagValue("sid"));
        assertEquals("NAS-Office", parser.getTagValue("servername"));
        // The string "1023" is parsed to the int 1023.
        assertEquals(1023, parser.getTagIntegerValue("func_bits"));
        assertTrue(parser.hasTagValue("admingroup"));
    }

    @Test
    public void missingOrNullMembersReadAsEmpty() {
        QCL_JsonParser parser = new QCL_JsonParser(LOGIN_REPLY);
        assertEquals("", parser.getTagValue("qtoken"));
        assertFalse(parser.hasTagValue("qtoken"));
        // A JSON null reads as "", the same as a missing member, and not as the text "null".
        assertEquals("", parser.getTagValue("extra"));
        assertFalse(parser.hasTagValue("extra"));
        // "k3l9x0qa" is not a number, so the integer read falls back to -1.
        assertEquals(-1, parser.getTagIntegerValue("sid"));
    }

    @Test
    public void replyThatIsNotJsonReadsAsEmpty() {
        QCL_JsonParser parser = new QCL_JsonParser("<html>404 Not Found</html>");
        assertEquals("", parser.getTagValue("status"));
        // The array read on a reply that is not JSON gives null as well.
        assertNull(parser.getJsonArray("result"));
    }

    @Test
    public void readsAnArrayMember() throws Exception {
        QCL_JsonParser parser = new QCL_JsonParser("{\"result\":[{\"status\":\"valid\"},{\"status\":\"expired\"}]}");
        JSONArray array = parser.getJsonArray("result");
        // The array keeps its order: index 1 is the second element, whose status is "expired".
        assertEquals(2, array.length());
        assertEquals("expired", array.getJSONObject(1).getString("status"));
        assertNull(parser.getJsonArray("missing"));
    }
}
