package com.lanmetra.util;

import android.content.Intent;
import android.text.Html;

import com.google.gson.Gson;
import com.lanmetra.thechurchapp.handlers.sharing.ShareHandler;

/**
 * What an item shares: a text body, a url and an HTML body (from the feed's action sheet, or made
 * by a screen). It can be shared when any of them is set.
 */
public class SharingData {

    /**
     * Gson uses these field names as JSON keys, so renaming one leaves earlier serialized data
     * unread.
     */
    private String shareBody;
    private String shareUrl;
    private String htmlBody;

    public SharingData() {
    }

    public SharingData(String shareBody, String shareUrl, String htmlBody) {
        this.shareBody = shareBody;
        this.shareUrl = shareUrl;
        this.htmlBody = htmlBody;
    }

    public void setShareBody(String shareBody) {
        this.shareBody = shareBody;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public void setHtmlBody(String htmlBody) {
        this.htmlBody = htmlBody;
    }

    /** Takes what the share action shares. */
    public void setShareHandler(ShareHandler shareHandler) {
        SharingData data = shareHandler.getSharingData();
        // The three values are copied; the handler's data object is not kept.
        shareBody = data.shareBody;
        shareUrl = data.shareUrl;
        htmlBody = data.htmlBody;
    }

    public boolean canShare() {
        // Blank strings count as content, as isNotEmpty does not trim.
        return StringUtils.isNotEmpty(shareBody) || StringUtils.isNotEmpty(shareUrl) || StringUtils.isNotEmpty(htmlBody);
    }

    /**
     * A send intent whose text is the body and the url on separate lines (the HTML body made
     * plain when neither is set), with the HTML body as HTML text when there is one.
     */
    public Intent getIntent() {
        StringBuilder text = new StringBuilder();
        if (StringUtils.isNotEmpty(shareBody)) {
            text.append(shareBody);
        }
        if (StringUtils.isNotEmpty(shareUrl)) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(shareUrl);
        }
        // The HTML is made plain only when both body and url are empty, e.g. "<b>Hi</b>" gives
        // "Hi".
        if (text.length() == 0 && StringUtils.isNotEmpty(htmlBody)) {
            // Html.fromHtml with flags exists from API 24 on.
            text.append(Html.fromHtml(htmlBody, Html.FROM_HTML_MODE_LEGACY).toString());
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        if (StringUtils.isNotEmpty(htmlBody)) {
            // Sent besides EXTRA_TEXT, which receivers without HTML support still read.
            intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlBody);
        }
        return intent;
    }

    /**
     * @return The data read from the JSON that serialize wrote, or null when it can't be read.
     */
    public static SharingData parse(String json) {
        try {
            // Gson gives null for null or empty input; malformed JSON throws JsonSyntaxException,
            // a RuntimeException.
            return new Gson().fromJson(json, SharingData.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String serialize(SharingData sharingData) {
        // Gson leaves out null fields; parse restores them as null.
        return new Gson().toJson(sharingData);
    }
}
