package com.lanmetro.common.library.util;

import android.util.Base64;

import com.lanmetro.debugtools.DebugLog;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class QCL_AesEncryptionDecryption {

    private static final String TAG = "QCL_AesEncryptionDecryption - ";

    /**
     * Decrypts Base64 text that was encrypted with AES/CBC/PKCS5Padding under the key and IV,
     * both given as text whose UTF-8 bytes are used (16, 24 or 32 bytes for the key, 16 for the
     * IV). Gives the UTF-8 plain text, or "" when the text cannot be decrypted with them.
     */
    public static String selfDecode(String key, String iv, String encrypted) {
        if (key == null || iv == null || encrypted == null) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            byte[] plain = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            DebugLog.log(TAG + "cannot decrypt: " + e.getMessage());
            return "";
        }
    }
}
