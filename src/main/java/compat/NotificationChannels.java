package compat;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Builds the notification channels the app posts on (Android 8.0+).
 */
public final class NotificationChannels {

    private NotificationChannels() {
    }

    /**
     * Callers must check Build.VERSION.SDK_INT first, because NotificationChannel does not exist
     * before Android 8.0.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    public static NotificationChannel create(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
