/*
 * Same lookup as CastContextStub, for the ICastSession descriptor. asInterface returns null for a
 * null binder and the in-process object when it already implements CastSessionInterface. Otherwise
 * it returns a new CastSessionProxy around the binder.
 */
package app.cast;

import android.os.IBinder;
import android.os.IInterface;

public abstract class CastSessionStub extends com.google.android.gms.internal.cast.b0_2 implements CastSessionInterface {

  public static CastSessionInterface asInterface(IBinder binder) {
      if (binder == null) return null;
      IInterface iface = binder.queryLocalInterface("com.google.android.gms.cast.framework.ICastSession");
      if (iface instanceof CastSessionInterface) return (CastSessionInterface) iface;
      return new CastSessionProxy(binder);
    }

  protected CastSessionStub() {
      super("com.google.android.gms.cast.framework.ICastSession");
    }
}
