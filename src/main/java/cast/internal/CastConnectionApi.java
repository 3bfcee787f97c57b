package cast.internal;

import calls.PendingCall;

/**
 * Operations on a cast connection; calls returning PendingCall finish later.
 */
public interface CastConnectionApi {
    void addListener(CastOperationListener listener);

    public PendingCall addMessageListener(String namespace, CastApis.MessageCallback messageListener);

    public PendingCall launchApplication(String appId);

    public double getVolume();

    public int getMaxVolume();

    public int getActiveCount();

    public SessionStatus getStatus();

    public PendingCall getApplicationStatus();

    public PendingCall sendMessage(String namespace, String message);

    public boolean isMuted();

    public boolean isConnected();

    public PendingCall requestStatus();

    public String getSessionId();
}
