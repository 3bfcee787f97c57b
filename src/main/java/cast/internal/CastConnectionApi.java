/*
 * Contract for a live cast connection, covering listener registration, app launch, namespaced
 * messaging, volume, mute and session status queries.
 */
package cast.internal;

import com.google.android.gms.common.api.PendingResult;

/**
 * Operations on a cast connection; calls returning PendingResult finish later.
 */
public interface CastConnectionApi {
    void addListener(CastOperationListener listener);

    public PendingResult addMessageListener(String namespace, CastApis.MessageCallback messageListener);

    public PendingResult launchApplication(String appId);

    public double getVolume();

    public int getMaxVolume();

    public int getActiveCount();

    public SessionStatus getStatus();

    public PendingResult getApplicationStatus();

    public PendingResult sendMessage(String namespace, String message);

    public boolean isMuted();

    public boolean isConnected();

    public PendingResult requestStatus();

    public String getSessionId();
}
