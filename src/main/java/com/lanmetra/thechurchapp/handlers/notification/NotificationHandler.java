/*
 * Turns a parsed push payload into a system notification and reports its progress as metrics. A
 * push either carries its text in body or is loaded from feedUri. In either case navigate leads to
 * onParseCompleted, which uploads a "received" metric and hands generateNotification to an
 * AsyncTask. On that background thread the optional large icon is fetched with a blocking Glide
 * call and the channel is ensured. A SplashActivity intent carrying the actions JSON, id, metrics
 * URL and subtype is wrapped in a PendingIntent, the notification is posted, and a "displayed"
 * metric follows.
 */
package com.lanmetra.thechurchapp.handlers.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MetricData;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler2;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.UriTypeAdapter;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.StringUtils;

import app.structure.DrawableRes;

import java.util.List;

import compat.NotificationChannels;
import com.bumptech.glide.Glide;
import com.lanmetra.util.ImageLoader;
import com.bumptech.glide.RequestBuilder;
import http.HttpConnectionOptions;
import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class NotificationHandler extends NavigationHandler {

    public static final String TAG = "NotificationHandler";

    /**
     * Channel ID used both to create the channel and to build every notification, so the two
     * always agree.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "sapPushNotifications";
    private static final String NOTIFICATION_CHANNEL_NAME = "Push Notifications";
    /**
     * Edge length in pixels, used both to pick the image URL and to size the decoded bitmap; the
     * 128 px corner radius below is half of it, which rounds a 256x256 icon into a circle.
     */
    public static final int IMAGE_SIZE = 256;

    public static final Parcelable.Creator<NavigationHandler> CREATOR = new NavigationHandler.ParcelCreator();

    @Expose public String subtype;
    @Expose public String title;
    @Expose public String subtitle;
    @Expose public String body;
    @Expose public ImageSet images;
    @Expose public List<ContentHandler2> actions;
    @Expose @SerializedName(value="metrics_url") public String metricsUrl;
    @Expose public String conversationId;
    @Expose public String conversationName;
    @Expose public String conversationSenderName;
    @Expose public String conversationMessage;

    /**
     * Blocks on the image download, so it must run off the main thread, as
     * generateNotificationAsync arranges. Returns early, posting nothing and sending no metric,
     * when body is empty.
     */
    private void generateNotification(Context context) {
        if (!hasContent()) {
            return;
        }

        // If there's an image, load that as a bitmap first
        Bitmap largeIconBitmap = null;
        if (images != null) {
            String url = images.getOptimalUrlString(IMAGE_SIZE, IMAGE_SIZE, null);
            try {
                RequestBuilder<Bitmap> builder = ImageLoader.load(
                        url, Glide.with(context).asBitmap());
                //If this is a conversation enable rounded corners.
                if (conversationId != null) {
                    builder = builder.transform(new RoundedCornersTransformation(128, 0));
                }
                // get() blocks until Glide delivers a 256x256 bitmap; any failure is logged and
                // the notification is still posted, just without a large icon.
                largeIconBitmap = builder.submit(IMAGE_SIZE, IMAGE_SIZE).get();
            } catch (Exception ex) {
                Log.e(TAG, ex.getLocalizedMessage());
            }
        }

        AppUtil.deleteOldNotificationChannels();

        // Create the notification channel and grab the notification manager
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26+ a notification is shown only through an existing channel, so the channel is
        // created with high importance the first time it is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && nm.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            NotificationChannel nc = NotificationChannels.create(
                    NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(nc);
        }

        // Create the pending intent that will be launched if the notification is touched.
        Intent launchIntent = new Intent(context, SplashActivity.class);
        // Needed because the activity is started from a non-activity context.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String actionsJson = getActionsJsonData();
        if (actionsJson != null) {
            launchIntent.putExtra("actions", actionsJson);
        }
        if (StringUtils.isNotEmpty(identifier)) {
            launchIntent.putExtra("id", identifier);
        }
        if (StringUtils.isNotEmpty(metricsUrl)) {
            launchIntent.putExtra("metrics_url", metricsUrl);
        }
        if (StringUtils.isNotEmpty(subtype)) {
            launchIntent.putExtra("subtype", subtype);
        }

        String smallIconAlt = title;

        // The same value serves as the PendingIntent request code and the notification id, so a
        // second push with the same identifier replaces the first rather than stacking.
        int requestHash = getRequestHash();
        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with a matching request code take
        // the new extras; FLAG_ONE_SHOT lets it fire only once.
        int pendingIntentFlags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            //Android 12+ requires an explicit mutability flag.
            pendingIntentFlags = pendingIntentFlags | PendingIntent.FLAG_MUTABLE;
        }

        PendingIntent pending_intent = PendingIntent.getActivity(context, requestHash, launchIntent, pendingIntentFlags);

        // Create the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setAutoCancel(true)
                .setContentIntent(pending_intent)
                .setContentText(body)
                .setContentTitle(title)
                .setSubText(subtitle)
                .setSmallIcon(DrawableRes.icon_notification)
                .setLargeIcon(largeIconBitmap)
                .setOnlyAlertOnce(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(body)
                        .setBigContentTitle(title)
                )
                .setTicker(body)
                .setWhen(System.currentTimeMillis());

        // Check for conversation notification

        if (conversationId != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Create shortcut for this conversation
            ConversationShortcut shortcut = new ConversationShortcut(conversationId, conversationName, conversationSenderName, largeIconBitmap);

            // Shortcut launch intents must carry an action, so ACTION_VIEW is set before the
            // intent is passed to createShortcut.
            launchIntent.setAction(Intent.ACTION_VIEW);

            // Create conversation for styling
            final String shortcutId = shortcut.createShortcut(context, launchIntent);

            NotificationCompat.MessagingStyle.Message msg =
                    new NotificationCompat.MessagingStyle.Message(conversationMessage,
                            System.currentTimeMillis(),
                            shortcut.getPerson());

            // Replaces the BigTextStyle set above, so conversation pushes on API 30+ appear as a
            // single message from the shortcut's person.
            builder.setStyle(new NotificationCompat.MessagingStyle(shortcut.getPerson())
                    .addMessage(msg));
            // Ties the notification to the shortcut so the system can treat it as a conversation.
            builder.setShortcutId(shortcutId);
        }

        // Without notification channels, the priority is set on the notification itself
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Before API 26, importance comes from this priority instead of from the channel.
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        nm.notify(requestHash, builder.build());

        // The "displayed" event is sent only for pushes with an identifier, and only after notify
        // was called.
        if (StringUtils.isNotEmpty(identifier)) {
            MetricData completedEvent = new MetricData();
            completedEvent.type = "notification_event";
            completedEvent.subtype = subtype;
            completedEvent.action = "displayed";
            completedEvent.id = identifier;
            AsyncDataUploader.getInstance().uploadMetric(completedEvent, metricsUrl);
        }
    }

    /**
     * Any exception from building or posting is caught and logged so it cannot escape the
     * background thread.
     */
    private void generateNotificationAsync(final Context context) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    generateNotification(context);
                }catch (Exception e) {
                    Log.e(TAG, "Failed to generate notification: "+ e.getLocalizedMessage());
                }
                return null;
            }
        };
        task.execute();
    }

    private String getActionsJsonData() {
        String actionsJson = null;

        if (actions != null && !actions.isEmpty()) {
            Gson gson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .registerTypeAdapterFactory(UriTypeAdapter.FACTORY)
                    .create();
            actionsJson = gson.toJson(actions);
        }

        return actionsJson;
    }

    /**
     * When the identifier's hash is nonzero, the result is 31 plus that hash, so 100 gives 131.
     * Otherwise body and actions JSON are combined: a body hash of 10 and an actions hash of 2
     * give 31 + 10 = 41, then 31 * 41 + 2 = 1273. The int arithmetic wraps silently on overflow.
     */
    private int getRequestHash() {
        int hash;
        int idHash = StringUtils.hashOf(identifier);
        if (idHash != 0) {
            hash = 31 + idHash;
        } else {
            hash = 31 + StringUtils.hashOf(body);
            hash = 31 * hash + StringUtils.hashOf(getActionsJsonData());
        }
        return hash;
    }

    @Override
    protected void onParseCompleted() {
        super.onParseCompleted();

        // The "received" event goes out before the notification is built, so it is reported even
        // if display fails; command is sent as its context.
        if (StringUtils.isNotEmpty(identifier)) {
            MetricData event = new MetricData();
            event.type = "notification_event";
            event.subtype = subtype;
            event.action = "received";
            event.context = command;
            event.id = identifier;
            AsyncDataUploader.getInstance().uploadMetric(event, metricsUrl);
        }

        // The application instance serves as the context here, so no activity has to exist.
        generateNotificationAsync(TheChurchApp.getInstance());
    }

    @Override
    protected boolean shouldLogFeedLoadError() {
        return true;
    }

    /**
     * Only a non-empty body counts as content; a title alone is not enough to post a notification.
     */
    private boolean hasContent() {
        return (StringUtils.isNotEmpty(body));
    }

    @Override
    public HttpConnectionOptions getHttpURLConnectionOptions(Uri uri) {
        HttpConnectionOptions options = super.getHttpURLConnectionOptions(uri);
        options.useCache = false;
        return options;
    }

    @Override
    public void navigate(Context context, int requestCode, int resultCode) {
        // Nothing to show and no feed to load it from
        if (!StringUtils.isSet(feedUri) && !hasContent())
            return;

        // The state is reset before either branch, so each navigate starts from an unloaded
        // handler.
        dataState = ContentHandler2.DataState2.NOT_LOADED;
        // An inline body skips the network and the notification is built straight away; otherwise
        // the feed at feedUri is loaded first.
        if (hasContent()) {
            onParseCompleted();
        } else if (StringUtils.isSet(feedUri)) {
            loadData();
        }
    }

    @Override
    public void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        // Reads must follow the order of writeToParcel: base fields first, then metricsUrl, then
        // subtype.
        metricsUrl = parcel.readString();
        subtype = parcel.readString();
    }

    @Override public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(metricsUrl);
        parcel.writeString(subtype);
    }
}
