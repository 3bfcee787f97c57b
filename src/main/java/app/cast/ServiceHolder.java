/*
 * Holds a SessionManager in a final field and declares nothing else.
 */
package app.cast;

import com.google.android.gms.cast.framework.SessionManager;

public class ServiceHolder {
    private final SessionManager manager;

    public ServiceHolder(SessionManager manager) {
        this.manager = manager;
    }
}
