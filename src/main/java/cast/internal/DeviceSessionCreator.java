/*
 * Rebuilds a DeviceSession from a safe parcel. It reads field 2 as the load request and field 3 as
 * JSON text, and skips any other id.
 */
package cast.internal;

import android.os.Parcel;
import android.os.Parcelable;

import client.CastUtils;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class DeviceSessionCreator implements Parcelable.Creator {
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    String json = null;
    com.google.android.gms.cast.MediaLoadRequestData device = null;
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header)) {
      case 2:
        device = SafeParcelReader.createParcelable(parcel, header, com.google.android.gms.cast.MediaLoadRequestData.CREATOR);
        break;
      case 3:
        json = SafeParcelReader.createString(parcel, header);
        break;
      // Skipping unknown ids lets a parcel that carries extra fields still be read.
      default:
        SafeParcelReader.skipUnknownField(parcel, header);
        break;
      }
    }
    // Checks that reading stopped exactly at the object's end offset.
    SafeParcelReader.ensureAtEnd(parcel, end);
    // A field absent from the parcel is still null here; the JSON text is parsed only at this
    // point.
    return new DeviceSession(device, CastUtils.parseJson(json));
  }

  public final Object[] newArray(int size) {
    return new DeviceSession[size];
  }
}
