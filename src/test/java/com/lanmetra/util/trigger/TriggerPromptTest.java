package com.lanmetra.util.trigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.widgets.showcase.ShowcaseDialogFragment;

import app.structure.AnimRes;
import app.structure.IdRes;

import contentserver.ContentServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A trigger of the setup feed fires on its event and shows its showcase, loaded from its feed, with its button. */
@RunWith(RobolectricTestRunner.class)
public class TriggerPromptTest
{
    private ContentServer server;

    @Before
    public void setUp() throws Exception
    {
        server = new ContentServer(new File("stubs/data"));
        server.start(0);
        // AnimRes keeps literal ids that aapt can't give to anim resources (README): the showcase's
        // enter and exit animations are pointed at the framework's fades here
        AnimRes.showcase_content_enter = android.R.anim.fade_in;
        AnimRes.showcase_content_exit = android.R.anim.fade_out;
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    private static void settle() throws InterruptedException
    {
        for (int i = 0; i < 20; i++)
        {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void triggerShowsItsShowcase() throws Exception
    {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout toolbar = new FrameLayout(activity);
        toolbar.setId(IdRes.main_toolbar);
        View overflow = new View(activity);
        overflow.setId(IdRes.overflow_button);
        toolbar.addView(overflow, 48, 48);
        activity.setContentView(toolbar);
        TheChurchApp.handleResumedActivity(activity);
        settle();

        TriggerManager triggers = ApplicationInstance.getCurrentInstance().getTriggerManager();
        // a setup feed's trigger: its showcase is loaded from a feed
        triggers.load("[{\"trigger_key\":\"kebabmenu\",\"sapid\":\"t1\",\"actions\":[{\"type\":\"content\","
                + "\"handler\":\"showcase\",\"url\":\"" + server.base() + "/feeds/showcase.json\"}]}]");
        triggers.fire(TriggerKey.KEBABMENU, IdRes.overflow_button);
        triggers.dispatch(activity);
        settle();

        ShowcaseDialogFragment showcase = (ShowcaseDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ShowcaseDialogFragment.TAG);
        assertNotNull(showcase);
        View root = showcase.getView();
        assertEquals("Your messages", ((TextView) root.findViewById(IdRes.title)).getText().toString());
        TextView primary = root.findViewById(IdRes.button_primary);
        assertEquals("Open inbox", primary.getText().toString());
    }
}
