/*
 * Binds a system-settings response: a func_bits value held as a long, a video_enable flag and a
 * video_version string.
 */
package com.zendavel.qsyncpro.jsonTypeRef;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public final class get_sys_setting {

    /**
     * Held as a long, so a bit field wider than 32 bits is not truncated.
     */
    private long func_bits;

    public String getVideo_version() {
        return video_version;
    }

    public void setVideo_version(String video_version) {
        this.video_version = video_version;
    }

    public boolean isVideo_enable() {
        return video_enable;
    }

    public void setVideo_enable(boolean video_enable) {
        this.video_enable = video_enable;
    }

    private boolean video_enable;
    private String video_version;

    public long getFunc_bits() {
        return func_bits;
    }

    public void setFunc_bits(long func_bits) {
        this.func_bits = func_bits;
    }

}
