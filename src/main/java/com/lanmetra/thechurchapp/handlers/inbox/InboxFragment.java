/*
 * Shows the inbox as a list of InboxHandler's rows and header through an InboxRowAdapter, which it
 * creates once and then refreshes in place. It swaps in inbox-specific error layouts for the
 * disabled and empty cases. For the disabled case it wires a button that opens the settings URL.
 * On resume it also reloads when push availability no longer matches the value recorded at the
 * last load. Before content is built it reloads the saved read time so that rows can be styled as
 * read or unread.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import android.view.View;
import android.widget.Button;

import app.structure.IdRes;
import app.structure.LayoutRes;

import com.lanmetra.thechurchapp.handlers.common.ContentHandler2.FailureReason;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableFragment;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.PushUtil;

import com.bumptech.glide.Glide;

public class InboxFragment extends TableFragment
{
    private InboxHandler inboxHandler = null;
    private InboxRowAdapter adapter = null;

    public InboxFragment()
    {
    }

    public InboxFragment(NavigationHandler navigationHandler)
    {
        super(navigationHandler);
        inboxHandler = (InboxHandler) navigationHandler;
    }

    @Override
    public int getLayoutResourceId()
    {
        return LayoutRes.inbox;
    }

    @Override
    public int getRowLayoutResourceId()
    {
        return LayoutRes.inbox_row;
    }

    @Override
    protected int getErrorLayoutResourceId(FailureReason reason)
    {
        // Disabled and empty get their own layouts; every other reason falls back to the base
        // table layout.
        switch (reason)
        {
            case DISABLED:
                return LayoutRes.inbox_error_disabled;
            case EMPTY:
                return LayoutRes.inbox_error_empty;
            default:
                return super.getErrorLayoutResourceId(reason);
        }
    }

    @Override
    protected boolean shouldLoadDataOnResume()
    {
        //reload data when push availability changed since the last load
        boolean shouldLoad = super.shouldLoadDataOnResume();
        // inboxEnabled is recorded by InboxHandler.loadData, so a change in push availability
        // while away forces a reload; e.g. disabled before and enabled now moves from the disabled
        // error to a fetch.
        if (!shouldLoad && inboxHandler != null && inboxHandler.inboxEnabled != PushUtil.areAnyPushEnabled())
            shouldLoad = true;
        return shouldLoad;
    }

    @Override
    protected boolean updateErrorView(FailureReason reason)
    {
        boolean updated = super.updateErrorView(reason);
        // Only acts when the base reports an update for the DISABLED reason, the layout that
        // carries the settings button here.
        if (updated && reason == FailureReason.DISABLED)
        {
            Button editSettingsButton = (Button) errorView.findViewById(IdRes.edit_settings_button);
            editSettingsButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The settings handler is built at click time, so it uses whatever settingsUrl
                    // the handler holds then.
                    NavigationHandler navigationHandler = NavigationHandler.CreateHandler("settings", inboxHandler.settingsUrl);
                    navigationHandler.navigate(getActivity());
                }
            });

            // With no handler or no settings URL the button is hidden, leaving the disabled
            // message without an action.
            if (inboxHandler == null || inboxHandler.settingsUrl == null)
                editSettingsButton.setVisibility(View.GONE);
        }

        return updated;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Dropping the adapter makes the next setupTableRowAdapter build a new one.
        adapter = null;
    }

    /**
     * Called by InboxHandler after a later page is merged; it expects setupTableRowAdapter to have
     * created the adapter first.
     */
    public void refreshList()
    {
        adapter.setHeader(inboxHandler.header);
        adapter.setItems(inboxHandler.tableRows);
    }

    @Override
    protected void setupTableRowAdapter()
    {
        // With no rows yet there is nothing to bind, and the current adapter is left as it is.
        if (inboxHandler.tableRows == null)
            return;

        // A layout change reported by DeviceUtils discards the adapter, so a new one is built
        // below.
        if (DeviceUtils.hasLayoutChanged(getActivity()))
            adapter = null;

        if (adapter != null)
        {
            adapter.setHeader(inboxHandler.header);
            adapter.setItems(inboxHandler.tableRows);
        }
        else
        {
            // The fragment itself serves as the row click listener.
            adapter = new InboxRowAdapter(getActivity(), this, Glide.with(this), getRowLayoutResourceId(), inboxHandler);
        }

        setRecyclerViewAdapter(adapter);
    }

    @Override
    public void initializeContent()
    {
        // The read time is loaded before the base builds the rows, so the adapter styles them
        // against the stored value.
        if (inboxHandler != null)
            InboxHandler.loadSavedReadTime();

        super.initializeContent();
    }
}
