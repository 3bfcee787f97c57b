package com.lanmetra.widgets.tcaMapView;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.handlers.location.Location;

import java.util.List;

/**
 * A map of location pins (a LocationMapView inside) that can keep a fixed aspect ratio and move
 * its camera to show a pin: fit all pins, centre one, or bring one into given free areas.
 */
public class TCAMapView extends FrameLayout
{
	public interface OnSelectionChangedListener extends MapSupport.SelectionListener
	{
	}

	private final LocationMapView map;
	private List<Location> locations = null;
	/**
	 * 0 means no fixed ratio. At most one ratio is non-zero, because each setter clears the other.
	 */
	private float heightRatio = 0;
	private float widthRatio = 0;

	/**
	 * @param mapPosition The camera to start with; null starts the map unpositioned (then pins
	 *                    are fitted with zoomToFitPins).
	 */
	public TCAMapView(Context context, MapPosition mapPosition)
	{
		super(context);

		MapViewOptions options = new MapViewOptions();
		options.pinDrawable = ContextCompat.getDrawable(context, R.drawable.tca_map_pin);
		if (mapPosition != null)
		{
			options.latitude = mapPosition.latitude;
			options.longitude = mapPosition.longitude;
			options.zoomLevel = mapPosition.zoom;
		}
		map = new LocationMapView(context, options);
		addView(map);
		// Fills the width and wraps the height unless a ratio fixes the height.
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		map.setEnabled(enabled);
	}

	public void setLocationPins(List<Location> locations)
	{
		this.locations = locations;
		map.setLocationPins(locations);
	}

	public void setOnSelectionChangedListener(OnSelectionChangedListener listener)
	{
		map.setOnSelectionChangedListener(listener);
	}

	/**
	 * The height becomes the width times the ratio.
	 */
	public void setHeightRatio(float heightRatio)
	{
		this.heightRatio = heightRatio;
		this.widthRatio = 0;
		requestLayout();
	}

	/**
	 * The width becomes the available width times the ratio.
	 */
	public void setWidthRatio(float widthRatio)
	{
		this.widthRatio = widthRatio;
		this.heightRatio = 0;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (widthRatio > 0)
		{
			// For example, 1080 px available at widthRatio 0.5 gives an exact width of 540.
			width = (int) (width * widthRatio);
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		}
		if (heightRatio > 0)
		{
			// The height follows the width: 1080 at heightRatio 0.5625 gives exactly 607,
			// truncated from 607.5.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width * heightRatio), MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Moves the camera so that every pin shows.
	 */
	public void zoomToFitPins()
	{
		if (locations == null || locations.isEmpty())
		{
			return;
		}
		// Starting at the extreme doubles lets the first pin set all four bounds. A single pin
		// gives a zero-size box.
		double minLat = Double.MAX_VALUE, minLng = Double.MAX_VALUE;
		double maxLat = -Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
		for (Location location : locations)
		{
			minLat = Math.min(minLat, location.getLatitude());
			maxLat = Math.max(maxLat, location.getLatitude());
			minLng = Math.min(minLng, location.getLongitude());
			maxLng = Math.max(maxLng, location.getLongitude());
		}
		map.zoomToBounds(minLat, minLng, maxLat, maxLng);
	}

	/**
	 * Selects the pin at the index and scrolls it to the middle of the map.
	 */
	public void centerOnAnnotation(int index)
	{
		map.selectLocation(index);
		Point point = map.getPointForLocation(index);
		if (point != null)
		{
			// Scrolls by the pin's offset from the view centre: a pin at (700, 300) in a 1000×800
			// view scrolls by (200, -100).
			map.scrollMap(point.x - getWidth() / 2, point.y - getHeight() / 2);
		}
	}

	/**
	 * Selects the pin at the index and, unless it already lies in one of the free areas (map
	 * coordinates), scrolls it to the middle of the largest of them.
	 */
	public void revealAnnotation(int index, List<Rect> freeAreas)
	{
		map.selectLocation(index);
		Point point = map.getPointForLocation(index);
		if (point == null || freeAreas == null || freeAreas.isEmpty())
		{
			return;
		}
		Rect largest = null;
		for (Rect area : freeAreas)
		{
			// A pin already inside any free area means no scroll at all, even if a larger area
			// comes later in the list.
			if (area.contains(point.x, point.y))
			{
				return;
			}
			// On ties the earlier area stays; only a strictly larger one replaces it.
			if (largest == null || area.width() * area.height() > largest.width() * largest.height())
			{
				largest = area;
			}
		}
		// The list is non-empty here, so largest is set. The pin moves to that area's centre by
		// the same offset scheme as centerOnAnnotation.
		map.scrollMap(point.x - largest.centerX(), point.y - largest.centerY());
	}

	public void onCreate(Bundle savedInstanceState)
	{
		map.onCreate(savedInstanceState);
	}

	public void onResume()
	{
		map.onResume();
	}

	public void onPause()
	{
		map.onPause();
	}

	public void onDestroy()
	{
		map.onDestroy();
	}
}
