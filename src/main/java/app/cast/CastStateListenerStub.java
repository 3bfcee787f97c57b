/*
 * Receiving side of ICastStateListener: G dispatches an incoming transaction by its code and
 * writes the reply. Code 1 returns the wrapped state object, 2 reads an int state and calls
 * onStateChanged, and 3 replies with a fixed int. Any other code returns false, leaving it
 * unhandled here.
 */
package app.cast;

import android.os.Parcel;

import com.google.android.gms.internal.cast.z0_2;

public abstract class CastStateListenerStub extends com.google.android.gms.internal.cast.b0_2 implements CastStateListener {
    public CastStateListenerStub() {
        super("com.google.android.gms.cast.framework.ICastStateListener");
    }

    @Override
    protected final boolean G(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case 1:
                com.google.android.gms.dynamic.IObjectWrapper wrapper = getStateWrapper();
                // Each handled code writes the no-exception marker before any result, since the
                // caller reads that marker first.
                reply.writeNoException();
                z0_2.e(reply, wrapper);
                return true;
            case 2:
                int state = data.readInt();
                z0_2.b(data);
                onStateChanged(state);
                reply.writeNoException();
                return true;
            case 3:
                reply.writeNoException();
                reply.writeInt(12451000);
                return true;
            default:
                return false;
        }
    }
}
