package com.zendavel.qsyncpro.filestation;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The domains of the NAS (func=get_ad_info): {"status":1,"datas":[{"netbios":..,"domain":..}]};
 * empty when the NAS joined none.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class AdInfoResponse {

    private int status = 0;
    @JsonProperty("datas")
    private List<AdInfoDatasResult> datas = new ArrayList<>();

    public int getStatus() {
        return status;
    }

    /** Empty, not null, when the key is absent. */
    public List<AdInfoDatasResult> getAdInfoDatasResult() {
        return datas == null ? new ArrayList<AdInfoDatasResult>() : datas;
    }
}
