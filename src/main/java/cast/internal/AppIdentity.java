package cast.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanmetra.util.ObjectUtil;
import parcel.ParcelWriter;
import parcel.ParcelableBase;

/**
 * Value object holding an app id and a name; equality and hash cover both fields.
 */
public class AppIdentity extends ParcelableBase {

    public static final Parcelable.Creator<AppIdentity> CREATOR;
    private final String appId;
    private final String name;

    public AppIdentity(String appId, String name)
    {
        this.appId = appId;
        this.name = name;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(!(obj instanceof AppIdentity))
            return false;
        AppIdentity other = (AppIdentity)obj;
        // Both fields may be null; two instances with null in the same places are equal.
        return ObjectUtil.areEqual(appId, other.appId) && ObjectUtil.areEqual(name, other.name);
    }

    public String getAppId()
    {
        return appId;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public int hashCode()
    {
        return ObjectUtil.hash(new Object[] {
            appId, name
        });
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        int start = ParcelWriter.beginObject(parcel);
        // Field ids 1 and 2 must match the ids AppIdentityCreator reads.
        ParcelWriter.writeString(parcel, 1, getAppId(), false);
        ParcelWriter.writeString(parcel, 2, getName(), false);
        ParcelWriter.finishObject(parcel, start);
    }

    static
    {
        CREATOR = new AppIdentityCreator();
    }
}
