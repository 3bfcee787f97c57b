package app.cast;

import android.os.IInterface;

/** Stand-in for the Cast framework's internal cast-state binder interface (obfuscated in the AAR); a type only. */
public interface CastStateApi extends IInterface {
}
