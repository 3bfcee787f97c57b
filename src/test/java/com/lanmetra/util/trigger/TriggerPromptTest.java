package com.lanmetra.util.trigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler2;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.inbox.InboxActivity;
import com.lanmetra.thechurchapp.handlers.notes.NoteActivity;
import com.lanmetra.thechurchapp.handlers.table.TableContentTest;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.widgets.showcase.ShowcaseDialogFragment;

import app.structure.IdRes;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** A trigger of the setup feed fires on its event and shows its showcase (or prompt), loaded from its feed; its buttons run their actions and close it. */
@RunWith(RobolectricTestRunner.class)
public class TriggerPromptTest
{
    private ContentServer server;

    @Before
    public void setUp() throws Exception
    {
        // Serves the feeds used below; stopped after each test.
        server = TableContentTest.serve();
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    private static void settle() throws InterruptedException
    {
        // Twenty rounds of a 50 ms sleep and up to 100 ms of looper work, about 3 s, leave time
        // for background feed loads to come back.
        for (int i = 0; i < 20; i++)
        {
            Thread.sleep(50);
            // Robolectric runs the queue's idle handlers only once a message has run, so one is posted
            // (Android runs them whenever the main thread goes idle)
            new Handler(Looper.getMainLooper()).post(() -> { });
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** A saved note's editor, opened as the app opens a note: its toolbar's overflow (kebab) button is the kebab-menu trigger's target. */
    private FragmentActivity activityWithMenu() throws InterruptedException
    {
        // This bare host only starts the note. Robolectric does not launch started activities, so
        // the intent is taken from its shadow and built here.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ((NavigationHandler) ContentHandler2.CreateHandler("[{\"handler\":\"note\",\"sapid\":\"note-1\",\"title\":\"Sunday sermon\","
                + "\"updateUrl\":\"" + server.base() + "/v3/notes/note-1\"}]")).navigate(host);
        FragmentActivity activity = Robolectric.buildActivity(NoteActivity.class, Shadows.shadowOf(host).getNextStartedActivity()).setup().get();
        settle();
        return activity;
    }

    /** Loads a setup feed's kebab-menu trigger whose showcase comes from the feed and dispatches the app's triggers. */
    private ShowcaseDialogFragment fire(FragmentActivity activity, String feed) throws InterruptedException
    {
        // The trigger goes to the current instance's manager, the one dispatchTriggers reads.
        TriggerManager triggers = ApplicationInstance.getCurrentInstance().getTriggerManager();
        triggers.load("[{\"trigger_key\":\"kebabmenu\",\"sapid\":\"t1\",\"actions\":[{\"type\":\"content\","
                + "\"handler\":\"showcase\",\"url\":\"" + server.base() + feed + "\"}]}]");
        // the setup's triggers are dispatched as the app does once its main screen is up
        ApplicationInstance.getCurrentInstance().dispatchTriggers();
        settle();
        // This is null when nothing was shown.
        return (ShowcaseDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ShowcaseDialogFragment.TAG);
    }

    /**
     * Taps the button and ends the exit animation: Robolectric never runs the layout animation, so
     * its listener is called as the framework calls it when the animation ends.
     */
    private static void tapAndFinishExit(FragmentActivity activity, ShowcaseDialogFragment showcase, int button) throws InterruptedException
    {
        // The content view is found before the click, while the showcase is still attached.
        ViewGroup content = showcase.getView().findViewById(IdRes.showcase_content);
        showcase.getView().findViewById(button).performClick();
        settle();
        // If the showcase is still present, only the exit animation's end can remove it, so that
        // end is delivered by hand.
        if (activity.getSupportFragmentManager().findFragmentByTag(ShowcaseDialogFragment.TAG) != null)
        {
            content.getLayoutAnimationListener().onAnimationEnd(content.getLayoutAnimation().getAnimation());
            settle();
        }
        // Whichever path closed it, the showcase must be gone.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ShowcaseDialogFragment.TAG));
    }

    @Test
    public void triggerShowsItsShowcase() throws Exception
    {
        FragmentActivity activity = activityWithMenu();
        ShowcaseDialogFragment showcase = fire(activity, "/feeds/showcase.json");

        assertNotNull(showcase);
        View root = showcase.getView();
        assertEquals("Your messages", ((TextView) root.findViewById(IdRes.title)).getText().toString());
        TextView primary = root.findViewById(IdRes.button_primary);
        assertEquals("Open inbox", primary.getText().toString());
    }

    @Test
    public void promptButtonsRunTheirActionsAfterItClosesAndItCanBeDismissed() throws Exception
    {
        FragmentActivity activity = activityWithMenu();
        ShadowActivity shadow = Shadows.shadowOf(activity);

        // two items: the prompt layout, each button running its item's action once the prompt is gone
        ShowcaseDialogFragment prompt = fire(activity, "/feeds/prompt.json");
        // The card view exists only in the prompt layout, so this shows the prompt layout was
        // used.
        assertNotNull(prompt.getView().findViewById(IdRes.card));
        assertEquals("Plan a visit", ((TextView) prompt.getView().findViewById(IdRes.button_secondary)).getText().toString());
        // The primary button's action opens the inbox.
        tapAndFinishExit(activity, prompt, IdRes.button_primary);
        assertEquals(InboxActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // the shown trigger is removed: firing its key again shows nothing
        ApplicationInstance.getCurrentInstance().dispatchTriggers();
        settle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ShowcaseDialogFragment.TAG));

        // shown again from its cached feed: once (beside the editor's own fragment)
        prompt = fire(activity, "/feeds/prompt.json");
        // The note editor's fragment and a single prompt; a second prompt would make three.
        assertEquals(2, activity.getSupportFragmentManager().getFragments().size());
        tapAndFinishExit(activity, prompt, IdRes.button_secondary);
        // The secondary button's action opens the visit page in FragmentHostActivity.
        Intent visit = shadow.getNextStartedActivity();
        assertEquals(FragmentHostActivity.class.getName(), visit.getComponent().getClassName());

        // the plain button closes it and runs nothing
        prompt = fire(activity, "/feeds/prompt.json");
        tapAndFinishExit(activity, prompt, IdRes.button);
        // The plain button only closes the prompt; no activity is started.
        assertNull(shadow.getNextStartedActivity());
    }
}
