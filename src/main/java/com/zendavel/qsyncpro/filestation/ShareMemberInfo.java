package com.zendavel.qsyncpro.filestation;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lanmetro.common.library.util.QCL_EncodeStringHelper;

/**
 * A member of a shared team folder: as the NAS lists it (qbox_get_share_member /
 * qbox_team_folder_get_member: name, description, the member's event_id and event_status) and as
 * a change sent back with CgiResult.setShareMember (user, action and, for a removal, event_id).
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ShareMemberInfo {

    /** What setShareMember does with the member: action 1 invites or keeps, 0 removes. */
    public enum EventAction {
        INVITE,
        KICK_OUT
    }

    private String name = "";
    private String description = "";
    private String event_id = "";
    private int event_status = 0;
    @JsonIgnore
    private EventAction eventAction = EventAction.INVITE;

    public ShareMemberInfo() {
    }

    /** A member change to send: the user's name, what to do, and the member's event (for a removal). */
    public ShareMemberInfo(String name, EventAction eventAction, String eventId) {
        this.name = name == null ? "" : name;
        this.eventAction = eventAction;
        this.event_id = eventId == null ? "" : eventId;
    }

    public String getName() {
        return name;
    }

    /** The name as a form value. */
    @JsonIgnore
    public String getEncodedName() {
        return QCL_EncodeStringHelper.urlEncode(name);
    }

    public String getDescription() {
        return description;
    }

    public String getEventId() {
        return event_id;
    }

    public int getEvent_status() {
        return event_status;
    }

    public EventAction getEventAction() {
        return eventAction;
    }

    public void setEventAction(EventAction eventAction) {
        this.eventAction = eventAction;
    }
}
