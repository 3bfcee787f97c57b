package tracking;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.Logger;

/**
 * Logs when the main content (the tabs) is ready, with the time since the session started.
 */
public class ContentTracker {
    public static void onContentInitialized() {
        // The session id must be a decimal count of epoch milliseconds, otherwise parseLong throws
        // NumberFormatException.
        long elapsed = System.currentTimeMillis() - Long.parseLong(TheChurchApp.getSessionId());
        Logger.log("ContentTracker", "Content initialized " + elapsed + " ms after session start");
    }
}
