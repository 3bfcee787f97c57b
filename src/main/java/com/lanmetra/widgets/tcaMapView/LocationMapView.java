package com.lanmetra.widgets.tcaMapView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.location.Location;
import com.lanmetra.util.BitmapCompositor;

import java.util.ArrayList;
import java.util.List;

/**
 * Map view with one pin per location. The marker at index i in markers always belongs to the
 * location at index i, so selection is tracked by that index.
 */
public class LocationMapView extends MapView implements GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, MapSupport.MapControl
{
	private List locations = null;
	private ArrayList markers = null;
	private Drawable defaultPin = null;
	private Drawable cachedPin = null;
	private MapSupport.SelectionListener selectionListener = null;
	private Bitmap pinBitmap = null;

	private GoogleMap googleMap = null;
	private Context context = null;
	private int selectedIndex = -1;
	private boolean needsRefresh = false;
	private boolean myLocationEnabled = true;

	public LocationMapView(Context context, MapViewOptions mapViewOptions)
	{
		// Camera and map type can only be set here, through GoogleMapOptions. Null options give a
		// normal map centred on 0,0 at zoom 0.
		super(context, new GoogleMapOptions().camera(buildCameraPosition(mapViewOptions)).mapType(mapTypeFor(mapViewOptions)));

		this.context = context;

		if (mapViewOptions != null)
		{
			this.defaultPin = mapViewOptions.pinDrawable;
			this.myLocationEnabled = mapViewOptions.showMyLocation;
		}

		// make the MapView always fill the available space
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		this.setLayoutParams(layoutParams);

		initMap();
	}

	/**
	 * Get the GoogleMap object from the MapView. This may return null.
	 *
	 * @return The GoogleMap object associated with this MapView, if any.
	 */
	private GoogleMap getMap()
	{
		return this.googleMap;
	}

	/**
	 * If the map is not ready yet, this only sets needsRefresh, and setupMap adds the pins later.
	 * The markers list must already exist, which setLocationPins guarantees.
	 */
	private void addMarkers()
	{
		GoogleMap map = this.getMap();
		List locations = this.locations;
		if (locations == null || map == null)
		{
			// add them once the map is ready
			this.needsRefresh = locations != null;
			return;
		}

		// clear the markers now ...
		this.needsRefresh = false;
		// Clearing first means a repeated call does not leave duplicate pins on the map.
		map.clear();

		// add the map pins
		for (int i = 0; i < locations.size(); i++)
		{
			Location pl = (Location) locations.get(i);

			Marker os = map.addMarker(new MarkerOptions().position(new LatLng(pl.getLatitude(), pl.getLongitude())).title(pl.title).snippet(pl.getAddressLine(1)));

			// The pin is drawn focused only for the current selection, so a refresh keeps the
			// highlight.
			Bitmap bmp = this.createPinBitmap(i, i == this.selectedIndex);
			if (bmp != null) os.setIcon(BitmapDescriptorFactory.fromBitmap(bmp));

			this.markers.add(os);
		}
	}

	private static CameraPosition buildCameraPosition(MapViewOptions mapViewOptions)
	{
		if (mapViewOptions != null) return CameraPosition.fromLatLngZoom(new LatLng(mapViewOptions.latitude, mapViewOptions.longitude), mapViewOptions.zoomLevel);
		return CameraPosition.fromLatLngZoom(new LatLng(0, 0), 0);
	}

	private static int mapTypeFor(MapViewOptions mapViewOptions)
	{
		return mapViewOptions != null && mapViewOptions.hybrid ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL;
	}
	

	// returns the last pin bitmap if there is no pin, or null if the bitmap cannot be created
	private Bitmap createPinBitmap(int index, boolean forSelected)
	{
		List locations = this.locations;
		Drawable pin = ((Location) locations.get(index)).getMapPin();
		if (pin == null)
			pin = this.defaultPin;
		if (pin == null)
			return this.pinBitmap;
		// if not selected, don't rebuild unless necessary ...
		if (pin == this.cachedPin && this.pinBitmap != null && !forSelected)
			return this.pinBitmap;

		if (forSelected)
		{
			// The focused state lets a state-list drawable show its selected variant.
			pin.setState(new int[] {android.R.attr.state_focused});
			this.cachedPin = null;
		}
		else
		{
			pin.setState(new int[] {});
			this.cachedPin = pin;
		}

		final int width = pin.getIntrinsicWidth();
		final int height = pin.getIntrinsicHeight();

		BitmapCompositor.BitmapDecoder.BitmapCreator bmpFactory = new BitmapCompositor.BitmapDecoder.BitmapCreator()
		{
			@Override
			public Bitmap create()
			{
				return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
		};
		this.pinBitmap = BitmapCompositor.BitmapDecoder.tryCreate(bmpFactory);
		if (this.pinBitmap != null)
		{
			Canvas canvas = new Canvas(this.pinBitmap);
			pin.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			pin.draw(canvas);
		}
		return this.pinBitmap;
	}

	private void initMap()
	{
		// gotta init the maps before doing things with the maps ...
		try
		{
			// A failure here is only logged, and map setup still goes ahead.
			MapsInitializer.initialize(this.context);
		}
		catch (Exception ignored)
		{
			ignored.printStackTrace();
		}

		// Set up the map
		this.setupMap();
	}

	private void notifySelection(int selected)
	{
		if (this.selectionListener != null)
			this.selectionListener.onSelectionChanged(selected);
	}

	/**
	 * Runs twice if the map is not ready. The first call only requests it asynchronously, and the
	 * callback stores the map and calls this again.
	 */
	private void setupMap()
	{
		GoogleMap map = this.getMap();
		if (map == null)
		{
			this.getMapAsync(new OnMapReadyCallback()
			{
				@Override
				public void onMapReady(GoogleMap googleMap)
				{
					LocationMapView.this.googleMap = googleMap;

					LocationMapView.this.setupMap();
				}
			});
			return;
		}
		map.getUiSettings().setMyLocationButtonEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(false);

		// set up the listeners ...
		map.setOnMapClickListener(this);
		map.setOnMarkerClickListener(this);

		// apply the current enabled state to the map gestures
		this.setEnabled(this.isEnabled());

		// only show the user's location if we have permission
		if (TheChurchApp.hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) || TheChurchApp.hasPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION))
			map.setMyLocationEnabled(this.myLocationEnabled);
		// if we were setting data before, refresh it now
		if (this.needsRefresh)
			this.addMarkers();
	}


	/**
	 * Selects a location and sets it as focused.
	 * @param selected The index of the location to select.
	 */
	@Override
	public void selectLocation(int selected)
	{
		// Requires setLocationPins to have been called, or markers is null. The old pin is
		// restored before the new one is drawn focused.
		List locations = this.locations;
		ArrayList markers = this.markers;
		// restore the previously selected pin
		if (this.selectedIndex >= 0 && this.selectedIndex < markers.size())
		{
			Marker m = (Marker) markers.get(this.selectedIndex);
			Bitmap bmp = this.createPinBitmap(this.selectedIndex, false);
			// redraw the pin to remove focused state ...
			if (bmp != null) m.setIcon(BitmapDescriptorFactory.fromBitmap(bmp));
		}
		// if we've selected one ...
		if (selected >= 0 && selected < markers.size())
		{
			Marker m = (Marker) markers.get(selected);
			Bitmap bmp = this.createPinBitmap(selected, true);
			if (bmp != null) m.setIcon(BitmapDescriptorFactory.fromBitmap(bmp));
		}

		// record the selection
		if (selected >= 0 && selected < locations.size())
			this.selectedIndex = selected;
	}

	/**
	 * Scroll the map view.
	 * @param dx The delta for x scroll in pixels.
	 * @param dy The delta for y scroll in pixels.
	 */
	@Override
	public void scrollMap(int dx, int dy)
	{
		GoogleMap map = this.getMap();
		if (map != null)
			map.animateCamera(CameraUpdateFactory.scrollBy(dx, dy));
	}

	/**
	 * Zoom the map to display a given region.
	 * @param minLat The minimum latitude to include in the bounds.
	 * @param minLng The minimum longitude to include in the bounds.
	 * @param maxLat The maximum latitude to include in the bounds.
	 * @param maxLng The maximum longitude to include in the bounds.
	 */
	@Override
	public void zoomToBounds(final double minLat, final double minLng, final double maxLat, final double maxLng)
	{
		this.getMapAsync(new OnMapReadyCallback()
		{
			@Override
			public void onMapReady(GoogleMap map)
			{
				// newLatLngBounds with padding needs a laid-out view, so nothing happens while the
				// view has no size.
				if (LocationMapView.this.getWidth() > 0 && LocationMapView.this.getHeight() > 0)
				{
					LatLngBounds locBounds = new LatLngBounds(new LatLng(minLat, minLng), new LatLng(maxLat, maxLng));
					CameraUpdate bounds = CameraUpdateFactory.newLatLngBounds(locBounds, 30);

					//We need to pad the top and the sides of the view 
					//so that the pins won't get cut off
					int side = defaultPin != null ? (int) ((float) defaultPin.getIntrinsicWidth() / 2) : 0;
					map.setPadding(side, defaultPin != null ? defaultPin.getIntrinsicHeight() : 0, side, 0);

					map.animateCamera(bounds);
				}
			}
		});
	}

	/**
	 * If the location for the given index is visible, return it's
	 * absolute pixel location.
	 * @param locationIndex The index of the location.
	 * @return The Point where the location is displayed if it's on the maps
	 *         viewable range, or null. This Point instance always specifies
	 *         the absolute position.
	 */
	@Override
	public Point getPointForLocation(int locationIndex)
	{
		GoogleMap map = this.getMap();

		// Returns null until the map is ready or for an out-of-range index.
		if (map != null && locationIndex >= 0 && locationIndex < this.locations.size())
		{
			Location pl = (Location) this.locations.get(locationIndex);
			return map.getProjection().toScreenLocation(new LatLng(pl.getLatitude(), pl.getLongitude()));
		}

		return null;
	}

	@Override
	public MapViewOptions getRetainedMapViewOptions()
	{
		// Returns null until the map is ready.
		GoogleMap map = this.getMap();
		MapViewOptions options = null;

		// if we have the information we need ...
		if (map != null)
		{
			CameraPosition pos = map.getCameraPosition();
			options = new MapViewOptions();

			options.latitude = pos.target.latitude;
			options.longitude = pos.target.longitude;
			options.zoomLevel = pos.zoom;
			options.hybrid = map.getMapType() == GoogleMap.MAP_TYPE_HYBRID;
			options.pinDrawable = this.defaultPin;
			options.showMyLocation = map.isMyLocationEnabled();
		}

		return options;
	}

	///////////////////////////////////////////////////////////////////////////
	// BEGIN GoogleMap.OnMapClickListener IMPLEMENTATION

	/**
	 * Called when the map itself is clicked.
	 * We will ignore this event if map interactions are disabled.
	 * @param geoPoint The point that was clicked.
	 */
	@Override
	public void onMapClick(LatLng geoPoint)
	{
		if (this.isEnabled())
		{
			this.selectLocation(-1);
			this.notifySelection(-1);
		}
	}

	// END GoogleMap.OnMapClickListener IMPLEMENTATION
	///////////////////////////////////////////////////////////////////////////

	///////////////////////////////////////////////////////////////////////////
	// BEGIN GoogleMap.OnMarkerClickListener IMPLEMENTATION

	/**
	 * Called when a marker is clicked.
	 * This will change the selected location during the single click event on
	 * the map.
	 * We will ignore this event if map interactions are disabled.
	 * @param marker The marker that was clicked.
	 */
	@Override
	public boolean onMarkerClick(Marker marker)
	{
		if (this.isEnabled())
		{
			ArrayList markers = this.markers;
			int selected = markers.indexOf(marker);
			this.selectLocation(selected);
			this.notifySelection(selected);
		}
		// Returning true consumes the click, so the map's default marker behaviour does not run.
		return true;
	}

	// END GoogleMap.OnMarkerClickListener IMPLEMENTATION
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Toggles interactivity of the MapView.
	 * Use this instead of setClickable on the map itself to retain map pin
	 * clickability(e.g. callouts).
	 * @param enabled True for normal map behavior, or false to disallow
	 * user interaction with the map.
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// Map gestures are switched separately below, so pins stay clickable when the view is
		// disabled.
		super.setClickable(enabled);

		GoogleMap map = this.getMap();
		if (map != null)
			map.getUiSettings().setAllGesturesEnabled(enabled);
	}

	@Override
	public void setLocationPins(List<Location> locations)
	{
		this.locations = locations;
		// A new marker list and a cleared selection, because old indexes no longer match the new
		// locations.
		this.markers = new ArrayList<Marker>();
		this.selectedIndex = -1;

		this.addMarkers();
	}

	@Override
	public void setOnSelectionChangedListener(MapSupport.SelectionListener selectionListener)
	{
		this.selectionListener = selectionListener;
	}
}
