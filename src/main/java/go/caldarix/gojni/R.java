package go.caldarix.gojni;

public final class R {
    private R() {
    }
}
