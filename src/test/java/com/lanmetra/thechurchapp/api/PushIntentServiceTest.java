package com.lanmetra.thechurchapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.RemoteMessage;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.handlers.notification.NotificationHandler;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Pushes delivered to the app's FCM service become notifications, as the service checks them. */
@RunWith(RobolectricTestRunner.class)
public class PushIntentServiceTest
{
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
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getStringExtra("actions").contains("inbox"));
        assertEquals("p1", opened.getStringExtra("id"));

        // same collapse key: dropped as a duplicate
        assertEquals(1, notificationsAfter(push("p2", "service", "Service at ten again")).size());
        // a push with no body shows nothing
        assertEquals(1, notificationsAfter(push("p3", "other", null)).size());
        assertEquals(2, notificationsAfter(push("p4", "news", "New sermon")).size());
    }
}
