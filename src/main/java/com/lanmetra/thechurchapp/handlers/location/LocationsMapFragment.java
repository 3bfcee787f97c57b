/*
 * Shows a LocationsHandler's locations on a map through a LocationsMapController. The controller
 * is created once and re-pointed at the new activity and Glide host when the fragment restarts.
 * initializeContent then sets the title, fills the map and shows the content, in that order.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.widgets.tcaMapView.TCAMapFragment;

/**
 * The map fragment for {@link LocationsHandler}.
 */
public class LocationsMapFragment extends TCAMapFragment {

    private static final String TAG = "LocationsMapFragment";

    public LocationsMapFragment() {
        // empty constructor required for fragment instantiation on activity
        // restart
    }

    @SuppressLint("ValidFragment")
    public LocationsMapFragment(NavigationHandler handler) {
        super(handler);
    }

    @Override
    public void initializeContent() {
        //init the title
        LocationsHandler locationsHandler = (LocationsHandler) handler;
        setTitle(locationsHandler.getTitle());

        //init the map
        mapController.initializeMapContent();

        showContent();
    }

    @Override
    protected void initializeMapController() {
        // With no handler, as after the empty constructor, no controller is created here.
        if (handler != null) {
            if (mapController == null) {
                // Glide.with(this) ties image requests to this fragment's lifecycle.
                mapController = new LocationsMapController(com.bumptech.glide.Glide.with(this), (LocationsHandler) handler, getActivity());
            } else {
                //for fragment restart
                mapController.setContext(getActivity());
                // The existing controller and its state are kept, and only the context and host
                // are swapped for the new activity and fragment.
                mapController.setHost(com.bumptech.glide.Glide.with(this));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The saved state is passed through so the controller's map view can restore itself.
        return createMapControllerView(savedInstanceState);
    }
}
