package http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.lanmetra.util.FileUtil;

import download.DownloadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Downloads against a server on 127.0.0.1 started here. */
@RunWith(RobolectricTestRunner.class)
public class AsyncHttpDownloaderTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards; setUp makes its root
     * the JVM's tmpdir.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String base;
    /**
     * Holds the tmpdir value in force before setUp, so tearDown can put it back for any later
     * tests in the same JVM.
     */
    private String tmpdir;
    /**
     * The handler runs on the server's threads while the tests read these lists on the test
     * thread, so it adds entries under the requests lock. Index i is the i-th request served; for
     * example, requests.get(1) is the second fetch.
     */
    private final List<HttpExchange> requests = new ArrayList<>();
    /**
     * Bodies are read inside the handler, before the exchange is closed, and share their index
     * with requests.
     */
    private final List<byte[]> requestBodies = new ArrayList<>();
    /**
     * Kept with its quotes, as sent in the ETag header, because it is compared verbatim with
     * If-None-Match.
     */
    private String etag = "\"v1\"";
    private String content = "one";

    @Before
    public void setUp() throws IOException {
        tmpdir = System.getProperty("java.io.tmpdir");
        // Set before any download runs, so anything the code under test writes under tmpdir lands
        // in the temporary folder.
        System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            synchronized (requests) {
                requests.add(exchange);
                requestBodies.add(exchange.getRequestBody().readAllBytes());
            }
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/moved")) {
                exchange.getResponseHeaders().add("Location", "sap96b3pf://sap/e30=");
                // A length of -1 sends the response with no body.
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                byte[] body = content.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("ETag", etag);
                exchange.getResponseHeaders().add("X-Sap-Short-Url", "https://short.example/a");
                // The length is the byte count of the UTF-8 body, so "one" is sent as 3 bytes.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /** Records each callback as one line. */
    private static class Recorder extends DownloadCallback {
        /**
         * Callbacks are added in the order they arrive, so the tests can assert their sequence.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Holds the headers from the latest onResponse, so a test can look a header up by a
         * differently cased name.
         */
        Map<String, List<String>> headers;

        @Override
        public void onResponse(byte[] data, int statusCode, Map<String, List<String>> headers, boolean fromCache, boolean complete) {
            this.headers = headers;
            // A line reads, for example, "response 200 one cache=false complete=true", and null
            // data shows as "null".
            calls.add("response " + statusCode + " " + (data == null ? null : new String(data)) + " cache=" + fromCache + " complete=" + complete);
        }

        @Override
        public void onNotModified(byte[] data, Map<String, List<String>> headers) {
            calls.add("notModified " + (data == null ? null : new String(data)));
        }

        @Override
        public void onFallback(String url) {
            calls.add("fallback " + url);
        }

        @Override
        public void onError(Exception e) {
            calls.add("error");
        }
    }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each time. It then
     * asserts the exact count, so having more callbacks than expected fails too, and the message
     * lists them.
     */
    private static void await(List<String> calls, int count) throws InterruptedException {
        for (int i = 0; i < 500 && calls.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(calls.toString(), count, calls.size());
    }

    /**
     * A new Recorder for each fetch means the returned list holds only this download's callbacks.
     */
    private List<String> fetch(String path, HttpConnectionOptions options, int count) throws InterruptedException {
        Recorder recorder = new Recorder();
        new AsyncHttpDownloader(recorder).download(base + path, null, options);
        await(recorder.calls, count);
        return recorder.calls;
    }

    /** The request carries the option headers, content type and body; a body without a method is a POST. */
    @Test
    public void sendsOptionHeadersAndBody() throws Exception {
        HttpConnectionOptions options = new HttpConnectionOptions();
        // With the cache off, the only callback is the network answer; no kept copy can come
        // first.
        options.useCache = false;
        options.headers = Arrays.asList(new HeaderPair("Authorization", "Bearer t"), new HeaderPair("sap-source", "default"));
        options.contentType = "application/json";
        options.body = "{\"a\":1}".getBytes(StandardCharsets.UTF_8);
        Recorder recorder = new Recorder();
        new AsyncHttpDownloader(recorder).download(base + "/feed", null, options);
        await(recorder.calls, 1);

        HttpExchange request = requests.get(0);
        // No method was set, but a body was, so the request must go out as a POST.
        assertEquals("POST", request.getRequestMethod());
        assertEquals("Bearer t", request.getRequestHeaders().getFirst("Authorization"));
        assertEquals("default", request.getRequestHeaders().getFirst("sap-source"));
        assertEquals("application/json", request.getRequestHeaders().getFirst("Content-Type"));
        assertArrayEquals(options.body, requestBodies.get(0));
        assertEquals("response 200 one cache=false complete=true", recorder.calls.get(0));
        // header names are matched without regard to case
        assertEquals("https://short.example/a", recorder.headers.get("x-sap-short-url").get(0));
    }

    /**
     * With the cache the kept copy comes first, then the server is asked with its ETag: 304 gives
     * onNotModified with the kept data, a changed feed a fresh response; forceRefresh skips both.
     */
    @Test
    public void cachedCopyFirstThenNotModifiedOrFresh() throws Exception {
        // Nothing is cached yet on the first fetch with default options, so there is one complete
        // network response.
        assertEquals(Arrays.asList("response 200 one cache=false complete=true"), fetch("/feed", new HttpConnectionOptions(), 1));

        // The second fetch first gives the kept "one", marked not complete; the server then
        // answers 304, because the request carries "v1".
        assertEquals(Arrays.asList("response 200 one cache=true complete=false", "notModified one"), fetch("/feed", new HttpConnectionOptions(), 2));
        // Index 1 is the second fetch, the one that must send the kept ETag.
        assertEquals("\"v1\"", requests.get(1).getRequestHeaders().getFirst("If-None-Match"));

        etag = "\"v2\"";
        content = "two";
        // With a new tag and body, the kept "one" still comes first, followed by the complete
        // network response "two".
        assertEquals(Arrays.asList("response 200 one cache=true complete=false", "response 200 two cache=false complete=true"), fetch("/feed", new HttpConnectionOptions(), 2));

        HttpConnectionOptions refresh = new HttpConnectionOptions();
        refresh.forceRefresh = true;
        // forceRefresh gives no cached callback, and index 3 (the fourth request) must carry no
        // If-None-Match.
        assertEquals(Arrays.asList("response 200 two cache=false complete=true"), fetch("/feed", refresh, 1));
        assertNull(requests.get(3).getRequestHeaders().getFirst("If-None-Match"));

        // without options there is no cache, and another url has its own copy
        assertEquals(Arrays.asList("response 200 two cache=false complete=true"), fetch("/feed", null, 1));
        // /other has nothing kept yet, so it gets one network response even though /feed has a
        // kept copy.
        assertEquals(Arrays.asList("response 200 two cache=false complete=true"), fetch("/other", new HttpConnectionOptions(), 1));
    }

    /** A redirect to another scheme is handed over as a fallback url; a dead server is an error. */
    @Test
    public void redirectToAppLinkIsFallback() throws Exception {
        // The 302 ends in onFallback with the Location value unchanged; neither onResponse nor
        // onError is called.
        assertEquals(Arrays.asList("fallback sap96b3pf://sap/e30="), fetch("/moved", null, 1));
        // With the server stopped, the connection fails and the only callback is onError.
        server.stop(0);
        assertEquals(Arrays.asList("error"), fetch("/feed", null, 1));
    }

    /** A file download lands whole at its path; a failed one leaves no file; both leave the queue. */
    @Test
    public void fileDownloadWritesFileOrNothing() throws Exception {
        // DownloadManager reports through its own listener type; calls keeps its events in arrival
        // order, tagged with each download's userInfo.
        final List<String> calls = new ArrayList<>();
        DownloadManager.DownloadListener listener = new DownloadManager.DownloadListener() {
            public void onProgressChanged(String url, Object userInfo, long bytesComplete, long totalBytes, long remaining) {}
            public boolean shouldBeginDownload(String url, String filePath, Object userInfo) { return true; }
            public void onDownloadComplete(byte[] data, String url, String filePath, Object userInfo) { calls.add("complete " + userInfo); }
            public void onDownloadCancelled(String url, String filePath, Object userInfo) { calls.add("cancelled " + userInfo); }
            public void onDownloadFailed(String url, String filePath, Object userInfo) { calls.add("failed " + userInfo); }
        };
        // The assertion below checks that the path sits in an AudioTrack folder under the download
        // directory and keeps the URL's .mp3 extension.
        String good = DownloadManager.getDownloadPath("AudioTrack", base + "/a.mp3");
        String bad = DownloadManager.getDownloadPath("AudioTrack", base + "/missing");
        assertTrue(good.startsWith(FileUtil.getDownloadDirectory() + "/AudioTrack/") && good.endsWith(".mp3"));

        DownloadManager.download(base + "/a.mp3", "a", listener, good);
        DownloadManager.download(base + "/missing", "b", listener, bad);
        // Checked straight after queuing, while the 404 download is expected to be still pending;
        // after both finish it must be gone.
        assertTrue(DownloadManager.isQueued(base + "/missing"));
        await(calls, 2);

        // The userInfo values "a" and "b" passed to download come back in the callbacks, and the
        // list order is asserted, so a must finish before b.
        assertEquals(Arrays.asList("complete a", "failed b"), calls);
        // The file holds the server's whole body, "one".
        assertEquals("one", new String(Files.readAllBytes(new File(good).toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(bad).exists());
        // The failed download leaves neither the target file nor a .part file beside it.
        assertFalse(new File(bad + ".part").exists());
        assertFalse(DownloadManager.isQueued(base + "/missing"));
    }
}
