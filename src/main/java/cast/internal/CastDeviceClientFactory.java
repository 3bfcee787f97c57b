/*
 * Builds a CastDeviceClient from CastApis.Options. Unlike the CastClient factory, it passes the
 * options' listener and does not pass a session id.
 */
package cast.internal;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import client.CastDeviceClient;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.ClientSettings;

final class CastDeviceClientFactory extends Api.AbstractClientBuilder {
  @Override
  public final Api.Client buildClient(Context context, Looper looper, ClientSettings config, Object obj, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener failureListener) {
    CastApis.Options options = (CastApis.Options) obj;
    // Null options stop here with an exception carrying this message; any object that is not an
    // Options fails earlier, at the cast.
    Preconditions.checkNotNull(options, "Setting the API options is required.");
    return new CastDeviceClient(context, looper, config, options.castDevice, options.extras, options.listener, options.flags, connectionCallbacks, failureListener);
  }
}
