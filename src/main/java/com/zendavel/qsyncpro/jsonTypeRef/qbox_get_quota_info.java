/*
 * Binds a quota response into a list of per-volume QuotaItem entries, each holding a volume id and
 * the used and available sizes.
 */
package com.zendavel.qsyncpro.jsonTypeRef;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public final class qbox_get_quota_info {

    public List<QuotaItem> getQuota() {
        return quota;
    }

    public void setQuota(List<QuotaItem> quota) {
        this.quota = quota;
    }

    /**
     * Null when the response lacks a quota key.
     */
    private List<QuotaItem> quota;

    /**
     * One volume's quota; sizes are bound as strings exactly as sent, so callers must parse them
     * before doing arithmetic.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static final class QuotaItem {

        public int getVol_id() {
            return vol_id;
        }

        public void setVol_id(int vol_id) {
            this.vol_id = vol_id;
        }

        private int vol_id;

        public String getUsed_quota_size() {
            return used_quota_size;
        }

        public void setUsed_quota_size(String used_quota_size) {
            this.used_quota_size = used_quota_size;
        }

        private String used_quota_size;

        public String getAvaiable_quota_size() {
            return avaiable_quota_size;
        }

        public void setAvaiable_quota_size(String avaiable_quota_size) {
            this.avaiable_quota_size = avaiable_quota_size;
        }

        private String avaiable_quota_size;
    }
}
