/*
 * Checks that ImageLoader fetches a PNG over HTTP into the caller's bitmap list, calls the success
 * callback once, and then reports the URL as cached. Before each test, a loopback HttpServer on a
 * free port serves a blank 40x30 PNG at /art.png, and it is stopped after each test. The test
 * waits by polling the main looper until either callback has run, then checks the decoded size and
 * the cache state.
 */
package com.lanmetra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Width and height differ, so a decoded bitmap with the two swapped would fail the size
        // checks below.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        final byte[] png = out.toByteArray();
        // Port 0 lets the system pick a free port, which is read back through server.getAddress()
        // when the URL is built; a backlog of 0 means the default backlog.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/art.png", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            // The length is sent up front, so the client reads exactly png.length bytes, and
            // closing the exchange ends the response.
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, freeing its port before the next test starts
        // another.
        server.stop(0);
    }

    /** HeaderView and MediaPlayback get the album art as a bitmap in their list, then the callback. */
    @Test
    public void loadsBitmapIntoListAndRemembersUrl() throws Exception {
        // The host is the same loopback address the server was bound to, and the port is the one
        // the system chose.
        String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/art.png";
        final ArrayList<Bitmap> bitmaps = new ArrayList<>();
        // Slot 0 counts onImageLoaded and slot 1 counts onImageLoadFailed; an array lets the
        // anonymous callback change the counts.
        final int[] calls = new int[2];
        // The URL must not be cached at the start, so the isCached check at the end can only be
        // true because of this load.
        assertFalse(ImageLoader.isCached(url));

        ImageLoader.loadBitmaps(bitmaps, url, true, new ImageLoader.ImageLoadCallback() {
            @Override
            public void onImageLoaded(ImageView imageView, boolean fromCache) {
                calls[0]++;
            }

            @Override
            public void onImageLoadFailed(ImageView imageView) {
                calls[1]++;
            }
        });
        // The callback arrives through the main looper, which Robolectric runs only when idled, so
        // the loop idles it up to 200 times, 25 ms apart (about 5 s), and stops as soon as either
        // callback has run.
        for (int i = 0; i < 200 && calls[0] + calls[1] == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Exactly one success is expected; a failure would leave calls[0] at 0 and calls[1] at 1.
        assertEquals(1, calls[0]);
        assertEquals(40, bitmaps.get(0).getWidth());
        assertEquals(30, bitmaps.get(0).getHeight());
        assertTrue(ImageLoader.isCached(url));
    }
}
