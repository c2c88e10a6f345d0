package com.zendavel.qsyncpro.jsonTypeRef;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the team-folder events of the user (func=qbox_team_folder_get_list, or
 * qbox_get_my_event on the file manager): {"status":1,"total":n,"data":[event...]}. An event is a
 * folder the user shares out (type 4) or one shared with the user (type 8): its ids, the folder's
 * name (path under the owner's Qsync home) and display name, the owner, its status (16 denied, 32
 * accepted, 64 sharing, 128 left...) and the receivers with their own status.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public final class qbox_team_folder {

    private int status = 0;
    private int total = 0;
    private List<TeamFolderItem> data = new ArrayList<>();

    public int getStatus() {
        return status;
    }

    public int getTotal() {
        return total;
    }

    /** Empty, not null, when the key is absent. */
    public List<TeamFolderItem> getData() {
        return data == null ? new ArrayList<TeamFolderItem>() : data;
    }

    /** One event; event_id is read directly by the team-folder screens. */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static final class TeamFolderItem {
        public long event_id = 0;
        private String share_id = "";
        private String name = "";
        private String display_name = "";
        private String owner = "";
        private int type = 0;
        private int status = 0;
        private List<Receiver> receiver = new ArrayList<>();

        public String getShare_id() {
            return share_id;
        }

        public String getName() {
            return name;
        }

        /** The name the receiver gives the folder; the folder's own name when none was given. */
        public String getDisplayName() {
            return display_name == null || display_name.isEmpty() ? name : display_name;
        }

        public void setDisplayName(String displayName) {
            this.display_name = displayName;
        }

        public String getOwner() {
            return owner;
        }

        public int getType() {
            return type;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public List<Receiver> getreceiver() {
            return receiver;
        }
    }

    /** A user the folder is shared with, and that user's status for it. */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static final class Receiver {
        private String name = "";
        private int status = 0;

        public String getName() {
            return name;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }
}
