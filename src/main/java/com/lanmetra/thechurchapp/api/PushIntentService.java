/*
 * Receives Firebase push messages and turns them into notifications, navigation or metrics. A
 * message with a sendbird payload is treated as chat: a notification with a chat handler carrying
 * a module command is filled from the parsed JSON and passed to NavigationHandler.navigate. Other
 * messages parse their actions extra into a content handler and queue a received metric when an id
 * is present. They then drop duplicates by the collapse key kept in shared preferences, and
 * finally either run a navigation handler silently on the main thread or build a notification. A
 * token refresh re-registers for push when the current instance was registered before.
 */
package com.lanmetra.thechurchapp.api;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MetricData;
import com.lanmetra.thechurchapp.handlers.chat.ChatHandler;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler2;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.notification.NotificationHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.PushUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.widgets.topBar.BadgeManager;

import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

public class PushIntentService extends FirebaseMessagingService
{
    private static final String TAG = "PushIntentService";
    /**
     * Preferences key holding the collapse key of the last non-chat message handled, used to
     * detect duplicates.
     */
    private static final String PREV_COLLAPSE_KEY = "prevPushCollapseKey";

    public PushIntentService()
    {
        Log.d(TAG, "Starting push intent service");
    }

    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        Intent fcmIntent = message.toIntent();
        // A message with no extras at all is ignored before either path runs.
        if (fcmIntent.getExtras().isEmpty())
        {
            return;
        }

        // A sendbird data entry selects the chat path, and its value is the JSON string parsed
        // below.
        String sendbirdData = message.getData().get("sendbird");
        if (sendbirdData != null)
        {
            // this is a chat message
            ChatHandler chatHandler = new ChatHandler();

            // create a module command for the React Native modules to process
            JsonObject moduleCommand = new JsonObject();
            moduleCommand.add("name", new JsonPrimitive("handle_notification"));
            moduleCommand.add("sendbird", new JsonPrimitive(sendbirdData));
            moduleCommand.add("require_login", new JsonPrimitive(true));

            // add module command to the content handler
            chatHandler.setModuleCommand(moduleCommand);

            // create notification
            NotificationHandler notificationHandler = new NotificationHandler();
            notificationHandler.body = message.getData().get("message");
            // The chat handler is the notification's only action.
            notificationHandler.actions = Arrays.asList(chatHandler);

            // parse sendbird information
            try
            {
                JSONObject jsonObject = new JSONObject(sendbirdData);

                // override notification title
                String pushTitle = jsonObject.optString("push_title");
                // The getString calls below throw when a key is missing, so any absent field stops the rest of
                // this block, including the badge update. The notification is still shown with
                // whatever was set so far.
                if (StringUtils.isNotEmpty(pushTitle))
                {
                    notificationHandler.title = pushTitle;
                }

                // populate chat specific information for the notification
                JSONObject channel = jsonObject.getJSONObject("channel");
                JSONObject sender = jsonObject.getJSONObject("sender");
                // For a direct channel, the sender's name becomes the title and the message text
                // becomes the body, replacing push_title and the top-level message.
                boolean chatIsDirect = "direct".equals(channel.getString("custom_type"));
                notificationHandler.conversationId = channel.getString("channel_url");
                notificationHandler.conversationSenderName = sender.getString("name");
                notificationHandler.conversationMessage = jsonObject.getString("message");
                notificationHandler.conversationName = channel.getString("name");
                if (notificationHandler.conversationName == null)
                {
                    notificationHandler.conversationName = "Message";
                }
                if (chatIsDirect)
                {
                    notificationHandler.conversationName = notificationHandler.conversationSenderName;
                    notificationHandler.title = notificationHandler.conversationName;
                    notificationHandler.body = notificationHandler.conversationMessage;
                }

                // add sender avatar to notification
                String imageUrl = sender.getString("profile_url");
                if (StringUtils.isNotEmpty(imageUrl))
                {
                    // Fills the size and format placeholders of the avatar template, so
                    // ".../{name}_{width}x{height}.{ext}" becomes ".../image_256x256.png".
                    imageUrl = imageUrl.replace("{width}", String.valueOf(256));
                    imageUrl = imageUrl.replace("{height}", String.valueOf(256));
                    imageUrl = imageUrl.replace("{name}", "image");
                    imageUrl = imageUrl.replace("{ext}", "png");

                    ImageSet imageSet = new ImageSet();
                    URL url = NetUtil.toUrl(imageUrl);
                    // If the URL cannot be parsed, the image set stays empty but is still
                    // attached.
                    if (url != null)
                    {
                        imageSet.addItem(url, 256, null);
                    }
                    notificationHandler.images = imageSet;
                }

                // update the badge
                BadgeManager.setUnreadCount(jsonObject.getInt("unread_message_count"));
            }
            catch (Exception ignored)
            {
                Log.d(TAG, "Unable to update badge number");
            }

            NavigationHandler.navigate(notificationHandler, TheChurchApp.getAppContext());
        }
        else
        {
            // check for silent flag
            boolean silent = Boolean.parseBoolean(fcmIntent.getStringExtra("silent"));

            // other push messages do a similar thing with the message data
            String identifier = fcmIntent.getStringExtra("id");
            String metricsUrl = fcmIntent.getStringExtra("metrics_url");
            String subtype = fcmIntent.getStringExtra("subtype");
            String actionsFormatted = null;

            if (fcmIntent.hasExtra("actions"))
            {
                actionsFormatted = fcmIntent.getStringExtra("actions");
            }

            // a silent push whose actions field parses as a content handler is a wrapped push message
            boolean wrappedDetected = false;
            ContentHandler2 contentHandler = null;
            try
            {
                // Any exception leaves contentHandler null, and the message carries on without an
                // action.
                contentHandler = ContentHandler2.CreateHandler(actionsFormatted);
            }
            catch (Exception ignored)
            {
            }
            // A handler parsed from a message that is not silent is used only as the
            // notification's action and does not count as wrapped.
            if (contentHandler != null && silent)
            {
                wrappedDetected = true;
            }

            // queue metric
            if (StringUtils.isNotEmpty(identifier))
            {
                // The metric is queued before the duplicate check below, so a repeated push still
                // queues a received event. A wrapped push carries its handler's command as
                // context.
                MetricData metric = new MetricData();
                metric.type = "notification_event";
                metric.subtype = subtype;
                metric.action = "received";
                metric.context = wrappedDetected ? contentHandler.command : null;
                metric.id = identifier;

                if (AsyncDataUploader.getInstance().queueMetric(metric, metricsUrl))
                {
                    // Only silent pushes are sent right away; otherwise the metric waits in the
                    // queue for a later transmit.
                    if (silent)
                    {
                        AsyncDataUploader.transmitQueuedItems();
                    }
                }
            }

            SharedPreferences preferences = TheChurchApp.getPreferences();
            String prevCollapseKey = preferences.getString(PREV_COLLAPSE_KEY, null);
            String currentCollapseKey = fcmIntent.getStringExtra("collapse_key");

            // For wrapped pushes the command is appended, so different commands under one collapse
            // key are not treated as duplicates: key news with command refresh becomes
            // news_refresh.
            if (currentCollapseKey != null && wrappedDetected && contentHandler.command != null)
            {
                currentCollapseKey = String.format("%s_%s", currentCollapseKey, contentHandler.command);
            }

            if (currentCollapseKey != null)
            {
                if (currentCollapseKey.equals(prevCollapseKey))
                {
                    // The raw extra is compared, so do_not_collapse turns off duplicate detection
                    // even when the key was extended with a command above.
                    if (!"do_not_collapse".equals(fcmIntent.getStringExtra("collapse_key")))
                    {
                        return; // duplicate push message
                    }
                }
            }

            SharedPreferences.Editor prefEditor = preferences.edit();
            // Stored even when null, which removes the previous key, so a message without a
            // collapse key resets duplicate detection.
            prefEditor.putString(PREV_COLLAPSE_KEY, currentCollapseKey);
            prefEditor.commit();

            if (silent)
            {
                // A silent push acts only when its handler is a NavigationHandler; any other
                // handler leads to nothing here besides the metric.
                if (contentHandler instanceof NavigationHandler)
                {
                    NavigationHandler navHandler = (NavigationHandler) contentHandler;
                    final ContentHandler2 target = navHandler;

                    // onMessageReceived runs on a background thread, so navigation is posted to
                    // the main looper.
                    Handler uiThread = new Handler(TheChurchApp.getAppContext().getMainLooper());
                    uiThread.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            NavigationHandler.navigate((NavigationHandler) target, TheChurchApp.getAppContext());
                        }
                    });
                }
            }
            else
            {
                // The body falls back from msg to message to default, and the title may stay null.
                String body = fcmIntent.getStringExtra("msg");
                if (body == null)
                {
                    body = fcmIntent.getStringExtra("message");
                }
                if (body == null)
                {
                    body = fcmIntent.getStringExtra("default");
                }
                String title = fcmIntent.getStringExtra("title");

                // create the notification
                NotificationHandler notificationHandler = new NotificationHandler();
                notificationHandler.identifier = identifier;
                notificationHandler.metricsUrl = metricsUrl;
                notificationHandler.subtype = subtype;
                notificationHandler.title = title;
                notificationHandler.subtitle = fcmIntent.getStringExtra("subtitle");
                notificationHandler.body = body;
                // Null when the actions extra was absent or could not be parsed.
                notificationHandler.actions = contentHandler != null ? Arrays.asList(contentHandler) : null;

                String imageUrl = fcmIntent.getStringExtra("attachment_image_url");
                // As in the chat path, a URL that cannot be parsed still leaves an empty image set
                // attached.
                if (imageUrl != null)
                {
                    ImageSet imageSet = new ImageSet();
                    URL url = NetUtil.toUrl(imageUrl);
                    if (url != null)
                    {
                        imageSet.addItem(url, 256, null);
                    }
                    notificationHandler.images = imageSet;
                }

				NavigationHandler.navigate(notificationHandler, TheChurchApp.getAppContext());
			}
		}
	}

	@Override
	public void onNewToken(String token)
	{
		super.onNewToken(token);
		Log.d(TAG, String.format("%s started", TAG));

		// if the app has previously registered for push with this instance, make sure to re-register since the token refreshed
		if (PushUtil.isRegistered(ApplicationInstance.getCurrentInstance()))
		{
			PushUtil.registerForPush(ApplicationInstance.getCurrentInstance());
		}
	}
}
