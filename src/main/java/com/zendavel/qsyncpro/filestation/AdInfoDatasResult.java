package com.zendavel.qsyncpro.filestation;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * A domain the NAS has joined (an entry of get_ad_info): its NetBIOS name and its domain name.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class AdInfoDatasResult {

    private String netbios = "";
    private String domain = "";

    public String getNetbios() {
        return netbios == null ? "" : netbios;
    }

    public String getDomain() {
        return domain == null ? "" : domain;
    }
}
