package cast.internal;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.internal.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import client.CastError;
import client.CastResult;

/**
 * Stand-in for the Cast library's internal device client as the copied dispatch tasks reach it
 * (static accessors in place of the library's synthetic ones): connection state, listeners,
 * message callbacks, the device and the last error and result.
 */
public class CastConnectionClient {
    /** Told of a channel number. */
    public interface ChannelListener {
        void onChannel(int channel);
    }

    private static final Logger LOGGER = new Logger("CastConnectionClient");

    public final Map<String, CastApis.MessageCallback> messageCallbacks = new HashMap<>();
    public Object connectionOptions;
    final List<CastOperationListener> listeners = new ArrayList<>();
    CastDevice device;
    ChannelListener channelListener;
    int connectionState;
    boolean connected;
    boolean available;
    String sessionId;
    CastError lastError;
    CastResult lastResult;
    Object reconnectOptions;

    public static ChannelListener getChannelListener(CastConnectionClient c) { return c.channelListener; }
    public static void dispatchError(CastConnectionClient c, CastError error) { c.lastError = error; }
    public static void dispatchResult(CastConnectionClient c, CastResult result) { c.lastResult = result; }
    public static void resetSession(CastConnectionClient c) { c.sessionId = null; }
    public static void setConnectionState(CastConnectionClient c, int state) { c.connectionState = state; }
    public static List<CastOperationListener> getListeners(CastConnectionClient c) { return c.listeners; }
    public static void resetState(CastConnectionClient c) { c.connected = false; c.available = false; }
    public static void reconnect(CastConnectionClient c, Object options) { c.reconnectOptions = options; }
    public static void setConnected(CastConnectionClient c, boolean connected) { c.connected = connected; }
    public static void setAvailable(CastConnectionClient c, boolean available) { c.available = available; }
    public static CastDevice getDevice(CastConnectionClient c) { return c.device; }
    public static LoggerAdapter getLogger() { return LOGGER::d; }

    /** The logger the tasks write to. */
    public interface LoggerAdapter {
        void log(String message, Object... args);
    }
}
