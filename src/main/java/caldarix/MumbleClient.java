/*
 * Most methods forward straight to native code through the Go reference held in refnum. The calls
 * that connect, send text, voice frames, mute or deaf state and photos, and set the identity file
 * or private target, report failure by throwing Exception. The other setters and getters declare
 * none. Unlike ChannelInfo and UserInfo, the value methods read no native state.
 */
package caldarix;

import go.Seq;

import java.util.Arrays;

/**
 * Proxy for a Go-side client. Caldarix.newClient builds one from ClientCallbacks, while the
 * public constructor here passes none to __New.
 */
public final class MumbleClient implements Seq.Proxy {
    private final int refnum;

    public native void advanceVoiceSequence();

    public native void connect(String host, long port, String username, String password) throws Exception;

    public native void disconnect();

    public native String getChannelsJSON();

    public native long getSessionID();

    public native String getUsersJSON();

    public native void handleNetworkChange();

    public native void sendChannelTextMessage(String message) throws Exception;

    public native void sendPrivateTextMessage(long session, String message) throws Exception;

    public native void sendSelfDeaf(boolean deaf) throws Exception;

    public native void sendSelfMute(boolean mute) throws Exception;

    public native void sendVoiceFrame(byte[] frame) throws Exception;

    public native void setIdentityFile(String path) throws Exception;

    public native void setPreferTcpTunnel(boolean prefer);

    public native void setPrivateTarget(long session) throws Exception;

    public native void setVoiceDebug(boolean enabled);

    /**
     * Takes a byte, the same type as the Caldarix.TalkTarget constants (0, 1 and 30).
     */
    public native void setVoiceTarget(byte target);

    public native void sharePhoto(byte[] photo, long target) throws Exception;

    static {
        Caldarix.touch();
    }

    @Override // go.Seq.Proxy
    public final int incRefnum() {
        // Adds a Java-held reference to the Go client before handing out its refnum.
        Seq.incGoRef(this.refnum, this);
        return this.refnum;
    }

    /**
     * Wraps a Go client that already exists under refnum, while the public constructor allocates a
     * new one through __New.
     */
    MumbleClient(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public MumbleClient() {
        this.refnum = __New();
        Seq.trackGoRef(this.refnum, this);
    }

    private static native int __New();

    // No exported fields, so any two clients compare equal
    @Override // java.lang.Object
    public boolean equals(Object o) {
        if (o == null || !(o instanceof MumbleClient)) {
            return false;
        }
        MumbleClient that = (MumbleClient) o;
        return true;
    }

    @Override // java.lang.Object
    public int hashCode() {
        // Arrays.hashCode of an empty array is always 1, so every client hashes the same, which
        // keeps hashCode consistent with equals treating all clients as equal.
        return Arrays.hashCode(new Object[0]);
    }

    @Override // java.lang.Object
    public String toString() {
        // Always produces "MumbleClient{}", since no fields are printed.
        StringBuilder b = new StringBuilder();
        b.append("MumbleClient").append("{");
        b.append("}");
        return b.toString();
    }
}
