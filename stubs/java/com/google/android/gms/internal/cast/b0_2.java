package com.google.android.gms.internal.cast;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the binder stub base of play-services-cast (obfuscated in the AAR): a Binder that is
 * its own IInterface under the given descriptor, checks the interface token of each incoming call
 * and hands it to the dispatch method G, which subclasses override.
 */
public class b0_2 extends Binder implements IInterface {
    protected b0_2(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code > LAST_CALL_TRANSACTION) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            data.enforceInterface(getInterfaceDescriptor());
        }
        return G(code, data, reply, flags);
    }

    protected boolean G(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return false;
    }
}
