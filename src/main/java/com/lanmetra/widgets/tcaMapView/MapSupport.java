package com.lanmetra.widgets.tcaMapView;

import android.graphics.Point;

import com.lanmetra.thechurchapp.handlers.location.Location;

import java.util.List;

/**
 * What a map of location pins offers (LocationMapView) and how it tells of a selection.
 */
public class MapSupport
{
	public interface MapControl
	{
		/**
		 * Indices here and in getPointForLocation refer to the list last passed to
		 * setLocationPins.
		 */
		void selectLocation(int selected);

		void scrollMap(int dx, int dy);

		void zoomToBounds(double minLat, double minLng, double maxLat, double maxLng);

		/**
		 * This may return null; TCAMapView checks for it before scrolling.
		 */
		Point getPointForLocation(int locationIndex);

		MapViewOptions getRetainedMapViewOptions();

		void setLocationPins(List<Location> locations);

		void setOnSelectionChangedListener(SelectionListener selectionListener);

		void setEnabled(boolean enabled);
	}

	public interface SelectionListener
	{
		/**
		 * @param selected The index of the selected location, -1 for none.
		 */
		void onSelectionChanged(int selected);
	}
}
