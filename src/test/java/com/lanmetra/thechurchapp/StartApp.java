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
        server = new ContentServer(new File("stubs/data"));
        server.start(0);
        System.setProperty("thechurchapp.setup.url", server.setupUrl());
    }

    @After
    public void tearDown()
    {
        server.stop();
        System.clearProperty("thechurchapp.setup.url");
    }

    @Test
    public void start() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof TheChurchApp);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        MainActivity main = launch(app, launch);

        // let the screen's entry animations finish before it is read and drawn
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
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
     * Resolves the intent to its activity, builds it, then each activity started after it, until
     * MainActivity has its tabs and first screen; returns MainActivity.
     */
    static MainActivity launch(Application app, Intent intent) throws Exception
    {
        // what Android does on bindService: the bound service is created and its binder handed back
        Intent bind = new Intent(app, MediaPlaybackService.class);
        ServiceController<MediaPlaybackService> service = Robolectric.buildService(MediaPlaybackService.class, bind);
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service.get().onBind(bind));
        service.create();
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no activity for " + intent, info);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        MainActivity main = null;
        for (int n = 0; intent != null && n < 10; n++)
        {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            if (activity instanceof MainActivity)
            {
                main = (MainActivity) activity;
            }
            idle(main);
            intent = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("MainActivity never started", main);
        return main;
    }

    /**
     * Runs the main looper until MainActivity's content is ready and its first tab's screen is
     * filled (bounded); a guest token request the stand-in JS leaves unanswered is answered
     * through the bridge, as the JS side does.
     */
    static void idle(MainActivity main) throws InterruptedException
    {
        for (int i = 0; i < 200; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (GuestTokenProvider.instance.getToken() == null)
            {
                new ReactPlatformBridge(new ReactApplicationContext(RuntimeEnvironment.getApplication())).emitGuestToken(GUEST_TOKEN);
                continue;
            }
            if (main == null || (main.contentReady && !busy(main)))
            {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(50);
        }
    }

    /** Background feed loads still running (the server saw fewer answers than asked). */
    private static boolean busy(MainActivity main)
    {
        List<String> texts = new ArrayList<>();
        collectTexts(main.getWindow().getDecorView(), texts);
        return texts.size() < 3;
    }

    static void collectTexts(View view, List<String> out)
    {
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0)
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
        try (InputStream in = StartApp.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties"))
        {
            config.load(in);
        }
        return new File(config.getProperty("android_resource_apk")).getParentFile();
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
            // a layout animation starts at its first frame: draw once, let it run, then draw for the file
            decor.draw(new Canvas(bitmap));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            bitmap.eraseColor(0);
            decor.draw(new Canvas(bitmap));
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
