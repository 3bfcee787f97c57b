package com.lanmetra.thechurchapp.handlers.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import app.structure.IdRes;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A locations feed lists its places nearest first; a place's detail shows its address and opens directions. */
@RunWith(RobolectricTestRunner.class)
public class LocationsTest
{
	@Test
	public void locationsSortByDistanceAndDetailOpensDirections() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		android.location.Location here = new android.location.Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(40.7138);  // by Downtown Campus
		here.setLongitude(-74.0050);
		here.setTime(System.currentTimeMillis());
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

		LocationsHandler handler = new LocationsHandler();
		String feed = new String(Files.readAllBytes(Paths.get("stubs/data/feeds/locations.xml")), StandardCharsets.UTF_8)
				.replace("{{base}}", "http://localhost");
		handler.getParser().parse(feed, handler);
		assertEquals("Our Campuses", handler.getTitle());
		assertEquals(3, handler.getLocations().size());

		handler.sortLocations();
		assertEquals("Downtown Campus", handler.getLocations().get(0).title);
		assertEquals("North Campus", handler.getLocations().get(1).title);
		assertEquals("Uptown Campus", handler.getLocations().get(2).title);

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Location north = handler.getLocations().get(1);
		View detail = new LocationDetailController(north, activity).createView();
		assertEquals("North Campus", ((TextView) detail.findViewById(IdRes.title)).getText().toString());
		assertEquals("1 North Street\nNew York, NY 10036", ((TextView) detail.findViewById(IdRes.address)).getText().toString());

		detail.findViewById(IdRes.directions).performClick();
		Intent directions = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		assertEquals(north.getGoogleMapsUri(), directions.getData());
	}
}
