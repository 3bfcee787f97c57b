package com.lanmetra.thechurchapp.handlers.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.settings.BooleanSetting;
import com.lanmetra.thechurchapp.handlers.settings.SettingsHandler;
import com.lanmetra.thechurchapp.handlers.settings.SettingsRow;
import com.lanmetra.thechurchapp.media.MediaPlaybackService;

import contentserver.ContentServer;

import java.io.File;
import java.net.URL;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** A saved note and a changed setting reach the stand-in server and read back; both screens open from their handlers. */
@RunWith(RobolectricTestRunner.class)
public class NoteAndSettingsUploadTest
{
    private ContentServer server;

    @Before
    public void setUp() throws Exception
    {
        server = new ContentServer(new File("stubs/data"));
        server.start(0);
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    private String get(String path) throws Exception
    {
        try (Scanner s = new Scanner(new URL(server.base() + path).openStream(), "UTF-8"))
        {
            return s.useDelimiter("\\A").next();
        }
    }

    private void waitForRequests(int count) throws Exception
    {
        for (int i = 0; i < 100 && server.requests().size() < count; i++)
        {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void noteIsCreatedThenEditedAndReadsBack() throws Exception
    {
        NoteHandler note = new NoteHandler();
        note.setHandlerName("note");
        assertTrue(note.parseJson("{\"actions\":[{\"handler\":\"note\",\"command\":\"create\",\"url\":\"" + server.base() + "/v3/notes\"}]}"));
        assertEquals(NoteHandler.COMMAND_CREATE, note.command);

        // an empty note is not sent
        note.uploadEditedData("{\"title\":\"\",\"markdown\":\"\"}");
        assertTrue(server.requests().isEmpty());

        note.uploadEditedData("{\"title\":\"Sermon\",\"markdown\":\"Grace\"}");
        waitForRequests(1);
        assertEquals("POST", server.requests().get(0).method);
        assertTrue(get("/v3/notes").contains("Sermon"));

        NoteHandler saved = new NoteHandler();
        saved.setHandlerName("note");
        saved.parseJson("{\"sapid\":\"n1\",\"title\":\"Sermon\",\"markdown\":\"Grace\",\"updateUrl\":\"" + server.base() + "/v3/notes/n1\"}");
        saved.uploadEditedData("{\"title\":\"Sermon\",\"markdown\":\"Grace and peace\"}");
        waitForRequests(3);   // the POST, the GET above, the PATCH
        assertEquals("PATCH", server.requests().get(2).method);
        String body = get("/v3/notes/n1");
        assertTrue(body.contains("Grace and peace"));
        assertFalse(body.contains("Sermon"));   // only changed fields are sent
    }

    @Test
    public void changedSettingIsUploadedAndReadsBack() throws Exception
    {
        String url = server.base() + "/v3/settings/YOUR_APP_KEY";
        SettingsHandler settings = new SettingsHandler();
        assertTrue(settings.parseJson(get("/v3/settings/YOUR_APP_KEY")));
        settings.updateUrl = url;
        // the master push switch is added in front of the notification rows
        assertTrue(settings.tableRows.get(0).setting instanceof BooleanSetting);

        SettingsRow prayer = settings.tableRows.get(3);
        assertFalse(((BooleanSetting) prayer.setting).getBooleanValue());
        ((BooleanSetting) prayer.setting).setBooleanValue(true);
        settings.uploadSettings();
        waitForRequests(2);

        SettingsHandler reloaded = new SettingsHandler();
        assertTrue(reloaded.parseJson(get("/v3/settings/YOUR_APP_KEY")));
        assertTrue(((BooleanSetting) reloaded.tableRows.get(3).setting).getBooleanValue());
        assertEquals(6, reloaded.tableRows.size());   // the master switch is not stored twice
    }

    private static boolean shows(View view, String text)
    {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
        {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            if (shows(((ViewGroup) view).getChildAt(i), text))
            {
                return true;
            }
        }
        return false;
    }

    private void assertOpens(String handlerName, String path, String rowTitle) throws Exception
    {
        // no media service here
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), MediaPlaybackService.class));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NavigationHandler.navigate(handlerName, server.base() + path, host);
        Intent started = Shadows.shadowOf(host).getNextStartedActivity();
        // the intent upgrades the feed to https; the stand-in serves plain http
        NavigationHandler handler = started.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
        handler.setFeedUri(Uri.parse(server.base() + path));
        started.putExtra(NavigationHandler.KEY_HANDLER_PARCEL, handler);
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(started.getComponent().getClassName()), started).setup();
        Activity screen = controller.get();
        for (int i = 0; i < 100 && !shows(screen.getWindow().getDecorView(), rowTitle); i++)
        {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            View root = screen.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
        }
        assertTrue(handlerName + " shows " + rowTitle, shows(screen.getWindow().getDecorView(), rowTitle));
        // closed, so its receivers don't outlive the test
        controller.pause().stop().destroy();
    }

    @Test
    public void settingsAndNotesListOpenFromTheirHandlers() throws Exception
    {
        assertOpens("settings", "/v3/settings/YOUR_APP_KEY", "Prayer requests");
        assertOpens("notes", "/feeds/notes.json", "Sunday sermon");
    }
}
