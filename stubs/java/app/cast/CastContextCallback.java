package app.cast;

import android.os.IInterface;

/** Stand-in for the Cast framework's internal context callback binder interface (obfuscated in the AAR); a type only. */
public interface CastContextCallback extends IInterface {
}
