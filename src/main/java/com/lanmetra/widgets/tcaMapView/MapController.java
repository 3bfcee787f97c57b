package com.lanmetra.widgets.tcaMapView;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.lanmetra.thechurchapp.R;

import app.structure.IdRes;

/**
 * Builds and fills a screen around a TCAMapView (see TCAMapFragment). Subclasses make the view
 * (createView, calling createMapView for the map) and put the content in (initializeMapContent).
 */
public abstract class MapController
{
	protected Context context;
	protected TCAMapView mapView = null;
	/**
	 * The camera the map starts with; null lets the content frame the map.
	 */
	protected MapPosition mapPosition = null;
	protected RequestManager host = null;

	public MapController(Context context)
	{
		this.context = context;
	}

	public abstract void initializeMapContent();

	public abstract View createView();

	/**
	 * Sets where the map starts and makes the map view for it.
	 */
	public void setMapPosition(MapPosition mapPosition)
	{
		this.mapPosition = mapPosition;
		// The field is set first because createMapView reads it. The old map view is replaced, so
		// its content has to be put in again.
		createMapView();
	}

	/**
	 * Makes a new map view at the current map position, replacing any earlier one.
	 */
	public void createMapView()
	{
		// Any earlier view is detached and destroyed first, so only one map view is alive at a
		// time.
		destroyMapView();
		mapView = new TCAMapView(context, mapPosition);
		// No saved state is passed, so each map view starts fresh from mapPosition.
		mapView.onCreate(null);
	}

	public void destroyView()
	{
		destroyMapView();
	}

	/**
	 * Hides the map (and the loading spinner beside it) and tells that there is nothing to show.
	 */
	public void showNoContent()
	{
		// This does nothing until the map view sits in a layout; the message goes into the map's
		// own parent.
		if (mapView == null || !(mapView.getParent() instanceof ViewGroup))
		{
			return;
		}
		ViewGroup container = (ViewGroup) mapView.getParent();
		mapView.setVisibility(View.GONE);
		// The spinner is searched for from the container's parent, so it is expected beside the
		// container, not inside it.
		if (container.getParent() instanceof View)
		{
			View spinner = ((View) container.getParent()).findViewById(IdRes.loading_spinner);
			if (spinner != null)
			{
				spinner.setVisibility(View.GONE);
			}
		}
		TextView message = new TextView(context);
		message.setText(R.string.map_no_content);
		message.setGravity(Gravity.CENTER);
		container.addView(message, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setContext(Context context)
	{
		this.context = context;
	}

	public void setHost(RequestManager host)
	{
		this.host = host;
	}

	private void destroyMapView()
	{
		if (mapView != null)
		{
			if (mapView.getParent() instanceof ViewGroup)
			{
				((ViewGroup) mapView.getParent()).removeView(mapView);
			}
			// The view leaves the layout before onDestroy. Clearing the field makes a second call
			// do nothing.
			mapView.onDestroy();
			mapView = null;
		}
	}
}
