package com.lanmetra.thechurchapp.handlers.system;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import app.structure.StringResources;

/**
 * The EmailHandler lets us "navigate" to an email UI.
 * <p>
 * 1. "address" param is the email address to get the email.
 * 2. "body" param is the email body
 * 3. "subject" is the email subject
 *
 */
public class EmailHandler extends NavigationHandler
{
    // Params
    public static final String PARAM = "param";
    public static final String ADDRESS = "address";
    public static final String BODY = "body";
    public static final String SUBJECT = "subject";

    @Expose
    public String address = null;
    @Expose
    public String body = null;
    @Expose
    public String subject = null;

    /**
     * Fields left null are filled from extras when the intent is built.
     */
    public EmailHandler()
    {
        super();
        this.type = HandlerType.Email;
    }

    /**
     * Returns null when no address can be found, either set directly or in the extras.
     */
    @Override
    public Intent getIntent(Context context)
    {
        // Fill in any missing values from the extras.
        if(address == null)
        {
            // Filled values are written back to the fields, so later calls keep them even if the
            // extras change.
            address = this.extras.get(ADDRESS);
        }
        if(body == null)
        {
            body = extras.get(BODY);
        }
        if (subject == null)
        {
            subject = extras.get(SUBJECT);
        }

        // Launch the email chooser with the email data
        Intent intent = null;
        if (address != null)
        {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
            intent.setType("plain/text");
            // Wrapped in a chooser so the user picks the mail app each time.
            intent = Intent.createChooser(intent, TheChurchApp.getAppContext().getString(StringResources.email_chooser));
        }

        return intent;
    }

    @Override
    public boolean hasData()
    {
        // Always true, even with no address, although getIntent may then return null.
        return true;
    }

    @Override
    public void readFromParcel(Parcel in)
    {
        super.readFromParcel(in);

        // Read order must match writeToParcel: address, body, subject, after the superclass
        // fields.
        address = in.readString();
        body = in.readString();
        subject = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);

        dest.writeString(address);
        dest.writeString(body);
        dest.writeString(subject);
    }
}
