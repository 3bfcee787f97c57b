package app.cast;

import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * Stand-in for the Cast framework's internal ISessionManagerListener stub (obfuscated in the AAR):
 * the session events, each with its session wrapped.
 */
public abstract class SessionManagerListenerBase {
    public abstract void onSessionStarting(IObjectWrapper session);
    public abstract void onSessionStarted(IObjectWrapper session, String sessionId);
    public abstract void onSessionStartFailed(IObjectWrapper session, int error);
    public abstract void onSessionEnding(IObjectWrapper session);
    public abstract void onSessionEnded(IObjectWrapper session, int error);
    public abstract void onSessionResuming(IObjectWrapper session, String sessionId);
    public abstract void onSessionResumed(IObjectWrapper session, boolean wasSuspended);
    public abstract void onSessionResumeFailed(IObjectWrapper session, int error);
    public abstract void onSessionSuspended(IObjectWrapper session, int reason);
    public abstract IObjectWrapper getWrappedListener();
}
