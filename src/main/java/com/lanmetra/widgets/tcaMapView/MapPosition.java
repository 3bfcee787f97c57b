package com.lanmetra.widgets.tcaMapView;

/**
 * Where a map is centred and how far it is zoomed.
 */
public class MapPosition
{
	/**
	 * TCAMapView copies these into MapViewOptions when it makes a map view.
	 */
	public double latitude;
	public double longitude;
	public float zoom;
}
