package com.lanmetra.widgets.tcaMapView;

import android.graphics.drawable.Drawable;

/**
 * How a LocationMapView starts: its camera, map type, default pin and whether it shows the
 * device's position.
 */
public class MapViewOptions
{
	public Drawable pinDrawable = null;
	public boolean showMyLocation = true;
	/**
	 * The zeros stay when TCAMapView gets no MapPosition.
	 */
	public double latitude = 0;
	public double longitude = 0;
	public float zoomLevel = 0;
	public boolean hybrid = false;
}
