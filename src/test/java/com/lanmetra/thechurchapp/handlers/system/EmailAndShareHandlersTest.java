/*
 * Builds the email and share handlers by name through NavigationHandler.CreateHandler and checks
 * the intents they return: each is a chooser whose EXTRA_INTENT holds the actual send intent.
 */
package com.lanmetra.thechurchapp.handlers.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.sharing.ShareHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The email and share handlers build the intents the code gives. */
@RunWith(RobolectricTestRunner.class)
public class EmailAndShareHandlersTest
{
	@Test
	public void emailNeedsAnAddressAndSharesGoToTheChooser()
	{
		Context context = RuntimeEnvironment.getApplication();

		NavigationHandler email = NavigationHandler.CreateHandler("email", (String) null);
		assertTrue(email instanceof EmailHandler);
		// With no address extra set, the email handler gives no intent at all.
		assertNull(email.getIntent(context));
		email.setExtra(EmailHandler.ADDRESS, "office@example.org");
		email.setExtra(EmailHandler.SUBJECT, "Prayer request");
		Intent chooser = email.getIntent(context);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// EXTRA_EMAIL holds a string array; the single address is its first element.
		assertEquals("office@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Prayer request", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		ShareHandler share = (ShareHandler) NavigationHandler.CreateHandler("defaultShare", "https://example.org/sermon");
		share.body = "Listen";
		Intent text = ((Intent) share.getIntent(context).getParcelableExtra(Intent.EXTRA_INTENT));
		// The plain share joins the body and the handler's link with a newline.
		assertEquals("Listen\nhttps://example.org/sermon", text.getStringExtra(Intent.EXTRA_TEXT));

		ShareHandler html = (ShareHandler) NavigationHandler.CreateHandler("htmlShare", (String) null);
		html.body = "<b>Welcome</b>";
		Intent htmlText = ((Intent) html.getIntent(context).getParcelableExtra(Intent.EXTRA_INTENT));
		// htmlShare sends the markup as EXTRA_HTML_TEXT and the tag-stripped text as EXTRA_TEXT,
		// so "<b>Welcome</b>" also arrives as "Welcome".
		assertEquals("<b>Welcome</b>", htmlText.getStringExtra(Intent.EXTRA_HTML_TEXT));
		assertEquals("Welcome", htmlText.getStringExtra(Intent.EXTRA_TEXT));
	}
}
