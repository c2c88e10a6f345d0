/*
 * Binds the max_log value of a response as a string; callers must parse it themselves if they need
 * a number.
 */
package com.zendavel.qsyncpro.jsonTypeRef;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public final class qbox_get_max_log {

    private String max_log;

    public String getmax_log() {
        return max_log;
    }

    public void setmax_log(String max_log) {
        this.max_log = max_log;
    }
}
