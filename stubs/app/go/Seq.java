package go;

/**
 * Stand-in for the gomobile runtime that binds the cloud-link native library (not served). It loads
 * no native code, so the library's native calls fail as
 * they would on a device without it.
 */
public abstract class Seq {
    /** An object whose counterpart lives on the Go side under a reference number. */
    public interface Proxy {
        int incRefnum();
    }

    private Seq() {}

    public static void touch() {
    }

    public static void trackGoRef(int refnum, Proxy proxy) {
    }

    public static void incGoRef(int refnum, Proxy proxy) {
    }
}
