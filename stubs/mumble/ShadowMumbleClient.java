// Test stand-in for the caldarix Go library's native code: Robolectric shadow of
// caldarix.MumbleClient; every native method forwards to this instance's MumbleStubClient.
package mumble;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(caldarix.MumbleClient.class)
public class ShadowMumbleClient {
    private static final AtomicInteger nextRefnum = new AtomicInteger(1);
    private static final List<MumbleStubClient> live = new ArrayList<>(); // closed at test teardown

    private MumbleStubClient stub;

    /** Called by ShadowCaldarix.newClient. */
    void attach(MumbleStubClient client) {
        synchronized (live) {
            stub = client;
            live.add(client);
        }
    }

    /** The stand-in behind this client (one without callbacks for a bare new MumbleClient()). */
    public MumbleStubClient stub() {
        synchronized (live) {
            if (stub == null) attach(new MumbleStubClient(null));
            return stub;
        }
    }

    /** Test teardown: connections left open are closed silently. */
    @Resetter
    public static void reset() {
        synchronized (live) {
            for (MumbleStubClient c : live) c.close();
            live.clear();
        }
    }

    /**
     * Here __New only hands out increasing numbers starting at 1, and no native object stands
     * behind them.
     */
    @Implementation
    protected static int __New() { return nextRefnum.getAndIncrement(); }

    @Implementation
    protected void advanceVoiceSequence() { stub().advanceVoiceSequence(); }

    @Implementation
    protected void connect(String host, long port, String username, String password) throws Exception {
        stub().connect(host, port, username, password);
    }

    @Implementation
    protected void disconnect() { stub().disconnect(); }

    @Implementation
    protected String getChannelsJSON() { return stub().getChannelsJSON(); }

    @Implementation
    protected long getSessionID() { return stub().getSessionID(); }

    @Implementation
    protected String getUsersJSON() { return stub().getUsersJSON(); }

    @Implementation
    protected void handleNetworkChange() { stub().handleNetworkChange(); }

    @Implementation
    protected void sendChannelTextMessage(String message) throws Exception {
        stub().sendChannelTextMessage(message);
    }

    @Implementation
    protected void sendPrivateTextMessage(long session, String message) throws Exception {
        stub().sendPrivateTextMessage(session, message);
    }

    @Implementation
    protected void sendSelfDeaf(boolean deaf) throws Exception { stub().sendSelfDeaf(deaf); }

    @Implementation
    protected void sendSelfMute(boolean mute) throws Exception { stub().sendSelfMute(mute); }

    @Implementation
    protected void sendVoiceFrame(byte[] frame) throws Exception { stub().sendVoiceFrame(frame); }

    @Implementation
    protected void setIdentityFile(String path) throws Exception { stub().setIdentityFile(path); }

    @Implementation
    protected void setPreferTcpTunnel(boolean prefer) { stub().setPreferTcpTunnel(prefer); }

    @Implementation
    protected void setPrivateTarget(long session) throws Exception { stub().setPrivateTarget(session); }

    @Implementation
    protected void setVoiceDebug(boolean enabled) { stub().setVoiceDebug(enabled); }

    @Implementation
    protected void setVoiceTarget(byte target) { stub().setVoiceTarget(target); }

    @Implementation
    protected void sharePhoto(byte[] photo, long target) throws Exception { stub().sharePhoto(photo, target); }
}
