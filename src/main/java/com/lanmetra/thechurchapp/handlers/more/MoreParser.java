/*
 * Parses a "more" page's XML feed into a MoreHandler using Android's SAX element listeners. Each
 * element of interest gets a listener before parsing starts, and the listeners fill handler
 * fields, four local image lists and two reusable NavigationItem templates as elements close. The
 * handler and link text for the current button are held in instance fields shared by the pre and
 * post button listeners, and they are reset at the end of each button. After the parse, the banner
 * URLs are copied out and buttons for the map, give, facebook and twitter URLs are added at the
 * front of group 0.
 */
package com.lanmetra.thechurchapp.handlers.more;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler2;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ImageSet2;
import com.lanmetra.util.StringUtils;

import app.structure.StringResources;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MoreParser implements ContentParser {
    /**
     * Only handler is declared with an initializer of null; both fields are also cleared after
     * each button.
     */
    private String handler, link = null;

    public MoreParser() {
        super();
    }

    @SuppressWarnings("unused")
    @Override
    public void parse(String xml, ContentHandler2 more) {
    	final MoreHandler moreHandler = (MoreHandler) more;

    	// One template per button group is filled while a button element is open and then copied
    	// into the handler.
    	final NavigationItem preItem = new NavigationItem(true);
    	final NavigationItem postItem = new NavigationItem(true);

    	final ImageSet2 imageSet = new ImageSet2();

    	// Each images element, plain or one of three namespaced variants, collects its image URLs
    	// into its own list.
    	final List<URL> images = new ArrayList<URL>();
    	final List<URL> doubleImages = new ArrayList<URL>();
    	final List<URL> ipadImages = new ArrayList<URL>();
    	final List<URL> ipadDoubleImages = new ArrayList<URL>();

	    /*
	     *  <?xml version="1.0" encoding="utf-8" ?>
	     *    <data>
	     *        <header>
	     *            <title>about</title>
	     *        </header>
	     *        <content>
	     *            <images>
	     *                <image></image>
	     *            </images>
	     *            <twitter></twitter>
	     *            <facebook></facebook>
	     *            <description></description>
	     *            <map></map>
	     *            <give></give>
	     *            <prebuttons>
	     *                <button>
	     *                    <name></name>
	     *                    <nameandroid></nameandroid>
	     *    				  <handler><![CDATA[]]></handler>
	     *                    <handlerandroid><![CDATA[]]></handlerandroid>
	     *                    <link><![CDATA[]]></link>
	     *                    <linkandroid><![CDATA[]]></linkandroid>
	     *                </button>
	     *            </prebuttons>
	     *            <postbuttons>
	     *                <button>
	     *                    <name></name>
	     *                    <nameandroid></nameandroid>
	     *    				  <handler><![CDATA[]]></handler>
	     *                    <handlerandroid><![CDATA[]]></handlerandroid>
	     *                    <link><![CDATA[]]></link>
	     *                    <linkandroid><![CDATA[]]></linkandroid>
	     *                </button>
	     *            </postbuttons>
	     *        </content>
	     *    </data>
	     */

        RootElement data = new RootElement("data");
	    // A requireChild element that is absent makes the parse fail, and the failure is rethrown
	    // as a RuntimeException below; getChild elements are optional.
	    Element header = data.requireChild("header");
	    Element content = data.requireChild("content");
        Element imagesElement = content.getChild("images");
		Element doubleImagesElement = content.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/double/", "images");
		Element ipadImagesElement = content.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad/", "images");
		Element ipadDoubleImagesElement = content.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad_double/", "images");
	    Element preButtons = content.getChild("prebuttons");
	    Element preButton = preButtons.getChild("button");
	    Element postButtons = content.getChild("postbuttons");
	    Element postButton = postButtons.getChild("button");

	    header.requireChild("title").setEndTextElementListener(new EndTextElementListener() {
	        @Override
	        public void end(String body) {
				moreHandler.title = StringUtils.parseText("MoreParser", body);
	        }
	    });
	    
	    content.getChild("description").setEndTextElementListener(new EndTextElementListener() {
	        @Override
	        public void end(String body) {
				moreHandler.description = StringUtils.parseText("MoreParser", body);
	        }
	    });
	    
	    content.getChild("map").setEndTextElementListener(new EndTextElementListener() {
	        @Override
	        public void end(String body) {
				moreHandler.mapUrl = StringUtils.parseUrl("MoreParser", body);
	        }
	    });	
	    
	    content.getChild("give").setEndTextElementListener(new EndTextElementListener() {
	        @Override
	        public void end(String body) {
				moreHandler.giveUrl = StringUtils.parseUrl("MoreParser", body);
	        }
	    });	
	    
	    content.getChild("twitter").setEndTextElementListener(new EndTextElementListener() {
	        @Override
	        public void end(String body) {
				moreHandler.twitterUrl = StringUtils.parseUrl("MoreParser", body);
	        }
	    });	
	    
	    content.getChild("facebook").setEndTextElementListener(new EndTextElementListener() {
	        @Override
	        public void end(String body) {
				moreHandler.facebookUrl = StringUtils.parseUrl("MoreParser", body);
	        }
	    });
	    
	    // Text that does not parse to a URL yields null and is dropped, so only valid URLs reach
	    // the list.
	    imagesElement.getChild("image").setEndTextElementListener(new EndTextElementListener() {
	        @Override
	        public void end(String body) {
				final URL url = StringUtils.parseUrl("MoreParser", body);
				if (url != null) {
					images.add(url);
				}
	        }
	    });

		doubleImagesElement.getChild("image").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				final URL url = StringUtils.parseUrl("MoreParser", body);
				if (url != null) {
					doubleImages.add(url);
				}
			}
		});

		ipadImagesElement.getChild("image").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				final URL url = StringUtils.parseUrl("MoreParser", body);
				if (url != null) {
					ipadImages.add(url);
				}
			}
		});

		ipadDoubleImagesElement.getChild("image").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				final URL url = StringUtils.parseUrl("MoreParser", body);
				if (url != null) {
					ipadDoubleImages.add(url);
				}
			}
		});

	    // When an images element closes, its list is put into the image set under its variant;
	    // getImages later reads the images kind back.
	    imagesElement.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				imageSet.addImages(ImageSet2.ImageVariant.NONE, ImageSet2.ImageKind.IMAGES, images);
			}
	    });

		doubleImagesElement.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				imageSet.addImages(ImageSet2.ImageVariant.DOUBLE, ImageSet2.ImageKind.IMAGES, doubleImages);
			}
		});

		ipadImagesElement.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				imageSet.addImages(ImageSet2.ImageVariant.IPAD, ImageSet2.ImageKind.IMAGES, ipadImages);
			}
		});

		ipadDoubleImagesElement.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				imageSet.addImages(ImageSet2.ImageVariant.IPADDOUBLE, ImageSet2.ImageKind.IMAGES, ipadDoubleImages);
			}
		});

		// Pre button

		preButton.getChild("nameandroid").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				preItem.setPriorityName(StringUtils.parseOptionalText("MoreParser", body));
			}
		});

		preButton.requireChild("name").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				preItem.setName(StringUtils.parseText("MoreParser", body));
			}
		});

		// The Android-specific handler always overwrites the stored value.
		preButton.getChild("handlerandroid").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				setHandler(body);
			}
		});

		preButton.requireChild("handler").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// The plain handler is stored only if no value is present yet, so the
				// Android-specific one wins whether it comes before or after it in the XML.
				if (getHandler() == null) {
					setHandler(body);
				}
			}
		});

		preButton.getChild("linkandroid").setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				setLink(body);
			}
		});

		preButton.getChild("link").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// The same precedence applies to links: linkandroid always sets the value, while
				// the plain link fills it only when it is still empty.
				if (getLink() == null) {
					setLink(body);
				}
			}
		});



		preButton.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				// The navigation handler is built from whatever handler and link were collected
				// for this button, and either may still be null.
				preItem.setNavigationHandler(NavigationHandler.CreateHandler(getHandler(), getLink()));

				// A copy is stored because the template object is reused for the next button.
				moreHandler.addButtonItem(0, preItem.copy());

				preItem.reuse();

				// Clearing both values stops the next button from inheriting them; otherwise a
				// stale value would also block that button's plain handler or link from being
				// stored.
				setHandler(null);
				setLink(null);
			}
		});

		// Post button

		postButton.getChild("nameandroid").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				postItem.setPriorityName(StringUtils.parseOptionalText("MoreParser", body));
			}
		});

		postButton.requireChild("name").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				postItem.setName(StringUtils.parseText("MoreParser", body));
			}
		});

		postButton.getChild("handlerandroid").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				setHandler(body);
			}
		});

		postButton.requireChild("handler").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if (getHandler() == null) {
					setHandler(body);
				}
			}
		});

		postButton.getChild("linkandroid").setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				setLink(body);
			}
		});

		postButton.getChild("link").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if (getLink() == null) {
					setLink(body);
				}
			}
		});

		// The post-button flow matches the pre-button flow but adds to group 1. It shares the same
		// handler and link fields, which works because buttons are closed one at a time.
		postButton.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				postItem.setNavigationHandler(NavigationHandler.CreateHandler(getHandler(), getLink()));

				moreHandler.addButtonItem(1, postItem.copy());

				postItem.reuse();

				setHandler(null);
				setLink(null);
			}
		});

	    try {	 
	        // All the listeners above run synchronously during this call, so every field they set
	        // is filled once it returns.
	        Xml.parse(xml, data.getContentHandler());	
	        
	        moreHandler.bannerURLs = imageSet.getImages(ImageSet2.ImageKind.IMAGES);

			final URL mapUrl = moreHandler.mapUrl;
	        // The running index puts the generated buttons at the front of group 0 in a fixed
	        // order; for example, with only map and twitter URLs present, map gets index 0 and
	        // twitter gets index 1.
	        int preButtonIndex = 0;

        	// first add the map button
        	if (mapUrl != null) {
                // The map button uses the "locations" handler, while give, facebook and twitter
                // open in "externalBrowser".
                moreHandler.addButtonItem(0, preButtonIndex++, NavigationItem.createNavigationItem(StringResources.view_map, "locations", mapUrl));
        	}
        	
        	// and then the give button
    		final URL giveUrl = moreHandler.giveUrl;
    		if (giveUrl != null) {
                moreHandler.addButtonItem(0, preButtonIndex++, NavigationItem.createNavigationItem(StringResources.give, "externalBrowser", giveUrl));
    		}
    		
        	// facebook
    		final URL facebookUrl = moreHandler.facebookUrl;
    		if (facebookUrl != null) {
                moreHandler.addButtonItem(0, preButtonIndex++, NavigationItem.createNavigationItem(StringResources.facebook, "externalBrowser", facebookUrl));
    		}
    		
        	// twitter
    		final URL twitterUrl = moreHandler.twitterUrl;
    		if (twitterUrl != null) {
                moreHandler.addButtonItem(0, preButtonIndex++, NavigationItem.createNavigationItem(StringResources.twitter, "externalBrowser", twitterUrl));
    		}
    		
	        Log.i("MoreParser", "Parsed");	 
	    } catch (Exception e) {
	        // Any parse or setup failure, including a missing required element, is wrapped as an
	        // unchecked exception for the caller.
	        throw new RuntimeException(e);	
	    }
    }


	private String getHandler() {
		return handler;
	}

	private void setHandler(String handler) {
		this.handler = handler;
	}

	private String getLink() {
		return link;
	}

	private void setLink(String link) {
		this.link = link;
	}
}
