/*
 * Supplies, for a given Context, the CastOptions and a list of extra session providers.
 */
package app.cast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;

import java.util.List;

public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    List getAdditionalSessionProviders(Context context);
}
