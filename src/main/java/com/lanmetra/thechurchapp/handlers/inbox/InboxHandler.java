/*
 * Loads the inbox feed page by page and keeps the rows of all loaded pages in tableRows. loadData
 * resets to page 1 and, when no push channel is enabled, shows the disabled error instead of
 * fetching. loadMore raises the page number and fetches again, and the page number goes into the
 * JSON request body. Page 1 responses take the base load path, while later pages are parsed,
 * appended to the existing rows and pushed to the fragment through refreshList. A static read
 * time, kept in shared preferences, is shared by all instances and by the row adapter to mark
 * messages as read.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.FeedService;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler2.FailureReason;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.PushUtil;
import com.lanmetra.util.StringUtils;
import http.HttpConnectionOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InboxHandler extends TableHandler
{
    public static final String JSON_VALUE = "inbox";

    private static final String TAG = "InboxHandler";
    private static final int INITIAL_PAGE_COUNT = 1;

    private static final String INBOX_LAST_READ_TIME_KEY = "inbox_last_read_time";
    /**
     * Static so the detail fragment can stamp it and the row adapter can read it without a handler
     * reference; 0 means nothing has been read.
     */
    private static long lastReadTime;

    protected HandlerFragment fragment = null;
    /**
     * Push availability seen at the last loadData; InboxFragment compares it on resume.
     */
    public boolean inboxEnabled = false;
    /**
     * True when the last parsed page had rows; it controls whether InboxRowAdapter shows the
     * show-more footer.
     */
    public boolean canLoadMore = false;
    /**
     * One-based number of the page being requested.
     */
    private int pageCount = INITIAL_PAGE_COUNT;

    @Expose public String settingsUrl = null;

    public InboxHandler()
    {
        type = HandlerType.Inbox;
        handlerName = JSON_VALUE;
    }

    public static long getLastReadTime()
    {
        return lastReadTime;
    }

    public static void loadSavedReadTime()
    {
        SharedPreferences prefs = TheChurchApp.getPreferences();
        // Defaults to 0 when nothing was saved, which the adapter treats as nothing read.
        lastReadTime = prefs.getLong(INBOX_LAST_READ_TIME_KEY, 0);
    }

    public static void saveReadTime()
    {
        lastReadTime = AppUtil.getCurrentDate().getTime();      //set read time to our current date
        SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
        editor.putLong(INBOX_LAST_READ_TIME_KEY, lastReadTime);
        // commit writes synchronously, so the stamp is stored before the method returns.
        editor.commit();
    }

    @Override
    public void resetFragment()
    {
        fragment = null;
    }

    @Override
    public Class<?> getTargetActivityClass()
    {
        return InboxActivity.class;
    }

    @Override
    public HandlerFragment getFragment()
    {
        // Created lazily and cached until resetFragment clears it, so repeated calls return the
        // same fragment.
        if (fragment == null)
            fragment = new InboxFragment(this);
        return fragment;
    }

    @Override
    public Intent getIntent(Context context)
    {
        Intent intent = super.getIntent(context);
        intent.putExtra("suppress_custom_back_navigation", true);
        return intent;
    }

    @Override
    public boolean loadData()
    {
        // Every full load starts again from page 1, so parseJson replaces the rows rather than
        // appending to them.
        pageCount = INITIAL_PAGE_COUNT;
        inboxEnabled = PushUtil.areAnyPushEnabled();
        if (!inboxEnabled)
        {
            // While push is off no fetch happens; the fragment shows the disabled layout and false
            // is returned.
            getFragment().showError(FailureReason.DISABLED);
            return false;
        }
        return super.loadData(getFeedSource());
    }

    @Override
    public void loadDataFailed(FailureReason failureReason)
    {
        /**
         * Only a failure on the first page shows the error; a failed load of further pages keeps the rows
         * already shown.
         */
        if (pageCount == INITIAL_PAGE_COUNT)
        {
            super.loadDataFailed(failureReason);
        }
    }

    public void loadMore()
    {
        // The page number is raised before the fetch because getHttpURLConnectionOptions reads it
        // for the body; e.g. after page 1, the next request asks for page 2.
        pageCount++;

        // Calls FeedService directly rather than loadData, which would reset the page to 1 and
        // drop the earlier rows.
        FeedService.getInstance().fetchFeedWithOptions(getFeedSource(), getHandlerName(), this, getHttpURLConnectionOptions());
    }

    @Override
    public HttpConnectionOptions getHttpURLConnectionOptions(Uri optionalUri)
    {
        HttpConnectionOptions options = super.getHttpURLConnectionOptions(optionalUri);

        options.contentType = "application/json";
        // Locale.US keeps the digits ASCII; page 3 gives the body {"items":{"page":3}}.
        options.body = String.format(Locale.US, "{\"items\":{\"page\":%d}}", pageCount).getBytes();

        return options;
    }

    @Override
    public void FeedLoaded(String response, int responseCode, Map<String, String> headers, boolean isFromCache)
    {
        // Later pages skip the base path and are instead parsed and merged here, then shown
        // through refreshList.
        if (pageCount == INITIAL_PAGE_COUNT)
        {
            super.FeedLoaded(response, responseCode, headers, isFromCache);
        }
        else
        {
            safeParseJson(response);

            // Ask our fragment to refresh our list to show the new data
            InboxFragment inboxFragment = (InboxFragment)getFragment();
            // Without a view the fragment is not on screen; the merged rows stay in tableRows for
            // the next adapter setup.
            if (inboxFragment != null && inboxFragment.getView() != null)
            {
                inboxFragment.refreshList();
            }
        }
    }

    @Override
    protected void onParseCompleted()
    {
        // An empty result shows the empty layout in place of the list.
        if (tableRows == null || tableRows.size() <= 0)
        {
            getFragment().showError(FailureReason.EMPTY);
        }
        else
        {
            super.onParseCompleted();
        }
    }

    @Override
    public boolean parseJson(String jsonString)
    {
        // Rows already shown are kept only for pages after the first; a first-page parse starts
        // from an empty list.
        List<TableRow> currentRows = new ArrayList<>();
        if (pageCount != INITIAL_PAGE_COUNT && StringUtils.isNotEmpty(tableRows))
        {
            currentRows.addAll(tableRows);
        }

        // Cleared so that tableRows after super.parseJson holds only this page's rows, which
        // decides canLoadMore.
        tableRows = null;
        boolean success = super.parseJson(jsonString);
        if (success)
        {
            // A page with no rows ends paging; e.g. if page 3 returns nothing, the footer is
            // hidden while the rows of pages 1 and 2 stay.
            canLoadMore = StringUtils.isNotEmpty(tableRows);
            if (tableRows != null)
            {
                currentRows.addAll(tableRows);
            }
        }
        // Set even when parsing fails, so a failed later page keeps the previous rows and a failed
        // first page leaves an empty list.
        tableRows = currentRows;
        
        return success;
    }

    @Override
    public void readFromParcel(Parcel in)
    {
        super.readFromParcel(in);
        // Read in the same order it is written, after the base fields.
        settingsUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeString(settingsUrl);
    }
}
