package com.lanmetro.common.library.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The encoding of the password that the login protocol sends as "pwd=" to the NAS.
 */
public class QCL_PasswordEncode {

    /**
     * The Base64 text (standard alphabet, padded, no line breaks) of the password's UTF-8 bytes.
     * A null password encodes like an empty one, to "".
     */
    public static String ezEncode(String password) {
        if (password == null || password.isEmpty()) {
            return "";
        }
        return Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
