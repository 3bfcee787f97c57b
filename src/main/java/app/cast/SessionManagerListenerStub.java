/*
 * Turns session-lifecycle callbacks, which arrive with the session inside an IObjectWrapper, into
 * calls on a typed SessionManagerListener. Every callback unwraps the object and drops the event
 * when it is not an instance of sessionClass. Otherwise it casts the object and forwards it with
 * its id, flag or code unchanged; a null listener also drops the event. getWrappedListener hands
 * out the wrapped listener rather than this stub.
 */
package app.cast;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;

public final class SessionManagerListenerStub extends SessionManagerListenerBase {
    private final SessionManagerListener listener;
    /**
     * Type filter for every callback; events for sessions of any other class never reach the
     * listener.
     */
    private final Class sessionClass;

    /**
     * sessionClass should be CastSession or a subclass. An accepted object is also cast to
     * CastSession before forwarding, and that cast would throw ClassCastException for anything
     * else. The listener may be null.
     */
    public SessionManagerListenerStub(SessionManagerListener listener, Class sessionClass) {
        this.listener = listener;
        this.sessionClass = sessionClass;
    }

    @Override
    public final void onSessionStarted(com.google.android.gms.dynamic.IObjectWrapper wrapper, String id) {
        // The unwrap result is kept as an Object until the class check, so a wrapped object of
        // another type is skipped.
        Object session = com.google.android.gms.dynamic.ObjectWrapper.unwrap(wrapper);
        // For example, with sessionClass set to CastSession, a wrapper around a CastSession
        // passes, while a wrapper around a String stops here. A null unwrap result also stops
        // here, since isInstance(null) is false.
        if (!sessionClass.isInstance(session)) return;
        SessionManagerListener l = this.listener;
        // The null check runs after the type check, so a null listener silently ignores even
        // matching sessions.
        if (l != null) l.onSessionStarted((CastSession) sessionClass.cast(session), id);
    }

    @Override
    public final void onSessionEnding(com.google.android.gms.dynamic.IObjectWrapper wrapper) {
        Object session = com.google.android.gms.dynamic.ObjectWrapper.unwrap(wrapper);
        if (!sessionClass.isInstance(session)) return;
        SessionManagerListener l = this.listener;
        if (l != null) l.onSessionEnding((CastSession) sessionClass.cast(session));
    }

    @Override
    public final void onSessionResumed(com.google.android.gms.dynamic.IObjectWrapper wrapper, boolean isResumed) {
        Object session = com.google.android.gms.dynamic.ObjectWrapper.unwrap(wrapper);
        if (!sessionClass.isInstance(session)) return;
        SessionManagerListener l = this.listener;
        if (l != null) l.onSessionResumed((CastSession) sessionClass.cast(session), isResumed);
    }

    @Override
    public final void onSessionEnded(com.google.android.gms.dynamic.IObjectWrapper wrapper, int error) {
        Object session = com.google.android.gms.dynamic.ObjectWrapper.unwrap(wrapper);
        if (!sessionClass.isInstance(session)) return;
        SessionManagerListener l = this.listener;
        if (l != null) l.onSessionEnded((CastSession) sessionClass.cast(session), error);
    }

    @Override
    public final void onSessionResumeFailed(com.google.android.gms.dynamic.IObjectWrapper wrapper, int error) {
        Object session = com.google.android.gms.dynamic.ObjectWrapper.unwrap(wrapper);
        if (!sessionClass.isInstance(session)) return;
        SessionManagerListener l = this.listener;
        if (l != null) l.onSessionResumeFailed((CastSession) sessionClass.cast(session), error);
    }

    @Override
    public final void onSessionStarting(com.google.android.gms.dynamic.IObjectWrapper wrapper) {
        Object session = com.google.android.gms.dynamic.ObjectWrapper.unwrap(wrapper);
        if (!sessionClass.isInstance(session)) return;
        SessionManagerListener l = this.listener;
        if (l != null) l.onSessionStarting((CastSession) sessionClass.cast(session));
    }

    @Override
    public final void onSessionStartFailed(com.google.android.gms.dynamic.IObjectWrapper wrapper, int error) {
        Object session = com.google.android.gms.dynamic.ObjectWrapper.unwrap(wrapper);
        if (!sessionClass.isInstance(session)) return;
        SessionManagerListener l = this.listener;
        if (l != null) l.onSessionStartFailed((CastSession) sessionClass.cast(session), error);
    }

    @Override
    public final void onSessionResuming(com.google.android.gms.dynamic.IObjectWrapper wrapper, String id) {
        Object session = com.google.android.gms.dynamic.ObjectWrapper.unwrap(wrapper);
        if (!sessionClass.isInstance(session)) return;
        SessionManagerListener l = this.listener;
        if (l != null) l.onSessionResuming((CastSession) sessionClass.cast(session), id);
    }

    @Override
    public final com.google.android.gms.dynamic.IObjectWrapper getWrappedListener() {
        // Wraps the app's listener object itself, not this stub.
        return com.google.android.gms.dynamic.ObjectWrapper.wrap(this.listener);
    }

    @Override
    public final void onSessionSuspended(com.google.android.gms.dynamic.IObjectWrapper wrapper, int reason) {
        Object session = com.google.android.gms.dynamic.ObjectWrapper.unwrap(wrapper);
        if (!sessionClass.isInstance(session)) return;
        SessionManagerListener l = this.listener;
        if (l != null) l.onSessionSuspended((CastSession) sessionClass.cast(session), reason);
    }
}
