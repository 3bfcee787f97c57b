package com.lanmetra.thechurchapp.handlers.browser;

import android.webkit.WebView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.HeaderUtil;

import java.io.File;

/**
 * Saved copies (web archives) of the pages the browser showed, so a page can be shown at once, and
 * when offline, from its last visit. One archive per page URL, in the app's cache folder.
 */
public class WebArchiveCache
{
	private static final String DIRECTORY = "web_archives";

	public WebArchiveCache()
	{
	}

	/**
	 * @return The file URL of the page's saved archive, or null when there is none.
	 */
	public String getArchivedUrl(String url)
	{
		File file = getArchiveFile(url);
		return file != null && file.exists() ? "file://" + file.getAbsolutePath() : null;
	}

	/**
	 * Saves what the web view shows now as the archive of the URL (the page the view loaded).
	 */
	public void saveArchive(WebView webView, String url)
	{
		File file = getArchiveFile(url);
		if (webView == null || file == null)
		{
			return;
		}
		// The web_archives folder may not exist yet.
		file.getParentFile().mkdirs();
		webView.saveWebArchive(file.getAbsolutePath());
	}

	private File getArchiveFile(String url)
	{
		// Without an app context there is no cache folder, so nothing is read or saved.
		if (url == null || TheChurchApp.getAppContext() == null)
		{
			return null;
		}
		File directory = new File(TheChurchApp.getAppContext().getCacheDir(), DIRECTORY);
		// The URL's hash is the file name, so each URL maps to one file.
		return new File(directory, HeaderUtil.hashKey(url) + ".mht");
	}
}
