package app.cast;

import android.os.Bundle;

import com.google.android.gms.dynamic.IObjectWrapper;

/** Stand-in for the Cast framework's internal ISession stub (obfuscated in the AAR). */
public abstract class SessionCallbackBase {
    public abstract void onCreate(Bundle args);
    public abstract void onResume(Bundle args);
    public abstract void onPause(Bundle args);
    public abstract void onStop(Bundle args);
    public abstract void onDestroy(Bundle args);
    public abstract void onVisibilityChanged(boolean visible);
    public abstract long getVersion();
    public abstract IObjectWrapper getWrapper();
}
