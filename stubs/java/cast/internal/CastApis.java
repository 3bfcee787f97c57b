package cast.internal;

import android.os.Bundle;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;

/**
 * Stand-in for com.google.android.gms.cast.Cast as the copied client glue uses it (the real
 * CastOptions keeps these fields under obfuscated names).
 */
public final class CastApis {
    /** The options a Cast API client is built with. */
    public static final class Options {
        public CastDevice castDevice;
        public Cast.Listener listener;
        public Bundle extras;
        public int flags;
        public String sessionId;
    }

    /** A text message from the receiver on a namespace. */
    public interface MessageCallback {
        void onMessageReceived(CastDevice device, String namespace, String message);
    }

    /** The Cast API entry point (a type only here). */
    public interface ApiInterface {
    }
}
