/*
 * Runs whole app starts through StartApp's launch, main and idle helpers against a local content
 * server, then checks the screens that result. setUp and tearDown start and stop the server around
 * each test. That also resets GuestTokenProvider and the setup URL property, so every test begins
 * as a cold start. The cases are a failing structure feed, a deep link on the launch intent, tab
 * switching by tap and from code, and a sub-app whose load is cancelled and then repeated.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.Menu;
import android.view.ViewGroup;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.util.ApplicationInstance;

import contentserver.ContentServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start's other jobs, each from the launcher through StartApp's runner on the stand-in server's data. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest
{
    /**
     * Recreated for each test by setUp; its base() URL is what the feeds and deep links in the
     * tests point at.
     */
    private ContentServer server;

    @Before
    public void setUp() throws Exception
    {
        server = StartApp.serve();
    }

    @After
    public void tearDown()
    {
        StartApp.stop(server);
    }

    @Test
    public void structureFeedFailingGivesTheFallbackTabs() throws Exception
    {
        // Each DELETE removes a structure file from the running server, and the 200 response
        // confirms it, so no structure feed under these keys can be served when the app then
        // starts.
        for (String key : new String[]{"96B3PF", "YOUR_APP_KEY"})
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(server.base() + "/v3/structure/" + key + ".xml").openConnection();
            connection.setRequestMethod("DELETE");
            assertEquals(200, connection.getResponseCode());
        }
        MainActivity main = StartApp.main(StartApp.launch(RuntimeEnvironment.getApplication(), StartApp.launcher(RuntimeEnvironment.getApplication())));

        // onAppLoadError: four list tabs
        BottomNavigationView tabs = main.findViewById(R.id.bottom_tabbar);
        assertEquals(4, tabs.getMenu().size());
        assertTrue(main.getNavigationHandler() instanceof TableHandler);
    }

    @Test
    public void deepLinkOnTheLaunchIntentOpensItsHandlerAfterTheTabs() throws Exception
    {
        String json = "{\"handler\":\"list\",\"url\":\"" + server.base() + "/feeds/events.xml\"}";
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("sap96b3pf://sap/"
                + Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP)))
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<Activity> activities = StartApp.launch(RuntimeEnvironment.getApplication(), link);

        Activity last = activities.get(activities.size() - 1);
        MainActivity main = StartApp.main(activities);
        assertSame(SplashActivity.class, activities.get(0).getClass());
        // The link's screen must come later in the started order than MainActivity, and
        // MainActivity must have its content ready by then.
        assertTrue(activities.indexOf(main) < activities.indexOf(last));
        assertTrue(main.contentReady);
        assertEquals(FragmentHostActivity.class, last.getClass());
        // the link's handler
        NavigationHandler handler = ((FragmentHostActivity) last).getNavigationHandler();
        assertTrue(handler instanceof TableHandler);
        // Only the path is compared, because the URL's host and port come from the server, which
        // takes a free port on each run.
        assertEquals("/feeds/events.xml", Uri.parse(handler.getFeedSource()).getPath());
    }

    @Test
    public void tappedTabShowsItsScreenAndATabSelectedFromCodeToo() throws Exception
    {
        MainActivity main = StartApp.main(StartApp.launch(RuntimeEnvironment.getApplication(), StartApp.launcher(RuntimeEnvironment.getApplication())));
        BottomNavigationView tabs = main.findViewById(R.id.bottom_tabbar);
        NavigationHandler first = main.getNavigationHandler();

        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        StartApp.idle(main);
        // Item ids here equal their menu positions, so selecting the second tab gives id 1 and the
        // first gives id 0.
        assertEquals(1, tabs.getSelectedItemId());
        NavigationHandler second = main.getNavigationHandler();
        assertTrue(second != first && second.getFragment().isResumed());

        // Navigating from code to the first handler must also move the tab selection back and
        // pause the second tab's fragment.
        main.navigateToHandler(first);
        StartApp.idle(main);
        assertEquals(0, tabs.getSelectedItemId());
        assertTrue(first.getFragment().isResumed() && !second.getFragment().isResumed());
    }

    private static List<String> tabTitles(MainActivity activity)
    {
        Menu menu = ((BottomNavigationView) activity.findViewById(R.id.bottom_tabbar)).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
        {
            titles.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        return titles;
    }

    @Test
    public void subAppOpensThroughStartAndTheLoadingScreensCancelRestoresThePreviousApp() throws Exception
    {
        MainActivity main = StartApp.main(StartApp.launch(RuntimeEnvironment.getApplication(), StartApp.launcher(RuntimeEnvironment.getApplication())));
        ApplicationInstance previous = ApplicationInstance.getCurrentInstance();
        // The instance count is kept to check that cancelling the sub-app's load leaves no extra
        // ApplicationInstance behind.
        int count = ApplicationInstance.getInstanceCount();

        // an "app" handler opens its app through MainActivity.start, above the current one
        new AppHandler("5CHOIR").navigate(main, R.string.error_content_is_unavailable, 0);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SubAppMainActivity.class.getName(), opened.getComponent().getClassName());
        // resumed, the main looper not yet run: its feeds are still loading
        ActivityController<SubAppMainActivity> subScreen = Robolectric.buildActivity(SubAppMainActivity.class, opened)
                .create().start().postCreate(null).resume();
        MainActivity sub = subScreen.get();

        // while it loads, its loading screen's cancel goes back to the app before it
        assertEquals("5CHOIR", ApplicationInstance.getCurrentInstance().appKey);
        sub.findViewById(R.id.loading_cancel_button).performClick();
        // visible() is only called after the cancel, so the window attaches once the previous app
        // has already been restored.
        subScreen.visible();
        assertSame(previous, ApplicationInstance.getCurrentInstance());
        assertEquals(count, ApplicationInstance.getInstanceCount());
        // the sub-app's load ending later leaves the restored app's tabs in place
        StartApp.idle(sub);
        assertSame(previous, ApplicationInstance.getCurrentInstance());
        // Equal titles show that the sub screen now displays the restored app's tabs rather than
        // those of 5CHOIR.
        assertEquals(tabTitles(main), tabTitles(sub));

        // opened again and left to load, it shows its own tabs and first tab's rows
        new AppHandler("5CHOIR").navigate(sub, R.string.error_content_is_unavailable, 0);
        opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // This time setup() runs the full lifecycle, and idle waits until the content is ready and
        // the visible texts stay the same over repeated checks.
        MainActivity loaded = Robolectric.buildActivity(SubAppMainActivity.class, opened).setup().get();
        StartApp.idle(loaded);
        assertEquals("5CHOIR", ApplicationInstance.getCurrentInstance().appKey);
        assertEquals(StartApp.names("stubs/data/v3/structure/5CHOIR.xml", "name"), tabTitles(loaded));
        List<String> texts = new ArrayList<>();
        StartApp.collectTexts(loaded.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains("Thursday Rehearsal"));
    }
}
