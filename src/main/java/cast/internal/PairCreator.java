package cast.internal;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

/**
 * Reads a StringPair: field id 2 is the first string and id 3 the second.
 */
public final class PairCreator
    implements Parcelable.Creator
{

    public final Object createFromParcel(Parcel parcel)
    {
        int end = ParcelReader.readObjectHeader(parcel);
        String first = null;
        String second = null;
        while(parcel.dataPosition() < end)
        {
            int header = ParcelReader.readHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if(fieldId != 2)
            {
                if(fieldId != 3)
                {
                    // Any other field id is skipped so unknown fields do not break reading.
                    ParcelReader.skipField(parcel, header);
                    continue;
                }
                second = ParcelReader.readString(parcel, header);
                continue;
            }
            first = ParcelReader.readString(parcel, header);
        }
        // Fails if reading ended anywhere other than the recorded end of the object.
        ParcelReader.ensureAtEnd(parcel, end);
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
