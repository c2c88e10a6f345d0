package com.zendavel.qsyncpro.filestation;

/**
 * Choices of the NAS file station requests; CgiResult turns each into its request parameter.
 */
public class QtsFileStationDefineValue {

    /** Whose accounts a user list holds: user_type 1 (local) or 2 (domain). */
    public enum UserType {
        LOCAL_USER,
        DOMAIN_USER
    }

    /** Whether a file stat asks for the user's privilege on the file: get_privilege 1 or 0. */
    public enum PrivilegeType {
        GET,
        NOT_GET
    }

    /** Which team-folder events a list holds: event_type 0, 1, 2, 4 or 8. */
    public enum EventType {
        ALL,
        SEND,
        RECEIVE,
        SHARE,
        SHARED
    }

    /** What the NAS does with folders shared to the user: share_policy 16, 32 or 64. */
    public enum SharePolicy {
        CHECK,
        DENY,
        ALLOW
    }
}
