package com.lanmetro.common.library.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class QCL_HashUtil {

    /**
     * The SHA-256 digest of the text's UTF-8 bytes as 64 lower-case hex digits, e.g. for folder
     * and cache names that must not carry the original text.
     */
    public static String computeSha256HexString(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return toHexString(digest.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // every Java platform provides SHA-256
            throw new IllegalStateException(e);
        }
    }

    static String toHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xF, 16));
            hex.append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }
}
