/*
 * Installs, once, a default uncaught-exception handler that logs the crash with the simple class
 * name of the activity given to the first install call, then passes the exception on to the
 * handler it replaced.
 */
package app.cast;

import android.app.Activity;

import com.lanmetra.util.Logger;

/**
 * Logs an uncaught exception (with the activity that installed the reporter) before the previous
 * handler takes it.
 */
public class CrashReporter {
    private static boolean installed = false;

    public static synchronized void install(Activity activity) {
        if (installed) {
            return;
        }
        installed = true;
        final String activityName = activity.getClass().getSimpleName();
        // Captured before the replacement so the chain continues; when it is null, the log line is
        // all that happens.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Logger.log("CrashReporter", "Uncaught exception after " + activityName + ": " + ex);
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                }
            }
        });
    }
}
