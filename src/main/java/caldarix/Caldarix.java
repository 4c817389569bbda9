/*
 * Static entry points to a Go-side Mumble client library, bridged through go.Seq. The static block
 * starts the Seq bridge and then native setup, and the empty touch() lets other classes force that
 * block to run first. newClient builds a MumbleClient that reports events through a
 * ClientCallbacks. Two exception values are exposed through native getters and setters.
 * proxyClientCallbacks lets a Go-side object act as ClientCallbacks: each callback is native, and
 * refnum ties the Java proxy to its Go object.
 */
package caldarix;

import go.Seq;

public abstract class Caldarix {
    public static final byte TalkTargetEchoTest = 30;
    public static final byte TalkTargetNormal = 0;
    public static final byte TalkTargetPrivate = 1;

    public static native Exception getErrUsernameInUse();

    public static native Exception getErrWrongServerPassword();

    public static native MumbleClient newClient(ClientCallbacks clientCallbacks);

    public static native String ping();

    private static native void _init();

    static {
        // Seq must be touched before _init so the bridge is ready when native setup runs.
        Seq.touch();
        _init();
    }

    private Caldarix() {
    }

    /**
     * Empty on purpose: calling it triggers this class's static block, at most once per class
     * loader, which is why the proxy classes call it from their own initializers.
     */
    public static void touch() {
    }

    public static native void setErrUsernameInUse(Exception value);

    public static native void setErrWrongServerPassword(Exception value);

    private static final class proxyClientCallbacks implements Seq.Proxy, ClientCallbacks {
        private final int refnum;

        @Override // caldarix.ClientCallbacks
        public native void onChannelsUpdate(String channelsJson);

        @Override // caldarix.ClientCallbacks
        public native void onError(Exception error);

        @Override // caldarix.ClientCallbacks
        public native void onPhotoShared(String senderName, long senderSession, String photoId, String data);

        @Override // caldarix.ClientCallbacks
        public native void onStateChange(long state);

        @Override // caldarix.ClientCallbacks
        public native void onTextMessage(long senderSession, String message, boolean isPrivate);

        @Override // caldarix.ClientCallbacks
        public native void onUsersUpdate(String usersJson);

        @Override // caldarix.ClientCallbacks
        public native void onVoicePacket(long session, long sequence, byte[] voiceData);

        @Override // go.Seq.Proxy
        public final int incRefnum() {
            // Records one more Java-held reference to the Go object under refnum, then returns
            // that number so it can be passed across the bridge.
            Seq.incGoRef(this.refnum, this);
            return this.refnum;
        }

        proxyClientCallbacks(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }
    }
}
