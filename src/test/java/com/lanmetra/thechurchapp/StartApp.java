package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.media.MediaPlaybackService;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.GuestTokenProvider;

import contentserver.ContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start (the README's start command, `mvn -B test -Dtest=StartApp`): runs the app as Android
 * starts it, against the stand-in content server on stubs/data. The manifest's Application, the
 * launcher activity found by its MAIN/LAUNCHER intent, each activity it starts in turn until
 * MainActivity has loaded the app (setup, session and structure feeds), built the bottom tabs and
 * opened the first tab. Prints what the first screen shows and saves start-screen.png in the build folder (target/).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp
{
    /** The token the JS side hands over through the bridge when asked (emit_guest_token). */
    private static final String GUEST_TOKEN = "guest-start-1";

    private ContentServer server;

    @Before
    public void setUp() throws Exception
    {
        server = serve();
    }

    @After
    public void tearDown()
    {
        stop(server);
    }

    /** Starts the stand-in server on stubs/data and points the app's setup URL at it. */
    public static ContentServer serve() throws Exception
    {
        ContentServer server = new ContentServer(new File("stubs/data"));
        // The setup URL is taken from the running server, so it never has to be known ahead of
        // time.
        server.start(0);
        // a fresh app stack and no guest token, as at a cold start
        GuestTokenProvider.instance = new GuestTokenProvider();
        // Must be set before the app is launched, which is when the setup URL is read.
        System.setProperty("thechurchapp.setup.url", server.setupUrl());
        return server;
    }

    public static void stop(ContentServer server)
    {
        server.stop();
        // Cleared so that a later test never points at a stopped server.
        System.clearProperty("thechurchapp.setup.url");
        // the started apps (their feed URLs point at the stopped server) don't outlive the test
        GuestTokenProvider.instance = new GuestTokenProvider();
    }

    /** The launcher's intent for the app, as the home screen sends it. */
    public static Intent launcher(Application app)
    {
        // setPackage limits resolution to this app's own launcher activity.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    }

    @Test
    public void start() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof TheChurchApp);

        MainActivity main = main(launch(app, launcher(app)));

        BottomNavigationView tabs = main.findViewById(R.id.bottom_tabbar);
        List<String> titles = new ArrayList<>();
        Menu menu = tabs.getMenu();
        for (int i = 0; i < menu.size(); i++)
        {
            titles.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        List<String> texts = new ArrayList<>();
        collectTexts(main.getWindow().getDecorView(), texts);
        System.out.println("START app key: " + ApplicationInstance.getCurrentInstance().getAppKey());
        System.out.println("START tabs: " + titles);
        System.out.println("START screen: " + texts);
        System.out.println("START png: " + savePng(main.getWindow().getDecorView(), new File(buildDir(), "start-screen.png")));

        // The key comes from the loaded instance, so the structure file compared is the one the
        // app actually loaded.
        String structure = "stubs/data/v3/structure/" + ApplicationInstance.getCurrentInstance().getAppKey() + ".xml";
        assertEquals(names(structure, "name"), titles);
        // the first tab (a list) shows its feed's rows
        String feed = names(structure, "url").get(0).replace(ContentServer.BASE, "stubs/data");
        for (String row : names(feed, "name"))
        {
            assertTrue(row + " in " + texts, texts.contains(row));
        }
    }

    /**
     * Resolves the intent to its activity, builds it, then each activity started after it (bounded),
     * idling the main looper and waiting for MainActivity's loads; returns the activities in order.
     */
    public static List<Activity> launch(Application app, Intent intent) throws Exception
    {
        // what Android does on bindService: the bound service is created and its binder handed back
        Intent bind = new Intent(app, MediaPlaybackService.class);
        // The binder is registered before any activity is built, because activities may bind
        // during setup. The service is created only after its binder has been handed over.
        ServiceController<MediaPlaybackService> service = Robolectric.buildService(MediaPlaybackService.class, bind);
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service.get().onBind(bind));
        service.create();

        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no activity for " + intent, info);
        // The resolved intent is made explicit, so its component can be read in the loop below.
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        List<Activity> built = new ArrayList<>();
        MainActivity main = null;
        // Stops when no further activity is started (intent is null), or after 10 activities if
        // they keep starting one another.
        for (int n = 0; intent != null && n < 10; n++)
        {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            built.add(activity);
            if (activity instanceof MainActivity)
            {
                main = (MainActivity) activity;
            }
            // Until MainActivity exists, main is null, so idle runs the looper just once (plus
            // answering the token request).
            idle(main);
            intent = shadowOf(app).getNextStartedActivity();
        }
        return built;
    }

    public static MainActivity main(List<Activity> activities)
    {
        for (Activity activity : activities)
        {
            if (activity instanceof MainActivity)
            {
                return (MainActivity) activity;
            }
        }
        throw new AssertionError("MainActivity never started: " + activities);
    }

    /**
     * Runs the main looper until MainActivity's content is ready and its screen has stopped
     * changing while feeds load in the background (bounded); a guest token request the stand-in
     * JS leaves unanswered is answered through the bridge, as the JS side does.
     */
    public static void idle(MainActivity main) throws InterruptedException
    {
        List<String> last = null;
        int stable = 0;
        // At most 200 passes with 50 ms sleeps, about 10 s. Finishing early needs 10 stable passes
        // in a row, about 0.5 s with no change.
        for (int i = 0; i < 200 && stable < 10; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            // Until a token exists, one is answered, and stability counting doesn't start.
            if (GuestTokenProvider.instance.getToken() == null)
            {
                new ReactPlatformBridge(new ReactApplicationContext(RuntimeEnvironment.getApplication())).emitGuestToken(GUEST_TOKEN);
                continue;
            }
            if (main == null)
            {
                return;
            }
            List<String> texts = new ArrayList<>();
            collectTexts(main.getWindow().getDecorView(), texts);
            // Any change in the text, or content that isn't ready yet, resets the count to zero.
            stable = main.contentReady && texts.equals(last) ? stable + 1 : 0;
            last = texts;
            // A real sleep lets the background feed loads make progress; idle() only runs the main
            // looper.
            Thread.sleep(50);
        }
    }

    public static void collectTexts(View view, List<String> out)
    {
        // Views that are hidden, have zero size or are fully transparent are skipped along with
        // all their children. Only what shows on screen is collected.
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0 || view.getAlpha() == 0)
        {
            return;
        }
        if (view instanceof TextView)
        {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0)
            {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The values of the elements named tag in a data file. */
    static List<String> names(String path, String tag) throws Exception
    {
        String xml = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        List<String> out = new ArrayList<>();
        // Matches only elements with no attributes and no nested tags: <name>Home</name> matches,
        // but <name id="1">Home</name> does not.
        Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(xml);
        while (m.find())
        {
            out.add(m.group(1).trim());
        }
        return out;
    }

    /** The build folder (target, or the one given with -DbuildDir): the folder of the resource apk Robolectric reads. */
    private static File buildDir() throws Exception
    {
        Properties config = new Properties();
        // If this resource is missing, in is null and load throws. savePng then reports the
        // failure as "not drawn".
        try (InputStream in = StartApp.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties"))
        {
            config.load(in);
        }
        return new File(config.getProperty("android_resource_apk")).getParentFile();
    }

    /**
     * Draws the window at the clock's time: ViewRootImpl sets the time that the views' animations
     * run on before each frame it draws, and here it draws none.
     */
    private static void drawFrame(View decor, Bitmap bitmap)
    {
        // mDrawingTime is set to the clock's current time. This moves the animations forward as
        // idleFor advances the clock.
        ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        // Cleared to transparent, so the previous frame doesn't show through.
        bitmap.eraseColor(0);
        decor.draw(new Canvas(bitmap));
    }

    /** Draws the window into a bitmap and writes it as a PNG; says where, or why not. */
    private static String savePng(View decor, File file)
    {
        try
        {
            if (decor.getWidth() == 0 || decor.getHeight() == 0)
            {
                return "not drawn: the window has no size";
            }
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            // a second of frames, as the screen draws them: the rows' enter animation runs its course
            for (int frame = 0; frame < 60; frame++)
            {
                drawFrame(decor, bitmap);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            }
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file))
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return file.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")";
        }
        catch (Throwable e)
        {
            return "not drawn: " + e;
        }
    }
}
