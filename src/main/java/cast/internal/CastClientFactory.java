/*
 * Builds a CastClient for the Google API client framework from the CastApis.Options passed in as
 * the untyped options object, forwarding its device, extras, flags and session id.
 */
package cast.internal;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import client.CastClient;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.ClientSettings;

final class CastClientFactory extends Api.AbstractClientBuilder {
  @Override
  public final Api.Client buildClient(Context context, Looper looper, ClientSettings config, Object obj, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener failureListener) {
    CastApis.Options options = (CastApis.Options) obj;
    // Null options stop here with this message; an object of another type would already have
    // failed at the cast above.
    Preconditions.checkNotNull(options, "Setting the API options is required.");
    return new CastClient(context, looper, config, options.castDevice, options.extras, options.flags, options.sessionId, connectionCallbacks, failureListener);
  }
}
