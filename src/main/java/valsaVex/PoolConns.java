/*
 * Wraps a native collection of per-connection statistics for a session. len() gives its size and
 * stats(index) returns a PoolConnStats, each answered by a native call on the object behind
 * refnum.
 */
package valsaVex;

import go.Seq;

import java.util.Arrays;

public final class PoolConns implements Seq.Proxy, CallbackContext {
    private static native int __New();

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    PoolConns(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public PoolConns() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof PoolConns)) {
            return false;
        }
        PoolConns that = (PoolConns) o;
        return true;
    }

    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("PoolConns").append("{");
        return b.append("}").toString();
    }

    /**
     * The returned wrapper holds no copied fields; its getters call native code each time they are
     * read.
     */
    public native PoolConnStats stats(long index);

    public native long len();

    static {
        ValsaVex.touch();
    }
}
