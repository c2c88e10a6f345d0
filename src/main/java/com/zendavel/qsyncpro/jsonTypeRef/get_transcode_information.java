/*
 * Binds transcode information into public fields: four integer flags and a version string, read
 * directly by callers.
 */
package com.zendavel.qsyncpro.jsonTypeRef;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class get_transcode_information {
    public int video_enable;
    public int transcode_ready;
    public int cayin_enable;
    public int cayin_license;

    public String qts_version;
}
