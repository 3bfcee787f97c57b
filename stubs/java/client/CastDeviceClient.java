package client;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

/**
 * Stand-in for the Cast library's internal device client (obfuscated in the AAR): the client bound
 * to the Cast device-controller service (as CastClient), for one device and its listener.
 */
public class CastDeviceClient extends CastClient {
    final Cast.Listener listener;

    public CastDeviceClient(Context context, Looper looper, ClientSettings settings, CastDevice castDevice, Bundle extras, Cast.Listener listener,
                            int flags, GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failureListener) {
        super(context, looper, settings, castDevice, extras, flags, null, callbacks, failureListener);
        this.listener = listener;
    }
}
