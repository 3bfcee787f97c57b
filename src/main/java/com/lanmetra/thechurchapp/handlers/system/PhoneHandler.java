package com.lanmetra.thechurchapp.handlers.system;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * The PhoneHandler lets us "navigate" to the dialer with a number filled in.
 * <p>
 * The number is the "number" field, else the "param" or "number" extra (a location's phone row
 * puts it in "param"), else a "tel:" feed URI.
 */
public class PhoneHandler extends NavigationHandler
{
    // Params
    public static final String PARAM = "param";
    public static final String NUMBER = "number";

    @Expose
    public String number = null;

    public PhoneHandler()
    {
        super();
    }

    /**
     * Returns null when no number can be found.
     */
    @Override
    public Intent getIntent(Context context)
    {
        // Sources are tried in order: field, "param" extra, "number" extra, then a tel: feed URI.
        // The first one found is stored in the field, so later calls and the parcel keep it.
        if (number == null)
        {
            number = extras.get(PARAM);
        }
        if (number == null)
        {
            number = extras.get(NUMBER);
        }
        if (number == null && feedUri != null && "tel".equalsIgnoreCase(feedUri.getScheme()))
        {
            number = feedUri.getSchemeSpecificPart();
        }

        Intent intent = null;
        // fromParts encodes the number, so characters such as '#' stay part of it rather than
        // ending the URI.
        if (number != null)
        {
            // ACTION_DIAL only fills in the number, so no call permission is needed.
            intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
        }
        return intent;
    }

    @Override
    public boolean hasData()
    {
        // Nothing to load: the number comes with the handler.
        return true;
    }

    @Override
    public void readFromParcel(Parcel in)
    {
        super.readFromParcel(in);
        // Must follow writeToParcel's order: the number comes after the super fields.
        number = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeString(number);
    }
}
