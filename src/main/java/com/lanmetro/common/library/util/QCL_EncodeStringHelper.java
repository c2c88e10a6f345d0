package com.lanmetro.common.library.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class QCL_EncodeStringHelper {

    /**
     * Percent-encodes the UTF-8 bytes of the text for a URL query or form value. A space becomes
     * "%20", so the value reads the same to form and plain URL decoders. Null gives "".
     */
    public static String urlEncode(String text) {
        if (text == null) {
            return "";
        }
        try {
            return replaceBlank(URLEncoder.encode(text, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new IllegalStateException(e);
        }
    }

    /**
     * Turns the '+' that URLEncoder writes for a space into "%20", for use in a URL path. A
     * literal '+' was already encoded as "%2B" by URLEncoder, so it is not touched.
     */
    public static String replaceBlank(String encoded) {
        if (encoded == null) {
            return "";
        }
        return encoded.replace("+", "%20");
    }
}
