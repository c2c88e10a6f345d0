package com.lanmetro.common.library.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class QCL_MD5 {

    /**
     * The MD5 digest of the bytes as 32 lower-case hex digits.
     */
    public static String getMD5(byte[] source) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return QCL_HashUtil.toHexString(digest.digest(source));
        } catch (NoSuchAlgorithmException e) {
            // every Java platform provides MD5
            throw new IllegalStateException(e);
        }
    }
}
