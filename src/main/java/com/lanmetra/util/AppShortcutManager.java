/*
 * Publishes Android launcher dynamic shortcuts built from a list of table rows held in a shared
 * instance. On API 25 and up, loadData defers to the parent class, and once parsing completes a
 * background task builds the shortcuts. For each row whose handler is a NavigationHandler, it
 * composites the cached icon onto a circular background, encodes the handler into a deep-link
 * intent aimed at the splash activity, and replaces the app's dynamic shortcuts with the result.
 * Below API 25, loading and shortcut work are skipped.
 */
package com.lanmetra.util;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler2;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.cache.LocalCache;

import java.util.ArrayList;
import java.util.Iterator;

import com.lanmetra.thechurchapp.R;

public class AppShortcutManager extends ContentHandler2 {
    private static AppShortcutManager instance;
    /**
     * Rows iterated by initializeAppShortcuts; if this is still null at that point, the resulting
     * NullPointerException is caught and logged by onParseCompleted.
     */
    @Expose
    private ArrayList<TableRow> items = null;

    public AppShortcutManager() {
        this.feedCacheKey = "app_shortcuts";
    }

    /**
     * Lazily creates the instance on first call; later calls return that same object.
     */
    public static AppShortcutManager getInstance() {
        if (instance == null) {
            instance = new AppShortcutManager();
        }
        return instance;
    }

    private void initializeAppShortcuts() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }
        // The background is a transparent icon_size square with a filled circle of diameter
        // circle_size centred in it, drawn once and shared as the base for every shortcut.
        int icon_size = TheChurchApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.app_shortcut_size);
        Bitmap origBitmap = Bitmap.createBitmap(icon_size, icon_size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(origBitmap);
        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(TheChurchApp.getAppContext().getColor(R.color.app_shortcut_background));
        backgroundPaint.setAntiAlias(true);
        int circle_size = TheChurchApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.app_shortcut_circle_size);
        Rect dst = new Rect(0, 0, icon_size, icon_size);
        canvas.drawCircle(dst.centerX(), dst.centerY(), circle_size / 2.0f, backgroundPaint);
        ArrayList<ShortcutInfo> shortcuts = new ArrayList<>();
        Iterator<TableRow> it = this.items.iterator();
        while (it.hasNext()) {
            TableRow tableRow = it.next();
            // Rows with any other handler type produce no shortcut, so the published list can be
            // shorter than items, or empty.
            if (tableRow.getHandler() instanceof NavigationHandler) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setComponent(new ComponentName(TheChurchApp.getAppContext().getPackageName(), SplashActivity.class.getName()));
                // FLAG_ACTIVITY_NEW_TASK is needed because the launcher starts the activity from
                // outside any existing task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The handler is passed back to the splash screen as URL-safe Base64 JSON in a deep link
                String code = new String(Base64.encode(tableRow.getHandler().toJson().getBytes(), Base64.URL_SAFE));
                intent.setData(Uri.parse(String.format("%s://%s/%s", "sap96b3pf", "sap", code)));
                int shortcut_icon_size = TheChurchApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.app_shortcut_icon_size);
                Bitmap icon = LocalCache.getCachedBitmap(tableRow.getOptimalKey(shortcut_icon_size, 0, null), shortcut_icon_size);
                // Centres the row icon on the background; for example, icon_size 48 with a 24x24
                // icon gives left = top = 12 and dst2 = (12, 12, 36, 36).
                int left = (icon_size - icon.getWidth()) / 2;
                int top = (icon_size - icon.getHeight()) / 2;
                Rect dst2 = new Rect(left, top, icon.getWidth() + left, icon.getHeight() + top);
                Bitmap shortcutBitmap = BitmapCompositor.compose(origBitmap, icon, dst2, ApplicationInstance.getRootInstance().getTintColor());
                com.lanmetra.thechurchapp.handlers.notification.ShortcutCompat.prepare();
                // The shortcut id is the row's sapId, so rows that share a sapId produce shortcuts
                // with the same id.
                ShortcutInfo shortcut = com.lanmetra.thechurchapp.handlers.notification.ShortcutBuilderFactory.create(TheChurchApp.getAppContext(), tableRow.sapId)
                        .setShortLabel(tableRow.getName())
                        .setIcon(Icon.createWithBitmap(shortcutBitmap))
                        .setIntent(intent)
                        .build();
                shortcuts.add(shortcut);
            }
        }
        // setDynamicShortcuts replaces every existing dynamic shortcut, so an empty list removes
        // them all.
        TheChurchApp.getAppContext().getSystemService(ShortcutManager.class).setDynamicShortcuts(shortcuts);
    }

    static void initializeShortcutsFrom(AppShortcutManager source) {
        source.initializeAppShortcuts();
    }

    @Override
    public boolean loadData() {
        // Below API 25 nothing is loaded and false is returned, so the parse callback never
        // triggers shortcut work.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return false;
        }
        return super.loadData();
    }

    @Override
    protected void onParseCompleted() {
        // The parent's completion handling runs first, before the version check, so it also runs
        // on older API levels.
        super.onParseCompleted();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }
        // Bitmap drawing and the ShortcutManager call run on the thread-pool executor rather than
        // the thread that finished parsing.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    AppShortcutManager.initializeShortcutsFrom(AppShortcutManager.this);
                    return null;
                } catch (Exception e) {
                    // Failures are logged with the exception message only and are not rethrown, so
                    // any shortcuts published earlier stay as they were.
                    Log.e("ActionHandler", "Failed to initialize app shortcuts: " + e.getMessage());
                    return null;
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
