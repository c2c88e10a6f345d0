/*
 * A narrower form of the FTP configuration reply: its Data holds only the enable flag, next to
 * error_code and error_message. Jackson binds the fields directly.
 */
package com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.ftp.v1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

@JsonAutoDetect(
        fieldVisibility = ANY,
        getterVisibility = NONE,
        setterVisibility = NONE )
public class qm_configuration_enable_only {
    public Data data;
    public int error_code;
    public String error_message;

    @JsonAutoDetect(
            fieldVisibility = ANY,
            getterVisibility = NONE,
            setterVisibility = NONE )
    public static class Data{
        public boolean enable;

        /**
         * Turns the flag into "1" or "0". Jackson skips this getter, because getter detection is
         * off.
         */
        public String getEnable() {
            return enable ? "1" : "0";
        }
    }

}
