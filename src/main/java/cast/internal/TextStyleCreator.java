/*
 * Rebuilds a TextStyle from a safe parcel by reading field ids 2 to 13 into locals and passing
 * them to the constructor in id order. Field 2 is a float, fields 10 and 13 are strings, and the
 * rest are ints; any other id is skipped.
 */
package cast.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class TextStyleCreator implements Parcelable.Creator {
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    String field10 = null;
    String field13 = null;
    // A field missing from the parcel keeps its default here (0 for numbers, null for strings) and
    // reaches TextStyle unchanged.
    int field3 = 0;
    int field4 = 0;
    int field5 = 0;
    int field6 = 0;
    int field7 = 0;
    int field8 = 0;
    int field9 = 0;
    int field11 = 0;
    int field12 = 0;
    float field2 = 0;
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header)) {
      case 2:
        field2 = SafeParcelReader.readFloat(parcel, header);
        break;
      case 3:
        field3 = SafeParcelReader.readInt(parcel, header);
        break;
      case 4:
        field4 = SafeParcelReader.readInt(parcel, header);
        break;
      case 5:
        field5 = SafeParcelReader.readInt(parcel, header);
        break;
      case 6:
        field6 = SafeParcelReader.readInt(parcel, header);
        break;
      case 7:
        field7 = SafeParcelReader.readInt(parcel, header);
        break;
      case 8:
        field8 = SafeParcelReader.readInt(parcel, header);
        break;
      case 9:
        field9 = SafeParcelReader.readInt(parcel, header);
        break;
      case 10:
        field10 = SafeParcelReader.createString(parcel, header);
        break;
      case 11:
        field11 = SafeParcelReader.readInt(parcel, header);
        break;
      case 12:
        field12 = SafeParcelReader.readInt(parcel, header);
        break;
      case 13:
        field13 = SafeParcelReader.createString(parcel, header);
        break;
      default:
        SafeParcelReader.skipUnknownField(parcel, header);
        break;
      }
    }
    // Throws if the loop stopped anywhere other than the recorded end offset, which catches a
    // field length that overran the object.
    SafeParcelReader.ensureAtEnd(parcel, end);
    // Argument order must match the TextStyle constructor exactly; because most values are ints,
    // swapping two of them would still compile.
    return new TextStyle(field2, field3, field4, field5, field6, field7, field8, field9, field10, field11, field12, field13);
  }

  public final Object[] newArray(int size) {
    return new TextStyle[size];
  }
}
