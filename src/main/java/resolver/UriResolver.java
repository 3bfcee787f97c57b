package resolver;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Finds where a media URL really leads: follows its redirects off the main thread and tells the
 * callback the final URI on the main thread (the URL itself when it can't be reached).
 */
public class UriResolver
{
	private static final String TAG = "UriResolver";
	private static final int TIMEOUT_MS = 15000;

	private final UriCallback callback;

	public UriResolver(UriCallback callback)
	{
		this.callback = callback;
	}

	public void resolve(final String url)
	{
		// The handler is bound to the main looper, so the callback runs on the main thread
		// whichever thread called resolve.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		// Each call starts its own thread, so callbacks from several calls may arrive in any
		// order.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final Uri uri = Uri.parse(resolveNow(url));
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (callback != null)
						{
							callback.onUriResolved(uri);
						}
					}
				});
			}
		}, TAG).start();
	}

	private static String resolveNow(String url)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			// HttpURLConnection does not follow a redirect that switches between http and https,
			// so the result stops at the last hop that kept the protocol.
			connection.setInstanceFollowRedirects(true);
			// HEAD fetches only headers, so redirects are followed without downloading the media
			// body.
			connection.setRequestMethod("HEAD");
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Sending the request is what follows the redirects. getURL reports the final location
			// only after this call.
			connection.getResponseCode();
			return connection.getURL().toString();
		}
		catch (Exception e)
		{
			Log.w(TAG, "Can't resolve " + url + ": " + e);
			// Any failure, including a malformed URL or a timeout, yields the input unchanged.
			return url;
		}
		finally
		{
			if (connection != null)
			{
				// Runs on both the success and the failure path.
				connection.disconnect();
			}
		}
	}
}
