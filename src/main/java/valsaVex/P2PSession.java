/*
 * Wraps a session object held across the go.Seq bridge: Java keeps only its refnum, registered
 * with Seq on construction. Instances are passed to the static cloudlink_p2p_* calls in ValsaVex,
 * and can also serve as a CallbackContext.
 */
package valsaVex;

import go.Seq;

import java.util.Arrays;

public final class P2PSession implements Seq.Proxy, CallbackContext {
    private static native int __New();

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    P2PSession(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public P2PSession() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof P2PSession)) {
            return false;
        }
        P2PSession that = (P2PSession) o;
        return true;
    }

    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("P2PSession").append("{");
        return b.append("}").toString();
    }

    static {
        // Calling touch() forces ValsaVex class initialization, which runs Seq.touch() and _init()
        // before any native method here is used.
        ValsaVex.touch();
    }
}
