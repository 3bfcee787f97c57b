package app.cast;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.cast.z0_2;

/**
 * Client-side proxy of the cast context: each call goes under its own transaction code, in the
 * order of CastContextInterface; the binders it gets back are handed out as their interfaces.
 */
final class CastContextProxy extends com.google.android.gms.internal.cast.a_2 implements CastContextInterface {
    CastContextProxy(IBinder binder) {
        super(binder, "com.google.android.gms.cast.framework.ICastContext");
    }

    /**
     * The transaction codes 1 to 4 follow CastContextInterface's method order, and the remote side
     * must use the same numbering.
     */
    @Override
    public final void setCallback(CastContextCallback callback) throws RemoteException {
        Parcel parcel = G();
        z0_2.e(parcel, callback);
        X(1, parcel);
    }

    @Override
    public final SessionManagerBinder getSessionManager() throws RemoteException {
        Parcel reply = Y(2, G());
        IBinder binder = reply.readStrongBinder();
        // The reply is recycled only after the binder has been read from it.
        reply.recycle();
        // A null binder stays null and is never wrapped in an interface.
        return binder == null ? null : () -> binder;
    }

    @Override
    public final CastStateApi getCastStateApi() throws RemoteException {
        Parcel reply = Y(3, G());
        IBinder binder = reply.readStrongBinder();
        reply.recycle();
        // This is the same pattern as getSessionManager: the binder is read, the reply is
        // recycled, and null stays null.
        return binder == null ? null : () -> binder;
    }

    @Override
    public final Bundle getExtras() throws RemoteException {
        Parcel reply = Y(4, G());
        // A nonzero int means a Bundle follows it in the reply, and zero means the remote side
        // returned null.
        Bundle extras = reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        reply.recycle();
        return extras;
    }
}
