/*
 * Checks QCL_PasswordEncode.ezEncode by decoding its result with java.util.Base64 and comparing to
 * the input, for a password with non-ASCII letters and for one longer than 57 bytes.
 */
package com.lanmetro.common.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** The "pwd=" value of the login requests: Base64 of the password's UTF-8 bytes. */
@RunWith(RobolectricTestRunner.class)
public class QCL_PasswordEncodeTest {

    @Test
    public void passwordIsBase64OfItsUtf8Bytes() {
        String encoded = QCL_PasswordEncode.ezEncode("Pässwörd 1");

        // ä and ö take two UTF-8 bytes each, so the 10 characters are 12 bytes, a multiple of 3,
        // giving 16 Base64 characters with no padding.
        assertEquals("UMOkc3N3w7ZyZCAx", encoded);
        assertEquals("Pässwörd 1", new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8));
    }

    @Test
    public void longPasswordStaysOnOneLine() {
        // The passphrase is 63 ASCII bytes; 57 bytes make 76 Base64 characters, the line length at
        // which wrapping encoders insert a newline.
        String password = "a-very-long-passphrase-that-is-well-over-fifty-seven-bytes-long";

        String encoded = QCL_PasswordEncode.ezEncode(password);

        assertFalse(encoded.contains("\n"));
        assertEquals(password, new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8));
    }
}
