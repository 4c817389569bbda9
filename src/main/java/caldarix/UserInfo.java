/*
 * Java proxy for a Go-side user record: a name, a comment, texture bytes and seven boolean flags,
 * each with a native getter and setter. A refnum registered with Seq ties each proxy to its Go
 * object, either an existing one or a new one from __New. equals, hashCode and toString fetch
 * every value through the native getters on each call. That includes a fresh texture array each
 * time, so they reflect the current Go-side state.
 */
package caldarix;

import go.Seq;

import java.util.Arrays;

public final class UserInfo implements Seq.Proxy {
    private final int refnum;

    public final native String getComment();

    public final native boolean getDeaf();

    public final native boolean getMute();

    public final native String getName();

    public final native boolean getPrioritySpeaker();

    public final native boolean getRecording();

    public final native boolean getSelfDeaf();

    public final native boolean getSelfMute();

    public final native boolean getSuppress();

    public final native byte[] getTexture();

    public final native void setComment(String comment);

    public final native void setDeaf(boolean deaf);

    public final native void setMute(boolean mute);

    public final native void setName(String name);

    public final native void setPrioritySpeaker(boolean prioritySpeaker);

    public final native void setRecording(boolean recording);

    public final native void setSelfDeaf(boolean selfDeaf);

    public final native void setSelfMute(boolean selfMute);

    public final native void setSuppress(boolean suppress);

    public final native void setTexture(byte[] texture);

    static {
        // Forces Caldarix's static initializer before any native method of this class runs.
        Caldarix.touch();
    }

    @Override // go.Seq.Proxy
    public final int incRefnum() {
        Seq.incGoRef(this.refnum, this);
        return this.refnum;
    }

    /**
     * Wraps an existing Go object by refnum; the public no-argument constructor below instead
     * allocates one through __New.
     */
    UserInfo(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public UserInfo() {
        this.refnum = __New();
        Seq.trackGoRef(this.refnum, this);
    }

    private static native int __New();

    @Override // java.lang.Object
    public boolean equals(Object o) {
        // Field-by-field value equality: distinct proxies with identical values are equal, and the
        // first differing field returns false.
        if (o == null || !(o instanceof UserInfo)) {
            return false;
        }
        UserInfo that = (UserInfo) o;
        String thisName = getName();
        String thatName = that.getName();
        if (thisName == null) {
            if (thatName != null) {
                return false;
            }
        } else if (!thisName.equals(thatName)) {
            return false;
        }
        // The seven flags are compared in order: mute, deaf, self-mute, self-deaf, suppress,
        // priority speaker, recording.
        if (getMute() != that.getMute()) {
            return false;
        }
        if (getDeaf() != that.getDeaf()) {
            return false;
        }
        if (getSelfMute() != that.getSelfMute()) {
            return false;
        }
        if (getSelfDeaf() != that.getSelfDeaf()) {
            return false;
        }
        if (getSuppress() != that.getSuppress()) {
            return false;
        }
        if (getPrioritySpeaker() != that.getPrioritySpeaker()) {
            return false;
        }
        if (getRecording() != that.getRecording()) {
            return false;
        }
        byte[] thisTexture = getTexture();
        byte[] thatTexture = that.getTexture();
        // Texture arrays compare by content. Null matches only null, and otherwise Arrays.equals
        // checks length and each byte, so two separate arrays {1,2} and {1,2} match.
        if (thisTexture == null) {
            if (thatTexture != null) {
                return false;
            }
        } else if (!Arrays.equals(thisTexture, thatTexture)) {
            return false;
        }
        String thisComment = getComment();
        String thatComment = that.getComment();
        if (thisComment == null) {
            if (thatComment != null) {
                return false;
            }
        } else if (!thisComment.equals(thatComment)) {
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public int hashCode() {
        // deepHashCode rather than hashCode makes the texture array hash by its contents, matching
        // the Arrays.equals check in equals. Plain Arrays.hashCode would hash the array by
        // identity, so two equal users could get different hash codes.
        return Arrays.deepHashCode(new Object[]{getName(), Boolean.valueOf(getMute()), Boolean.valueOf(getDeaf()), Boolean.valueOf(getSelfMute()), Boolean.valueOf(getSelfDeaf()), Boolean.valueOf(getSuppress()), Boolean.valueOf(getPrioritySpeaker()), Boolean.valueOf(getRecording()), getTexture(), getComment()});
    }

    @Override // java.lang.Object
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("UserInfo").append("{");
        b.append("Name:").append(getName()).append(",");
        b.append("Mute:").append(getMute()).append(",");
        b.append("Deaf:").append(getDeaf()).append(",");
        b.append("SelfMute:").append(getSelfMute()).append(",");
        b.append("SelfDeaf:").append(getSelfDeaf()).append(",");
        b.append("Suppress:").append(getSuppress()).append(",");
        b.append("PrioritySpeaker:").append(getPrioritySpeaker()).append(",");
        b.append("Recording:").append(getRecording()).append(",");
        // Appending a byte[] uses Object.toString, so this prints the array's type and identity
        // hash rather than its bytes.
        b.append("Texture:").append(getTexture()).append(",");
        b.append("Comment:").append(getComment()).append(",");
        b.append("}");
        return b.toString();
    }
}
