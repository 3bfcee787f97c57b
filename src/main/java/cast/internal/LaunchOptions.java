/*
 * Launch settings for a receiver app: a relaunch-if-running flag, a language tag, an
 * Android-receiver-compatible flag and optional AppIdentity credentials. The public constructor
 * fills in defaults, while the package constructor takes all four values. writeToParcel tags them
 * as fields 2 to 5 for the reader held in CREATOR.
 */
package cast.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import client.CastUtils;
import com.lanmetra.util.ObjectUtil;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public class LaunchOptions extends AbstractSafeParcelable {

    public static final Parcelable.Creator<LaunchOptions> CREATOR;
    private boolean androidReceiverCompatible;
    private AppIdentity credentials;
    private String language;
    private boolean relaunchIfRunning;

    LaunchOptions(boolean relaunchIfRunning, String language, boolean androidReceiverCompatible, AppIdentity credentials)
    {
        this.relaunchIfRunning = relaunchIfRunning;
        this.language = language;
        this.androidReceiverCompatible = androidReceiverCompatible;
        this.credentials = credentials;
    }

    public LaunchOptions()
    {
        // Defaults are no relaunch, the default locale turned into a language tag by CastUtils,
        // receiver compatibility off and no credentials.
        this(false, CastUtils.languageTag(Locale.getDefault()), false, null);
    }

    @Override
    public boolean equals(Object obj)
    {
        if(obj == this)
            return true;
        if(!(obj instanceof LaunchOptions))
            return false;
        LaunchOptions other = (LaunchOptions)obj;
        // All four fields must match, so two options that differ only in credentials are unequal
        // even though toString prints the same text for both.
        return relaunchIfRunning == other.relaunchIfRunning && CastUtils.isEqual(language, other.language) && androidReceiverCompatible == other.androidReceiverCompatible && CastUtils.isEqual(credentials, other.credentials);
    }

    public AppIdentity getCredentials()
    {
        return credentials;
    }

    public String getLanguage()
    {
        return language;
    }

    public boolean getRelaunchIfRunning()
    {
        return relaunchIfRunning;
    }

    @Override
    public int hashCode()
    {
        return ObjectUtil.hash(new Object[] {
            Boolean.valueOf(relaunchIfRunning), language, Boolean.valueOf(androidReceiverCompatible), credentials
        });
    }

    public boolean isAndroidReceiverCompatible()
    {
        return androidReceiverCompatible;
    }

    @Override
    public String toString()
    {
        // Credentials are left out of this text, so it does not show every field that equals
        // compares.
        return String.format("LaunchOptions(relaunchIfRunning=%b, language=%s, androidReceiverCompatible: %b)", new Object[] {
            Boolean.valueOf(relaunchIfRunning), language, Boolean.valueOf(androidReceiverCompatible)
        });
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // The booleans and the language are written as fields 2 to 4; the credentials are nested
        // as field 5 with their own object header.
        SafeParcelWriter.writeBoolean(parcel, 2, getRelaunchIfRunning());
        SafeParcelWriter.writeString(parcel, 3, getLanguage(), false);
        SafeParcelWriter.writeBoolean(parcel, 4, isAndroidReceiverCompatible());
        SafeParcelWriter.writeParcelable(parcel, 5, getCredentials(), flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }

    static
    {
       // Assigned once when the class loads, so parcel readers can find the static CREATOR field.
       CREATOR = new LaunchOptionsCreator();
    }
}
