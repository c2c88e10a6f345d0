/*
 * Represents a page of sync-log records and the individual records, serving both as a Jackson
 * binding target and as objects built in code for local changes. The outer object carries the
 * status, end and number counters along with the list of Data records. Jackson fills Data through
 * its no-argument constructor, while the other constructors build records for local events.
 * setServerInfo can then attach server identity, and setRemoteLogId can assign a generated log id.
 * The path setters normalize double slashes through SyncUtils, but the constructors store paths as
 * given.
 */
package com.zendavel.qsyncpro.jsonTypeRef;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.zendavel.qsyncpro.nasfilelist.FolderSyncManager;
import com.zendavel.qsyncpro.transferstatus.SyncUtils;
import com.zendavel.qsyncpro.transferstatus.TransferTaskParam;

import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public final class qbox_get_sync_log {
    private int status = 0;
    private int end = 0;
    private int number = 0;
    /**
     * Stays null when the response has no data key, so callers must check it before iterating.
     */
    private List<Data> data = null;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public List<Data> getData() {
        return data;
    }

    public void setData(List<Data> data) {
        this.data = data;
    }

    /**
     * One sync-log record; the "" defaults for size, mtime and the server identity fields avoid
     * nulls when those keys are missing.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class Data {
        /**
         * Separate from log_id; set only through the full constructor or setLogdbId.
         */
        private long logdbId;
        private long log_id;
        private String user;
        private String old_filepath;
        private String filepath;
        /**
         * Set by constructors or setFileLocalPath; no slash normalization is applied to it, unlike
         * filepath and old_filepath.
         */
        private String fileLocalPath;
        /**
         * Has a getter but no setter, so only the constructors or Jackson field binding can set
         * it.
         */
        private String displayPath;
        private String size = "";
        private String mtime = "";
        private int action;
        private int isfolder;
        private String device;
        /**
         * Enum from TransferTaskParam; the no-argument constructor leaves it null unless the JSON
         * supplies it.
         */
        private TransferTaskParam.SyncType syncType;
        /**
         * Filled from folderUniqueId by the full constructor or by setServerInfo.
         */
        private String serverUniqueId = "";
        private String nasUid = "";
        private String nasUserId = "";
        private String originalSize = "";

        /**
         * Used by Jackson; sets the string fields to "" so a record bound from JSON never starts
         * with a null size, mtime or server identity.
         */
        public Data(){
            this.size = "";
            this.mtime = "";
            this.serverUniqueId = "";
            this.nasUid = "";
            this.nasUserId = "";
            this.originalSize = "";
        }

        /**
         * Full constructor; folderUniqueId goes into serverUniqueId, while nasUid, nasUserId and
         * originalSize keep their "" defaults.
         */
        public Data(long logdbId, long log_id, String user, String old_filepath,
                    String filepath, String fileLocalPath, String displayPath, String size, String mtime,
                    int action, int isfolder, String device,
                    TransferTaskParam.SyncType syncType, String folderUniqueId){
            this.logdbId = logdbId;
            this.log_id = log_id;
            this.user = user;
            this.old_filepath = old_filepath;
            this.filepath = filepath;
            this.fileLocalPath = fileLocalPath;
            this.displayPath = displayPath;
            this.size = size;
            this.mtime = mtime;
            this.action = action;
            this.isfolder = isfolder;
            this.device = device;
            this.syncType = syncType;
            this.serverUniqueId = folderUniqueId;
        }

        /**
         * isfolder is stored as 1 for a folder and 2 for a file
         */
        public Data(boolean isItFolder, int action, String old_filepath,
                    String filepath, String fileLocalPath, TransferTaskParam.SyncType syncType){
            // Fields not passed here keep their initial values: size, mtime and server identity
            // are "", user and device are null, and both ids are 0.
            this.isfolder   = (isItFolder)?1:2;
            this.action    = action;
            this.old_filepath  = old_filepath;
            this.filepath   = filepath;
            this.fileLocalPath = fileLocalPath;
            this.syncType  = syncType;
        }

        public Data(boolean isItFolder, int action, String size, String mtime, String old_filepath,
                    String filepath, String fileLocalPath, String displayPath, TransferTaskParam.SyncType syncType){
            // Delegates first so the folder flag, action, paths and sync type are set, then adds
            // size, mtime and displayPath.
            this(isItFolder, action, old_filepath, filepath, fileLocalPath, syncType);
            this.size = size;
            this.mtime = mtime;
            this.displayPath = displayPath;
        }

        /**
         * Set the server's information into serverUniqueId, nasUid and nasUserId fields
         *
         *  @param folderUniqueId      the server's unique ID
         *  @param nasUid               the server's actual nas id
         *  @param nasUserId            the server's actual nas user
         */
        public void setServerInfo(String folderUniqueId, String nasUid, String nasUserId){
            this.serverUniqueId = folderUniqueId;
            this.nasUid = nasUid;
            this.nasUserId = nasUserId;
        }

        public String getNasUid() {
            return nasUid;
        }

        public String getNasUserId() {
            return nasUserId;
        }

        public long getLog_id() {
            return log_id;
        }

        public void setLog_id(long log_id) {
            this.log_id = log_id;
        }

        public void setRemoteLogId(){
            // Overwrites log_id, including any value bound from JSON, with an id generated by
            // FolderSyncManager.
            this.log_id = FolderSyncManager.generateRemoteQsyncLogId();
        }

        public String getUser() {
            return user;
        }

        public void setUser(String user) {
            this.user = user;
        }

        public String getOld_filepath() {
            return old_filepath;
        }

        public void setOld_filepath(String old_filepath) {
            // Passes the value through SyncUtils.replaceDoubleSlashToSingle before storing it; the
            // constructors store paths without this step.
            this.old_filepath = SyncUtils.replaceDoubleSlashToSingle(old_filepath);
        }

        public String getFilepath() {
            return filepath;
        }

        public void setFilepath(String filepath) {
            // Applies the same normalization as setOld_filepath.
            this.filepath = SyncUtils.replaceDoubleSlashToSingle(filepath);
        }

        public String getFileLocalPath(){
            return fileLocalPath;
        }

        public void setFileLocalPath(String path){
            this.fileLocalPath = path;
        }

        public String getDisplayPath(){
            return this.displayPath;
        }

        public int getAction() {
            return action;
        }

        public void setAction(int action) {
            this.action = action;
        }

        public int getIsfolder() {
            return isfolder;
        }

        public void setIsfolder(int isfolder) {
            this.isfolder = isfolder;
        }

        public String getDevice() {
            return device;
        }

        public void setDevice(String device) {
            this.device = device;
        }

        public long getLogdbId() {
            return logdbId;
        }

        public void setLogdbId(long logdbId) {
            this.logdbId = logdbId;
        }

        public TransferTaskParam.SyncType getSyncType() {
            return syncType;
        }

        public void setSyncType(TransferTaskParam.SyncType syncType) {
            this.syncType = syncType;
        }

        public String getServerUniqueId() {
            return serverUniqueId;
        }

        public void setServerUniqueId(String serverUniqueId) {
            this.serverUniqueId = serverUniqueId;
        }

        /**
         * size and mtime are strings that default to "", so an unset value reads as empty rather
         * than null.
         */
        public String getsize() {
            return size;
        }

        public void setsize(String size) {
            this.size = size;
        }

        public String getmtime() {
            return mtime;
        }

        public void setmtime(String mtime) {
            this.mtime = mtime;
        }
    }
}
