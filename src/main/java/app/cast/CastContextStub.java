/*
 * Base for a cast context served over Binder under the ICastContext descriptor. asInterface gives
 * null for a null binder, and the local object itself when the binder lives in this process and
 * implements the interface. Otherwise it wraps the binder in a CastContextProxy.
 */
package app.cast;

import android.os.IBinder;
import android.os.IInterface;

public abstract class CastContextStub extends com.google.android.gms.internal.cast.b0_2 implements CastContextInterface {
    public static CastContextInterface asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface iface = binder.queryLocalInterface("com.google.android.gms.cast.framework.ICastContext");
        if (iface instanceof CastContextInterface) {
            return (CastContextInterface) iface;
        }
        return new CastContextProxy(binder);
    }

    protected CastContextStub() {
        super("com.google.android.gms.cast.framework.ICastContext");
    }
}
