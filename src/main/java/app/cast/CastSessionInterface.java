/*
 * Binder contract for reporting a cast session's life: starting (with application metadata, a
 * session id, a second string and a resuming flag), resuming, connecting with a Bundle, the launch
 * result, and integer status or error codes.
 */
package app.cast;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface CastSessionInterface extends IInterface {
    void notifySessionStarting(com.google.android.gms.cast.ApplicationMetadata deviceRef, String sessionId, String extra, boolean resuming) throws RemoteException;
    void notifyResumed(boolean suspended, int reason) throws RemoteException;
    void onConnected(Bundle bundle) throws RemoteException;
    void notifyLaunched(com.google.android.gms.common.ConnectionResult result) throws RemoteException;
    void notifyStatus(int status) throws RemoteException;
    void notifyError(int error) throws RemoteException;
}
