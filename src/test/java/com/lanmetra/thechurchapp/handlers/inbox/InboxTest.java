/*
 * Serves a stub inbox feed and marks the inbox as last read now, then checks that the inbox screen
 * lists its messages once push is on for the app. It then checks that unread rows are bold, that a
 * show-more footer follows the messages, and that a tap opens an InboxDetailHandler whose screen
 * shows the message inline. setUp starts the server, makes the media service unbindable and writes
 * the last-read time; tearDown stops the server. findList locates the RecyclerView in the window,
 * and the test measures and lays it out by hand so that its rows are bound.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.media.MediaPlaybackService;

import app.structure.IdRes;
import contentserver.ContentServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The inbox lists the messages of its feed, unread ones in bold, and a tap opens the message. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest
{
    private ContentServer server;

    @Before
    public void setUp() throws Exception
    {
        server = new ContentServer(new File("stubs/data"));
        server.start(0);
        // no media service here
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), MediaPlaybackService.class));
        // the inbox was last read now
        TheChurchApp.getPreferences().edit().putLong("inbox_last_read_time", System.currentTimeMillis()).commit();
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    /**
     * Depth-first search of the view tree that returns the first RecyclerView met, or null when
     * the tree holds none.
     */
    private static RecyclerView findList(View view)
    {
        if (view instanceof RecyclerView)
        {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void listsMessagesAndOpensOne() throws Exception
    {
        InboxHandler inbox = new InboxHandler();
        inbox.setFeedUri(Uri.parse(server.base() + "/feeds/inbox.json"));
        Intent intent = inbox.getIntent(RuntimeEnvironment.getApplication());
        ActivityController<InboxActivity> screen = Robolectric.buildActivity(InboxActivity.class, intent).setup();
        InboxActivity activity = screen.get();
        // with push off it says so; push turned on for the app (the inbox lists only then), the screen coming back loads the messages
        assertNotNull(activity.findViewById(IdRes.edit_settings_button));
        TheChurchApp.getNoBackupPreferences().edit()
                .putString("pushNotificationAppKeyRegistry", "{\"YOUR_APP_KEY\":true}").commit();
        // The controller takes the same activity instance through onPause and onResume instead of
        // rebuilding it.
        screen.pause().resume();

        RecyclerView list = null;
        // Up to 100 rounds of 50 ms until the list exists, has an adapter and has at least three
        // children; each round finds it again and lays it out at 1080 by 1920 pixels so the
        // adapter binds rows.
        for (int i = 0; i < 100 && (list == null || list.getAdapter() == null || list.getChildCount() < 3); i++)
        {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            list = findList(activity.getWindow().getDecorView());
            if (list != null)
            {
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, 1920);
            }
        }
        assertNotNull(list);
        // the two messages, then the footer that loads more
        assertEquals(3, list.getChildCount());
        assertNotNull(list.getChildAt(2).findViewById(IdRes.show_more_button));

        TextView unread = list.getChildAt(0).findViewById(IdRes.row_name);
        TextView read = list.getChildAt(1).findViewById(IdRes.row_name);
        assertEquals("Easter services", unread.getText().toString());
        // Typeface style is a bit set, so bold is tested by mask and a bold italic face also
        // passes.
        assertTrue((unread.getTypeface().getStyle() & Typeface.BOLD) != 0);
        // A row with no typeface set counts as not bold.
        assertEquals(0, read.getTypeface() == null ? 0 : read.getTypeface().getStyle() & Typeface.BOLD);

        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertNotNull(opened);
        // The started intent carries the tapped message's handler as a parcelable under the
        // navigation key.
        Object handler = opened.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
        assertTrue(handler instanceof InboxDetailHandler);
        assertEquals("Services at 8, 10 and 12 on Sunday.", ((InboxDetailHandler) handler).description);

        // its screen shows the message (inline: there is nothing to load)
        View message = Robolectric.buildActivity(FragmentHostActivity.class, opened).setup().get().getWindow().getDecorView();
        ShadowLooper.idleMainLooper();
        // isShown is true only when the view and every ancestor are visible and the view is
        // attached to a window.
        for (int id : new int[]{IdRes.inbox_detail_text, IdRes.inbox_detail_date, IdRes.inbox_detail_more_information})
        {
            assertTrue(message.findViewById(id).isShown());
        }
        assertEquals("Services at 8, 10 and 12 on Sunday.", ((TextView) message.findViewById(IdRes.inbox_detail_more_information)).getText().toString());
    }
}
