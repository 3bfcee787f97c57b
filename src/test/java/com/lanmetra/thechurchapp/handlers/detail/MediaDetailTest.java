/*
 * Serves stub feeds from a local content server, opens a media detail handler for a sermon feed,
 * and checks what its screen shows once the feed has loaded. setUp starts the server on a free
 * port before each test and tearDown stops it, so the feed URI is built from server.base(). The
 * test polls the main looper until the title has text, then checks the texts, both button groups,
 * the first post button's contrast, the toolbar title's placement, the share menu and the share
 * text.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.core.graphics.ColorUtils;

import com.lanmetra.thechurchapp.StartApp;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.media.MediaPlaybackService;

import app.structure.IdRes;
import contentserver.ContentServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A media detail feed shows its title, texts, buttons and share menu. */
@RunWith(RobolectricTestRunner.class)
public class MediaDetailTest
{
	private ContentServer server;

	@Before
	public void setUp() throws Exception
	{
		server = new ContentServer(new File("stubs/data"));
		// Port 0 lets the system choose a free port; base() then reports the address actually
		// bound.
		server.start(0);
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	@Test
	public void detailFeedIsShownWithButtonsAndShareMenu() throws Exception
	{
		// CreateHandler picks the handler class from the name "mediaDetail" and takes the feed
		// URI.
		NavigationHandler handler = NavigationHandler.CreateHandler("mediaDetail", Uri.parse(server.base() + "/feeds/sermon.xml"));
		assertTrue(handler instanceof MediaDetailHandler);
		assertEquals(MediaDetailActivity.class, handler.getTargetActivityClass());
		// no media service here
		Intent intent = handler.getIntent(RuntimeEnvironment.getApplication());
		// Declared after the intent is made but before the activity is built, which is when the
		// screen would try to bind the service.
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
				new ComponentName(RuntimeEnvironment.getApplication(), MediaPlaybackService.class));
		Activity activity = Robolectric.buildActivity(MediaDetailActivity.class, intent).setup().get();

		TextView title = null;
		// The feed loads asynchronously, so the loop sleeps and idles up to 100 times, about 5
		// seconds, until the title has text; the asserts below fail if it never arrives.
		for (int i = 0; i < 100 && (title == null || title.getText().length() == 0); i++)
		{
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			title = activity.findViewById(IdRes.detail_title);
		}
		assertNotNull(title);
		assertEquals("Hope for the Week", title.getText().toString());
		assertEquals("Pastor Ann Lee", ((TextView) activity.findViewById(IdRes.detail_subtitle)).getText().toString());
		assertEquals("A message on hope from Sunday's service.", ((TextView) activity.findViewById(IdRes.detail_description)).getText().toString());

		MediaDetailHandler detail = (MediaDetailHandler) ((MediaDetailActivity) activity).getNavigationHandler();
		// Group 0 holds the pre buttons and group 1 the post buttons; only the post group is
		// checked as laid-out views.
		assertEquals("Notes", detail.getButtons(0).get(0).getName());
		assertEquals("Visit", detail.getButtons(1).get(0).getName());
		ViewGroup buttons = activity.findViewById(IdRes.detail_post_buttons);
		Button button = (Button) buttons.getChildAt(0);
		assertEquals("Visit", button.getText().toString());
		// the button's text reads on its background (the palette's block)
		assertTrue(ColorUtils.calculateContrast(button.getCurrentTextColor(), button.getBackgroundTintList().getDefaultColor()) >= 4.5);

		// the pushed screen's bar shows its title once, centred in the bar's height
		View bar = activity.findViewById(IdRes.main_toolbar);
		// collectTexts gathers every text shown in the bar, so a duplicated title would appear as
		// a second entry and fail the comparison.
		List<String> shown = new ArrayList<>();
		StartApp.collectTexts(bar, shown);
		assertEquals(Arrays.asList("Sermons"), shown);
		View titleText = activity.findViewById(IdRes.actionbar_title).findViewById(IdRes.text);
		int[] barAt = new int[2], titleAt = new int[2];
		bar.getLocationOnScreen(barAt);
		titleText.getLocationOnScreen(titleAt);
		// Vertical centres are compared within one pixel; for example, a bar at y 0 with height 56
		// centres at 28, so the title's top plus half its height must fall between 27 and 29.
		assertEquals(barAt[1] + bar.getHeight() / 2f, titleAt[1] + titleText.getHeight() / 2f, 1f);

		ActionMenuView share = activity.findViewById(IdRes.detail_share_action_menu_view);
		assertEquals(View.VISIBLE, share.getVisibility());
		assertNotNull(share.getMenu().findItem(IdRes.menuitem_share));
		// The share intent is read straight from the handler's sharingData, and its text must
		// start with the feed's title.
		String text = detail.sharingData.getIntent().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.startsWith("Listen to Hope for the Week"));
	}
}
