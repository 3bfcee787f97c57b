/*
 * Rebuilds a StringPair from a safe parcel: field 2 becomes the first string, field 3 the second,
 * and any other id is skipped.
 */
package cast.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class PairCreator
    implements Parcelable.Creator
{

    public final Object createFromParcel(Parcel parcel)
    {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String first = null;
        String second = null;
        while(parcel.dataPosition() < end)
        {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            // These nested ifs act as a switch: an id that is neither 2 nor 3 is skipped, 3 sets
            // second, and only 2 reaches the final statement that sets first.
            if(fieldId != 2)
            {
                if(fieldId != 3)
                {
                    SafeParcelReader.skipUnknownField(parcel, header);
                    continue;
                }
                second = SafeParcelReader.createString(parcel, header);
                continue;
            }
            first = SafeParcelReader.createString(parcel, header);
        }
        // Fails unless reading ended exactly at the object's end; a field missing from the parcel
        // reaches StringPair as null.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new StringPair(first, second);
    }

    public final Object[] newArray(int size)
    {
        return new StringPair[size];
    }

    public PairCreator()
    {
    }
}
