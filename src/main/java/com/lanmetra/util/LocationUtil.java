/*
 * Provides one shared location helper for the app. fetchLocation returns the last known fix,
 * trying the network provider first and then GPS. When there is no fix, or the fix is over five
 * minutes old, it registers for network updates and arms a 30-second timeout. The first update, a
 * provider being disabled, or the timeout reports to the stored callback and to analytics, then
 * stopLocationUpdates ends the request. Static helpers measure the distance from the current fix
 * and format it in miles or kilometres, chosen by the default locale's country.
 */
package com.lanmetra.util;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.util.HashMap;
import java.util.Locale;

public class LocationUtil implements LocationListener {
	/**
	 * Computed lazily by getLocationProvider; UNKNOWN means Play services have not been checked
	 * yet.
	 */
	private static LocationProvider locationProvider = LocationProvider.UNKNOWN;

	/**
	 * Starts as the network provider; onProviderDisabled changes it to GPS the first time, so a
	 * later disable reports failure.
	 */
	private String provider = LocationManager.NETWORK_PROVIDER;
	/**
	 * new Handler() binds to the Looper of the thread that first calls getInstance, and the
	 * timeout runs on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Non-null exactly while updates are registered; startLocationUpdates uses it as its guard.
	 */
	private Runnable timeoutTask;
	private Location lastLocation = null;
	/**
	 * Holds only one pending request, so a later fetch that passes a non-null callback replaces
	 * the waiting one.
	 */
	private LocationCallback callback = null;
	private LocationManager locationManager;
	private static LocationUtil instance = null;
	/**
	 * Makes the permission request happen only on the first fetch.
	 */
	private boolean firstUse = true;

	public interface LocationCallback {
		String getRequestId();

		void onLocationReceived(Location location);

		void onFailure(String errorDescription);
	}

	public enum DistanceUnit {
		IMPERIAL, METRIC
	}

	public enum LocationProvider {
		UNKNOWN, GOOGLE, NONE
	}

	private LocationUtil() {
		Context appContext = TheChurchApp.getAppContext();
		locationManager = (LocationManager)appContext.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Always asks for the cached fix, so the caller gets a location at once (possibly stale or
	 * null) and any fresh fix goes to the callback.
	 */
	public Location getLocation(LocationCallback callback) {
		return fetchLocation(callback, true);
	}

	/**
	 * The callback is stored only when a fresh fix is needed, so with a recent known fix it is
	 * never invoked.
	 */
	public Location fetchLocation(LocationCallback callback, boolean sendImmediateUpdate) {
		Location currentLocation = null;

		// An empty string stands in when there is no callback or no request id.
		final String requestId = (callback != null && callback.getRequestId() != null) ? callback.getRequestId() : "";

		if (firstUse) {
			firstUse = false;
			TheChurchApp.requestPermissionIfNeeded(Manifest.permission.ACCESS_FINE_LOCATION);
		}

		// With neither permission, no updates start and the callback is not stored, so it gets
		// neither success nor failure.
		if (!TheChurchApp.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) && !TheChurchApp.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
			AnalyticsTracker.INSTANCE.trackEvent(
				"get_user_location_failed",
				new HashMap<String,Object>() {{
					put( "context", requestId );
					put( "error_description", "App does not have permission to access location" );
					put( "will_use_cached_location", sendImmediateUpdate && getLastLocation(LocationUtil.this) != null );
				}}
			);

			return (sendImmediateUpdate) ? lastLocation : null;
		}

		AnalyticsTracker.INSTANCE.trackEvent(
			"get_user_location_started",
			new HashMap<String, Object>() {{
				put( "notification_id", requestId );
			}}
		);

		// get last known location
		if (sendImmediateUpdate) {
			// GPS is tried only if the network fix is null and the device lists a GPS provider.
			currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			if (currentLocation == null && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
				currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}

			if (currentLocation != null && lastLocation != currentLocation) {
				lastLocation = currentLocation;
			}
		}

		long now = System.currentTimeMillis();

		// request a fresh location when none is known or the known one is older than five minutes
		if (currentLocation == null || (now - lastLocation.getTime()) > 300000L) {
			// A null callback leaves any callback that is already waiting in place.
			if (callback != null) {
				this.callback = callback;
			}

			// start updates
			startLocationUpdates();
		}

		return (sendImmediateUpdate) ? lastLocation : null;
	}

	private void startLocationUpdates() {
		// A second request while one is in flight only swaps the callback; it does not register
		// twice or restart the 30-second timer.
		if (timeoutTask == null) {
			timeoutTask = createTimeoutTask();

			// Zero minimum time and distance request the first fix as soon as possible; only one
			// is used before removal.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);

			// give up after 30 seconds
			handler.postDelayed(timeoutTask, 30000L);
		}
	}

	/**
	 * Unregisters, cancels the timeout and clears the callback, so the next fetch can start a new
	 * request.
	 */
	private void stopLocationUpdates() {
		locationManager.removeUpdates(this);

		if (timeoutTask != null) {
			handler.removeCallbacks(timeoutTask);
			timeoutTask = null;
		}

		callback = null;
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d("LocationUtil", "Found new location");

		// Kept locally because stopLocationUpdates clears the field; the analytics below still
		// reads the field's request id before that happens.
		LocationCallback callback = this.callback;

		this.lastLocation = location;

		AnalyticsTracker.INSTANCE.trackEvent(
			"get_user_location_succeeded",
			new HashMap<String,Object>() {{
				put( "notification_id", getRequestId(LocationUtil.this) );
			}}
		);

		if (callback != null) {
			callback.onLocationReceived(location);
		}

		stopLocationUpdates();
	}

	@Override
	public void onProviderDisabled(String provider) {
		// The provider argument is ignored; the choice depends on this.provider. The timeout keeps
		// running after the switch to GPS, and an IllegalArgumentException falls through to the
		// failure report.
		if (this.provider.equals(LocationManager.NETWORK_PROVIDER)) {
			Log.d("LocationUtil", "Network provider is not enabled, attempting GPS.");

			try {
				this.provider = LocationManager.GPS_PROVIDER;

				locationManager.requestLocationUpdates(this.provider, 0, 0, this);

				return;
			} catch (IllegalArgumentException e) {
				Log.d("LocationUtil", "GPS attempt failed.");
			}
		}

		Log.d("LocationUtil", "Neither network nor GPS providers are enabled.");

		AnalyticsTracker.INSTANCE.trackEvent(
			"get_user_location_failed",
			new HashMap<String,Object>() {{
				put( "context", getRequestId(LocationUtil.this) );
				put( "error_description", "Neither network nor GPS providers are enabled." );
			}}
		);

		LocationCallback callback = this.callback;

		if (callback != null) {
			callback.onFailure("Neither network nor GPS providers are enabled.");
		}

		stopLocationUpdates();
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Unlike the id built in fetchLocation, this returns whatever the callback gives, including
	 * null.
	 */
	private String getRequestIdValue() {
		return callback != null ? callback.getRequestId() : "";
	}

	/**
	 * After reporting, cancelUpdates clears timeoutTask so a later fetch can register again.
	 */
	private Runnable createTimeoutTask() {
		final LocationUtil self = this;

		return new Runnable() {
			@Override
			public void run() {
				Log.d("LocationUtil", "Attempting to get the current location took too long");

				AnalyticsTracker.INSTANCE.trackEvent(
					"get_user_location_failed",
					new HashMap<String,Object>() {{
						put( "context", getRequestId(LocationUtil.this) );
						put( "error_description", "Attempting to get the current location took too long" );
					}}
				);

				LocationCallback callback = getCallback(LocationUtil.this);

				if (callback != null) {
					callback.onFailure("Attempting to get the current location took too long");
				}

				cancelUpdates(self);
			}
		};
	}

	/**
	 * Returns metres, or -1 when no fix is known; -1 is shown as "--" by formatDistance. The null
	 * callback may still start updates whose result only refreshes lastLocation.
	 */
	public static float distanceFrom(Location otherLocation) {
		float distanceMeters = -1;

		Location currentLocation = LocationUtil.getInstance().getLocation(null);

		if (currentLocation != null) {
			distanceMeters = currentLocation.distanceTo(otherLocation);
		}

		return distanceMeters;
	}

	/**
	 * Only latitude and longitude are copied into the Location used for the distance.
	 */
	public static float distanceFromFeedLocation(com.lanmetra.thechurchapp.handlers.location.Location otherLocation) {
		Location convertedLocation = new Location("feedProvider");

		double latitude = otherLocation.getLatitude();
		double longitude = otherLocation.getLongitude();

		convertedLocation.setLatitude(latitude);
		convertedLocation.setLongitude(longitude);

		return LocationUtil.distanceFrom(convertedLocation);
	}

	/**
	 * Examples: 16093.44 m in the imperial case gives 10.0, which prints "10 mi". 1500 m in the
	 * metric case gives 1.5, which prints "1.5 km". String.format uses the default locale, so the
	 * decimal separator can vary.
	 */
	public static String formatDistance(float meters) {
		String unitsSuffix;
		float value;

		if (LocationUtil.getDistanceUnit() == DistanceUnit.IMPERIAL) {
			unitsSuffix = "mi";

			value = meters / 1609.344f;
		} else {
			unitsSuffix = "km";

			value = meters / 1000;
		}

		String formattedDistance;

		if (value < 0) {
			formattedDistance = String.format("-- %s", unitsSuffix);
		} else if (value >= 10) {
			formattedDistance = String.format("%.0f %s", value, unitsSuffix);
		} else {
			formattedDistance = String.format("%.1f %s", value, unitsSuffix);
		}

		return formattedDistance;
	}

	/**
	 * Uses the three-letter country code of the default locale; only the four codes listed get
	 * imperial units.
	 */
	public static DistanceUnit getDistanceUnit() {
		final Locale locale = Locale.getDefault();

		final String isoCountryCode = locale.getISO3Country();

		if ("USA".equals(isoCountryCode)       ||
			"GBR".equals(isoCountryCode)       ||
			"LBR".equals(isoCountryCode)       ||
			"MMR".equals(isoCountryCode)) {
			return DistanceUnit.IMPERIAL;
		}

		return DistanceUnit.METRIC;
	}

	public static LocationUtil getInstance() {
		if (instance == null) {
			instance = new LocationUtil();
		}

		return instance;
	}

	/**
	 * These package-level accessors let the anonymous inner classes reach private state.
	 */
	static void cancelUpdates(LocationUtil l) {
		l.stopLocationUpdates();
	}

	static LocationCallback getCallback(LocationUtil l) {
		return l.callback;
	}

	static Location getLastLocation(LocationUtil l) {
		return l.lastLocation;
	}

	static String getRequestId(LocationUtil l) {
		return l.getRequestIdValue();
	}

	/**
	 * The result is decided once per process and never rechecked: GOOGLE when Play services are
	 * available, otherwise NONE.
	 */
	public static LocationProvider getLocationProvider() {
		if (locationProvider == LocationProvider.UNKNOWN) {
			locationProvider = LocationProvider.NONE;

			if (AppUtil.isPlayServicesAvailable(TheChurchApp.getAppContext())) {
				locationProvider = LocationProvider.GOOGLE;
			}
		}

		return locationProvider;
	}
}
