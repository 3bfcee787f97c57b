/*
 * A Robolectric test that serves a PDF from a local ContentServer and opens it through the pdf
 * handler's target activity. It waits for that activity's launch button to show, then checks that
 * the downloaded file is non-empty. It also checks that the view intent it starts is a content URI
 * with read permission, and that a missing viewer ends in a toast and the screen closing.
 */
package com.lanmetra.thechurchapp.handlers.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.media.MediaPlaybackService;
import com.lanmetra.util.FileUtil;

import app.structure.IdRes;
import contentserver.ContentServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** A PDF downloads from the server and is offered to a viewer through the FileProvider. */
@RunWith(RobolectricTestRunner.class)
public class PdfDownloadTest
{
	/**
	 * The server is started on port 0 for each test and stopped after it.
	 */
	private ContentServer server;

	@Before
	public void setUp() throws Exception
	{
		server = new ContentServer(new File("stubs/data"));
		server.start(0);
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	@Test
	public void downloadedPdfOpensThroughTheFileProviderOrToastsWithoutViewer() throws Exception
	{
		String url = server.base() + "/docs/bulletin.pdf";
		// CreateHandler chooses the handler class from the "pdf" name.
		NavigationHandler handler = NavigationHandler.CreateHandler("pdf", url);
		assertTrue(handler instanceof PDFHandler);
		// no media service here
		Intent intent = handler.getIntent(RuntimeEnvironment.getApplication());
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
				new ComponentName(RuntimeEnvironment.getApplication(), MediaPlaybackService.class));
		// The activity is built from the handler's own intent, as navigation would start it.
		Activity activity = Robolectric.buildActivity((Class<? extends Activity>) handler.getTargetActivityClass(), intent).setup().get();

		Button launch = null;
		// The launch button appears only after the download completes. This polls up to 100 times
		// at 50 ms until it exists and is visible.
		for (int i = 0; i < 100 && (launch == null || launch.getVisibility() != View.VISIBLE); i++)
		{
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			launch = activity.findViewById(IdRes.pdf_launch);
		}
		assertEquals(View.VISIBLE, launch.getVisibility());
		// The download is written to the download directory under PDFHandler's fixed file name.
		File pdf = new File(FileUtil.getDownloadDirectory(), PDFHandler.TEMP_FILENAME);
		assertTrue(pdf.length() > 0);

		launch.performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(PDFFragment.MIME_TYPE_PDF, view.getType());
		Uri uri = view.getData();
		assertEquals("content", uri.getScheme());
		// The file is shared as a content URI under this authority rather than as a file path.
		assertEquals("com.example.churchapp.provider", uri.getAuthority());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		// no viewer: a toast, and the screen closes
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		launch.performClick();
		assertEquals(activity.getString(app.structure.StringResources.error_cannot_handle_pdf), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
