package cast.internal;

/** Stand-in for the synthetic-access marker the copied LoadRequest constructor takes (always null). */
public final class LoadRequestAccessor {
    private LoadRequestAccessor() {
    }
}
