package app.cast;

import com.google.android.gms.dynamic.IObjectWrapper;

/** Stand-in for the Cast framework's internal ISessionProvider stub (obfuscated in the AAR). */
public abstract class RegistryBase {
    public abstract IObjectWrapper getSessionHandle(String sessionKey);
    public abstract String getSessionId();
    public abstract boolean isAvailable();
}
