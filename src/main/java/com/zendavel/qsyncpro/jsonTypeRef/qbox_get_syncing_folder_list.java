/*
 * Parses the syncing-folder list response and, through two custom per-entry deserializers, turns
 * folder entries into app data as a side effect. FileItemCreator converts each accessible entry
 * into a share-folder FileItem appended to a list the caller owns. It skips entries with privilege
 * 0 and, optionally, the Qsync folder. ParsingNameMappingPath instead normalizes each entry's name
 * and, when it differs from the parsed server path, records the name-to-path mapping for one
 * server through FolderSyncPairManager. Both deserializers read the entry as a tree and rebind it
 * to folderItem with a lenient, case-insensitive ObjectMapper.
 */
package com.zendavel.qsyncpro.jsonTypeRef;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendavel.qsyncpro.common.CommonResource;
import com.zendavel.qsyncpro.datastruct.FileItem;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncPairManager;
import com.zendavel.qsyncpro.nasfilelist.TeamFolderManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;

import java.io.IOException;
import java.util.ArrayList;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public final class qbox_get_syncing_folder_list {

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    private int total;

    public ArrayList<folderItem> getFolder() {
        return folder;
    }

    public void setFolder(ArrayList<folderItem> folder) {
        this.folder = folder;
    }

    private ArrayList<folderItem> folder;

    public static final class FileItemCreator extends JsonDeserializer<folderItem>
    {
        /**
         * Caller-owned output; entries are appended in JSON order, and the list is never cleared
         * here.
         */
        private ArrayList<FileItem> mFileItemList = null;
        /**
         * When false, an entry named exactly Qsync is still returned but gets no FileItem.
         */
        private boolean mIsAddQsyncFolder = true;
        public FileItemCreator(ArrayList<FileItem> fileItemList, boolean isAddQsyncFolder)
        {
            mFileItemList = fileItemList;
            mIsAddQsyncFolder = isAddQsyncFolder;
        }

        @Override
        public folderItem deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            JsonNode node = jp.getCodec().readTree(jp);
            ObjectMapper mapper = new ObjectMapper();
            // Unknown keys are ignored and key case is not matched exactly, so extra or
            // differently cased server fields do not fail the conversion.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            folderItem item = mapper.convertValue(node, folderItem.class);
            if(item == null)
                return null;
            // privilege 0: no access to this share folder
            if(item.getPrivilege() == Integer.valueOf("0").intValue())
                return null;
            // The path is resolved through TeamFolderManager and kept as the FileItem's original
            // path.
            String original_path = TeamFolderManager.parseFilePath(item.getPath(),true);
            String qboxPath = item.getName();
            if(mIsAddQsyncFolder == false && qboxPath.equals("Qsync"))
                return item;
            // Drops one leading slash for the folder path: /Public gives Public, while Public
            // stays Public.
            String localPath = (qboxPath.charAt(0) == '/')?qboxPath.substring(1):qboxPath;
            FileItem fileItem = new FileItem();
            fileItem.setPath(qboxPath);
            fileItem.setFolderPath(localPath);
            fileItem.setOriginalPath(original_path);
            // The name /home/.Qsync keeps its slash as the display name; every other entry uses
            // the slash-stripped path.
            fileItem.setName(("/home/.Qsync".equals(qboxPath))?"/home/.Qsync":localPath);
            fileItem.setType(CommonResource.FOLDER_TYPE_SHARE_FOLDER);
            fileItem.setHasSubFolder(true);
            // Only entries that reach this line produce a FileItem; null entries, privilege 0
            // entries and skipped Qsync entries return before it.
            mFileItemList.add(fileItem);
            return item;
        }
    }

    /**
     * Deserializer that keeps the folderItem and records name-to-path mappings for the one server
     * given by serverUniqueId.
     */
    public static final class ParsingNameMappingPath extends JsonDeserializer<folderItem>
    {
        private Context context;
        private String serverUniqueId;

        public ParsingNameMappingPath(Context mContextIn , String serverUniqueIdIn)
        {
            context = mContextIn;
            serverUniqueId = serverUniqueIdIn;

        }
        @Override
        public folderItem deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            JsonNode node = jp.getCodec().readTree(jp);
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            folderItem item = mapper.convertValue(node, folderItem.class);
            if(item == null)
                return null;

            String serverPathName = "";
            serverPathName = item.getName();
            boolean special = false;

            if(serverPathName.equals("Qsync") || serverPathName.startsWith("qtf://"))
                special = true;
            else if(serverPathName != null
                    && !special && !serverPathName.startsWith("/"))
            {
                serverPathName = "/"+ serverPathName;
                item.setName(serverPathName);
            }

            String serverPath = item.getPath();

            // Parsed form of the entry's path, compared below with the formatted name.
            String realPath = TeamFolderManager.getQsyncLogParsedPath(true,serverPath);
            // Only the local copy is formatted; the item keeps the name set above.
            serverPathName = SyncUtils.formatDir(serverPathName);

            // A mapping is stored only when the name and the parsed path differ, and never for
            // Qsync, so matching names cause no update.
            if(!serverPathName.equals(realPath) && !"Qsync".equals(item.getName()))
            {
                FolderSyncPairManager folderSyncPairManager = FolderSyncPairManager.getInstance(context);
                folderSyncPairManager.updateNasRealVsSharedFolder(serverUniqueId,realPath,serverPathName);
            }

            // Returns the item, with any slash prefix applied, whether or not a mapping was
            // recorded.
            return item;
        }
    }

    /**
     * Binding target for one folder entry; its fields are package-private, and a privilege of 0 is
     * what FileItemCreator treats as no access.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static final class folderItem {
        public int getVolume_id() {
            return volume_id;
        }

        public void setVolume_id(int volume_id) {
            this.volume_id = volume_id;
        }

        public int getPrivilege() {
            return privilege;
        }

        public void setPrivilege(int privilege) {
            this.privilege = privilege;
        }

        public int getRead_deletable() {
            return read_deletable;
        }

        public void setRead_deletable(int read_deletable) {
            this.read_deletable = read_deletable;
        }

        public String getUsed_unit() {
            return used_unit;
        }

        public void setUsed_unit(String used_unit) {
            this.used_unit = used_unit;
        }

        public long getUsed_size() {
            return used_size;
        }

        public void setUsed_size(long used_size) {
            this.used_size = used_size;
        }

        public String getCapacity_unit() {
            return capacity_unit;
        }

        public void setCapacity_unit(String capacity_unit) {
            this.capacity_unit = capacity_unit;
        }

        public long getFree_size() {
            return free_size;
        }

        public void setFree_size(long free_size) {
            this.free_size = free_size;
        }

        int       volume_id;
        int       privilege;
        int       read_deletable;
        String    used_unit;
        long      used_size;
        String    capacity_unit;
        long  free_size;
        String name;
        String path;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

    }

    /**
     * Three permission levels declared in this order, so their ordinal values run from 0 to 2.
     */
    public enum SHARE_FOLDER_PERMISSION
    {
        PERMISSION_DENY,
        READ_ONLY,
        READ_WRITE
    }
}
