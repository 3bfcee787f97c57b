/*
 * Binder interface for the cast context: sets a callback and returns the session manager, the
 * cast-state API and an extras Bundle, each call able to throw RemoteException.
 */
package app.cast;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface CastContextInterface extends IInterface {
    void setCallback(CastContextCallback callback) throws RemoteException;
    SessionManagerBinder getSessionManager() throws RemoteException;
    CastStateApi getCastStateApi() throws RemoteException;
    Bundle getExtras() throws RemoteException;
}
