// Stand-in for the NAS: what the NAS reports about itself.
package standin.nas;

/**
 * The NAS's own facts, as its replies report them. Tests may change them before the requests
 * they concern (e.g. another MAC0 to act as a different NAS).
 */
public final class NasIdentity {
    public String hostName = "NAS-STANDIN";
    public String modelName = "NS200";
    public String displayModelName = "NS-200";
    /** The hardware model; a name starting with "tgb" marks a travel box. */
    public String deviceModelName = "NS200";
    public String firmwareVersion = "5.1.0";
    /** The file manager's version (utilRequest.cgi with no func). */
    public String fileManagerVersion = "5.1.0";
    /** The first network card's MAC, 12 hex digits without separators. */
    public String mac0 = "0200AA11BB22";
    public String cuid = "c0ffee00c0ffee00c0ffee00c0ffee00";
    /** The NAS's unique id as the sync service reports it. */
    public String suid = "5f0d1c2b3a4958677685";
    /** The NAS's DDNS name, "" for none (get_domain_ip_list). */
    public String ddns = "";
    public String versioningVersion = "1.0.0";
    /** The sync service's function bits (qsyncsrv_login.cgi func_bits). */
    public long funcBits = 0;
    /** 1 while the NAS is still starting up. */
    public int isBooting = 0;
    /** 1 while a backup or restore of the NAS runs. */
    public int isBackupingRestoring = 0;
    /** Storage on the newer volume layer (volumes chosen per app); reported as halSupport. */
    public boolean halSupport = true;
    /** Storage pools with snapshots (ZFS); reported as zfsSupport. */
    public boolean zfsSupport = false;
}
