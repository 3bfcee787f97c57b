/*
 * Holds an app id and a name as an immutable value that can be sent between processes as a safe
 * parcel. equals and hashCode both use the same two fields. writeToParcel tags appId as field 1
 * and name as field 2 for the reader held in CREATOR.
 */
package cast.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanmetra.util.ObjectUtil;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public class AppIdentity extends AbstractSafeParcelable {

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
        // Hashes the same pair that equals compares, in the order appId then name, so equal
        // instances hash alike; a field added to one method must be added to the other.
        return ObjectUtil.hash(new Object[] {
            appId, name
        });
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // The returned start offset must go to finishObjectHeader, which writes the total object
        // length back once both strings are written.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, getAppId(), false);
        SafeParcelWriter.writeString(parcel, 2, getName(), false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }

    static
    {
        // Assigned once when the class loads; Android's parcel machinery finds this static CREATOR
        // field to rebuild instances.
        CREATOR = new AppIdentityCreator();
    }
}
