package app.cast;

/**
 * Holds the session manager it is given; nothing here reads it.
 */
public class ServiceHolder {
    private final SessionManager manager;

    public ServiceHolder(SessionManager manager) {
        this.manager = manager;
    }
}
