package com.zendavel.qsyncpro.jsonTypeRef;

/**
 * The system login's XML reply (authLogin.cgi), read with Jackson's XmlMapper, elements matched in
 * any case: authPassed (1 passed), the session (authSid), the login token (qtoken), the two-step
 * flags need_2sv / force_2sv, the emergency (mailed code) counters and the firmware version.
 */
public class authLogin {
    public int authPassed = 0;
    public String authSid = "";
    public String qtoken = "";
    public int need_2sv = 0;
    public int force_2sv = 0;
    public int lost_phone = 0;
    public String emergency_try_count = "";
    public String emergency_try_limit = "";
    public Firmware firmware = new Firmware();

    /** The element firmware. */
    public static class Firmware {
        public String version = "";
    }
}
