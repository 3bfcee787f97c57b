/*
 * Checks that the in-app browser fragment sends special links out of the web view. A tel link goes
 * to the dialer, and a mailto link becomes a send intent with its address and subject split out. A
 * PDF link starts a screen carrying a PDFHandler, and a base64 action link goes to whatever
 * handler its JSON names. The test builds the browser handler, launches its target activity with
 * the handler's intent, calls didLaunchNatively on the fragment, and reads each resulting intent
 * back from the activity's shadow.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.media.MediaPlaybackService;
import com.lanmetra.thechurchapp.handlers.pdf.PDFHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/** The in-app browser hands its links to where the code sends them. */
@RunWith(RobolectricTestRunner.class)
public class BrowserLinksTest
{
	/**
	 * Returns the handler parcelled into a started screen's intent under the navigation key, or
	 * null when the intent carries none.
	 */
	private static Object handlerOf(Intent intent)
	{
		return intent.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
	}

	@Test
	public void linksGoToDialerMailPdfAndSapHandlers()
	{
		// no media service here
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
				new ComponentName(RuntimeEnvironment.getApplication(), MediaPlaybackService.class));
		BrowserHandler handler = (BrowserHandler) NavigationHandler.CreateHandler("internalBrowser", "http://localhost/pages/visit.html");
		// The activity class comes from the handler itself, so the test follows whichever screen
		// the handler picks; setup drives it through create, start and resume.
		Activity activity = Robolectric.buildActivity((Class<? extends Activity>) handler.getTargetActivityClass(),
				handler.getIntent(RuntimeEnvironment.getApplication())).setup().get();
		// Idling lets posted work such as attaching the fragment run before the fragment is read.
		ShadowLooper.idleMainLooper();
		BrowserFragment fragment = (BrowserFragment) handler.getFragment();

		assertTrue(fragment.didLaunchNatively("tel:5550100"));
		// getNextStartedActivity pops started intents in order, so each check consumes exactly the
		// intent its own link started.
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550100", dial.getDataString());

		assertTrue(fragment.didLaunchNatively("mailto:office@example.org?subject=Hello"));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The mailto address lands as the first element of the EXTRA_EMAIL array, and the query's
		// subject parameter becomes EXTRA_SUBJECT.
		assertEquals("office@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		assertTrue(fragment.didLaunchNatively("http://localhost/docs/bulletin.pdf"));
		assertTrue(handlerOf(shadowOf(activity).getNextStartedActivity()) instanceof PDFHandler);

		// a SAP link to a handler other than an in-app page navigates to it
		String action = Base64.encodeToString("{\"handler\":\"externalBrowser\",\"url\":\"https://example.org/give\"}".getBytes(),
				Base64.URL_SAFE | Base64.NO_WRAP);
		// A fake activity with a VIEW filter for the https scheme gives the external browser
		// handler an app to resolve its link to.
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
		ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
		packageManager.addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		packageManager.addIntentFilterForActivity(browser, filter);
		// The JSON payload follows "sap/" as URL-safe base64 without line wraps, so it stays a
		// single path segment.
		assertTrue(fragment.didLaunchNatively("sap96b3pf://sap/" + action));
		// The navigation this link triggers may be posted, so the looper is idled before reading
		// the started intent.
		ShadowLooper.idleMainLooper();
		Intent sap = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sap.getAction());
		assertEquals("https://example.org/give", sap.getDataString());

		// an ordinary page stays in the web view
		assertFalse(fragment.didLaunchNatively("https://example.org/about"));
	}
}
