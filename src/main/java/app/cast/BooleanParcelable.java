/*
 * Sends one boolean across a Parcel in SafeParcel format. The value is stored as field id 2 inside
 * an object header, and BooleanParcelableCreator reads that same id back.
 */
package app.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public final class BooleanParcelable extends AbstractSafeParcelable {
    public static final Parcelable.Creator<BooleanParcelable> CREATOR = new BooleanParcelableCreator();
    private final boolean enabled;

    BooleanParcelable(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        boolean value = this.enabled;
        // The returned header position must be passed to finishObjectHeader, which fills in the
        // object's length after the fields are written.
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeBoolean(parcel, 2, value);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
