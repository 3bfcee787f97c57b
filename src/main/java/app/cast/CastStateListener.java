/*
 * Binder callback interface that receives integer cast-state changes and exposes a wrapped state
 * object.
 */
package app.cast;

import android.os.IInterface;

public interface CastStateListener extends IInterface {
    void onStateChanged(int state);
    com.google.android.gms.dynamic.IObjectWrapper getStateWrapper();
}
