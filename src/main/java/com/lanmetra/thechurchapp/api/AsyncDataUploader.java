/*
 * Queues JSON uploads and sends them over HTTP. Both the waiting queue and the set of requests in
 * flight are kept in shared preferences, so work survives an app restart. Callers go through
 * upload, uploadMetric or queueMetric, and each item is either sent at once or merged by queue id
 * into the queue. transmitQueuedItems later empties the queue and sends each item. A QueueItem
 * records itself in the in-flight map before its request and removes itself in the response
 * callback; on failure it goes back into the queue when it has a queue id and retry enabled, and
 * on an authorization error it first starts a login whose completion broadcast triggers another
 * pass over the queue.
 */
package com.lanmetra.thechurchapp.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.dataObjects.MetricData;
import com.lanmetra.thechurchapp.dataObjects.MetricsRequestData;
import com.lanmetra.util.AnalyticsTracker;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.GuestTokenProvider;
import com.lanmetra.util.HeaderUtil;
import com.lanmetra.util.Logger;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.StringUtils;

import http.DownloadCallback;
import http.HeaderPair;
import http.HttpConnectionOptions;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The single enum constant gives one shared uploader per process; its constructor runs on first
 * access and loads both persisted stores before any caller can use them.
 */
public enum AsyncDataUploader
{
    INSTANCE;

    private static final String TAG = "AsyncDataUploader";
    /**
     * Preference key for the JSON map of items whose request has started but not yet finished,
     * keyed by queue id.
     */
    private static final String ASYNC_TRANSMIT_DATA = "AsyncTransmitData";
    /**
     * Preference key for the JSON list of items waiting to be sent.
     */
    private static final String ASYNC_DATA_QUEUE = "AsyncDataQueue";

    private static final String STATUS_ENABLED = "enabled";
    private static final String STATUS_DISABLED = "disabled";
    private static final String STATUS_WHITELISTED = "whitelisted";

    /**
     * Keys in the no-backup preferences holding the last reported action for each device status;
     * queueMetricIfChanged compares against them to skip unchanged values.
     */
    private static final String KEY_SAVED_STATUS_NOTIFICATION_PERMISSION = "saved_status_notification_permission";
    private static final String KEY_SAVED_STATUS_POWER_SAVER_MODE = "saved_status_power_saver_mode";
    private static final String KEY_SAVED_STATUS_RESTRICT_BACKGROUND = "saved_status_restrict_background";

    /**
     * Items waiting for a network pass. queueItem, queueMetric and transmitQueuedItems change it
     * in place, and the changes reach storage only through saveQueue.
     */
    private ArrayList<QueueItem> queue;
    /**
     * Items whose request is in flight, keyed by queue id. A second in-flight item with the same
     * id replaces the first entry, and whichever callback comes first removes it.
     */
    private HashMap<String, QueueItem> transmitData;

    public static AsyncDataUploader getInstance()
    {
        return INSTANCE;
    }

    /**
     * Returns the live list, not a copy, so callers that change it must rely on a later saveQueue
     * to persist the change.
     */
    public ArrayList<QueueItem> getQueue()
    {
        return queue;
    }

    public HashMap<String, QueueItem> getTransmitData()
    {
        return transmitData;
    }

    AsyncDataUploader()
    {
        // read cached data
        loadQueue();
        // Gson returns null for a null preference string, and a failed parse leaves the field
        // unset, so a first run and a corrupt store both start from an empty list.
        if (queue == null)
        {
            queue = new ArrayList<>();
        }

        loadTransmitData();
        if (transmitData == null)
        {
            transmitData = new HashMap<>();
        }

        // copy any transmit data to the queue in case it was interrupted
        if (!transmitData.isEmpty())
        {
            for (QueueItem item : transmitData.values())
            {
                // Appended directly rather than through queueItem, so an item with the same queue
                // id already in the queue is not merged and both copies stay.
                queue.add(item);
            }

            // Both stores are rewritten so the next launch finds these items only in the queue and
            // does not move them a second time.
            transmitData.clear();
            saveTransmitData();
            saveQueue();
        }
    }

    private void loadQueue()
    {
        // read from preferences
        String json = TheChurchApp.getPreferences().getString(ASYNC_DATA_QUEUE, null);

        // convert from json
        Type queueType = new TypeToken<ArrayList<QueueItem>>() {}.getType();

        try
        {
            // Only @Expose fields are read back, so listener, addDeviceOsHeader and the private
            // flags return at their defaults after a reload.
            queue = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, queueType);
        }
        catch (Exception e)
        {
            // A parse failure is only reported to analytics. queue keeps its previous value, which
            // during construction is null and is then replaced by an empty list.
            AnalyticsTracker.INSTANCE.trackEvent("uploader_error_loadqueue", new HashMap<String, Object>()
            {{
                put("error_description", (e != null && e.getLocalizedMessage() != null) ? e.getLocalizedMessage() : "");
            }});
        }
    }

    private void saveQueue()
    {
        // convert to json
        String json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(queue);

        // persist to preferences
        SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
        editor.putString(ASYNC_DATA_QUEUE, json);
        // commit writes synchronously, so the JSON is stored before the caller continues.
        editor.commit();
    }

    private void loadTransmitData()
    {
        // read from preferences
        String json = TheChurchApp.getPreferences().getString(ASYNC_TRANSMIT_DATA, null);

        // convert from json
        Type dataType = new TypeToken<HashMap<String, QueueItem>>()
        {
        }.getType();
        // Uses the same @Expose-only Gson setup as the queue, with queue ids as map keys.
        transmitData = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, dataType);
    }

    private void saveTransmitData()
    {
        // convert to json
        String json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(transmitData);

        // persist to preferences
        SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
        editor.putString(ASYNC_TRANSMIT_DATA, json);
        editor.commit();
    }

    /**
     * Also runs when offline if anything is mid-transmit. The queue is emptied before the items
     * are sent, so an item that fails with retry enabled and re-adds itself through handleFailure
     * (from a callback, or at once when the request fails synchronously) stays queued.
     */
    public static void transmitQueuedItems()
    {
        // transmit everything in the queue
        if (NetUtil.isNetworkConnected() || !getInstance().getTransmitData().isEmpty())
        {
            ArrayList<QueueItem> queue = getInstance().queue;
            // A copy is iterated because handleFailure may append to queue while the loop runs.
            ArrayList<QueueItem> items = new ArrayList<>(queue);

            queue.clear();

            // The emptied queue is saved before anything is sent. After this point an item returns
            // to storage only through handleFailure or, for items with a queue id, through the
            // in-flight map if the process dies mid-request.
            getInstance().saveQueue();

            for (QueueItem item : items)
            {
                item.transmit();
            }
        }
    }

    private void registerAuthReceiver()
    {
        // Listens for local broadcasts with action authProviderEvent. refreshAuthAndRetry
        // registers it, and it unregisters itself once the matching login finishes.
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext())
                .registerReceiver(AUTH_PROVIDER_RECEIVER, new IntentFilter("authProviderEvent"));
    }

    private void unregisterAuthReceiver()
    {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext())
                .unregisterReceiver(AUTH_PROVIDER_RECEIVER);
    }

    /**
     * Reacts only to events from the current default provider, matched by comparing its hashCode
     * with the hash_code extra (-1 when absent). Event types other than FINISHED are ignored. On
     * success the whole queue is resent, including an item that handleFailure requeued after the
     * auth error.
     */
    private BroadcastReceiver AUTH_PROVIDER_RECEIVER = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            AuthProvider authProvider = ApplicationInstance.getCurrentInstance().getAuthManager().findDefaultProvider();
            int hashCode = intent.getIntExtra("hash_code", -1);
            if (authProvider != null && authProvider.hashCode() == hashCode)
            {
                AuthProvider.EventType eventType = (AuthProvider.EventType) intent.getSerializableExtra("eventType");
                if (eventType == AuthProvider.EventType.FINISHED)
                {
                    unregisterAuthReceiver();

                    if (intent.getBooleanExtra("success", false))
                    {
                        AsyncDataUploader.transmitQueuedItems();
                    }
                    else
                    {
                        AnalyticsTracker.INSTANCE.trackEvent("uploader_error", new HashMap<String, Object>()
                        {{
                            put("error_description", "Failed to refresh auth credentials");
                        }});
                    }
                }
            }
        }
    };

    /**
     * Builds a POST item stamped with the current time, and saveOnFailure becomes retryOnFailure.
     * A null url drops the call with no callback.
     */
    public static void upload(String url, String body, String queueId, boolean saveOnFailure, boolean addDeviceOsHeader)
    {
        // nothing is uploaded without a url
        if (url != null)
        {
            QueueItem item = new QueueItem(url, body, queueId, saveOnFailure, addDeviceOsHeader);
            getInstance().uploadItem(item);
        }
    }

    private void uploadItem(QueueItem item)
    {
        if (queue == null)
        {
            queue = new ArrayList<>();
        }

        // When online the item is sent right away. When offline it is kept only if its queue id is
        // not null; otherwise it is dropped and its listener is never called.
        if (NetUtil.isNetworkConnected())
        {
            // network is reachable, so remove an older queued item with the same queue id
            if (StringUtils.isNotEmpty(item.queueId))
            {
                // Scans from the end and removes at most one queued item with the same id, and
                // only one older than the new item. Example: a queued item at 1000 and a new one
                // at 2000 means the queued one is removed; a queued one at 3000 is kept and the
                // scan goes on. The removal stays in memory until the next saveQueue.
                for (int i = queue.size() - 1; i >= 0; i--)
                {
                    QueueItem queuedItem = queue.get(i);
                    if (queuedItem.queueId != null)
                    {
                        if (queuedItem.queueId.equals(item.queueId))
                        {
                            // unless it is newer than the queue item being uploaded
                            if (queuedItem.timestamp < item.timestamp)
                            {
                                queue.remove(i);
                                break;
                            }
                        }
                    }
                }
            }

            // transmit now
            item.transmit();
        }
        else if (item.queueId != null)
        {
            // network is not reachable, so queue it up if there is a queue id
            queueItem(item);
        }
    }

    /**
     * Merges by queue id. If a queued item has the same id and an older timestamp, its url, body,
     * retryOnFailure and timestamp take the new values, while method, userId and listener stay as
     * they were. If the queued item is the same age or newer, the incoming item is discarded.
     * Example: queued at 1000 and incoming at 2000 replaces the payload; incoming at 500 is
     * ignored. A null queue id never matches, so such items are always appended.
     */
    public void queueItem(QueueItem qi)
    {
        if (qi == null)
        {
            return;
        }

        boolean found = false;

        // find a related queue item and update its data to the most recent data
        for (QueueItem item : queue)
        {
            if (item.queueId != null && item.queueId.equals(qi.queueId))
            {
                if (item.timestamp < qi.timestamp)
                {
                    item.url = qi.url;
                    item.body = qi.body;
                    item.retryOnFailure = qi.retryOnFailure;
                    item.timestamp = qi.timestamp;
                }
                found = true;
                break;
            }
        }

        if (!found)
        {
            // or queue up a new item
            queue.add(qi);
        }

        saveQueue();
    }

    /**
     * All metrics share one queue item with id metrics. A new metric is parsed into that item's
     * existing request body, appended and reserialized, and the item's url is replaced by the one
     * resolved here. Returns false only when neither the argument nor the metrics_url constant
     * supplies a url. It queues but does not send.
     */
    public boolean queueMetric(MetricData data, String url)
    {
        // if no url was passed in, check if the app is configured with a default one
        if (!StringUtils.isNotEmpty(url))
        {
            url = ApplicationInstance.getRootInstance().getConstant("metrics_url");
        }
        if (!StringUtils.isNotEmpty(url))
        {
            return false;
        }

        // look to see if there is a queue item for metrics to add this one to
        boolean foundMetric = false;
        for (QueueItem item : getQueue())
        {
            if (QueueItem.QUEUE_ID_METRICS.equals(item.queueId))
            {
                MetricsRequestData mrd = new MetricsRequestData();

                mrd.parseJson(item.body);
                mrd.addMetric(data);

                item.body = mrd.toJson();
                item.url = url;

                foundMetric = true;
                break;
            }
        }

        if (foundMetric)
        {
            // saved added metric
            saveQueue();
        }
        else
        {
            // there wasn't a queue item, so make one with the new metric
            MetricsRequestData mrd = new MetricsRequestData();
            mrd.addMetric(data);
            String json = mrd.toJson();

            // The no-arg constructor leaves timestamp at 0. No metrics item exists at this point,
            // so queueItem appends this one.
            QueueItem item = new QueueItem();
            AuthProvider authProvider = ApplicationInstance.getRootInstance().getAuthManager().findDefaultProvider();
            // transmit uses userId to find the provider whose headers it attaches; it is null when
            // there is no default provider.
            item.userId = authProvider != null ? authProvider.authProviderId : null;
            item.body = json;
            item.queueId = QueueItem.QUEUE_ID_METRICS;
            item.method = "POST";
            item.url = url;
            item.retryOnFailure = true;

            queueItem(item);
        }

        return true;
    }

    /**
     * Queues only when data.action differs from the value last stored under key, and returns true
     * only when a metric was queued. The new action is written before queueMetric runs, so it is
     * recorded even when queueMetric returns false because no url was found.
     */
    public boolean queueMetricIfChanged(MetricData data, String key)
    {
        if (data == null)
        {
            return false;
        }

        String prevAction = TheChurchApp.getNoBackupPreferences().getString(key, null);
        if (prevAction != null && prevAction.equals(data.action))
        {
            return false;       // already reported the same status
        }

        TheChurchApp.getNoBackupPreferences().edit().putString(key, data.action).commit();

        return queueMetric(data, null);
    }

    /**
     * Checks three device settings, queues a metric for each one whose value changed since the
     * last report, and sends the queue once if any were added. One MetricData object is reused for
     * all three. This works because queueMetric turns it into a JSON body string before the next
     * field change.
     */
    public void uploadDeviceStatusMetrics()
    {
        boolean didUploadMetric = false;

        // get notification permission status
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(TheChurchApp.getAppContext());
        boolean notificationsEnabled = notificationManagerCompat.areNotificationsEnabled();
        MetricData metric = new MetricData();
        metric.type = "notification_permission_status";
        metric.action = notificationsEnabled ? STATUS_ENABLED : STATUS_DISABLED;
        if (queueMetricIfChanged(metric, KEY_SAVED_STATUS_NOTIFICATION_PERMISSION))
        {
            didUploadMetric = true;
        }

        // get power saver mode status
        PowerManager powerManager = (PowerManager) TheChurchApp.getAppContext().getSystemService(Context.POWER_SERVICE);
        // getSystemService can return null; in that case this check is skipped with nothing
        // reported.
        if (powerManager != null)
        {
            metric.type = "low_power_mode_status";
            metric.action = powerManager.isPowerSaveMode() ? STATUS_ENABLED : STATUS_DISABLED;
            if (queueMetricIfChanged(metric, KEY_SAVED_STATUS_POWER_SAVER_MODE))
            {
                didUploadMetric = true;
            }
        }

        // get background data setting
        ConnectivityManager connectivityManager = (ConnectivityManager) TheChurchApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null)
        {
            String restrictsBgData = null;

            metric.type = "restrict_background_status";

            // Any status other than these three leaves restrictsBgData null, and nothing is queued
            // for it.
            switch (connectivityManager.getRestrictBackgroundStatus())
            {
                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
                    restrictsBgData = STATUS_DISABLED;
                    break;
                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                    restrictsBgData = STATUS_ENABLED;
                    break;
                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                    restrictsBgData = STATUS_WHITELISTED;
                    break;
            }
            if (restrictsBgData != null)
            {
                metric.action = restrictsBgData;
                if (queueMetricIfChanged(metric, KEY_SAVED_STATUS_RESTRICT_BACKGROUND))
                {
                    didUploadMetric = true;
                }
            }
        }

        // send to server if anything changed
        if (didUploadMetric)
        {
            transmitQueuedItems();
        }
    }

    /**
     * transmitQueuedItems sends every queued item, not only this metric.
     */
    public void uploadMetric(MetricData data, String url)
    {
        // if the queue was added to, upload
        if (queueMetric(data, url))
        {
            transmitQueuedItems();
        }
    }

    public static class QueueItem
    {
        /**
         * The shared queue id that makes all metrics merge into one request.
         */
        private static final String QUEUE_ID_METRICS = "metrics";
        /**
         * Set in transmit from the final header list and used only in failure analytics.
         */
        private boolean hadAuthorization;

        @Expose(serialize = true, deserialize = true)
        public String url;
        @Expose(serialize = true, deserialize = true)
        public String method;
        @Expose(serialize = true, deserialize = true)
        public String body;
        @Expose(serialize = true, deserialize = true)
        public String queueId;
        @Expose(serialize = true, deserialize = true)
        public boolean retryOnFailure;
        @Expose(serialize = true, deserialize = true)
        public long timestamp;
        @Expose(serialize = true, deserialize = true)
        public String userId;

        public boolean addDeviceOsHeader;
        /**
         * Guards refreshAuthAndRetry so an auth refresh starts at most once per object; nothing
         * clears it.
         */
        private boolean sending;

        //region Constructors

        public QueueItem()
        {
            // Used by queueMetric and by Gson when loading. method and timestamp stay null and 0
            // unless they are set afterwards.
            retryOnFailure = true;
        }

        /**
         * saveOnFailure maps to retryOnFailure, and method is always POST.
         */
        public QueueItem(String url, String body, String queueId, boolean saveOnFailure, boolean addDeviceOsHeader)
        {
            this.url = url;
            this.method = "POST";
            this.body = body;
            this.queueId = queueId;
            this.retryOnFailure = saveOnFailure;
            this.timestamp = System.currentTimeMillis();
            this.addDeviceOsHeader = addDeviceOsHeader;
        }

        //endregion

        // notified when the upload completes or fails
        public QueueItemListener listener;

        /**
         * Sends the item once with a JSON content type and no cache. Headers come from the
         * provider matching userId when it allows the url. The default provider's authorization
         * header is then added when it allows the url, and the car-mode OS header is appended to a
         * copy of the list. Items with a non-empty queue id are recorded in the in-flight map
         * before the request, so an interrupted send is requeued on the next launch.
         */
        public void transmit()
        {
            // A null body is allowed only for DELETE. Any other method with no body returns
            // without callbacks, so the item is neither requeued nor reported.
            if (this.body == null && !"DELETE".equals(this.method))
            {
                return;
            }

            final QueueItem instance = this;

            // kick off a download to transmit the item
            HttpConnectionOptions options = new HttpConnectionOptions();
            options.useCache = false;
            options.contentType = "application/json";
            options.method = this.method;
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            options.body = this.body != null ? this.body.getBytes() : null;

            if (body != null)
            {
                Logger.log(TAG, "Uploading: " + body);
            }

            // add authorization headers for the associated provider
            AuthProvider provider = ApplicationInstance.getCurrentInstance().getAuthManager().findProvider(this.userId);
            if (provider != null && provider.isAllowedUrl(this.url))
            {
                options.headers = provider.getHeaders();
            }

            AuthProvider authProvider = ApplicationInstance.getRootInstance().getAuthManager().findDefaultProvider();
            if (authProvider != null && authProvider.isAllowedUrl(this.url))
            {
                options.headers = TheChurchApp.addAuthorizationHeader(options.headers);
            }

            if (addDeviceOsHeader && DeviceUtils.isCarMode)
            {
                HeaderPair osHeader = new HeaderPair("sap-device-os", "android_auto");
                ArrayList<HeaderPair> headers = new ArrayList<>();
                if (options.headers != null)
                {
                    headers.addAll(options.headers);
                }
                headers.add(osHeader);
                options.headers = headers;
            }

            hadAuthorization = TheChurchApp.hasAuthorizationHeader(options.headers);

            if (StringUtils.isNotEmpty(this.queueId))
            {
                // add this transmit progress to the global transmission data so it can be serialized if the app quits
                AsyncDataUploader.getInstance().getTransmitData().put(this.queueId, instance);
                AsyncDataUploader.getInstance().saveTransmitData();
            }

            GuestTokenProvider.createDownloader(
                    new DownloadCallback()
                    {
                        // Every outcome first drops the in-flight entry, so an item that got an
                        // answer is not requeued on the next launch.
                        @Override
                        public void onResponse(byte[] responseData, int responseCode, Map<String, List<String>> responseHeaders, boolean isJson, boolean updateCache)
                        {
                            if (StringUtils.isNotEmpty(queueId))
                            {
                                // remove from the list of items being transmitted
                                AsyncDataUploader.getInstance().getTransmitData().remove(queueId);
                                AsyncDataUploader.getInstance().saveTransmitData();
                            }

                            if (!NetworkUtil.isErrorStatus(responseCode))
                            {
                                Logger.log(TAG, "Succeeded in uploading to: " + url);

                                // notify upload completed successfully so content handlers can clean up
                                if (listener != null)
                                {
                                    listener.onQueueItemComplete(instance, responseData);
                                }
                            }
                            else if (NetworkUtil.isAuthError(responseCode) && userId != null)
                            {
                                // the request failed due to an authorization error and it had a user ID associated with it

                                // determine if the failure was due to an invalid token and needs to be refreshed
                                String refreshIds = HeaderUtil.getHeaderValue("sap_login_provider_ids", responseHeaders);
                                // The header holds a comma-separated list with no trimming: "a,b"
                                // gives ["a","b"] and "a, b" gives ["a"," b"]. When the header is
                                // absent, null is passed on.
                                List<String> providerIds = null;
                                if (StringUtils.isNotEmpty(refreshIds))
                                {
                                    String[] ids = refreshIds.split(",");
                                    providerIds = Arrays.asList(ids);
                                }

                                refreshAuthAndRetry(providerIds, responseCode);
                            }
                            else
                            {
                                // Covers error statuses that are not auth errors, and auth errors
                                // on items with no userId.
                                handleFailure(responseData, responseCode, null);
                            }
                        }

                        @Override
                        public void onCanceled()
                        {
                            if (StringUtils.isNotEmpty(queueId))
                            {
                                // remove from the list of items being transmitted
                                AsyncDataUploader.getInstance().getTransmitData().remove(queueId);
                                AsyncDataUploader.getInstance().saveTransmitData();
                            }
                        }

                        @Override
                        public void onError(Exception exception)
                        {
                            if (StringUtils.isNotEmpty(queueId))
                            {
                                // remove from the list of items being transmitted
                                AsyncDataUploader.getInstance().getTransmitData().remove(queueId);
                                AsyncDataUploader.getInstance().saveTransmitData();
                            }

                            // handle the failure
                            handleFailure(null, 0, exception);
                        }
                    }).download(this.url, null, options);
        }

        /**
         * Registers the auth receiver before starting login so the FINISHED broadcast can reach
         * it, and starts a login only when the app user has a token. It then runs handleFailure so
         * a retryable item is in the queue when the receiver calls transmitQueuedItems on success.
         * When no provider matches userId, or on a repeat call for this object, the item is
         * neither requeued nor reported.
         */
        private void refreshAuthAndRetry(List<String> providerIds, int responseCode)
        {
            if (sending)
            {
                return;
            }

            sending = true;

            AuthProvider provider = ApplicationInstance.getCurrentInstance().getAuthManager().findProvider(this.userId);
            if (provider != null)
            {
                AsyncDataUploader.getInstance().registerAuthReceiver();

                if (ApplicationInstance.getCurrentInstance().getAppUser().getSapToken() != null)
                {
                    provider.startLogin(null, providerIds, false, null, ApplicationInstance.getCurrentInstance());
                }

                handleFailure(null, responseCode, null);
            }
        }

        /**
         * Requeues the item through queueItem when it has a non-empty queue id and retry is on;
         * only otherwise is the listener told of the failure. In both cases an analytics event and
         * a log line are written. The description is the exception's message, or else the status
         * code as text, so 401 becomes "401".
         */
        public void handleFailure(byte[] responseData, int responseCode, Exception exception)
        {
            boolean willRetry = false;

            if (StringUtils.isNotEmpty(this.queueId) && this.retryOnFailure)
            {
                willRetry = true;

                // add to the queue for later processing
                AsyncDataUploader.getInstance().queueItem(this);
            }
            else
            {
                // notify upload failed so content handlers can clean up
                if (listener != null)
                {
                    listener.onQueueItemFailed(this, responseData);
                }
            }

            final String description = (exception != null) ? exception.getLocalizedMessage() : String.format(Locale.US, "%d", responseCode);
            final int code = responseCode;
            final boolean retry = willRetry;
            AnalyticsTracker.INSTANCE.trackEvent("uploader_error", new HashMap<String, Object>()
            {{
                put("error_code", code);
                put("error_description", description);
                put("url", url);
                put("method", method != null ? method : "");
                put("queue_id", queueId != null ? queueId : "");
                put("will_retry", retry);
                put("request_had_authorization", hadAuthorization);
            }});

            String msgFormat = "Failed in uploading to: %s, reason: %s, will retry: %s";
            Logger.log(TAG, String.format(msgFormat, this.url, description, (willRetry ? "yes" : "no")));
        }

        /**
         * Receives the final outcome. onQueueItemFailed is not called when the item is requeued or
         * canceled.
         */
        public interface QueueItemListener
        {
            void onQueueItemComplete(QueueItem item, byte[] responseData);

            void onQueueItemFailed(QueueItem item, byte[] responseData);
        }
    }
}
