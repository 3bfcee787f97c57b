package cast.internal;

import android.os.Parcel;
import android.os.Parcelable;

import client.CastUtils;
import parcel.ParcelReader;

/**
 * Rebuilds a DeviceSession from a parcel whose fields are written by DeviceSession.writeToParcel:
 * id 2 is the device and id 3 the JSON text.
 */
public final class DeviceSessionCreator implements Parcelable.Creator {
  public final Object createFromParcel(Parcel parcel) {
    int end = ParcelReader.readObjectHeader(parcel);
    String json = null;
    com.google.android.gms.cast.d_2 device = null;
    while (parcel.dataPosition() < end) {
      int header = ParcelReader.readHeader(parcel);
      switch (ParcelReader.getFieldId(header)) {
      case 2:
        device = (com.google.android.gms.cast.d_2) ParcelReader.readParcelable(parcel, header, com.google.android.gms.cast.d_2.CREATOR);
        break;
      case 3:
        json = ParcelReader.readString(parcel, header);
        break;
      default:
        // Unknown field ids are skipped so a parcel carrying newer fields still reads; missing
        // fields stay null.
        ParcelReader.skipField(parcel, header);
        break;
      }
    }
    ParcelReader.ensureAtEnd(parcel, end);
    // The JSON arrives as text and is parsed here.
    return new DeviceSession(device, CastUtils.parseJson(json));
  }

  public final Object[] newArray(int size) {
    return new DeviceSession[size];
  }
}
