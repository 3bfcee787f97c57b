package com.lanmetra.thechurchapp.handlers.location;

import android.annotation.SuppressLint;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.widgets.tcaMapView.TCAMapFragment;

import app.structure.LayoutRes;

/**
 * The detail of the location a LocationsHandler selected (selectedIndex): a LocationDetailController
 * view with its one-pin map, address, directions and rows.
 */
public class LocationDetailFragment extends TCAMapFragment
{
	public LocationDetailFragment()
	{
	}

	@SuppressLint("ValidFragment")
	public LocationDetailFragment(NavigationHandler handler)
	{
		super(handler);
	}

	@Override
	public int getLayoutResourceId()
	{
		return LayoutRes.empty;
	}

	@Override
	public void initializeContent()
	{
		// A handler of any other type throws ClassCastException here.
		LocationsHandler locationsHandler = (LocationsHandler) handler;
		if (locationsHandler == null || contentRootView == null)
		{
			return;
		}

		// the index was taken in the list sorted by distance
		locationsHandler.sortLocations();
		int index = locationsHandler.selectedIndex;
		// An index past the list, e.g. after a reload gave fewer locations, shows the error.
		if (index < 0 || index >= locationsHandler.getLocations().size())
		{
			showError();
			return;
		}

		Location location = locationsHandler.getLocations().get(index);
		if (mapController != null)
		{
			// The old controller is destroyed before the container is emptied, so reinitializing
			// leaves a single map.
			mapController.destroyView();
		}
		mapController = new LocationDetailController(location, getActivity());
		ViewGroup container = (ViewGroup) contentRootView;
		container.removeAllViews();
		container.addView(mapController.createView());

		setTitle(location.title);
		showContent();
	}
}
