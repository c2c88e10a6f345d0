package com.lanmetro.common.library.database.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encoding of passwords kept in the database and in preferences, so they are not stored as
 * plain text. Version 1 is Base64 of the UTF-8 bytes; version 0 keeps the text as it is.
 */
public class QCL_DatabaseUtil {

    public static String passwordEncode(String password, int version) {
        if (password == null) {
            return "";
        }
        if (version == 1) {
            return Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        }
        return password;
    }

    /** Reverses passwordEncode; text that is not valid for the version comes back as it is. */
    public static String passwordDecode(String encoded, int version) {
        if (encoded == null) {
            return "";
        }
        if (version == 1) {
            try {
                return new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return encoded;
            }
        }
        return encoded;
    }
}
