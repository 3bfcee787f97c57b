/*
 * Parses a media detail XML document rooted at "data" into a MediaDetailHandler using Android SAX
 * element listeners. It fills text fields, image URLs keyed by kind and variant, an audio item,
 * video items in a MediaSet, alternative rows, sharing data and pre/post navigation buttons.
 * During Xml.parse, the listeners write into local accumulators. After parsing, the image set and
 * media set are attached to the handler only when they hold something. The plain video link is
 * left on the handler for later asynchronous resolution, and any parse failure is rethrown as a
 * RuntimeException.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler2;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ImageSet2;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.util.Iterator;

import app.share.ShareActionParser;

public class MediaDetailParser implements ContentParser {

	/**
	 * Holds the handler and link of the button currently being parsed, for both pre and post
	 * buttons; each button's end listener resets them so the next button starts empty.
	 */
	private String handlerName = null;
	private String linkName = null;

	@Override
	public void parse(String xml, ContentHandler2 handler) {
		
		// The handler must be a MediaDetailHandler, or the cast throws ClassCastException.
		final MediaDetailHandler detailHandler = (MediaDetailHandler)handler;
		// Reused accumulators: each button end stores a copy and then resets the original for the
		// next button.
		final NavigationItem preButton = new NavigationItem(true);
		final NavigationItem postButton = new NavigationItem(true);
		final ImageSet2 imageSet = new ImageSet2();
		final MediaSet mediaSet = new MediaSet();
		// audioItem is added to mediaSet only after parsing, and only when it received a URL;
		// mediaItem is used just to carry the sapid value.
		final MediaSet.MediaItem audioItem = mediaSet.CreateMediaItem();
		final MediaSet.MediaItem mediaItem = mediaSet.CreateMediaItem();

		RootElement root = new RootElement("data");
		Element headerGroup = root.getChild("header");
		// requireChild makes "content" mandatory, so a document without it fails parsing and
		// surfaces as the RuntimeException below.
		Element contentGroup = root.requireChild("content");

		Element preButtonGroup = contentGroup.getChild("prebuttons").getChild("button");
		Element postButtonGroup = contentGroup.getChild("postbuttons").getChild("button");
		// Both this nested audio link and the top-level content "audio" tag write audioItem.url,
		// so whichever ends later in the document wins.
		Element audioGroup = contentGroup.getChild("audiomedia").getChild("audiogroup").getChild("audio");
		
		// sharing
		ShareActionParser.parseActionSheet(contentGroup, detailHandler.sharingData);
				
		audioGroup.getChild("link").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				URL parsedUrl = StringUtils.parseUrl("MediaDetailParser", value);
				audioItem.url = parsedUrl;
			}
		});
		audioGroup.getChild("downloadable").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Boolean.parseBoolean yields true only for "true" in any letter case; any other
				// text gives false.
				audioItem.downloadable = Boolean.parseBoolean(body);				
			}
		});
		headerGroup.getChild("title").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				// The header is created on demand, only when a header title actually appears.
				if (detailHandler.header == null) {
					detailHandler.header = new Header();
				}
				detailHandler.header.title = value;
			}
		});
		contentGroup.getChild("title").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				detailHandler.title = StringUtils.parseText("MediaDetailParser", value);
			}
		});
		contentGroup.getChild("subtitle").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				detailHandler.subtitle = StringUtils.parseText("MediaDetailParser", value);
			}
		});
		contentGroup.getChild("description").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				detailHandler.description = StringUtils.parseText("MediaDetailParser", value);
			}
		});
		// Image tags are keyed by kind (IMAGE, POSTERIMAGE, ALBUMART) and by namespace. No
		// namespace maps to NONE, and the double, ipad and ipad_double namespaces map to DOUBLE,
		// IPAD and IPADDOUBLE.
		contentGroup.getChild("image").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				imageSet.addUrl(ImageSet2.ImageVariant.NONE, ImageSet2.ImageKind.IMAGE, StringUtils.parseUrl("MediaDetailParser", value));
			}
		});
		contentGroup.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/double/", "image").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				imageSet.addUrl(ImageSet2.ImageVariant.DOUBLE, ImageSet2.ImageKind.IMAGE, StringUtils.parseUrl("MediaDetailParser", value));
			}
		});
		contentGroup.getChild("posterimage").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				imageSet.addUrl(ImageSet2.ImageVariant.NONE, ImageSet2.ImageKind.POSTERIMAGE, StringUtils.parseUrl("MediaDetailParser", value));
			}
		});
		contentGroup.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/double/", "posterimage").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				imageSet.addUrl(ImageSet2.ImageVariant.DOUBLE, ImageSet2.ImageKind.POSTERIMAGE, StringUtils.parseUrl("MediaDetailParser", value));
			}
		});
		contentGroup.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad/", "posterimage").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				imageSet.addUrl(ImageSet2.ImageVariant.IPAD, ImageSet2.ImageKind.POSTERIMAGE, StringUtils.parseUrl("MediaDetailParser", value));
			}
		});
		contentGroup.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad_double/", "posterimage").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				imageSet.addUrl(ImageSet2.ImageVariant.IPADDOUBLE, ImageSet2.ImageKind.POSTERIMAGE, StringUtils.parseUrl("MediaDetailParser", value));
			}
		});
		// Rows append in document order; a row whose parsed text is null is skipped.
		contentGroup.getChild("alternativerows").getChild("row").setEndTextElementListener(new EndTextElementListener() {			
			@Override
			public void end(String body) {
				String subtitle = StringUtils.parseText("MediaDetailParser", body);
				if (subtitle != null) {
					detailHandler.alternativeRows.add(subtitle);
				}
			}
		});
		contentGroup.getChild("audio").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				URL parsedUrl = StringUtils.parseUrl("MediaDetailParser", value);
				audioItem.url = parsedUrl;
			}
		});
		contentGroup.getChild("albumart").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				imageSet.addUrl(ImageSet2.ImageVariant.NONE, ImageSet2.ImageKind.ALBUMART, StringUtils.parseUrl("MediaDetailParser", value));
			}
		});
		contentGroup.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/double/", "albumart").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				imageSet.addUrl(ImageSet2.ImageVariant.DOUBLE, ImageSet2.ImageKind.ALBUMART, StringUtils.parseUrl("MediaDetailParser", value));
			}
		});
		contentGroup.getChild("duration").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				// The duration is stored on the audio item only, not on the video items.
				audioItem.duration = StringUtils.parseDouble("MediaDetailParser", value);
			}
		});
		contentGroup.getChild("sapid").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				mediaItem.sapId = StringUtils.parseText("MediaDetailParser", value);				
			}
		});
		contentGroup.getChild("video").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				// The plain video link is not added to mediaSet; the handler resolves it
				// asynchronously after parsing and adds the result then.
				detailHandler.unresolvedVideoUrl = StringUtils.parseUrl("MediaDetailParser", value);
			}
		});
		// Each rtsp, mp4 or m3u8 tag adds a video item with that format straight into mediaSet.
		contentGroup.getChild("rtsp").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				URL parsedUrl = StringUtils.parseUrl("MediaDetailParser", value);
				mediaSet.addItem(parsedUrl, MediaSet.MediaFormat.RTSP);
			}
		});
		contentGroup.getChild("mp4").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				URL parsedUrl = StringUtils.parseUrl("MediaDetailParser", value);
				mediaSet.addItem(parsedUrl, MediaSet.MediaFormat.MP4);
			}
		});
		contentGroup.getChild("m3u8").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				URL parsedUrl = StringUtils.parseUrl("MediaDetailParser", value);
				mediaSet.addItem(parsedUrl, MediaSet.MediaFormat.M3U8);
			}
		});

		preButtonGroup.getChild("nameandroid").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				preButton.setPriorityName(StringUtils.parseText("MediaDetailParser", value));				
			}
		});
		preButtonGroup.getChild("name").setEndTextElementListener(new EndTextElementListener() {			
			@Override
			public void end(String body) {
				preButton.setName(StringUtils.parseText("MediaDetailParser", body));
			}
		});
		
		// The Android-specific tag wins in either order: "handlerandroid" always overwrites, while
		// "handler" fills only while still null. A handler of "A" with a handlerandroid of "B"
		// gives "B" whichever tag comes first. The link tags below follow the same rule.
		preButtonGroup.getChild("handlerandroid").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				handlerName = value;
			}
		});
		preButtonGroup.getChild("handler").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				if (handlerName == null) {
					handlerName = value;
				}
			}
		});
		preButtonGroup.getChild("linkandroid").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				linkName = value;
			}
		});
		preButtonGroup.getChild("link").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				if (linkName == null) {
					linkName = value;
				}
			}
		});
		// At the end of each pre button, its navigation handler is built from the collected names
		// and a copy is added to group 0. The copy is needed because preButton is reset and
		// reused, and clearing the names keeps one button's values from leaking into the next.
		preButtonGroup.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				preButton.setNavigationHandler(NavigationHandler.CreateHandler(handlerName, linkName));
				detailHandler.addButtonItem(0, preButton.copy());
				preButton.reuse();
				handlerName = null;
				linkName = null;
			}
		});
		postButtonGroup.getChild("nameandroid").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				postButton.setPriorityName(StringUtils.parseText("MediaDetailParser", value));				
			}
		});
		postButtonGroup.getChild("name").setEndTextElementListener(new EndTextElementListener() {			
			@Override
			public void end(String body) {
				postButton.setName(StringUtils.parseText("MediaDetailParser", body));
			}
		});
		postButtonGroup.getChild("handlerandroid").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				handlerName = value;
			}
		});
		postButtonGroup.getChild("handler").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				if (handlerName == null) {
					handlerName = value;
				}
			}
		});
		postButtonGroup.getChild("linkandroid").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				linkName = value;
			}
		});
		postButtonGroup.getChild("link").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String value) {
				if (linkName == null) {
					linkName = value;
				}
			}
		});
		// Same as the pre-button end, but adds to group 1; the shared name fields are cleared
		// again so the fallback rule starts fresh.
		postButtonGroup.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {				
				postButton.setNavigationHandler(NavigationHandler.CreateHandler(handlerName, linkName));
				detailHandler.addButtonItem(1, postButton.copy());
				postButton.reuse();
				handlerName = null;
				linkName = null;
			}
		});

		try {
			// Runs the whole document through the listeners registered above; every handler field
			// set during parsing is written inside this call.
			Xml.parse(xml, root.getContentHandler());
			
			// When no image tag was found, imageResourceSet is left untouched, so getImageUrl
			// takes its legacy image path.
			if (imageSet.hasImages()) {
				detailHandler.imageResourceSet = imageSet;
			}
			
			URL audioUrl = audioItem.url;
			if (audioUrl != null) {
				// Downloadable stays true only when it was flagged and the URL is neither a local
				// path nor an rtsp URL.
				audioItem.downloadable = audioItem.downloadable && !NetUtil.isLocalPath(audioUrl.toString()) && !audioUrl.getProtocol().equals("rtsp");
				audioItem.ensureFormat(MediaSet.MediaFormat.AUDIO);
				mediaSet.add(audioItem);
			}
			// The sapid value is copied onto every item, including the audio item just added.
			Iterator<MediaSet.MediaItem> iter = mediaSet.iterator();
			while (iter.hasNext()) {
				iter.next().sapId = mediaItem.sapId;
			}
			
			// media is attached when it has items or a video link awaits resolution, so the
			// resolver callback has a set to add to; otherwise the handler's media is left as it
			// was.
			if (!mediaSet.isEmpty() || detailHandler.unresolvedVideoUrl != null) {
				detailHandler.media = mediaSet;
			}
			
			Log.i("MediaDetailParser", "Parsed");
		} catch (Exception e) {
			// Wraps checked parser and SAX exceptions, and any other exception, so parse keeps the
			// interface's signature.
			throw new RuntimeException(e);
		}

	}
}
