/*
 * Adds a RecyclerView, pull-to-refresh and click throttling to HandlerFragment. onCreateView finds
 * the recycler and refresh views inside the inflated tree. The first visible row is saved on pause
 * and can be restored with loadScrollPosition. A pull refresh returns to the top, marks the
 * handler's data invalidated and reloads it, and onDestroy detaches the listener, layout manager
 * and adapter.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.structure.ColorRes;
import app.structure.IdRes;
import app.structure.LayoutRes;
import com.lanmetra.util.ColorUtils;

/**
 * The base class for handler fragments that show a list.
 */
public abstract class HandlerListFragment extends HandlerFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "HandlerListFragment";
    /**
     * Milliseconds that must pass after an accepted item click before canClickItem accepts
     * another.
     */
    protected static final long MINIMUM_CLICK_INTERVAL = 1500;
    protected RecyclerView recyclerView;

    /**
     * Adapter index of the first visible row at the last pause; 0 means the top.
     */
    protected int scrollPosition = 0;
    private ViewTreeObserver.OnPreDrawListener preDrawScrollListener = null;
    protected long lastItemClickTimestamp = 0;

    public HandlerListFragment() {
    }

    public HandlerListFragment(final NavigationHandler handler) {
        super(handler);
    }

    @Override
    public int getBackgroundResourceId() {
        return ColorRes.plain_background;
    }

    public int getRowLayoutResourceId() {
        return LayoutRes.table_row_plain;
    }

    private void saveScrollPosition() {
        // Only a LinearLayoutManager reports the first visible row, and with other managers the
        // old value is kept. An empty list yields RecyclerView.NO_POSITION (-1).
        if (recyclerView != null && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            scrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }
    }

    protected void loadScrollPosition() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            recyclerView.getLayoutManager().scrollToPosition(scrollPosition);
        }
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Must follow super, which creates viewPort; setBackgroundResource and setBackgroundColor
        // do nothing while viewPort is null.
        updateBackground();

        // Searched from the view port, so these ids may sit in the content layout or in the root
        // layout.
        recyclerView = (RecyclerView) rootView.findViewById(IdRes.recycler_view);

        // Set up pull to refresh
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(IdRes.swipe_refresh);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(this);
        }

        return rootView;
    }

    public void updateBackground() {
        // A resource id of -1 means no resource; the hex colour from getBackgroundColorHex is then
        // parsed and used, and if that is null too the background is left unchanged.
        if (getBackgroundResourceId() != -1) {
            setBackgroundResource(getBackgroundResourceId());
        } else if (getBackgroundColorHex() != null) {
            setBackgroundColor(ColorUtils.parseColor(getBackgroundColorHex()));
        }
    }

    @Override
    public void onDestroy() {

        // Looked up before super.onDestroy, which nulls contentRootView.
        SwipeRefreshLayout refreshLayout = contentRootView != null ? (SwipeRefreshLayout) contentRootView.findViewById(IdRes.swipe_refresh) : null;
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(null);
        }

        super.onDestroy();

        if (recyclerView != null) {
            if (preDrawScrollListener != null && recyclerView.getViewTreeObserver().isAlive()) {
                recyclerView.getViewTreeObserver().removeOnPreDrawListener(preDrawScrollListener);
            }
            recyclerView.setLayoutManager(null);
            recyclerView.setAdapter(null);
        }
        preDrawScrollListener = null;
        recyclerView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
    }

    public void resetScrollPosition() {
        scrollPosition = 0;
        loadScrollPosition();
    }

    public void setRecyclerViewAdapter( RecyclerView.Adapter adapter){
        if(recyclerView != null){
            // Installs a new LinearLayoutManager with each adapter; before onCreateView or after
            // onDestroy the call does nothing.
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(adapter);
        }
    }

    public int getLayoutResourceId(){
        return LayoutRes.table_plain;
    }

    /**
     * Pull-to-refresh entry point. The list returns to the top and the handler's data is marked
     * INVALIDATED before the reload, while showContent later stops the refresh indicator.
     */
    public void onRefresh(){
        if(handler != null){
            resetScrollPosition();
            handler.dataState = ContentHandler2.DataState2.INVALIDATED;
            handler.loadData();
        }
    }

    public boolean canClickItem(final View view){
        // Accepts a click only on a tagged view, and only when more than 1500 ms have passed since
        // the last accepted click; rejected clicks do not move the timestamp. For example, after a
        // click is accepted at 10000, a click at 11000 is refused and one at 11501 is accepted.
        if(view.getTag() != null && System.currentTimeMillis()>lastItemClickTimestamp+MINIMUM_CLICK_INTERVAL){
            lastItemClickTimestamp = System.currentTimeMillis();
            return true;
        }else{
            return false;
        }
    };

    @Override
    public void onClick(View view) {

    }
}
