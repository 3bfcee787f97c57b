package com.lanmetra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.Menu;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.StartApp;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.cache.LocalCache;

import contentserver.ContentServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The root app's cached "app_shortcuts" feed becomes launcher shortcuts of its sub-apps, which open them. */
@RunWith(RobolectricTestRunner.class)
public class AppShortcutManagerTest
{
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

    private byte[] get(String path) throws Exception
    {
        try (InputStream in = new URL(server.base() + path).openStream())
        {
            return in.readAllBytes();
        }
    }

    /**
     * Starts the app as in a new process: a fresh app stack and no MainActivity yet (the foreground
     * flag a process starts with); files and preferences are kept.
     */
    private static List<Activity> coldStart(Application app, Intent intent) throws Exception
    {
        // Replaced, so no token state carries over from an earlier start.
        GuestTokenProvider.instance = new GuestTokenProvider();
        TheChurchApp.markForeground();
        return StartApp.launch(app, intent);
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 s), idling the main looper each time; a last
     * check throws with the given description.
     */
    private static void until(String what, java.util.concurrent.Callable<Boolean> done) throws Exception
    {
        for (int i = 0; i < 200 && !done.call(); i++)
        {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        if (!done.call())
        {
            throw new AssertionError(what);
        }
    }

    @Test
    public void shortcutsAreBuiltForTheSubAppsAndOpenThem() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // the root app's (96B3PF's) setup names its cache manifest (url and MD5), which lists the shortcuts feed
        byte[] manifest = get("/cache/shortcuts.json");
        // Hex MD5 of the manifest, zero-padded to 32 digits because BigInteger drops leading zero
        // bytes.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(manifest)));
        JSONObject setup = new JSONObject(new String(get("/v3/setup/96B3PF"), StandardCharsets.UTF_8));
        // Points the setup's cache manifest at this server; the hash has to match the bytes
        // served.
        setup.put("cache_manifest", new JSONObject().put("url", server.base() + "/cache/shortcuts.json").put("hash", md5));
        HttpURLConnection put = (HttpURLConnection) new URL(server.base() + "/v3/setup/96B3PF").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = put.getOutputStream())
        {
            out.write(setup.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The server must accept the changed setup before the app starts.
        assertEquals(200, put.getResponseCode());

        // the first start downloads the cache, the next one publishes the shortcuts
        coldStart(app, StartApp.launcher(app));
        until("shortcuts feed cached", () -> LocalCache.getCachedFile("app_shortcuts") != null);
        coldStart(app, StartApp.launcher(app));
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        until("shortcuts published", () -> shortcuts.getDynamicShortcuts().size() > 0);

        Map<String, ShortcutInfo> byLabel = new TreeMap<>();
        for (ShortcutInfo shortcut : shortcuts.getDynamicShortcuts())
        {
            // A TreeMap keyed by label, so the comparison below is in sorted order whatever the
            // publish order.
            byLabel.put(shortcut.getShortLabel().toString(), shortcut);
            assertNotNull(shortcut.getIcon());
        }
        // the app rows only, not the content one
        assertEquals(List.of("Riverside Choir", "Riverside Church"), new ArrayList<>(byLabel.keySet()));

        // a shortcut opens its sub-app: the splash queues its app handler, and the main screen
        // loads that app in place of the root's tabs
        ShortcutInfo choir = byLabel.get("Riverside Choir");
        // The id is the sub-app key with a shortcut- prefix.
        assertEquals("shortcut-5CHOIR", choir.getId());
        // Launched with a copy of the shortcut's intent.
        MainActivity main = StartApp.main(coldStart(app, new Intent(choir.getIntent())));
        assertEquals("5CHOIR", ApplicationInstance.getCurrentInstance().appKey);
        Menu tabs = ((BottomNavigationView) main.findViewById(R.id.bottom_tabbar)).getMenu();
        assertEquals("Choir", String.valueOf(tabs.getItem(0).getTitle()));
    }
}
