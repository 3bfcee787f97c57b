/*
 * Rebuilds an AppIdentity from a safe-parcel. After checking the object header, it reads field
 * headers until the object's end offset and keeps the id and name strings.
 */
package cast.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads an AppIdentity: field 1 is the app id and field 2 the name; other fields are skipped.
 */
public final class AppIdentityCreator implements Parcelable.Creator<AppIdentity> {
    @Override
    public AppIdentity createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String appId = null;
        String name = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    appId = SafeParcelReader.createString(parcel, header);
                    break;
                case 2:
                    name = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    // Unknown fields are skipped by their encoded size, so extra fields still
                    // parse; a missing field stays null.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Fails unless reading stopped exactly on the end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new AppIdentity(appId, name);
    }

    @Override
    public AppIdentity[] newArray(int size) {
        return new AppIdentity[size];
    }
}
