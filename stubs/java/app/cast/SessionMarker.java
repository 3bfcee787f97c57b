package app.cast;

/** Stand-in for the synthetic-access marker the copied SessionProxy constructor takes (always null). */
public final class SessionMarker {
    private SessionMarker() {
    }
}
