/*
 * Models a share-link list response and turns each link entry into a flat map for display. Jackson
 * can bind the outer total and datas fields directly, with Datas as the element type. When
 * ShareLinkItemCreator is used as the Datas deserializer, each entry is instead read as a tree,
 * its fields are given defaults and formatted, and a HashMap is appended to a list the caller
 * owns. The caller supplies both the Context used for size formatting and that list, and reads the
 * results from the list after parsing.
 */
package com.zendavel.qsyncpro.jsonTypeRef;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.common.library.util.QCL_HelperUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Field visibility ANY lets Jackson read and write the private fields directly, so binding does
 * not depend on the accessors.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public final class get_share_list {

    /**
     * Entry count as reported in the response; nothing here checks it against the size of datas.
     */
    private int total;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public ArrayList<Datas> getDatas() {
        return datas;
    }

    public void setDatas(ArrayList<Datas> datas) {
        this.datas = datas;
    }

    /**
     * Link entries; stays null if the response has no datas key.
     */
    private ArrayList<Datas> datas;

    /**
     * Jackson deserializer for one link entry that builds no Datas object: it writes a map into
     * the shared list and returns null.
     */
    public static final class ShareLinkItemCreator extends JsonDeserializer<Datas>
    {
        /**
         * Context passed to QCL_FileSizeConvert when formatting filesize.
         */
        private Context mContext = null;
        /**
         * Caller-owned output list; each deserialize call appends exactly one map, in parse order,
         * so the list must be non-null before parsing starts.
         */
        private ArrayList<HashMap<String, Object>> mItemList = null;

        public ShareLinkItemCreator(Context context, ArrayList<HashMap<String, Object>> itemList)
        {
            mContext = context;
            mItemList = itemList;
        }

        /**
         * Reads the entry as a JsonNode tree, so key order in the JSON does not matter and absent
         * keys keep the defaults below.
         */
        @Override
        public Datas deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {

            // Defaults stored for absent keys: empty strings for text, "0" for filesize and
            // endTime, and 0 for the integer flags.
            String filename = "";
            String filesize = "0";
            String link = "";
            String endTime = "0";
            String access_code = "";
            String creator = "";
            int isfolder = 0;
            int ht = 0;
            String ssid = "";
            String smart_link = "";
            int all_available = 0;

            JsonNode node = jp.getCodec().readTree(jp);

            if(node.has("filename"))
            {
                filename = node.get("filename").asText();
            }

            if(node.has("filesize"))
            {
                // The raw byte count is converted to a readable size string; a non-numeric value
                // reads as 0 through asLong.
                filesize = QCL_FileSizeConvert.convertToStringRepresentation(mContext, node.get("filesize").asLong());
            }

            if(node.has("download_link"))
            {
                link = node.get("download_link").asText();
            }

            // expire_time is in seconds; 0 or a missing key means no expiry and leaves endTime at
            // "0".
            long expireTime = node.has("expire_time")?node.get("expire_time").asLong():0;
            // Seconds are multiplied by 1000 to milliseconds before formatting, e.g. 90 becomes
            // 90000.
            if(expireTime != 0)
                endTime = QCL_HelperUtil.transferTimeFormat(expireTime*1000);

            if(node.has("access_code"))
            {
                access_code = node.get("access_code").asText();
            }

            if(node.has("creator"))
            {
                creator = node.get("creator").asText();
            }

            // isfolder, ht and all_available fall back to 0 when missing; asInt also yields 0 for
            // non-numeric values.
            isfolder = node.has("isfolder")?node.get("isfolder").asInt():0;
            ht = node.has("ht")?node.get("ht").asInt():0;

            if(node.has("ssid"))
            {
                ssid = node.get("ssid").asText();
            }

            if(node.has("smart_link"))
            {
                smart_link = node.get("smart_link").asText();
            }

            all_available = node.has("all_available")?node.get("all_available").asInt():0;

            // Two map keys differ from the JSON keys: download_link is stored as link and the
            // formatted expire_time as endTime, so consumers must use the map keys.
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("filename", filename);
            item.put("filesize", filesize);
            item.put("link", link);
            item.put("endTime", endTime);
            item.put("access_code", access_code);
            item.put("creator", creator);
            // Integer flags are boxed, so the map holds Integer values under isfolder, ht and
            // all_available.
            item.put("isfolder", new Integer(isfolder));
            item.put("ht", new Integer(ht));
            item.put("ssid", ssid);
            item.put("smart_link", smart_link);
            item.put("all_available", new Integer(all_available));
            mItemList.add(item);

            // Returns null; the parsed data lives only in mItemList.
            return null;
        }
    }

    /**
     * Plain binding target for a link entry under the default Jackson mapping; start_time and
     * link_name are bound here but never read by ShareLinkItemCreator.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static final class Datas {
        private int all_available;
        private int isFolder;
        private String ssid;

        public String getSsid() {
            return ssid;
        }

        public void setSsid(String ssid) {
            this.ssid = ssid;
        }

        public int getIsFolder() {
            return isFolder;
        }

        public void setIsFolder(int isFolder) {
            this.isFolder = isFolder;
        }

        public String getFilesize() {
            return filesize;
        }

        public void setFilesize(String filesize) {
            this.filesize = filesize;
        }

        private String filesize;

        public String getDownload_link() {
            return download_link;
        }

        public void setDownload_link(String download_link) {
            this.download_link = download_link;
        }

        private String download_link;

        public long getStart_time() {
            return start_time;
        }

        public void setStart_time(long start_time) {
            this.start_time = start_time;
        }

        private long start_time;

        public long getExpire_time() {
            return expire_time;
        }

        public void setExpire_time(long expire_time) {
            this.expire_time = expire_time;
        }

        /**
         * Kept as the raw seconds value, unlike the formatted endTime built by
         * ShareLinkItemCreator.
         */
        private long expire_time;

        public String getCreator() {
            return creator;
        }

        public void setCreator(String creator) {
            this.creator = creator;
        }

        private String creator;

        public String getAccess_code() {
            return access_code;
        }

        public void setAccess_code(String access_code) {
            this.access_code = access_code;
        }

        private String access_code;

        public String getLink_name() {
            return link_name;
        }

        public void setLink_name(String link_name) {
            this.link_name = link_name;
        }

        private String link_name;

        public int getHt() {
            return ht;
        }

        public void setHt(int ht) {
            this.ht = ht;
        }

        private int ht;

        public int getAll_available() {
            return all_available;
        }

        public void setAll_available(int all_available) {
            this.all_available = all_available;
        }

        private String filename;

        public String getFilename() {
            return filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }
    }
}
