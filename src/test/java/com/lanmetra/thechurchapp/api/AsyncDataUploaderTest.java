/*
 * Drives the AsyncDataUploader singleton against a local ContentServer serving stubs/data, and
 * switches connectivity through the Robolectric ConnectivityManager shadow. setUp empties the
 * queue and the in-flight list and keeps the active network so it can be restored. It also starts
 * the server with port 0 and reads its address back through base(); tearDown stops it. Sends
 * finish asynchronously, so tests poll with waitFor and assert after it returns.
 */
package com.lanmetra.thechurchapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.MetricData;

import contentserver.ContentServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The upload queue: a metric queued offline is sent on the next start; a failed upload stays queued. */
@RunWith(RobolectricTestRunner.class)
public class AsyncDataUploaderTest
{
    private ContentServer server;
    private android.net.NetworkInfo network;

    @Before
    public void setUp() throws Exception
    {
        // the uploader is a process-wide singleton: start each test with nothing queued or in flight
        AsyncDataUploader.getInstance().getQueue().clear();
        AsyncDataUploader.getInstance().getTransmitData().clear();
        ConnectivityManager cm = (ConnectivityManager) TheChurchApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved before any test goes offline, so setOnline(true) can put back this same
        // NetworkInfo.
        network = cm.getActiveNetworkInfo();
        server = new ContentServer(new File("stubs/data"));
        server.start(0);
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    private void setOnline(boolean online)
    {
        ConnectivityManager cm = (ConnectivityManager) TheChurchApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the offline state is simulated.
        Shadows.shadowOf(cm).setActiveNetworkInfo(online ? network : null);
    }

    /**
     * Polls at most 100 times, 50 ms apart (about 5 s), idling the main looper each round; it
     * returns quietly on timeout, so callers check the outcome with their own assertions.
     */
    public static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception
    {
        for (int i = 0; i < 100 && !done.call(); i++)
        {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void metricQueuedOfflineIsSentOnTheNextStart() throws Exception
    {
        setOnline(false);
        MetricData metric = new MetricData();
        metric.type = "notification_event";
        metric.action = "received";
        AsyncDataUploader uploader = AsyncDataUploader.getInstance();

        // Offline, the metric is queued rather than sent, hence one queued item and no request at
        // the server.
        uploader.uploadMetric(metric, server.base() + "/v3/metrics");
        assertEquals(1, uploader.getQueue().size());
        assertTrue(server.requests().isEmpty());

        // kept where the next start reads it from
        assertTrue(TheChurchApp.getPreferences().getString("AsyncDataQueue", "").contains("received"));

        // the start sends the queue 30 s after the app is created
        setOnline(true);
        // Advancing the paused main looper clock by 30 s runs tasks posted with that delay without
        // waiting in real time.
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
        // Waits for both a request at the server and an empty in-flight list, so the queue check
        // below sees the state after the response was handled.
        waitFor(() -> !server.requests().isEmpty() && uploader.getTransmitData().isEmpty());

        assertEquals("POST", server.requests().get(0).method);
        assertTrue(new String(server.requests().get(0).body, "UTF-8").contains("received"));
        assertTrue(uploader.getQueue().isEmpty());
    }

    @Test
    public void failedUploadIsRequeuedAndSentLater() throws Exception
    {
        AsyncDataUploader uploader = AsyncDataUploader.getInstance();
        AsyncDataUploader.QueueItem item = new AsyncDataUploader.QueueItem();
        item.method = "POST";
        item.body = "{\"x\":1}";
        item.queueId = "retry-me";
        // a server that has stopped: the request fails and the item must come back into the queue
        ContentServer stopped = new ContentServer(new File("stubs/data"));
        // Starting and then stopping gives a real base address with nothing listening, so the
        // connection fails.
        stopped.start(0);
        stopped.stop();
        item.url = stopped.base() + "/v3/metrics";
        uploader.queueItem(item);

        // Static, and sends whatever the singleton holds.
        AsyncDataUploader.transmitQueuedItems();
        // Ends once nothing is in flight and the queue is non-empty again, that is, after the
        // failure has put the item back.
        waitFor(() -> uploader.getTransmitData().isEmpty() && !uploader.getQueue().isEmpty());
        assertEquals(1, uploader.getQueue().size());

        // Pointing the requeued entry at the live server shows the same item is retried on the
        // next transmit.
        uploader.getQueue().get(0).url = server.base() + "/v3/metrics";
        AsyncDataUploader.transmitQueuedItems();
        waitFor(() -> !server.requests().isEmpty());
        assertEquals("/v3/metrics", server.requests().get(0).path);
    }
}
