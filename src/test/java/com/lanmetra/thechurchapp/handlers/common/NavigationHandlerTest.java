/*
 * Checks under Robolectric how navigation handlers are chosen, rebuilt and delivered. One test
 * runs a table of handler names through the factory and expects each to give its mapped class, or
 * null when nothing matches. It also checks that a PDF feed path outranks the name. A second test
 * builds one handler three ways, from a JSON array, from an encoded link and from a Parcel, and
 * expects the same fields each time. A third test navigates from the application, then creates the
 * host activity from the captured intent to see the handler arrive there intact.
 */
package com.lanmetra.thechurchapp.handlers.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.auth.AuthBrowserHandler;
import com.lanmetra.thechurchapp.auth.AuthLoginHandler;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.appDetail.AppDetailHandler;
import com.lanmetra.thechurchapp.handlers.bible.BibleHandler;
import com.lanmetra.thechurchapp.handlers.blockPage.BlockPageHandler;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.browser.ExternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.browser.InternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.chat.ChatHandler;
import com.lanmetra.thechurchapp.handlers.debug.DebugHandler;
import com.lanmetra.thechurchapp.handlers.detail.MediaDetailHandler;
import com.lanmetra.thechurchapp.handlers.dynamicMedia.DynamicMediaHandler;
import com.lanmetra.thechurchapp.handlers.eventDetail.EventDetailHandler;
import com.lanmetra.thechurchapp.handlers.feedback.FeedbackHandler;
import com.lanmetra.thechurchapp.handlers.giving.GivingHandler;
import com.lanmetra.thechurchapp.handlers.groups.GroupsHandler;
import com.lanmetra.thechurchapp.handlers.inbox.InboxDetailHandler;
import com.lanmetra.thechurchapp.handlers.inbox.InboxHandler;
import com.lanmetra.thechurchapp.handlers.location.LocationsHandler;
import com.lanmetra.thechurchapp.handlers.mediaList.MediaListHandler;
import com.lanmetra.thechurchapp.handlers.more.MoreHandler;
import com.lanmetra.thechurchapp.handlers.nativeShell.NativeShellHandler;
import com.lanmetra.thechurchapp.handlers.notes.NoteHandler;
import com.lanmetra.thechurchapp.handlers.notes.NoteListHandler;
import com.lanmetra.thechurchapp.handlers.notification.NotificationHandler;
import com.lanmetra.thechurchapp.handlers.pdf.PDFHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.reader.ReaderHandler;
import com.lanmetra.thechurchapp.handlers.rss.RssHandler;
import com.lanmetra.thechurchapp.handlers.schedule.ScheduleHandler;
import com.lanmetra.thechurchapp.handlers.search.SearchHandler;
import com.lanmetra.thechurchapp.handlers.settings.SettingsHandler;
import com.lanmetra.thechurchapp.handlers.sharing.ShareHandler;
import com.lanmetra.thechurchapp.handlers.subtabs.SubtabsHandler;
import com.lanmetra.thechurchapp.handlers.system.EmailHandler;
import com.lanmetra.thechurchapp.handlers.system.PhoneHandler;
import com.lanmetra.thechurchapp.handlers.table.CarouselTableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.test.TestHandler;
import com.lanmetra.thechurchapp.handlers.user.AppUserHandler;
import com.lanmetra.thechurchapp.media.MediaDownloadsHandler;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.widgets.showcase.PromptHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NavigationHandlerTest {

    @Test
    public void handlerNameGivesItsClassFirstMatchWinning() {
        // Each row pairs a handler name with the class the factory should return, or null when no
        // handler applies; "nohandler" is expected to give the plain base class.
        Object[][] table = {
                {"pdf", PDFHandler.class}, {"playlist", PlaylistHandler.class}, {"audio", PlaylistHandler.class},
                {"video", PlaylistHandler.class}, {"rtsp", PlaylistHandler.class}, {"mediaDownloads", MediaDownloadsHandler.class},
                {"subtabs", SubtabsHandler.class}, {"grid", TableHandler.class}, {"grouped", TableHandler.class},
                {"plain", TableHandler.class}, {"carousel", CarouselTableHandler.class}, {"reader", ReaderHandler.class},
                {"table", TableHandler.class}, {"list", TableHandler.class}, {"authBrowser", AuthBrowserHandler.class},
                {"authLogin", AuthLoginHandler.class}, {"appDetail", AppDetailHandler.class}, {"blockPage", BlockPageHandler.class},
                {"detail", MediaDetailHandler.class}, {"eventDetail", EventDetailHandler.class}, {"mediaDetail", MediaDetailHandler.class},
                {"internalBrowser", InternalBrowserHandler.class}, {"externalBrowser", ExternalBrowserHandler.class},
                {"browser", BrowserHandler.class}, {"rss", RssHandler.class}, {"atom", RssHandler.class},
                {"locations", LocationsHandler.class}, {"more", MoreHandler.class}, {"email", EmailHandler.class},
                {"phone", PhoneHandler.class}, {"defaultShare", ShareHandler.class}, {"htmlShare", ShareHandler.class},
                {"App", AppHandler.class}, {"home", ApplicationStructure.class}, {"inboxDetail", InboxDetailHandler.class},
                {"inbox", InboxHandler.class}, {"notes", NoteListHandler.class}, {"note", NoteHandler.class},
                {"notification", NotificationHandler.class}, {"settings", SettingsHandler.class}, {"appUser", AppUserHandler.class},
                {"feedback", FeedbackHandler.class}, {"prompt", PromptHandler.class}, {"chat", ChatHandler.class},
                {"bible", BibleHandler.class}, {"volunteerRequests", ScheduleHandler.class}, {"schedule", ScheduleHandler.class},
                {"search", SearchHandler.class}, {"nativeShell", NativeShellHandler.class}, {"mediaList", MediaListHandler.class},
                {"dynamicMedia", DynamicMediaHandler.class}, {"groups", GroupsHandler.class}, {"giving", GivingHandler.class},
                {"nohandler", NavigationHandler.class}, {"debug", DebugHandler.class}, {"test", TestHandler.class},
                // the first name contained wins: "chatlist" holds "list", tested before "chat"
                {"chatlist", TableHandler.class}, {"unknown", null}, {"apps", null},
        };
        for (Object[] row : table) {
            // The cast picks the Uri overload, and a null Uri leaves the name as the only input.
            NavigationHandler handler = NavigationHandler.CreateHandler((String) row[0], (Uri) null);
            // The name is the failure message, so a failing row identifies itself; a null handler
            // is compared as null, not dereferenced.
            assertEquals((String) row[0], row[1], handler == null ? null : handler.getClass());
        }
        // "video" shares its class with "audio" and "rtsp", so its type field is what tells it
        // apart.
        assertEquals(HandlerType.PlayVideo, NavigationHandler.CreateHandler("video", (Uri) null).type);
        // a PDF feed path wins over the name
        NavigationHandler pdf = NavigationHandler.CreateHandler(" browser ", Uri.parse("https://example.org/files/guide.PDF"));
        // The upper-case ".PDF" extension still selects the PDF handler even though the name says
        // browser.
        assertEquals(PDFHandler.class, pdf.getClass());
        // The handler keeps the requested name with its surrounding spaces trimmed, even though
        // its class comes from the path.
        assertEquals("browser", pdf.getHandlerName());
    }

    @Test
    public void jsonArraySapLinkAndParcelGiveTheSameHandler() {
        String json = "{\"handler\":\"nohandler\",\"url\":\"https://example.org/feed.json\",\"authProviderId\":\"p1\","
                + "\"theme\":\"dark\",\"topBarStyle\":\"transparent\"}";
        // The array's first element names no known handler; the asserts below pass only if the
        // factory moves on to the second element.
        NavigationHandler fromJson = (NavigationHandler) ContentHandler2.CreateHandler("[{\"handler\":\"nope\"}," + json + "]");
        // URL_SAFE swaps '+' and '/' for '-' and '_', and NO_WRAP drops line breaks, so the
        // encoded JSON can sit in a single URI path segment.
        String encoded = Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
        // The same JSON arrives here as a link under the custom scheme, with the encoded payload
        // as its path.
        NavigationHandler fromLink = (NavigationHandler) ContentHandler2.createSapActionItem(Uri.parse("sap96b3pf://sap/" + encoded));
        Parcel parcel = Parcel.obtain();
        // Writing the JSON-built handler makes this third copy depend on the parcel round trip
        // alone.
        fromJson.writeToParcel(parcel, 0);
        // Writing leaves the position at the end; rewinding to zero lets the creator read from the
        // first byte.
        parcel.setDataPosition(0);
        // The read must follow the same field order the write used, or later fields come back
        // shifted.
        NavigationHandler fromParcel = NavigationHandler.CREATOR.createFromParcel(parcel);
        // Recycling returns the parcel to the pool; none of its data is read after this point.
        parcel.recycle();

        // Every field checked here must survive all three routes, so a field missing from the
        // parcel code or the link parser fails just that copy.
        for (NavigationHandler handler : new NavigationHandler[]{fromJson, fromLink, fromParcel}) {
            assertEquals(NavigationHandler.class, handler.getClass());
            assertEquals("nohandler", handler.getHandlerName());
            assertEquals("https://example.org/feed.json", handler.getFeedSource());
            assertEquals("p1", handler.authProviderId);
            assertEquals("dark", handler.theme);
            // The JSON string "transparent" must map to the enum constant, including after the
            // parcel round trip.
            assertEquals(TopBarStyle.TRANSPARENT, handler.topBarStyle);
        }
        // The same payload under the https scheme is not accepted as an action link and gives
        // null.
        assertNull(ContentHandler2.createSapActionItem(Uri.parse("https://sap/" + encoded)));

        // outside a debuggable build a link's headers and tokens are not applied
        String withTokens = "{\"handler\":\"nohandler\",\"headers\":{\"x-link\":\"1\"},\"tokens\":{\"guest_token\":\"g\"}}";
        // The list form of link parsing is used here so the header and token sections are read as
        // well.
        List<ContentHandler2> handlers = NavigationHandler.getSapHandlersFromUri(Uri.parse("sap96b3pf://sap/"
                + Base64.encodeToString(withTokens.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP)));
        // The headers and tokens sections add no extra handlers; only the one named by "handler"
        // comes back.
        assertEquals(1, handlers.size());
        assertEquals(NavigationHandler.class, handlers.get(0).getClass());
        // The link's header key must not reach the shared default headers.
        assertFalse(NetworkUtil.getDefaultHeaders().containsKey("x-link"));
    }

    @Test
    public void navigateOpensTheHostActivityWithTheParcelledHandler() {
        Application app = RuntimeEnvironment.getApplication();
        // A null Uri with "nohandler" gives the base class, so the test has no feed to load.
        NavigationHandler handler = NavigationHandler.CreateHandler("nohandler", (Uri) null);
        // Setting a field after creation checks that later changes travel with the handler, not
        // only what the factory set.
        handler.theme = "dark";

        // Navigating from the Application context, not an activity, is what this test records.
        handler.navigate(app);

        // Robolectric's shadow application keeps started intents; this takes the one that navigate
        // produced.
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(FragmentHostActivity.class.getName(), started.getComponent().getClassName());
        // create() runs the activity's onCreate with the captured intent, so the handler it
        // reports must have come through that intent.
        FragmentHostActivity activity = Robolectric.buildActivity(FragmentHostActivity.class, started).create().get();
        assertEquals("nohandler", activity.getNavigationHandler().getHandlerName());
        assertEquals("dark", activity.getNavigationHandler().theme);
    }
}
