/*
 * Lists a table's rows in a recycler view under a header title, and opens a row's target when its
 * item is clicked. initializeContent sets the background and title, binds or refreshes the row
 * adapter, restores the scroll position and shows the content.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.DeviceUtils;
import com.bumptech.glide.Glide;

import app.structure.ColorRes;
import app.structure.LayoutRes;

public class TableFragment extends HandlerListFragment {

    private static final String TAG = "TableFragment";

    /**
     * Kept across initializeContent calls so phones refresh the same adapter; cleared in
     * onDestroy.
     */
    private TableAdapter adapter = null;

    protected ViewGroup containerView;

    @SuppressLint("ValidFragment")
    public TableFragment(NavigationHandler handler) {
        super(handler);
    }

    public TableFragment() {
    }

    @Override
    public int getBackgroundResourceId() {
        return ColorRes.plain_background;
    }

    @Override
    public int getLayoutResourceId() {
        return LayoutRes.table_plain;
    }

    @Override
    public int getRowLayoutResourceId() {
        return LayoutRes.table_row_plain;
    }

    @Override
    public void initializeContent() {
        // With no handler, nothing is set up and showContent is not called.
        if (this.handler == null) {
            return;
        }

        TableHandler sInfo = (TableHandler) this.handler;

        updateBackground();

        setTitle(sInfo.getHeaderTitle());
        setupTableRowAdapter();
        loadScrollPosition();
        showContent();
    }

    @Override
    public void onClick(View v) {
        if (canClickItem(v)) {
            // The clicked view's tag must be a TableRow, or the cast fails.
            TableRow row = (TableRow) v.getTag();
            NavigationHandler.navigate(row, getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        adapter = null;
    }

    /**
     * Does nothing when the handler has no rows. On tablets a new adapter is always built.
     * Otherwise an existing adapter gets the new header and rows in place, and only the first call
     * creates one. Either way, the adapter is set on the recycler view again.
     */
    protected void setupTableRowAdapter() {
        TableHandler tableHandler = (TableHandler) this.handler;

        if (tableHandler.tableRows != null) {
            if (DeviceUtils.isTablet(getActivity())) {
                // recreate the adapter instead of reusing it
                adapter = null;
            }

            if (adapter != null) {
                adapter.setHeader(tableHandler.header);
                adapter.setItems(tableHandler.tableRows);
            } else {
                adapter = new TableAdapter(getActivity(), TableFragment.this, Glide.with(TableFragment.this), getRowLayoutResourceId(), tableHandler.tableRows, tableHandler.header);
            }

            setRecyclerViewAdapter(adapter);
        }
    }
}
