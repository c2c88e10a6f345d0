/*
 * Maps a reply whose data is a list of entries. Each entry has a service number, a user name, date
 * and time strings, tid, ip and pid. Fields bind by their JSON names, and a missing data key
 * leaves the list null.
 */
package com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.qulog.v1.online;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

@JsonAutoDetect(
        fieldVisibility = ANY,
        getterVisibility = NONE,
        setterVisibility = NONE )
public class qm_users {

    public List<Data> data;

    @JsonAutoDetect(
            fieldVisibility = ANY,
            getterVisibility = NONE,
            setterVisibility = NONE )
    public static class Data {
        public int service;
        public String user;
        public String date;
        public String time;
        public String tid;
        public String ip;
        public String pid;
    }
}
