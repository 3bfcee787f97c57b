/*
 * Robolectric tests that drive the note and settings handlers against a local ContentServer. The
 * server is built fresh from stubs/data for each test and stopped afterwards. Uploads pass through
 * the process-wide AsyncDataUploader, so the tests poll the server's recorded requests with
 * waitForRequests or waitFor, idling the main looper between polls so callbacks posted by the
 * uploads can run. Screen tests navigate from a bare host Activity, build the activity named by
 * the captured intent, and lay out its decor view at a fixed size. The recursive shows and find
 * helpers then search that view tree by text, tag or id, and each test drives its activities down
 * to destroy.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.api.AsyncDataUploaderTest;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.settings.BooleanSetting;
import com.lanmetra.thechurchapp.handlers.settings.Setting;
import com.lanmetra.thechurchapp.handlers.settings.SettingsHandler;
import com.lanmetra.thechurchapp.handlers.settings.SettingsRow;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.media.MediaPlaybackService;
import com.lanmetra.util.PushUtil;
import com.lanmetra.widgets.EditTextIme;

import app.structure.IdRes;
import app.structure.StringResources;

import contentserver.ContentServer;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Notes and settings against the stand-in server: saving, deleting (from the editor and by multi-select), the
 * master push switch, the settings reloaded from the upload's answer; both screens open from their handlers.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteAndSettingsUploadTest
{
    /**
     * Reassigned when the failed-save test restarts the server, so tearDown stops whichever
     * instance is current.
     */
    private ContentServer server;

    @Before
    public void setUp() throws Exception
    {
        // the upload queue is a process-wide singleton: start with nothing queued
        AsyncDataUploader.getInstance().getQueue().clear();
        AsyncDataUploader.getInstance().getTransmitData().clear();
        // Port 0 is passed to start, so the test reads the real port back from base() when it
        // needs it.
        server = new ContentServer(new File("stubs/data"));
        server.start(0);
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    /**
     * Reads the whole response as one string: the \A delimiter only matches at the start of input,
     * so next() returns everything. Each call is itself recorded as a request, which the request
     * counts in the tests include.
     */
    private String get(String path) throws Exception
    {
        try (Scanner s = new Scanner(new URL(server.base() + path).openStream(), "UTF-8"))
        {
            return s.useDelimiter("\\A").next();
        }
    }

    /**
     * Polls at most 100 times at 50 ms, about five seconds. It returns quietly on timeout, so the
     * assertion that follows is what fails.
     */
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
        // The single create action sets the command and gives the POST target for the first save.
        assertTrue(note.parseJson("{\"actions\":[{\"handler\":\"note\",\"command\":\"create\",\"url\":\"" + server.base() + "/v3/notes\"}]}"));
        assertEquals(NoteHandler.COMMAND_CREATE, note.command);

        // an empty note is not sent
        note.uploadEditedData("{\"title\":\"\",\"markdown\":\"\"}");
        assertTrue(server.requests().isEmpty());

        // the create's answer gives the note its sapid and update URL: the next save updates it
        note.uploadEditedData("{\"title\":\"Sermon\",\"markdown\":\"Grace\"}");
        // actionsEnabled turning true marks the create's answer as handled, so sapId is set before
        // it is used in the path below.
        AsyncDataUploaderTest.waitFor(note::actionsEnabled);
        assertEquals("POST", server.requests().get(0).method);
        assertTrue(get("/v3/notes/" + note.sapId).contains("Sermon"));
        note.uploadEditedData("{\"title\":\"Sermon\",\"markdown\":\"Grace and peace\"}");
        waitForRequests(3);   // the POST, the GET above, the PATCH
        assertEquals("PATCH", server.requests().get(2).method);
        String body = get("/v3/notes/" + note.sapId);
        assertTrue(body.contains("Grace and peace"));
        assertFalse(body.contains("Sermon"));   // only changed fields are sent
    }

    @Test
    public void changedSettingIsUploadedAndReadsBack() throws Exception
    {
        String url = server.base() + "/v3/settings/YOUR_APP_KEY";
        SettingsHandler settings = new SettingsHandler();
        assertTrue(settings.parseJson(get("/v3/settings/YOUR_APP_KEY")));
        // Pointing updateUrl at the same address makes the upload overwrite the settings that the
        // reload at 151 reads back.
        settings.updateUrl = url;
        // the master push switch is added in front of the notification rows
        assertTrue(settings.tableRows.get(0).setting instanceof BooleanSetting);

        // Index 3 counts the master switch inserted at index 0.
        SettingsRow prayer = settings.tableRows.get(3);
        assertFalse(((BooleanSetting) prayer.setting).getBooleanValue());
        ((BooleanSetting) prayer.setting).setBooleanValue(true);
        settings.uploadSettings();
        // Two requests: the GET at 139 and the settings upload.
        waitForRequests(2);

        SettingsHandler reloaded = new SettingsHandler();
        assertTrue(reloaded.parseJson(get("/v3/settings/YOUR_APP_KEY")));
        assertTrue(((BooleanSetting) reloaded.tableRows.get(3).setting).getBooleanValue());
        assertEquals(6, reloaded.tableRows.size());   // the master switch is not stored twice
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given text. A partial match
     * does not count.
     */
    private static boolean shows(View view, String text)
    {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
        {
            return true;
        }
        // The instanceof test in the loop condition makes a leaf view end the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            if (shows(((ViewGroup) view).getChildAt(i), text))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Pre-order depth-first search: the root is tested first, the first match wins, and null means
     * nothing matched.
     */
    private static View find(View view, Predicate<View> match)
    {
        if (match.test(view))
        {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /**
     * Pending main-looper work runs first, so rows posted by loaders exist before the measure. The
     * fixed 1080x1920 layout pass then lets lists that bind their rows during layout create child
     * views to search.
     */
    private static void layOut(Activity screen)
    {
        ShadowLooper.idleMainLooper();
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** Starts the screen a navigation asked for and waits until it shows the text. */
    private ActivityController<? extends Activity> start(Intent started, String text) throws Exception
    {
        // The activity class is loaded from the intent's component name, so whatever screen the
        // navigation chose can be built. setup takes it through create, start and resume.
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(started.getComponent().getClassName()), started).setup();
        Activity screen = controller.get();
        // A null text skips the wait. Otherwise each pass sleeps and lays out again, so content
        // that arrives from the server gets bound.
        for (int i = 0; i < 100 && text != null && !shows(screen.getWindow().getDecorView(), text); i++)
        {
            Thread.sleep(50);
            layOut(screen);
        }
        assertTrue(started.getComponent().getShortClassName() + " shows " + text, text == null || shows(screen.getWindow().getDecorView(), text));
        return controller;
    }

    /**
     * Builds a bare host Activity only to receive the navigation's startActivity. It then starts
     * that intent and waits for rowTitle. getNextStartedActivity consumes the intent, so it can be
     * taken only once.
     */
    private ActivityController<? extends Activity> open(String handlerName, String path, String rowTitle) throws Exception
    {
        // no media service here
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), MediaPlaybackService.class));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NavigationHandler.navigate(handlerName, server.base() + path, host);
        return start(Shadows.shadowOf(host).getNextStartedActivity(), rowTitle);
    }

    private void assertOpens(String handlerName, String path, String rowTitle) throws Exception
    {
        // closed, so its receivers don't outlive the test
        open(handlerName, path, rowTitle).pause().stop().destroy();
    }

    @Test
    public void settingsAndNotesListOpenFromTheirHandlers() throws Exception
    {
        assertOpens("settings", "/v3/settings/YOUR_APP_KEY", "Prayer requests");
        assertOpens("notes", "/feeds/notes.json", "Sunday sermon");
    }

    /**
     * Matches on the TableRow held in the view's tag rather than on text, and returns null once
     * the row is gone.
     */
    private static View noteRow(Activity list)
    {
        return find(list.getWindow().getDecorView(), v -> v.getTag() instanceof TableRow && "Sunday sermon".equals(((TableRow) v.getTag()).getName()));
    }

    /**
     * Rescans every recorded request on each pass for an exact method and path. On a hit it sleeps
     * and idles once more before returning, giving the response's callbacks time to reach the main
     * looper. After 100 passes, about five seconds, it throws.
     */
    private ContentServer.Request waitFor(String method, String path) throws Exception
    {
        for (int i = 0; i < 100; i++)
        {
            for (ContentServer.Request request : server.requests())
            {
                if (request.method.equals(method) && request.path.equals(path))
                {
                    Thread.sleep(50);
                    ShadowLooper.idleMainLooper();
                    return request;
                }
            }
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        throw new AssertionError(method + " " + path + " not received");
    }

    @Test
    public void noteDeletedFromItsEditorLeavesTheList() throws Exception
    {
        ActivityController<? extends Activity> list = open("notes", "/feeds/notes.json", "Sunday sermon");
        noteRow(list.get()).performClick();
        // The row click started the editor. The list is then paused and stopped, as it would be
        // behind the editor, and brought back at 282.
        Intent editorIntent = Shadows.shadowOf(list.get()).getNextStartedActivity();
        list.pause().stop();
        ActivityController<? extends Activity> editor = start(editorIntent, null);
        // the note comes from its own URL
        waitFor("GET", "/v3/notes/note-1");
        layOut(editor.get());

        // the overflow's delete asks first; yes deletes the note and closes the editor
        Menu menu = new MenuBuilder(editor.get());
        editor.get().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertTrue(menu.performIdentifierAction(IdRes.menuitem_delete, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(editor.get().isFinishing());
        waitFor("DELETE", "/v3/notes/note-1");
        editor.pause().stop().destroy();

        // Restarting and resuming the list runs its return-to-foreground path, where it must drop
        // the deleted note.
        list.restart().resume();
        layOut(list.get());
        assertNull(noteRow(list.get()));
        // find returns null if the empty-state view is absent, so a missing view shows up here as
        // a NullPointerException.
        assertTrue(find(list.get().getWindow().getDecorView(), v -> v.getId() == IdRes.emptyStateView).isShown());
        list.pause().stop().destroy();
    }

    @Test
    public void notesSelectedInTheListAreDeleted() throws Exception
    {
        ActivityController<? extends Activity> list = open("notes", "/feeds/notes.json", "Sunday sermon");
        // a long press selects the row and opens the contextual bar, whose delete removes the selected notes
        noteRow(list.get()).performLongClick();
        layOut(list.get());
        // The contextual bar's delete is found by its menu item id among the laid-out
        // ActionMenuItemViews.
        View delete = find(list.get().getWindow().getDecorView(), v -> v instanceof ActionMenuItemView
                && ((ActionMenuItemView) v).getItemData().getItemId() == IdRes.menuitem_delete);
        delete.performClick();

        waitFor("DELETE", "/v3/notes/note-1");
        // Deleting one note shows the singular toast text.
        assertEquals(RuntimeEnvironment.getApplication().getString(StringResources.notes_delete_one), ShadowToast.getTextOfLatestToast());
        layOut(list.get());
        assertNull(noteRow(list.get()));
        list.pause().stop().destroy();
    }

    /**
     * With exclude false this returns the first row whose setting has the given feature type. With
     * exclude true it returns the first row whose setting has any other type. For example, MASTER
     * with true finds a channel row, whose switch the test checks for being enabled.
     */
    private static View settingRow(Activity screen, Setting.FeatureType feature, boolean exclude)
    {
        return find(screen.getWindow().getDecorView(), v -> v.getTag() instanceof SettingsRow && ((SettingsRow) v.getTag()).setting != null
                && (((SettingsRow) v.getTag()).setting.featureType == feature) != exclude);
    }

    @Test
    public void masterPushSwitchTurnsPushOnAndOff() throws Exception
    {
        ActivityController<? extends Activity> screen = open("settings", "/v3/settings/YOUR_APP_KEY", "Prayer requests");
        AppHandler app = new AppHandler("YOUR_APP_KEY");
        // not registered for push: the master switch is off and the channel switches can't be changed
        assertFalse(PushUtil.isRegistered(app));
        assertTrue(shows(screen.get().getWindow().getDecorView(), "Off"));
        // While push is unregistered, the first non-master row's switch is disabled.
        assertFalse(settingRow(screen.get(), Setting.FeatureType.MASTER, true).findViewById(IdRes.toggle_switch).isEnabled());

        // Tapping the master switch registers for push and turns the master setting on, so the
        // channel switches become enabled.
        settingRow(screen.get(), Setting.FeatureType.MASTER, false).findViewById(IdRes.toggle_switch).performClick();
        layOut(screen.get());
        assertTrue(PushUtil.isRegistered(app));
        assertTrue(SettingsHandler.getMasterSetting("YOUR_APP_KEY").getBooleanValue());
        assertTrue(shows(screen.get().getWindow().getDecorView(), "On"));
        assertTrue(settingRow(screen.get(), Setting.FeatureType.MASTER, true).findViewById(IdRes.toggle_switch).isEnabled());

        settingRow(screen.get(), Setting.FeatureType.MASTER, false).findViewById(IdRes.toggle_switch).performClick();
        layOut(screen.get());
        assertFalse(SettingsHandler.getMasterSetting("YOUR_APP_KEY").getBooleanValue());
        assertTrue(shows(screen.get().getWindow().getDecorView(), "Off"));
        assertFalse(settingRow(screen.get(), Setting.FeatureType.MASTER, true).findViewById(IdRes.toggle_switch).isEnabled());
        screen.pause().stop().destroy();
    }

    @Test
    public void settingsReloadFromTheUploadsAnswer() throws Exception
    {
        ActivityController<? extends Activity> screen = open("settings", "/v3/settings/profile", "Profile");
        ((EditText) find(screen.get().getWindow().getDecorView(), v -> v instanceof EditTextIme)).setText("Ruth");
        // leaving the screen uploads the change; the answer names the settings to show again
        screen.pause();
        // Two requests: the GET made by open and the PUT sent when the screen pauses.
        waitForRequests(2);
        assertEquals("PUT", server.requests().get(1).method);
        assertEquals("/v3/settings/profile/saved", server.requests().get(1).path);
        // the answer's navigation goes to the screen that comes back next
        ActivityController<Activity> back = Robolectric.buildActivity(Activity.class).setup();
        Intent reload = null;
        for (int i = 0; i < 100 && reload == null; i++)
        {
            back.pause();
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            back.resume();
            reload = Shadows.shadowOf(back.get()).getNextStartedActivity();
        }
        ActivityController<? extends Activity> reloaded = start(reload, "Ruth");
        reloaded.pause().stop().destroy();
        back.pause().stop().destroy();
        // The screen was already paused at 344, so only stop and destroy remain.
        screen.stop().destroy();
    }

    @Test
    public void emptiedNoteAndFailedSaveBehaveAsCoded() throws Exception
    {
        final List<NoteEvent.NoteEventType> events = new ArrayList<>();
        // Collects the noteEventType of each local noteEvent broadcast, in the order received.
        BroadcastReceiver listHears = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                events.add((NoteEvent.NoteEventType) intent.getSerializableExtra("noteEventType"));
            }
        };
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(listHears, new IntentFilter("noteEvent"));
        NoteHandler note = new NoteHandler();
        note.setHandlerName("note");
        // Parsing with a sapid and updateUrl makes this an existing note, so its saves update it
        // in place.
        note.parseJson("{\"sapid\":\"n2\",\"title\":\"Psalm\",\"markdown\":\"Psalm 23\",\"updateUrl\":\"" + server.base() + "/v3/notes/n2\"}");

        // an empty title alone is a change like any other: only the title is sent
        note.uploadEditedData("{\"title\":\"\",\"markdown\":\"Psalm 23\"}");
        waitForRequests(1);
        // The recorded body is decoded as UTF-8 to check which fields were sent.
        String body = new String(server.requests().get(0).body, "UTF-8");
        assertTrue(body.contains("\"title\":\"\""));
        assertFalse(body.contains("Psalm 23"));

        // a save that fails stays queued under the note's id and the list hears nothing
        int port = Integer.parseInt(server.base().substring(server.base().lastIndexOf(':') + 1));
        server.stop();
        note.uploadEditedData("{\"title\":\"Psalm\",\"markdown\":\"Psalm 23\"}");
        // Waits until nothing is in transmission and the failed item sits in the queue.
        AsyncDataUploaderTest.waitFor(() -> AsyncDataUploader.getInstance().getTransmitData().isEmpty() && !AsyncDataUploader.getInstance().getQueue().isEmpty());
        assertEquals("n2", AsyncDataUploader.getInstance().getQueue().get(0).queueId);
        // The single UPDATE comes from the earlier successful save; the failed one added nothing.
        assertEquals(Collections.singletonList(NoteEvent.NoteEventType.UPDATE), events);
        // The new server on the same port lets the queued item's URL reach it. Its request log
        // starts empty, so the PATCH is at index 0.
        server = new ContentServer(new File("stubs/data"));
        server.start(port);
        AsyncDataUploader.transmitQueuedItems();
        waitForRequests(1);
        assertEquals("PATCH", server.requests().get(0).method);

        // emptied with its editor gone, the note is deleted
        note.uploadEditedData("{\"title\":\"\",\"markdown\":\"\"}");
        waitForRequests(2);
        assertEquals("DELETE", server.requests().get(1).method);
        // The third event arrives after the two earlier ones and must be the delete.
        AsyncDataUploaderTest.waitFor(() -> events.size() == 3);
        assertEquals(NoteEvent.NoteEventType.DELETE, events.get(2));
        // Unregistered so the receiver does not hear broadcasts from later tests.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(listHears);
    }
}
