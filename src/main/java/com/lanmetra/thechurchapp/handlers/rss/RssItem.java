package com.lanmetra.thechurchapp.handlers.rss;

import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.lanmetra.util.FileUtil;
import com.lanmetra.util.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RssItem implements Comparable {
    private String title;
    private String summary;
    private Uri link;
    private String description;
    private String content;
    private String author;
    private Date date;

    static SimpleDateFormat rfc822DateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    static SimpleDateFormat displayDateFormat = new SimpleDateFormat("MMMM dd, yyyy");
    /**
     * Tried in order and the first that parses wins, so the locale defaults come before the ISO
     * and RFC 822 patterns. These formats are shared statics and SimpleDateFormat holds state
     * while parsing.
     */
    static SimpleDateFormat[] dateParseFormats = new SimpleDateFormat[]{
            (SimpleDateFormat) DateFormat.getDateInstance(),
            (SimpleDateFormat) DateFormat.getDateTimeInstance(),
            (SimpleDateFormat) DateFormat.getTimeInstance(),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"),
            rfc822DateFormat,
            displayDateFormat
    };

    /**
     * Compares two items by date.
     *
     * @see java.lang.Comparable#compareTo(Object)
     */
    public int compareByDate(RssItem another) {
        if (another == null)
            return 1;
        // Arguments are reversed so newer dates sort first; items with no date (a date that
        // failed to parse stays null) sort last.
        if (date == null)
            return another.date == null ? 0 : 1;
        if (another.date == null)
            return -1;
        return another.date.compareTo(date);
    }

    /**
     * Creates a copy of this item.
     *
     * @return the copy
     */
    public RssItem copy() {
        RssItem rssItem = new RssItem();
        rssItem.title = title;
        rssItem.link = link;
        rssItem.description = description;
        rssItem.summary = summary;
        rssItem.content = content;
        rssItem.author = author;
        rssItem.date = date;
        return rssItem;
    }

    /**
     * Gets this item's author. This requires that the item's author be set via
     * {@link #setAuthor(String)}.
     *
     * @return The item's author, or an empty string if not set.
     */
    public String getAuthor() {
        return author == null ? "" : author;
    }

    /**
     * Compares this item to the provided object by date, newest first.
     *
     * @param o the object.
     * @return the result of comparing the other item's date to this one's.
     * @see java.lang.Comparable#compareTo(Object)
     */
    @Override
    public int compareTo(Object o) {
        return compareByDate((RssItem) o);
    }

    /**
     * Returns the body of the message.
     *
     * @return the item's content, summary or, finally, the description.
     */
    public String getContent() {
        // Falls back content, then summary, then description; may return null when none is set.
        return StringUtils.isNotEmpty(content) ? content : StringUtils.isNotEmpty(summary) ? summary : description;
    }

    /**
     * Gets the item's date of publication formatted for display.
     *
     * @return The formatted date, or null if no date is set.
     */
    public String getFormattedDate() {
        return date != null ? displayDateFormat.format(date) : null;
    }

    /**
     * Uses date, description, link and title only; author, summary and content are ignored,
     * matching hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RssItem other = (RssItem) obj;
        if (date == null) {
            if (other.date != null)
                return false;
        } else if (!date.equals(other.date))
            return false;
        if (description == null) {
            if (other.description != null)
                return false;
        } else if (!description.equals(other.description))
            return false;
        if (link == null) {
            if (other.link != null)
                return false;
        } else if (!link.equals(other.link))
            return false;
        if (title == null) {
            if (other.title != null)
                return false;
        } else if (!title.equals(other.title))
            return false;
        return true;
    }

    /**
     * Gets the description of the message, falling back to the content and
     * then the summary when it is empty.
     *
     * @return The description of the message.
     */
    public String getDescription() {
        // The fallback order differs from getContent: description, then content, then summary.
        return StringUtils.isNotEmpty(description) ? description : StringUtils.isNotEmpty(content) ? content : summary;
    }

    /**
     * Gets the html needed to display this item.
     *
     * @return The item formulated as html
     */
    public String getHtml() {
        String encodedTitle = TextUtils.htmlEncode(getTitle());
        String postTitle = String.format("<h1 class=\"tcaPostHeader\"><a class=\"tcaPostHeaderUrl\" href=\"%s\">%s</a></h1>\n", TextUtils.htmlEncode(String.valueOf(getLink())), encodedTitle);
        String author = String.format("<div class=\"tcaPostAuthor\">%s</div>\n", TextUtils.htmlEncode(getAuthor()));
        // The date is not HTML-encoded and prints as "null" when no date is set.
        String date = String.format("<div class=\"tcaPostDate\">%s</div>\n", getFormattedDate());

        String template = FileUtil.readTextFile("templates/rss_item.html");

        String html;
        if (template != null)
            html = template
                    .replace("<%TITLE%>", encodedTitle)
                    .replace("<%POSTTITLE%>", postTitle)
                    .replace("<%AUTHOR%>", author)
                    .replace("<%DATE%>", date)
                    .replace("<%CONTENT%>", getContent() != null ? getContent() : "")
                    .replace("%", "&#37;");
        else {
            Log.e("FeedItem", "rss_item.html could not be opened.");
            // Without the template the raw body is shown with no title, author or date.
            html = getContent();
        }
        return html;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((date == null) ? 0 : date.hashCode());
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((link == null) ? 0 : link.hashCode());
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        return result;
    }

    /**
     * Gets the link for this item. This requires that the link be set via
     * {@link #setLink(String)}.
     *
     * @return The item's link (href).
     */
    public Uri getLink() {
        return link;
    }

    /**
     * Gets the item's date of publication. This requires that the date be set
     * via {@link #setDate(String)}.
     *
     * @return The item's date of publication.
     */
    public Date getDate() {
        return date;
    }

    /**
     * Plain-text preview: HTML is stripped, cut to 250 characters, then whitespace runs collapse
     * to one space, so the result may be shorter than 250. Calling it writes the resolved
     * description back into the description field, which changes equals and hashCode.
     */
    public String getSummary() {
        // the resolved description is stored back into the description field
        String rawDescription = description = getDescription();
        if (StringUtils.isNotEmpty(rawDescription)) {
            String html = Html.fromHtml(rawDescription).toString();
            return html.substring(0, html.length() <= 250 ? html.length() : 250).replaceAll("\\s+", " ").replaceAll("\t", "");
        }

        return "";
    }

    /**
     * Gets the message's title. This requires that the title be set via
     * {@link #setTitle(String)}.
     *
     * @return The title of the post, or an empty string if not set.
     */
    public String getTitle() {
        return title == null ? "" : title;
    }

    public String getHistoryKey() {
        // Links are preferred as read-history keys; items without a link fall back to the title,
        // so two such items with the same title share one read state.
        return link == null ? title : link.toString();
    }

    /**
     * Sets the item's author.
     *
     * @param author The item's author.
     */
    public void setAuthor(String author) {
        // The setters trim their input, so a null argument throws.
        this.author = author.trim();
    }

    /**
     * Sets the item's summary.
     *
     * @param summary The item's summary.
     */
    public void setSummary(String summary) {
        this.summary = summary.trim();
    }

    /**
     * Sets the item's content.
     *
     * @param content The message's content.
     */
    public void setContent(String content) {
        this.content = content.trim();
    }

    /**
     * Sets the item's date of publication, using the first format that parses it.
     *
     * @param dateString The item's date of publication.
     */
    public void setDate(String dateString) {
        // If no format matches, the date keeps its previous value, which is null for a new item.
        for (SimpleDateFormat fmt : dateParseFormats) {
            try {
                this.date = fmt.parse(dateString.trim());
                return;
            } catch (ParseException e) {
                Log.d("FeedItem",
                        String.format("Date: %s does not match format: %s",
                                dateString, fmt.toPattern()));
            }
        }
    }

    /**
     * Sets the post body.
     *
     * @param description The message body.
     */
    public void setDescription(String description) {
        this.description = description.trim();
    }

    /**
     * Sets the item's link.
     *
     * @param itemLink The item's link.
     */
    public void setLink(String itemLink) {
        link = Uri.parse(itemLink);
    }

    /**
     * Sets the message's title.
     *
     * @param title The message's title.
     */
    public void setTitle(String title) {
        this.title = title.trim();
    }

    /**
     * Returns a string representation of this object.
     */
    @Override
    public String toString() {
        return "Title: "
                + title
                + "\nDate: "
                + this.getDate()
                + "\nLink: "
                + link
                + "\nDescription: "
                + description;
    }
}
