/*
 * Defers creation of a Street View panorama fragment delegate until both a lifecycle listener and
 * an activity are available, and queues panorama-ready callbacks in the meantime. createDelegate
 * stores the listener and calls zzc(). zzc() builds the delegate once the zzc activity field is
 * also set and no delegate exists yet. It then hands the queued callbacks to the new delegate and
 * empties the queue.
 */
package com.google.android.gms.maps;

import android.app.Activity;
import android.os.RemoteException;

import androidx.fragment.app.Fragment;

import com.google.android.gms.dynamic.DeferredLifecycleHelper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.dynamic.OnDelegateCreatedListener;
import com.google.android.gms.maps.internal.IStreetViewPanoramaFragmentDelegate;
import com.google.android.gms.maps.internal.zzcc;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

final class zzaz extends DeferredLifecycleHelper {
    Activity zzc;

    protected OnDelegateCreatedListener zza;
    private final Fragment zzb;

    private final List<OnStreetViewPanoramaReadyCallback> zzd = new ArrayList<>();

    zzaz(Fragment fragment) {
        this.zzb = fragment;
    }

    @Override
    protected final void createDelegate(OnDelegateCreatedListener listener) {
        this.zza = listener;
        zzc();
    }

    /**
     * Forwards the callback at once if the delegate exists; otherwise it queues the callback for
     * zzc() to deliver after creation.
     */
    public final void zzb(OnStreetViewPanoramaReadyCallback onStreetViewPanoramaReadyCallback) {
        if (getDelegate() != null) {
            ((zzay) getDelegate()).getStreetViewPanoramaAsync(onStreetViewPanoramaReadyCallback);
        } else {
            this.zzd.add(onStreetViewPanoramaReadyCallback);
        }
    }

    public final void zzc() {
        Activity activity;
        if (!(this.zza == null || (activity = this.zzc) == null || getDelegate() != null)) {
            try {
                MapsInitializer.initialize(activity);
                IStreetViewPanoramaFragmentDelegate delegate = zzcc.zza(this.zzc, null).zzh(ObjectWrapper.wrap(this.zzc));
                this.zza.onDelegateCreated(new zzay(this.zzb, delegate));
                for (OnStreetViewPanoramaReadyCallback callback : this.zzd) {
                    ((zzay) getDelegate()).getStreetViewPanoramaAsync(callback);
                }
                this.zzd.clear();
            } catch (RemoteException e) {
                // Remote failures are rethrown unchecked. An unavailable Play services error is
                // swallowed, which leaves no delegate and keeps the queue in zzd intact for a
                // later zzc() call.
                throw new RuntimeRemoteException(e);
            } catch (GooglePlayServicesNotAvailableException unused) {
            }
        }
    }
}
