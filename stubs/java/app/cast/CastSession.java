package app.cast;

import android.os.Bundle;

import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * Stand-in for the Cast framework's session as the copies' ISession adapters call it: its lifecycle
 * members are obfuscated in the AAR, so they appear here under the names the copies use.
 * (SessionManagerListenerStub uses the real com.google.android.gms.cast.framework.CastSession.)
 */
public abstract class CastSession {
    public abstract IObjectWrapper getProxyWrapper();
    public abstract void onCreate(Bundle args);
    public abstract void onResume(Bundle args);
    public abstract void onPause(Bundle args);
    public abstract void onStop(Bundle args);
    public abstract void onDestroy(Bundle args);
    public abstract void onVisibilityChanged(boolean visible);
    public abstract long getVersion();
}
