/*
 * Grants location permissions and fakes a last known network location near one campus, then opens
 * a locations tab from the stub server and checks the list order and the detail that a tap opens.
 * The detail is checked twice: once with the started intent as it is, and once after writing the
 * intent to a Parcel and reading it back, as happens when it crosses to another activity.
 * TableContentTest supplies the server and the helpers that open and settle screens, and the after
 * hook stops the server.
 */
package com.lanmetra.thechurchapp.handlers.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.structure.IdRes;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableContentTest;

import contentserver.ContentServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A locations tab lists its places nearest first; a tap on one opens its detail (address, rows,
 * directions), whether the intent comes as the same object or marshalled, and the list stays.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationsTest
{
	/**
	 * Started inside the test by TableContentTest.serve and stopped after it.
	 */
	private ContentServer server;

	@After
	public void stopServer()
	{
		server.stop();
	}

	@Test
	public void tapOnALocationOpensItsDetail() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		android.location.Location here = new android.location.Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(40.7138);  // by Downtown Campus
		here.setLongitude(-74.0050);
		here.setTime(System.currentTimeMillis());
		// The tab orders its places by distance from this fix.
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

		server = TableContentTest.serve();
		LocationsHandler tab = (LocationsHandler) NavigationHandler.CreateHandler("locations", server.base() + "/feeds/locations.xml");
		FragmentHostActivity list = TableContentTest.open(tab).get();
		HandlerFragment nearby = tab.getFragment();
		assertEquals("North Campus", tab.getLocations().get(1).title);  // Downtown, North, Uptown
		// Each row is tagged with its location object, so findViewWithTag finds the row for the
		// second place.
		nearby.getView().findViewWithTag(tab.getLocations().get(1)).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		// After the tap the selection is back at -1 and the tab keeps the same fragment, so the
		// list stays as it was.
		assertEquals(-1, tab.selectedIndex);
		assertSame(nearby, tab.getFragment());

		// as Android hands it to another activity: through a parcel
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// The position is rewound before reading; otherwise createFromParcel would start after the
		// written data.
		parcel.setDataPosition(0);
		Intent marshalled = Intent.CREATOR.createFromParcel(parcel);
		// The class loader lets the parcelled handler be rebuilt as its own class when the extras
		// are read.
		marshalled.setExtrasClassLoader(NavigationHandler.class.getClassLoader());
		for (Intent each : new Intent[] {intent, marshalled})
		{
			FragmentHostActivity shown = Robolectric.buildActivity(FragmentHostActivity.class, each).setup().get();
			NavigationHandler opened = each.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
			// settle lets the detail load and lay out before its views are read.
			TableContentTest.settle(shown, opened);
			View detail = opened.getFragment().getView();
			assertEquals("North Campus", text(detail, IdRes.title));
			assertEquals("1 North Street\nNew York, NY 10036", text(detail, IdRes.address));
			ViewGroup rows = detail.findViewById(IdRes.itemsContainer);
			List<String> fields = new ArrayList<>();
			for (int i = 0; i < rows.getChildCount(); i++)
			{
				// Each row becomes "title: subtitle", so the order and content of every row are
				// compared in one list.
				fields.add(text(rows.getChildAt(i), IdRes.title) + ": " + text(rows.getChildAt(i), IdRes.subtitle));
			}
			assertEquals(Arrays.asList("Location: 1 North Street, New York, NY 10036", "Service Times: Sundays 10am",
					"Phone: 555-010-2000", "Website: " + server.base() + "/pages/visit.html"), fields);

			detail.findViewById(IdRes.directions).performClick();
			Intent directions = shadowOf(shown).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, directions.getAction());
			// The directions intent must carry the location's own maps URI as its data.
			assertEquals(tab.getLocations().get(1).getGoogleMapsUri(), directions.getData());
		}
	}

	/**
	 * Reads the text of the TextView with the given id inside a view; it throws if that view is
	 * missing or is not a TextView.
	 */
	private static String text(View in, int id)
	{
		return ((TextView) in.findViewById(id)).getText().toString();
	}
}
