/*
 * Delivers RemoteMessages built in the test to PushIntentService. The push helper fills the data
 * keys the service reads, and notificationsAfter hands one message to a new service and idles the
 * main looper for about two seconds before it reads the NotificationManager shadow. Notifications
 * pile up within a test, so each count includes all posted earlier. The registration test points
 * the setup URL property at a ContentServer, loads the app through FeedService and seeds
 * Firebase's token store. It then follows each token to the /v3/push request, and its finally
 * block stops the server, clears the property and replaces the guest token provider.
 */
package com.lanmetra.thechurchapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.handlers.inbox.InboxActivity;
import com.lanmetra.thechurchapp.handlers.notification.NotificationHandler;

import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.GuestTokenProvider;
import com.lanmetra.util.PushUtil;
import com.lanmetra.widgets.topBar.BadgeManager;

import contentserver.ContentServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Pushes delivered to the app's FCM service become notifications, as the service checks them, or run their actions
 * when silent; the device token reaches the app's push_token_url on registration and again when FCM renews it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushIntentServiceTest
{
    /**
     * Every message gets the same title and an inbox action; a null body leaves out the "msg" key
     * entirely so the no-body case can be tested.
     */
    private static RemoteMessage push(String id, String collapseKey, String body)
    {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("id", id)
                .addData("title", "Sunday")
                .addData("actions", "[{\"handler\":\"inbox\"}]")
                .addData("collapse_key", collapseKey);
        if (body != null)
        {
            builder.addData("msg", body);
        }
        return builder.build();
    }

    /**
     * A new service object handles each message, so the duplicate check in the first test rests on
     * state that outlives one service instance.
     */
    private static List<Notification> notificationsAfter(RemoteMessage message) throws Exception
    {
        new PushIntentService().onMessageReceived(message);
        // the notification is built on a background task
        for (int i = 0; i < 40; i++)
        {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns every notification posted so far, not only the one for this message.
        return shadowOf(nm).getAllNotifications();
    }

    @Test
    public void pushShowsNotificationOnceAndNeedsABody() throws Exception
    {
        List<Notification> shown = notificationsAfter(push("p1", "service", "Service at ten"));
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals(NotificationHandler.NOTIFICATION_CHANNEL_ID, notification.getChannelId());
        assertEquals("Service at ten", shadowOf(notification).getContentText().toString());
        // Tapping opens SplashActivity, with the push's actions and id passed as extras.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getStringExtra("actions").contains("inbox"));
        assertEquals("p1", opened.getStringExtra("id"));

        // same collapse key: dropped as a duplicate
        assertEquals(1, notificationsAfter(push("p2", "service", "Service at ten again")).size());
        // a push with no body shows nothing
        assertEquals(1, notificationsAfter(push("p3", "other", null)).size());
        // Counts are cumulative: p1 is still there, p2 and p3 added nothing, and p4, with a new
        // collapse key and a body, makes two.
        assertEquals(2, notificationsAfter(push("p4", "news", "New sermon")).size());
    }

    @Test
    public void silentPushRunsItsActionsWithoutANotification() throws Exception
    {
        // Marked silent and carrying neither title nor body, only an action.
        RemoteMessage silent = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("id", "s1")
                .addData("silent", "true")
                .addData("actions", "[{\"handler\":\"inbox\"}]")
                .addData("collapse_key", "refresh")
                .build();
        assertTrue(notificationsAfter(silent).isEmpty());
        // The inbox action starts InboxActivity on the application itself, with no activity in
        // between.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InboxActivity.class.getName(), opened.getComponent().getClassName());
    }

    /** A direct chat message with no push title is titled with its sender, shows the message and sets the chat badge. */
    @Test
    public void directChatPushWithoutATitleShowsTheSenderAndTheMessage() throws Exception
    {
        // The "sendbird" value is JSON inside a data string. Channel name and sender name are both
        // "Anna", so this test does not tell which one supplies the title. The expected text is
        // the inner message, without the "Anna: " prefix of the outer "message" key, and the badge
        // comes from unread_message_count.
        RemoteMessage chat = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("message", "Anna: See you Sunday")
                .addData("sendbird", "{\"channel\":{\"custom_type\":\"direct\",\"channel_url\":\"ch-1\",\"name\":\"Anna\"},"
                        + "\"sender\":{\"name\":\"Anna\",\"profile_url\":\"\"},\"message\":\"See you Sunday\",\"unread_message_count\":2}")
                .build();
        Notification notification = notificationsAfter(chat).get(0);
        assertEquals("Anna", String.valueOf(shadowOf(notification).getContentTitle()));
        assertEquals("See you Sunday", shadowOf(notification).getContentText().toString());
        assertEquals(2, BadgeManager.getBadgeNumber());
    }

    /**
     * Up to 200 rounds (about 10 s), and unlike the uploader's poll it fails, naming PushUtil's
     * registration and endpoint errors in the message.
     */
    private static void waitFor(String what, Callable<Boolean> done) throws Exception
    {
        for (int i = 0; i < 200 && !done.call(); i++)
        {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(what + " regErr=" + PushUtil.registrationError + " endErr=" + PushUtil.endpointError, done.call());
    }

    /** What FCM does with a token it got for the app's "sap_fcm" FirebaseApp before it calls onNewToken: keeps it in its store. */
    private static void fcmKeepsToken(Application app, FirebaseOptions options, String token) throws Exception
    {
        // The entry is found only if this key, built from the "sap_fcm" persistence key, "|T|",
        // the sender id and "|*", matches the one the Firebase library looks up.
        String key = FirebaseApp.getPersistenceKey("sap_fcm", options) + "|T|" + options.getGcmSenderId() + "|*";
        // The stored entry records the current versionCode as a string, along with the token and
        // the current time.
        String appVersion = String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
        String stored = new JSONObject().put("token", token).put("appVersion", appVersion)
                .put("timestamp", System.currentTimeMillis()).toString();
        // (a store that finds no marker of its own takes itself for restored from a backup and clears itself)
        new File(app.getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup").createNewFile();
        // commit() writes synchronously, so the entry is on disk before initializeApp or
        // onNewToken runs.
        app.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString(key, stored).commit();
    }

    /**
     * Returns the query of the first /v3/push request whose query starts with "token=" plus the
     * token plus "&", else null; the trailing "&" keeps "token-one" from matching, say,
     * "token-one2".
     */
    private static String pushQuery(ContentServer server, String token)
    {
        for (ContentServer.Request request : server.requests())
        {
            if (request.path.equals("/v3/push") && request.query.startsWith("token=" + token + "&"))
            {
                return request.query;
            }
        }
        return null;
    }

    @Test
    public void registrationAndANewTokenReachTheServer() throws Exception
    {
        final Application app = RuntimeEnvironment.getApplication();
        final ContentServer server = new ContentServer(new File("stubs/data"));
        server.start(0);
        // Set before activateApp so the load below can reach the local server's setup URL; cleared
        // in finally so later tests don't see it.
        System.setProperty("thechurchapp.setup.url", server.setupUrl());
        // the guest token React Native would hand over
        GuestTokenProvider.instance.setToken("guest-1");
        try
        {
            // the app's setup feed names its push_token_url
            final ApplicationInstance[] loaded = {null};
            // The error callback does nothing, so a failed load only shows up as the "app loaded"
            // wait failing.
            FeedService.getInstance().activateApp(app, "YOUR_APP_KEY", new AppLoadListener()
            {
                @Override
                public void onAppInstanceChanged(ApplicationInstance instance)
                {
                    loaded[0] = instance;
                }

                @Override
                public void onAppLoadError(ApplicationInstance instance, AppLoadContext context, Exception error)
                {
                }
            });
            waitFor("app loaded", () -> loaded[0] != null);
            final ApplicationInstance instance = ApplicationInstance.getCurrentInstance();

            // Firebase, with options of this test, has a token for the app
            FirebaseOptions options = new FirebaseOptions.Builder().setApplicationId("1:1000:android:0a1b2c3d")
                    .setApiKey("test-api-key").setProjectId("church-test").setGcmSenderId("1000").build();
            // The token goes into the store before the named FirebaseApp is created, so the app
            // finds it on registration.
            fcmKeepsToken(app, options, "token-one");
            FirebaseApp.initializeApp(app, options, "sap_fcm");
            final List<Intent> events = new ArrayList<>();
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
            {
                @Override
                public void onReceive(android.content.Context context, Intent intent)
                {
                    events.add(intent);
                }
            }, new IntentFilter("pushRegEvent"));

            // the user turns notifications on: the token and the install id go to the push_token_url
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            PushUtil.registerForPush(instance);
            waitFor("token sent", () -> pushQuery(server, "token-one") != null);
            // The query must be exactly the token followed by the user's install id as suiid, in
            // that order.
            assertEquals("token=token-one&suiid=" + AppUtil.getUserInstallId(), pushQuery(server, "token-one"));
            waitFor("registration answered", () -> !events.isEmpty());
            // The first event of the registration must be PLATFORM_ENDPOINT_SUCCESS.
            assertEquals(PushUtil.PushEventType.PLATFORM_ENDPOINT_SUCCESS, events.get(0).getSerializableExtra(PushUtil.eventTypeExtra));
            assertTrue(PushUtil.isRegistered(instance));
            assertEquals("token-one", PushUtil.getDeviceToken());

            // Firebase refreshes the token: the service registers the new one
            fcmKeepsToken(app, options, "token-two");
            new PushIntentService().onNewToken("token-two");
            waitFor("new token sent", () -> pushQuery(server, "token-two") != null);
            assertEquals("token-two", PushUtil.getDeviceToken());
        }
        finally
        {
            server.stop();
            System.clearProperty("thechurchapp.setup.url");
            // A new provider instance drops the "guest-1" token for later tests.
            GuestTokenProvider.instance = new GuestTokenProvider();
        }
    }
}
