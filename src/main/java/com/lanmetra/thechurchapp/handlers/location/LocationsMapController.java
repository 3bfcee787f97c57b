package com.lanmetra.thechurchapp.handlers.location;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.LocationUtil;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.tcaMapView.MapController;
import com.lanmetra.widgets.tcaMapView.TCAMapView;

import app.structure.ColorRes;
import app.structure.DrawableRes;
import app.structure.IdRes;
import app.structure.LayoutRes;

import java.util.ArrayList;
import java.util.List;

/**
 * The MapController for the map content.
 */
public class LocationsMapController extends MapController implements View.OnClickListener, LocationUtil.LocationCallback, TCAMapView.OnSelectionChangedListener {

    private View rootView;
    private com.bumptech.glide.RequestManager host;
    private LocationsHandler locationsHandler;
    private LocationsAdapter adapter;

    public LocationsMapController(com.bumptech.glide.RequestManager host, LocationsHandler locationsHandler, Context context) {
        super(context);
        this.host = host;
        this.locationsHandler = locationsHandler;

        //get the location and load any updated data into the map upon response
        LocationUtil.getInstance().getLocation(LocationsMapController.this);
    }

    @Override
    public void initializeMapContent() {
        Log.d("LocationsMapController", "Initializing map content");
        //inflate and bind the items to views
        List items = locationsHandler.getLocations();

        // An empty or null list shows the no-content view and leaves the adapter null, which turns
        // selection and location updates into no-ops.
        if (items != null && items.size() > 0) {
            //hide the loading spinner
            View loadingSpinner = rootView.findViewById(IdRes.loading_spinner);
            ViewUtils.setVisible(loadingSpinner, false, context);

            //make the location pop-up slightly transparent
            View locationPopup = rootView.findViewById(IdRes.locationPopup);
            if (locationPopup != null) {
                // Alpha 240 of 255 leaves the popup about 94% opaque.
                locationPopup.getBackground().setAlpha(240);
            }

            RecyclerView listView = getRecyclerView();

            //sort the locations before they are shown
            locationsHandler.sortLocations();

            //set up the list adapter
            adapter = new LocationsAdapter(context, this, LayoutRes.location_item, items);
            LinearLayoutManager manager = new LinearLayoutManager(context);

            listView.setLayoutManager(manager);
            listView.setAdapter(adapter);

            setupDrawer();

            mapView.setLocationPins(items);

            //frame the map to fit the locations if no position was set
            if (mapPosition == null) {
                // Pins are fitted only when no explicit map position was set, so a given position
                // wins.
                mapView.zoomToFitPins();
            }
        } else {
            showNoContent();
        }
    }

    @Override
    public void onSelectionChanged(int annotationPosition) {
        //select the location at that position
        selectLocation(annotationPosition);
    }

    @Override
    public String getRequestId() {
        return "handler_locations";
    }

    @Override
    public void onLocationReceived(android.location.Location location) {
        //run the sorting process again with the new data
        locationsHandler.sortLocations();
        // update adapter
        RecyclerView.Adapter currentAdapter = adapter;
        // Pins are refreshed with the list because pin positions must match list indices after
        // sorting.
        if (currentAdapter != null) {
            currentAdapter.notifyDataSetChanged();
            mapView.setLocationPins(locationsHandler.getLocations());
        }

    }

    @Override
    public void onFailure(String errorMessage) {
    }

    @Override
    public View createView() {
        //inflate the root view
        rootView = ViewUtils.inflate(LayoutRes.locations_map, null, context);

        //inflate the map
        createMapView();
        mapView.setClickable(true);
        mapView.setOnSelectionChangedListener(this);

        //insert the map into the view
        ViewGroup mapContainer = (ViewGroup) rootView.findViewById(IdRes.contentContainer);
        mapContainer.addView(mapView, 0);

        return rootView;
    }

    @Override
    public void destroyView() {
        super.destroyView();

        adapter = null;
        rootView = null;
    }

    @Override
    public void onClick(View v) {
        Location location = (Location) v.getTag();
        List items = locationsHandler.getLocations();
        // Pin and list positions share one index; a location not in the list gives -1, which
        // clears the selection.
        int locationPosition = items.indexOf(location);

        // select location
        selectLocation(locationPosition);

        // center map
        mapView.centerOnAnnotation(locationPosition);

        //close the drawer
        DrawerLayout layout = (DrawerLayout) rootView.findViewById(IdRes.drawer);
        if (layout != null) {
            layout.closeDrawer(Gravity.RIGHT);
        }
    }

    public RecyclerView getRecyclerView() {
        return (RecyclerView) rootView.findViewById(IdRes.recycler_view);
    }



    private void setupDrawer() {
        //the drawer
        final DrawerLayout drawer = (DrawerLayout) rootView.findViewById(IdRes.drawer);
        //the drawer menu button
        View drawerMenuButton = rootView.findViewById(IdRes.drawerMenuButton);

        // Drawer styling is skipped if either view is missing, but the menu button is still made
        // visible.
        if (drawer != null && drawerMenuButton != null) {
            //set the scrim color
            int scrimColor = ContextCompat.getColor(TheChurchApp.getAppContext(), ColorRes.table_drawer_scrim);
            drawer.setScrimColor(scrimColor);

            //set drop shadow
            drawer.setDrawerShadow(DrawableRes.shadow_drawermenu_left, Gravity.RIGHT);

            //wire up the drawer menu button to open it
            drawerMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawer.openDrawer(Gravity.RIGHT);
                }
            });
        }

        //show the drawer menu button
        ViewUtils.setVisible(drawerMenuButton, true, context);
    }

    public void selectLocation(int locationPosition) {
        // Before content is initialized there is no adapter, so selection is ignored.
        if (adapter == null) {
            return;
        }

        //update the state of the adapter
        adapter.selectedPosition = locationPosition;


        // get location popup
        View popup = rootView.findViewById(IdRes.locationPopup);

        //if a location is selected
        if (locationPosition >= 0) {
            //bind location values to resource
            List items = locationsHandler.getLocations();
            final Location location = (Location) items.get(locationPosition);
            // The popup is hidden during rebinding so old content is not shown while it changes.
            popup.setVisibility(View.INVISIBLE);

            adapter.bindLocationView(locationPosition, popup, location);

            //bind the location click handler
            popup.setTag(Integer.valueOf(locationPosition));
            popup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getLocationsHandler(LocationsMapController.this).navigateToLocationDetail((Integer) v.getTag(), LocationsMapController.this.context);
                }
            });

            //show the popup
            popup.requestLayout();
            ViewUtils.setVisible(popup, true, context);

            // notify data set changed to update selected indicator in list
            adapter.notifyDataSetChanged();

            //reset the map areas covered by the popup
            updatePopupBounds(locationPosition);
        } else {
            popup.setOnClickListener(null);

            //hide popup
            if (popup.getVisibility() != View.INVISIBLE) {
                ViewUtils.setVisible(popup, false, context);
            }
        }
    }

    private void updatePopupBounds(int locationPosition) {
        int mapWidth = mapView.getWidth();
        int mapHeight = mapView.getHeight();

        //collect the map areas not covered by the location popup
        View locationPopup = rootView.findViewById(IdRes.locationPopup);
        ArrayList<Rect> bounds = new ArrayList<Rect>();
        //add the area below the popup
        bounds.add(new Rect(0, locationPopup.getBottom(), mapWidth, mapHeight));
        // A map wider than tall is treated as landscape, where the area right of the popup is also
        // usable.
        if (mapWidth > mapHeight) {
            //in landscape, also add the area right of the popup
            bounds.add(new Rect(locationPopup.getRight(), 0, mapWidth, mapHeight));
        }

        //show the selected annotation within those areas
        mapView.revealAnnotation(locationPosition, bounds);
    }

    static LocationsHandler getLocationsHandler(LocationsMapController locationsMapController) {
        return locationsMapController.locationsHandler;
    }
}
