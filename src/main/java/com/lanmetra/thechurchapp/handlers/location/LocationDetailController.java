package com.lanmetra.thechurchapp.handlers.location;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.dataObjects.FieldItem;
import com.lanmetra.thechurchapp.handlers.browser.ExternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.browser.InternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.system.PhoneHandler;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.TypefaceTextView;
import com.lanmetra.widgets.tcaMapView.MapController;
import com.lanmetra.widgets.tcaMapView.MapPosition;

import app.structure.IdRes;
import app.structure.LayoutRes;

import java.util.Arrays;
import java.util.List;

public class LocationDetailController extends MapController implements View.OnClickListener {

    private Context context;
    private Location location;

    public LocationDetailController(Location location, Context context) {
        super(context);
        this.location = location;
        this.context = context;
    }

    @Override
    public void initializeMapContent() {
        //does nothing
    }

    @Override
    public View createView() {
        //get the view from xml
        View detailView = ViewUtils.inflate(LayoutRes.location_detail, null, context);

        //add the map section to the top of the view
        addMapSection(detailView);

        //populate the info section
        addInfoSection(detailView);

        //add field items to the item list
        addFieldItems(detailView);

        return detailView;
    }



    private void addMapSection(View view) {
        MapPosition mapPosition = new MapPosition();
        //offset the map center from the location
        mapPosition.latitude = location.getLatitude() + 0.001;
        mapPosition.longitude = location.getLongitude() - 0.0075;
        //and set the zoom level
        mapPosition.zoom = 14f;
        //apply the position to the map
        setMapPosition(mapPosition);

        //set the location pins to the one pin
        mapView.setEnabled(false);
        mapView.setLocationPins(Arrays.asList(new Location[]{location}));

        //scale the size of the map
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            //scale the height
            mapView.setHeightRatio(9f / 16f);
        } else {
            //scale the width
            mapView.setWidthRatio(0.7f);
        }

        //add the map to the top of the header
        ViewGroup mapContainer = (ViewGroup) view.findViewById(IdRes.mapContainer);
        // Index 0 places the map before any existing children of the container.
        mapContainer.addView(mapView, 0);
    }

    private void addInfoSection(View view) {
        //get the info header
        View headerView = view.findViewById(IdRes.infoContainer);

        //populate title
        ViewUtils.setText(headerView, IdRes.title, location.title, true);

        //populate address
        String address = location.getCompleteAddress();
        ViewUtils.setText(headerView, IdRes.address, address, true);

        //add directions button
        View directionsButton = headerView.findViewById(IdRes.directions);
        directionsButton.setOnClickListener(this);
    }

    private void addFieldItems(View view) {
        //add the address as the first item
        addAddressItem(view);

        //get the items container
        ViewGroup itemsContainer = (ViewGroup) view.findViewById(IdRes.itemsContainer);

        //for each field item add a display item
        List<FieldItem> fieldItems = location.getItems();
        if (fieldItems == null) {
            // Items are optional; the address item is already added before this return, so it
            // shows even when there are no field items.
            return;
        }
        for (FieldItem fi : fieldItems) {
            View fieldView = ViewUtils.inflate(LayoutRes.detail_item, null, context);
            ViewUtils.setText(fieldView, IdRes.title, fi.getName(), false);
            ViewUtils.setText(fieldView, IdRes.subtitle, fi.subtitle, false);

            // An empty subtitle still gets set, then the title is centered so the row does not
            // look top-heavy.
            if (StringUtils.isEmpty(fi.subtitle)) {
                //no subtitle, so center the title
                ViewUtils.centerVertically(fieldView, IdRes.title);
            }

            //set up item click behaviour if there is a navigation handler
            NavigationHandler handler = fi.getNavigationHandler();
            if (handler != null) {
                // The field item is stored as the tag so onClick can find its handler; rows
                // without a handler stay unclickable.
                fieldView.setTag(fi);
                fieldView.setClickable(true);
                fieldView.setOnClickListener(this);

                //styles detail item based on the type of handler
                TypefaceTextView subTitle = (TypefaceTextView) fieldView.findViewById(IdRes.subtitle);
                // This is a fixed ARGB color in signed int form, marking the subtitle as a link.
                subTitle.setTextColor(-14840322);
                if (handler instanceof ExternalBrowserHandler || handler instanceof InternalBrowserHandler || handler instanceof PhoneHandler) {
                    //long, specific navigation addresses should be truncated
                    subTitle.setSingleLine(true);
                    subTitle.setFadingEdge(TypefaceTextView.FadingEdge.HORIZONTAL);
                }
            }

            //add the item to the view
            itemsContainer.addView(fieldView);
        }
    }

    private void addAddressItem(View view) {
        if (location == null) {
            return;
        }

        String displayAddress = location.getDisplayAddress();
        // Without a display address no Location row is added at all.
        if (displayAddress == null) {
            return;
        }

        //get the items container
        ViewGroup itemsContainer = (ViewGroup) view.findViewById(IdRes.itemsContainer);

        //inflate a detail item
        ViewGroup addressField = (ViewGroup) ViewUtils.inflate(LayoutRes.detail_item, null, context);
        //set the content
        ViewUtils.setText(addressField, IdRes.title, "Location", false);
        TypefaceTextView addressTextView = (TypefaceTextView) addressField.findViewById(IdRes.subtitle);
        if (addressTextView != null) {
            addressTextView.setText(displayAddress);
            // The address text is selectable so it can be copied.
            addressTextView.setTextIsSelectable(true);
        }

        //add the address item to the view
        itemsContainer.addView(addressField);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // Directions hands the location's maps URI to any activity that handles ACTION_VIEW.
        if (id == IdRes.directions) {
            //open google maps to directions to this location
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, location.getGoogleMapsUri());
            context.startActivity(mapIntent);
        } else if (id == IdRes.detailItem) {
            //launch the navigation handler
            FieldItem fieldItem = (FieldItem) view.getTag();
            // A row tagged without a field item is ignored rather than failing.
            NavigationHandler internalHandler = fieldItem != null ? fieldItem.getNavigationHandler() : null;
            if (internalHandler != null) {
                internalHandler.navigate(context);
            }
        }
    }
}
