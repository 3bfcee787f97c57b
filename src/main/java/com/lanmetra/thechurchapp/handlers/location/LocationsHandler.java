package com.lanmetra.thechurchapp.handlers.location;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.LocationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The places of a locations feed ("locations", XML read by LocationsDocumentParser), shown on a
 * map where Google Play services are there (LocationsMapFragment), else as a list by distance
 * (LocationsNearbyFragment). selectedIndex names the location whose detail is asked for (-1 for
 * none) and goes through the parcel: getIntent carries a copy with it, which loads the feed and
 * shows that detail (LocationDetailFragment), and this handler keeps its list.
 */
public class LocationsHandler extends NavigationHandler
{
	public int selectedIndex = -1;

	private List<Location> locations = new ArrayList<Location>();

	protected HandlerFragment fragment = null;

	public LocationsHandler()
	{
		super();
	}

	public void addLocation(Location location)
	{
		locations.add(location);
	}

	@Override
	public void clearData()
	{
		super.clearData();
		locations.clear();
	}

	@Override
	public HandlerFragment getFragment()
	{
		if (fragment == null)
		{
			// A selected index gives the detail instead of the map or list. The fragment is
			// cached, so a later index change needs resetFragment.
			if (selectedIndex >= 0)
			{
				fragment = new LocationDetailFragment(this);
			}
			else if (AppUtil.isPlayServicesAvailable(TheChurchApp.getAppContext()))
			{
				fragment = new LocationsMapFragment(this);
			}
			else
			{
				fragment = new LocationsNearbyFragment(this);
			}
		}
		return fragment;
	}

	public List<Location> getLocations()
	{
		return locations;
	}

	@Override
	public Intent getIntent(Context context)
	{
		Intent intent = super.getIntent(context);
		if (selectedIndex >= 0)
		{
			// The copy carries the index into the new screen.
			LocationsHandler detail = (LocationsHandler) copy();
			detail.selectedIndex = selectedIndex;
			// Reset only after copying, so this handler's own screen stays the map or list.
			selectedIndex = -1;
			intent.putExtra(KEY_HANDLER_PARCEL, detail);
		}
		return intent;
	}

	@Override
	public ContentParser getParser()
	{
		return new LocationsDocumentParser();
	}

	/**
	 * Opens the detail of the location at index.
	 */
	public void navigateToLocationDetail(int index, Context context)
	{
		// Set before navigate so that getIntent hands the index to the new screen.
		selectedIndex = index;
		navigate(context);
	}

	@Override
	public void resetFragment()
	{
		fragment = null;
	}

	/**
	 * Nearest first. Without a known device position every distance is unknown and the feed's
	 * order stays.
	 */
	public void sortLocations()
	{
		final Map<Location, Float> distances = new HashMap<Location, Float>();
		for (Location location : locations)
		{
			// Each distance is computed once here, not on every comparison.
			distances.put(location, LocationUtil.distanceFromFeedLocation(location));
		}

		Collections.sort(locations, new Comparator<Location>()
		{
			@Override
			public int compare(Location a, Location b)
			{
				// Collections.sort is stable, so locations with equal, e.g. unknown, distances
				// keep the feed's order.
				return Float.compare(distances.get(a), distances.get(b));
			}
		});
	}

	@Override
	public void readFromParcel(Parcel in)
	{
		super.readFromParcel(in);
		// Must read in the order writeToParcel writes: the superclass's fields, then the index.
		selectedIndex = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		super.writeToParcel(out, flags);
		out.writeInt(selectedIndex);
	}
}
