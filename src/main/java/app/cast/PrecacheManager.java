/*
 * Stores the given cast options, session manager and task runner in final fields, plus a logger
 * tagged "PrecacheManager". The class declares no methods beyond its constructor.
 */
package app.cast;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.SessionManager;
import com.lanmetra.util.Logger;
import support.TaskRunner;

public class PrecacheManager {
    private final CastOptions castOptions;
    private final SessionManager sessionManager;
    private final TaskRunner taskRunner;
    private final Logger logger = new Logger("PrecacheManager");

    public PrecacheManager(CastOptions castOptions, SessionManager sessionManager, TaskRunner taskRunner) {
        this.castOptions = castOptions;
        this.sessionManager = sessionManager;
        this.taskRunner = taskRunner;
    }
}
