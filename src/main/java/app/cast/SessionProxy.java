/*
 * Forwards every lifecycle callback and getVersion to the held CastSession, passing Bundles and
 * the visibility flag unchanged. The SessionMarker constructor argument is ignored.
 */
package app.cast;

import android.os.Bundle;

final class SessionProxy extends SessionCallbackBase {
    final CastSession session;
    SessionProxy(CastSession session, SessionMarker unused) { this.session = session; }

    @Override public final void onCreate(Bundle args){session.onCreate(args);} 
    @Override public final void onResume(Bundle args){session.onResume(args);} 
    @Override public final void onPause(Bundle args){session.onPause(args);} 
    @Override public final void onStop(Bundle args){session.onStop(args);} 
    @Override public final void onDestroy(Bundle args){session.onDestroy(args);} 
    @Override public final void onVisibilityChanged(boolean visible){session.onVisibilityChanged(visible);} 
    @Override public final long getVersion(){return session.getVersion();} 
    /**
     * Wraps the session itself rather than this proxy, so unwrapping yields the CastSession.
     */
    @Override public final com.google.android.gms.dynamic.IObjectWrapper getWrapper(){return com.google.android.gms.dynamic.ObjectWrapper.wrap(session);} 
}
