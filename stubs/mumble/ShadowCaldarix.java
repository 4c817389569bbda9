// Test stand-in for the caldarix Go library's native code: Robolectric shadow of caldarix.Caldarix
// (the package functions); newClient hands back a MumbleClient backed by a MumbleStubClient.
package mumble;

import caldarix.ClientCallbacks;
import caldarix.MumbleClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

/**
 * Replaces the package functions so that no native code runs: _init does nothing, and newClient
 * pairs each new MumbleClient with a MumbleStubClient through its shadow.
 */
@Implements(caldarix.Caldarix.class)
public class ShadowCaldarix {
    private static volatile Exception errUsernameInUse;
    private static volatile Exception errWrongServerPassword;

    @Implementation
    protected static void _init() { }

    @Implementation
    protected static String ping() { return "caldarix stand-in (Java Mumble client)"; }

    @Implementation
    protected static MumbleClient newClient(ClientCallbacks clientCallbacks) {
        MumbleClient client = new MumbleClient();
        ShadowMumbleClient shadow = Shadow.extract(client);
        shadow.attach(new MumbleStubClient(clientCallbacks));
        return client;
    }

    @Implementation
    protected static Exception getErrWrongServerPassword() {
        Exception e = errWrongServerPassword;
        return e != null ? e : new Exception("WRONG_SERVER_PASSWORD");
    }

    @Implementation
    protected static Exception getErrUsernameInUse() {
        Exception e = errUsernameInUse;
        return e != null ? e : new Exception("USERNAME_IN_USE");
    }

    @Implementation
    protected static void setErrWrongServerPassword(Exception value) { errWrongServerPassword = value; }

    @Implementation
    protected static void setErrUsernameInUse(Exception value) { errUsernameInUse = value; }

    @Resetter
    public static void reset() {
        errUsernameInUse = null;
        errWrongServerPassword = null;
    }
}
