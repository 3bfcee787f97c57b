/*
 * Sends one feed request through FeedService to a local JDK HttpServer, which records each
 * request's headers and answers with an empty items JSON. The test then checks the Authorization
 * and sap-* headers the server received. The guest token and the current ApplicationInstance are
 * global, so their old values are saved before the try and restored in finally. The callback runs
 * on the main looper, which a polling loop idles until content arrives.
 */
package com.lanmetra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lanmetra.thechurchapp.api.ApiFeedCallback;
import com.lanmetra.thechurchapp.api.FeedService;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import http.HttpConnectionOptions;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The guest token and the app-wide sap-* headers go with a feed request. */
@RunWith(RobolectricTestRunner.class)
public class FeedRequestHeadersTest
{
    @Test
    public void feedRequestCarriesGuestTokenAndSapHeaders() throws Exception
    {
        // A copy-on-write list, because the server's handler thread adds to it while the test
        // thread reads.
        final CopyOnWriteArrayList<Headers> requests = new CopyOnWriteArrayList<>();
        // Port 0 picks a free loopback port, and a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/feed", exchange -> {
            requests.add(exchange.getRequestHeaders());
            byte[] body = "{\"items\":[]}".getBytes("UTF-8");
            // Giving the exact length makes the body go out with a fixed length rather than
            // chunked.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The old token and instance are kept here and restored in finally.
        String token = GuestTokenProvider.instance.getToken();
        ApplicationInstance current = ApplicationInstance.getCurrentInstance();
        try
        {
            GuestTokenProvider.instance.setToken("guest-123");
            ApplicationInstance instance = ApplicationInstance.getInstance("96B3PF");
            ApplicationInstance.setCurrentInstance(instance);

            HttpConnectionOptions options = new HttpConnectionOptions();
            // With the cache off, the request must reach the server, so its headers are recorded.
            options.useCache = false;
            options.headers = instance.getCustomHeadersForSetupAndSession();
            final String[] loaded = {null};
            // The URL is built from the address the server actually bound, including its chosen
            // port.
            String url = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/feed";
            FeedService.getInstance().fetchFeedWithOptions(url, "test", new ApiFeedCallback()
            {
                @Override
                public void FeedLoaded(String content, int statusCode, Map<String, String> headers, boolean fromCache)
                {
                    loaded[0] = content;
                }

                @Override
                public void FeedNotModified(String content, Map<String, String> headers) {}

                @Override
                public void FeedLoadError(Exception error) {}
            }, options);
            // Polls up to 250 times at 20 ms, idling the main looper each round so the callback
            // can run; on an error loaded[0] stays null, because FeedLoadError does nothing.
            for (int i = 0; i < 250 && loaded[0] == null; i++)
            {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }

            assertEquals("{\"items\":[]}", loaded[0]);
            // The first recorded request is the feed fetch.
            Headers sent = requests.get(0);
            assertEquals("Bearer guest-123", sent.getFirst("Authorization"));
            assertEquals("96B3PF", sent.getFirst("sap-active-appkey"));
            // 96B3PF is pushed above the stack's base instance, and that base is the root
            assertEquals(ApplicationInstance.getRootInstance().getAppKey(), sent.getFirst("sap-root-appkey"));
            // Only the version header's presence is checked, not its value.
            assertNotNull(sent.getFirst("sap-app-version"));
        }
        finally
        {
            // stop(0) shuts the server down with no wait for open exchanges.
            server.stop(0);
            GuestTokenProvider.instance.setToken(token);
            ApplicationInstance.setCurrentInstance(current);
        }
    }
}
