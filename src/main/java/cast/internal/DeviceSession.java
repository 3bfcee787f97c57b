/*
 * Pairs a media load request with optional JSON and writes both as a safe parcel. writeToParcel
 * first turns the JSON into text, then writes the request as field 2 and the text as field 3.
 * DeviceSessionCreator reads the same ids and parses the text back, so changing an id means
 * changing both classes. The builder sets only the request, so objects it builds carry null JSON.
 */
package cast.internal;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import com.lanmetra.util.ObjectUtil;
import json.JsonUtils;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public class DeviceSession extends AbstractSafeParcelable
{

    public static final Parcelable.Creator<DeviceSession> CREATOR = new DeviceSessionCreator();
    private final com.google.android.gms.cast.MediaLoadRequestData device;
    private final JSONObject json;
    // Text form of json, filled in when the object is written to a parcel.
    String jsonText;

    DeviceSession(com.google.android.gms.cast.MediaLoadRequestData device, JSONObject json)
    {
        this.device = device;
        this.json = json;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(!(obj instanceof DeviceSession))
            return false;
        DeviceSession other = (DeviceSession)obj;
        // JSON goes through JsonUtils.jsonEquals because JSONObject does not override equals, and
        // two separately parsed objects with the same content would otherwise never match.
        if(!JsonUtils.jsonEquals(json, other.json))
            return false;
        return ObjectUtil.areEqual(device, other.device);
    }

    public com.google.android.gms.cast.MediaLoadRequestData getDevice()
    {
        return device;
    }

    @Override
    public int hashCode()
    {
        Object aobj[] = new Object[2];
        aobj[0] = device;
        // Hashing the JSON's string form makes the hash depend on content rather than object
        // identity; null JSON hashes as the text "null".
        aobj[1] = String.valueOf(json);
        return ObjectUtil.hash(aobj);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // jsonText is refreshed on every write so the parcel reflects the current json; when json
        // is null, the string field is written as null.
        jsonText = json != null ? json.toString() : null;
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeParcelable(parcel, 2, getDevice(), flags, false);
        SafeParcelWriter.writeString(parcel, 3, jsonText, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }

    public static class DeviceSessionBuilder {
        private com.google.android.gms.cast.MediaLoadRequestData device;
        private JSONObject json;

        public DeviceSession build() {
            return new DeviceSession(this.device, this.json);
        }

        public DeviceSessionBuilder setDevice(com.google.android.gms.cast.MediaLoadRequestData device) {
            this.device = device;
            return this;
        }
    }
}
