package com.lanmetra.thechurchapp.handlers.sharing;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.SharingData;

/**
 * A share action: "defaultShare" shares its body as text with its URL, "htmlShare" shares its
 * body as HTML. Navigating opens the system share chooser.
 */
public class ShareHandler extends NavigationHandler
{
    public enum ShareStyle
    {
        DEFAULT_SHARE,
        HTML_SHARE
    }

    @Expose
    public String body = null;

    private ShareStyle shareStyle;

    public ShareHandler(ShareStyle shareStyle)
    {
        super();
        this.shareStyle = shareStyle;
    }

    /**
     * A handler that Gson built without the constructor has no style: its name gives it.
     */
    public ShareStyle getShareStyle()
    {
        if (shareStyle == null)
        {
            // A name containing "htmlShare" gives HTML; any other name, or none, the default. The
            // result is kept.
            shareStyle = (handlerName != null && handlerName.contains("htmlShare")) ? ShareStyle.HTML_SHARE : ShareStyle.DEFAULT_SHARE;
        }
        return shareStyle;
    }

    /**
     * What this action shares: the body and URL for the default style, the body as HTML for the
     * HTML style.
     */
    public SharingData getSharingData()
    {
        if (getShareStyle() == ShareStyle.HTML_SHARE)
        {
            // The HTML style shares only the body; the URL is left out.
            return new SharingData(null, null, body);
        }
        return new SharingData(body, getFeedUri() != null ? getFeedUri().toString() : null, null);
    }

    @Override
    public Intent getIntent(Context context)
    {
        SharingData sharingData = getSharingData();
        // Null when there is nothing to share, so no chooser opens.
        return sharingData.canShare() ? Intent.createChooser(sharingData.getIntent(), null) : null;
    }

    @Override
    public boolean hasData()
    {
        return true;
    }

    @Override
    public void readFromParcel(Parcel in)
    {
        super.readFromParcel(in);
        // Read in the order written: parent fields, then body. The style is not parcelled;
        // getShareStyle derives it from the name.
        body = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeString(body);
    }
}
