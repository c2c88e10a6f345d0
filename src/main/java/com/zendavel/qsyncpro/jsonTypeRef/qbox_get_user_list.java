package com.zendavel.qsyncpro.jsonTypeRef;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the NAS's users that a team folder can be shared with (func=qbox_get_user_list):
 * {"status":1,"total":n,"user":[{"name":"alice","description":"Alice"},...]}, total being the count of every user that
 * matches the request, not of this page.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public final class qbox_get_user_list {

    private int status = 0;
    private int total = 0;
    private List<ShareUserInfo> user = new ArrayList<>();

    public int getStatus() {
        return status;
    }

    public int getTotal() {
        return total;
    }

    /** Empty, not null, when the key is absent. */
    public List<ShareUserInfo> getUser() {
        return user == null ? new ArrayList<ShareUserInfo>() : user;
    }

    /** One user of the list: the account name and its description (full name). */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static final class ShareUserInfo {
        private String name = "";
        private String description = "";

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description == null ? "" : description;
        }
    }
}
