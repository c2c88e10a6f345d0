/*
 * Maps a reply that lists cloud providers. Data has one Item field for each provider key, and the
 * reply also carries msg, rc and status. Each Item describes one provider: its display name,
 * icons, auth and refresh-token URLs, mount and unmount commands with and without cache, a
 * scheduled-scan flag and a Unicode normalization setting. Jackson fills the public fields by
 * their JSON names and ignores getters and setters.
 */
package com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.hybridmount;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

@JsonAutoDetect(
        fieldVisibility = ANY,
        getterVisibility = NONE,
        setterVisibility = NONE )
public class qm_cloud_list {
    public Data data;
    public String msg;
    public int rc;
    public int status;

    @JsonAutoDetect(
            fieldVisibility = ANY,
            getterVisibility = NONE,
            setterVisibility = NONE )
    public static class Data{
        /**
         * A provider key that is missing from the reply leaves its field null, so check each entry
         * for null before using it.
         */
        public Item alibabacloudoss;
        public Item amazonclouddrive;
        public Item amazons3;
        public Item azure;
        public Item backblaze;
        public Item box;
        public Item digitalocean;
        public Item dropbox;
        public Item googlecloudstorage;
        public Item googledrive;
        public Item hiclouds3;
        public Item hidrive;
        public Item hkt;
        public Item huaweicloudobs;
        public Item ibmcloud;
        public Item onedrive;
        public Item onedriveforbusiness;
        public Item rackspace;
        public Item sharefile;
        public Item swift;
        public Item wasabi;
        public Item yandexdisk;
    }

    @JsonAutoDetect(
            fieldVisibility = ANY,
            getterVisibility = NONE,
            setterVisibility = NONE )
    public static class Item{
        public String name;
        public String auth_url;
        public String icon;
        public String icon_16;
        public String icon_50;
        public String mount_cmd;
        public String mount_cmd_no_cache;
        public String refresh_token_uri;
        public boolean need_scheduled_scan;
        public String umount_cmd;
        public String umount_cmd_no_cache;
        public String unicode_normalization;
    }

}
