package app.cast;

import android.content.Context;

import java.util.List;

/**
 * Supplies cast options and any extra session providers for a given context.
 */
public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    List getAdditionalSessionProviders(Context context);
}
