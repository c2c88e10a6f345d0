/*
 * Holds one connection's measurements from the pool that cloudlink_p2p_get_connection_stats
 * returns. Every property is a native getter/setter pair, so each value is read from the object
 * behind refnum on every call rather than from a Java field. equals, hashCode and toString are all
 * built on those getters, so two wrappers with different refnums compare equal when all eight
 * values match.
 */
package valsaVex;

import go.Seq;

import java.util.Arrays;

public final class PoolConnStats implements Seq.Proxy, CallbackContext {
    private static native int __New();

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    PoolConnStats(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    /**
     * The public constructor asks native __New for a fresh object and registers the returned
     * refnum with Seq; the package-private constructor wraps a refnum that already exists.
     */
    public PoolConnStats() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof PoolConnStats)) {
            return false;
        }
        PoolConnStats that = (PoolConnStats) o;
        boolean result = true;
        result = result && this.getMeasured() == that.getMeasured();
        result = result && this.getIndex() == that.getIndex();
        result = result && this.getPriority() == that.getPriority();
        result = result && this.getType() == that.getType();
        // Relay is the only reference-typed property, so it is compared null-safely; the other
        // seven are primitives compared with ==.
        result = result && (this.getRelay() == null ? that.getRelay() == null : this.getRelay().equals(that.getRelay()));
        result = result && this.getDownloadBps() == that.getDownloadBps();
        result = result && this.getUploadBps() == that.getUploadBps();
        result = result && this.getRTT() == that.getRTT();
        return result;
    }

    @Override public int hashCode() {
        // Boxes the same eight values that equals compares, so instances that are equal also hash
        // alike.
        return Arrays.hashCode(new Object[] {this.getMeasured(), this.getIndex(), this.getPriority(), this.getType(), this.getRelay(), this.getDownloadBps(), this.getUploadBps(), this.getRTT()});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("PoolConnStats").append("{");
        b.append("Measured:").append(getMeasured()).append(",");
        b.append("Index:").append(getIndex()).append(",");
        b.append("Priority:").append(getPriority()).append(",");
        b.append("Type:").append(getType()).append(",");
        b.append("Relay:").append(getRelay()).append(",");
        b.append("DownloadBps:").append(getDownloadBps()).append(",");
        b.append("UploadBps:").append(getUploadBps()).append(",");
        // Every field, the last one included, appends a comma, giving for example
        // PoolConnStats{Measured:true,Index:0,...,RTT:12,}.
        b.append("RTT:").append(getRTT()).append(",");
        return b.append("}").toString();
    }

    public final native boolean getMeasured();
    public final native void setMeasured(boolean v);

    public final native long getIndex();
    public final native void setIndex(long v);

    public final native long getPriority();
    public final native void setPriority(long v);

    public final native long getType();
    public final native void setType(long v);

    public final native String getRelay();
    public final native void setRelay(String v);

    public final native long getDownloadBps();
    public final native void setDownloadBps(long v);

    public final native long getUploadBps();
    public final native void setUploadBps(long v);

    public final native long getRTT();
    public final native void setRTT(long v);

    static {
        ValsaVex.touch();
    }
}
