package client;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

/**
 * Stand-in for the Cast library's internal API client (obfuscated in the AAR): a GmsClient bound to
 * the Cast device-controller service, for one device and session.
 */
public class CastClient extends GmsClient<IInterface> {
    final CastDevice castDevice;
    final Bundle extras;
    final int flags;
    final String sessionId;

    public CastClient(Context context, Looper looper, ClientSettings settings, CastDevice castDevice, Bundle extras, int flags,
                      String sessionId, GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failureListener) {
        super(context, looper, 10, settings, callbacks, failureListener);
        this.castDevice = castDevice;
        this.extras = extras;
        this.flags = flags;
        this.sessionId = sessionId;
    }

    @Override
    protected IInterface createServiceInterface(IBinder binder) {
        // Wraps the binder in a bare IInterface whose asBinder returns it, where the library
        // client makes an ICastDeviceController proxy from it.
        return binder == null ? null : () -> binder;
    }

    @Override
    protected String getServiceDescriptor() {
        return "com.google.android.gms.cast.internal.ICastDeviceController";
    }

    @Override
    protected String getStartServiceAction() {
        return "com.google.android.gms.cast.service.BIND_CAST_DEVICE_CONTROLLER_SERVICE";
    }
}
