/*
 * Checks that parcel creators rebuild objects from the bytes their writers produce. Each case
 * fills a fresh Parcel, rewinds it and hands it to a creator. The last case writes fields by hand
 * with SafeParcelWriter, out of order and with an extra field.
 */
package cast.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The copies' parcel creators read back what their objects write (unknown fields skipped). */
@RunWith(RobolectricTestRunner.class)
public class CastParcelsTest {
    /**
     * Writing leaves the data position at the end of the data, so a creator reading without this
     * rewind would start past everything written.
     */
    private static Parcel rewound(Parcel parcel) {
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void creatorsRoundTripTheirObjects() throws Exception {
        LaunchOptions options = new LaunchOptions(true, "en-GB", true, new AppIdentity("app", "name"));
        Parcel parcel = Parcel.obtain();
        options.writeToParcel(parcel, 0);
        assertEquals(options, LaunchOptions.CREATOR.createFromParcel(rewound(parcel)));

        // The device is null here, so the round trip has to carry a null device through, and the
        // copy read back must report it as null.
        DeviceSession session = new DeviceSession(null, new JSONObject("{\"sapId\":\"X1\"}"));
        parcel = Parcel.obtain();
        session.writeToParcel(parcel, 0);
        DeviceSession read = (DeviceSession) new DeviceSessionCreator().createFromParcel(rewound(parcel));
        assertEquals(session, read);
        assertNull(read.getDevice());
    }

    @Test
    public void pairCreatorReadsFieldsTwoAndThreeAndSkipsOthers() {
        Parcel parcel = Parcel.obtain();
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 3, "second", false);
        // Field 7, an int, has no place in a StringPair; the creator has to skip it by its header
        // length and still find field 2, which is written after it.
        SafeParcelWriter.writeInt(parcel, 7, 42);
        SafeParcelWriter.writeString(parcel, 2, "first", false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
        StringPair pair = (StringPair) new PairCreator().createFromParcel(rewound(parcel));
        assertEquals("first", pair.first);
        assertEquals("second", pair.second);
    }
}
