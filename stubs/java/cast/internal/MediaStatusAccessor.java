package cast.internal;

/** Stand-in for the synthetic-access marker the copied MediaStatusInfo constructor takes (always null). */
public final class MediaStatusAccessor {
    private MediaStatusAccessor() {
    }
}
