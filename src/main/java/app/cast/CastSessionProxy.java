/*
 * Client-side proxy that sends each CastSessionInterface call to a remote object under the
 * ICastSession descriptor. Each method writes its arguments into a Parcel in a fixed order and
 * passes it along with a code naming the remote method. The codes are 1 onConnected, 2
 * notifyError, 3 notifyLaunched, 4 notifySessionStarting, 5 notifyStatus and 6 notifyResumed. The
 * receiving side must read the arguments in the same order and use the same codes.
 */
package app.cast;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.cast.z0_2;

public final class CastSessionProxy extends com.google.android.gms.internal.cast.a_2 implements CastSessionInterface {
    CastSessionProxy(IBinder binder) {
      super(binder, "com.google.android.gms.cast.framework.ICastSession");

    }

    @Override
    public final void notifySessionStarting(com.google.android.gms.cast.ApplicationMetadata deviceRef, String sessionId, String extra, boolean resuming) throws RemoteException {
        Parcel parcel = G();
        z0_2.c(parcel, deviceRef);
        parcel.writeString(sessionId);
        parcel.writeString(extra);
        // Booleans travel as the int 1 for true and 0 for false.
        parcel.writeInt(resuming ? 1 : 0);
        X(4, parcel);
    }

    @Override
    public final void notifyResumed(boolean suspended, int reason) throws RemoteException {
        Parcel parcel = G();
        int b = z0_2.b;
        parcel.writeInt(suspended ? 1 : 0);
        parcel.writeInt(reason);
        X(6, parcel);
    }

    @Override
    public final void onConnected(Bundle bundle) throws RemoteException {
        Parcel parcel = G();
        z0_2.c(parcel, bundle);
        X(1, parcel);
    }

    @Override
    public final void notifyLaunched(com.google.android.gms.common.ConnectionResult result) throws RemoteException {
        Parcel parcel = G();
        z0_2.c(parcel, result);
        X(3, parcel);
    }

    @Override
    public final void notifyStatus(int status) throws RemoteException {
        Parcel parcel = G();
        parcel.writeInt(status);
        X(5, parcel);
    }

    @Override
    public final void notifyError(int error) throws RemoteException {
        Parcel parcel = G();
        parcel.writeInt(error);
        X(2, parcel);
    }
}
