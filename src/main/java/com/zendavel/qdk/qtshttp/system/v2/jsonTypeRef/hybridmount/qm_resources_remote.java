/*
 * Maps a reply that describes remote mount protocols, with one Item each under the cifs, davfs,
 * ftpfs and nfs keys and no status wrapper around them. Each Item carries display text, icon data
 * and its protocol name. A missing key leaves its field null.
 */
package com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.hybridmount;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

@JsonAutoDetect(
        fieldVisibility = ANY,
        getterVisibility = NONE,
        setterVisibility = NONE )
public class qm_resources_remote {

    public Item cifs;
    public Item davfs;
    public Item ftpfs;
    public Item nfs;

    @JsonAutoDetect(
            fieldVisibility = ANY,
            getterVisibility = NONE,
            setterVisibility = NONE )
    public static class Item{
        public String describe;
        public String icon;
        public String iconCls;
        public String label;
        public String protocol;
    }
}
