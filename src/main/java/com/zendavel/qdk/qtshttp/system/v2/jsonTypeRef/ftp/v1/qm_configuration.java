/*
 * Holds the JSON reply for the FTP configuration: a Data payload with the enable flag,
 * max_instance, the two protocal flags and port, plus error_code and error_message. Jackson binds
 * these fields by name only, because getter and setter detection is switched off.
 */
package com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.ftp.v1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

@JsonAutoDetect(
        fieldVisibility = ANY,
        getterVisibility = NONE,
        setterVisibility = NONE )
public class qm_configuration {
    public Data data;
    public int error_code;
    public String error_message;

    @JsonAutoDetect(
            fieldVisibility = ANY,
            getterVisibility = NONE,
            setterVisibility = NONE )
    public static class Data{
        public boolean enable;
        public int max_instance;
        public boolean protocal_standard;
        public boolean protocal_ssl;
        public int port;

        /**
         * These getters turn a flag into "1" or "0". Jackson does not use them, because getter
         * detection is off.
         */
        public String getEnable() {
            return enable ? "1" : "0";
        }
        public String getProtocal_standard() {
            return protocal_standard ? "1" : "0";
        }
        public String getProtocal_ssl() {
            return protocal_ssl ? "1" : "0";
        }
    }
}
