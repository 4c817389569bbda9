/*
 * Java proxy for a Go-side channel record with a name, description, position and temporary flag,
 * each read and written through native accessors. Every instance holds a refnum registered with
 * Seq.trackGoRef, whether it wraps an existing Go object or a new one from __New. equals, hashCode
 * and toString read the values live through the native getters on each call. Their results
 * therefore follow the Go-side values, not a Java-side snapshot.
 */
package caldarix;

import go.Seq;

import java.util.Arrays;

public final class ChannelInfo implements Seq.Proxy {
    private final int refnum;

    public final native String getDescription();

    public final native String getName();

    public final native int getPosition();

    public final native boolean getTemporary();

    public final native void setDescription(String description);

    public final native void setName(String name);

    public final native void setPosition(int position);

    public final native void setTemporary(boolean temporary);

    static {
        // Runs Caldarix's static initializer, which touches Seq and calls _init, before any
        // native method here is used.
        Caldarix.touch();
    }

    @Override // go.Seq.Proxy
    public final int incRefnum() {
        Seq.incGoRef(this.refnum, this);
        return this.refnum;
    }

    /**
     * Wraps a Go object that already exists under refnum, whereas the public constructor below
     * asks __New to allocate a fresh one.
     */
    ChannelInfo(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public ChannelInfo() {
        this.refnum = __New();
        Seq.trackGoRef(this.refnum, this);
    }

    private static native int __New();

    @Override // java.lang.Object
    public boolean equals(Object o) {
        // Equality is by field values, not by refnum: two separate proxies with the same name,
        // description, position and temporary flag are equal.
        if (o == null || !(o instanceof ChannelInfo)) {
            return false;
        }
        ChannelInfo that = (ChannelInfo) o;
        String thisName = getName();
        String thatName = that.getName();
        // Null-safe name check: two null names count as equal, but null against a non-null name
        // does not.
        if (thisName == null) {
            if (thatName != null) {
                return false;
            }
        } else if (!thisName.equals(thatName)) {
            return false;
        }
        String thisDescription = getDescription();
        String thatDescription = that.getDescription();
        if (thisDescription == null) {
            if (thatDescription != null) {
                return false;
            }
        } else if (!thisDescription.equals(thatDescription)) {
            return false;
        }
        if (getPosition() != that.getPosition() || getTemporary() != that.getTemporary()) {
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal channels get equal hash
        // codes.
        return Arrays.hashCode(new Object[]{getName(), getDescription(), Integer.valueOf(getPosition()), Boolean.valueOf(getTemporary())});
    }

    @Override // java.lang.Object
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ChannelInfo").append("{");
        b.append("Name:").append(getName()).append(",");
        b.append("Description:").append(getDescription()).append(",");
        b.append("Position:").append(getPosition()).append(",");
        // Every field keeps its trailing comma, for example
        // "ChannelInfo{Name:a,Description:b,Position:0,Temporary:false,}".
        b.append("Temporary:").append(getTemporary()).append(",");
        b.append("}");
        return b.toString();
    }
}
