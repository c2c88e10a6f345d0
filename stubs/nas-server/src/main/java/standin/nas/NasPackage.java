// Stand-in for the NAS: an app of the NAS's app center.
package standin.nas;

/**
 * An app package of the NAS and its install progress. state: -1 no install task, 0 queued,
 * 1 downloading, 2 downloaded, 3 installing, 5 installed. An install goes one step further each
 * time its status is asked for (queued, downloading, downloaded, installing, installed), so a
 * client polling the status sees it finish after a few polls; it ends installed and enabled.
 */
public final class NasPackage {
    public final String name;
    public final String displayName;
    public final String version;
    /** How the install volume may be chosen, as the app list reports it (volume_select). */
    public int volumeSelect = 1;
    public boolean installed;
    public boolean enabled;
    public int state = -1;
    public int downloadPercent = -1;
    public int installPercent = -1;
    /** The volume asked for by the last install, "" before any. */
    public String installVolume = "";

    public NasPackage(String name, String displayName, String version, boolean installed, boolean enabled) {
        this.name = name;
        this.displayName = displayName;
        this.version = version;
        this.installed = installed;
        this.enabled = enabled;
        if (installed) {
            state = 5;
            downloadPercent = 100;
            installPercent = 100;
        }
    }

    /** True while the app's own CGIs answer. */
    public boolean isRunning() {
        return installed && enabled;
    }

    /** Queues an install; false when one is already under way. */
    boolean startInstall(String volume) {
        if (state >= 0 && state < 5) {
            return false;
        }
        state = 0;
        downloadPercent = 0;
        installPercent = 0;
        installVolume = volume;
        return true;
    }

    /** One step of a running install; called when its status is asked for. */
    void advance() {
        switch (state) {
            case 0:
                state = 1;
                downloadPercent = 100;
                break;
            case 1:
                state = 2;
                break;
            case 2:
                state = 3;
                installPercent = 100;
                break;
            case 3:
                state = 5;
                installed = true;
                enabled = true;
                break;
            default:
                break;
        }
    }
}
