// Stand-in for gomobile's Java runtime class go.Seq, which ships inside the Go library's AAR and
// cannot be built here. It keeps the Java side of the bridge's reference counting; the native
// side is replaced under Robolectric by the shadows in stubs/mumble.
package go;

import java.util.IdentityHashMap;
import java.util.Map;

public final class Seq {
    private static final Map<Object, Integer> refs = new IdentityHashMap<>();

    /** A value that lives on the Go side and is known to Java by its refnum. */
    public interface Proxy {
        int incRefnum();
    }

    private Seq() {
    }

    /** Forces class initialization; the real runtime loads the native library here. */
    public static void touch() {
    }

    /** Records one more Go reference to the object behind refnum. */
    public static synchronized void incGoRef(int refnum, Proxy obj) {
        refs.merge(obj, 1, Integer::sum);
    }

    /** Starts tracking a proxy so its Go value stays referenced while Java holds it. */
    public static synchronized void trackGoRef(int refnum, Proxy obj) {
        refs.putIfAbsent(obj, 0);
    }
}
