/*
 * Rebuilds LaunchOptions from a safe-parcel by walking field headers up to the end offset that
 * validateObjectHeader returns. It then builds the object from whatever fields were read.
 */
package cast.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads LaunchOptions as LaunchOptions.writeToParcel writes them: 2 relaunch, 3 language,
 * 4 Android receiver compatible, 5 credentials; other fields are skipped.
 */
public final class LaunchOptionsCreator implements Parcelable.Creator<LaunchOptions> {
    @Override
    public LaunchOptions createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // These are the values used when a field is absent: false flags and a null language and
        // credentials.
        boolean relaunchIfRunning = false;
        String language = null;
        boolean androidReceiverCompatible = false;
        AppIdentity credentials = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    relaunchIfRunning = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 3:
                    language = SafeParcelReader.createString(parcel, header);
                    break;
                case 4:
                    androidReceiverCompatible = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 5:
                    // The credentials are a nested AppIdentity, decoded through its own CREATOR.
                    credentials = SafeParcelReader.createParcelable(parcel, header, AppIdentity.CREATOR);
                    break;
                default:
                    // Field ids not listed, including 1, are skipped by size instead of failing.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Throws if the fields ended anywhere but exactly on the end offset, as a wrong field size
        // would cause.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new LaunchOptions(relaunchIfRunning, language, androidReceiverCompatible, credentials);
    }

    @Override
    public LaunchOptions[] newArray(int size) {
        return new LaunchOptions[size];
    }
}
