package resolver;

import android.net.Uri;

/**
 * Told the URI a UriResolver found.
 */
public interface UriCallback
{
	/**
	 * Runs on the main thread, with either the redirect target or the URL as given.
	 */
	void onUriResolved(Uri uri);
}
