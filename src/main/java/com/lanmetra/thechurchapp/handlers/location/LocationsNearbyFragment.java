package com.lanmetra.thechurchapp.handlers.location;

import android.annotation.SuppressLint;
import android.view.View;

import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.LocationUtil;

import app.structure.LayoutRes;

/**
 * The {@link HandlerListFragment} for the {@link LocationsHandler}.
 */
public class LocationsNearbyFragment extends HandlerListFragment {

    private static final String TAG = "LocationsNearbyFragment";
    private LocationsAdapter adapter;

    public LocationsNearbyFragment() {
        // empty constructor required for fragment instantiation on activity
        // restart
    }

    @SuppressLint("ValidFragment")
    public LocationsNearbyFragment(NavigationHandler handler) {
        super(handler);
    }

    @Override
    public int getLayoutResourceId() {
        return LayoutRes.locations_nearby;
    }

    @Override
    public int getRowLayoutResourceId() {
        return LayoutRes.location_item;
    }

    @Override
    public void initializeContent() {
        final LocationsHandler locationsHandler = (LocationsHandler) handler;

        //sort the locations
        locationsHandler.sortLocations();

        //set the adapter
        if (DeviceUtils.hasLayoutChanged(getActivity())) {
            // A refresh drops the old adapter so a new one is built against the current activity
            // rather than reusing a stale one.
            adapter = null;
        }
        if (adapter != null) {
            // Reusing the adapter keeps the existing list in place and only swaps its items.
            adapter.setItems(locationsHandler.getLocations());
        } else {
            adapter = new LocationsAdapter(getActivity(), this, getRowLayoutResourceId(), locationsHandler.getLocations());
        }
        setRecyclerViewAdapter(adapter);

        //get the location, sort the locations, and update the adapter
        LocationUtil.getInstance().getLocation(new LocationUtil.LocationCallback() {
            @Override
            public void onFailure(String errorMessage) {
                //failure is ignored here
            }

            @Override
            public String getRequestId() {
                // Same request id as the map controller, so both screens share one location
                // request key.
                return "handler_locations";
            }

            @Override
            public void onLocationReceived(android.location.Location location) {
                //sort again by distance from the received location
                locationsHandler.sortLocations();
                // The adapter is read through the fragment when the callback runs, so it may have
                // been cleared by onDestroy; a late callback after destroy skips the refresh.
                LocationsAdapter current = getAdapter(LocationsNearbyFragment.this);
                if (current != null) {
                    current.notifyDataSetChanged();
                }

            }
        });
        showContent();
    }

    @Override
    public void onClick(View view) {
        if (!canClickItem(view)) {
            return;
        }

        Location location = (Location) view.getTag();
        LocationsHandler locationsHandler = (LocationsHandler) this.handler;
        // indexOf uses Location equality; a location no longer in the list gives -1 as the
        // selected index.
        locationsHandler.selectedIndex = locationsHandler.getLocations().indexOf(location);
        locationsHandler.navigate(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the adapter makes the next initializeContent build a fresh one.
        adapter = null;
    }

    static LocationsAdapter getAdapter(LocationsNearbyFragment locationsFragment) {
        return locationsFragment.adapter;
    }
}
