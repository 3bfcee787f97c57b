/*
 * Sets up process-wide state when the app starts: animation resource ids, the common request
 * headers registered with NetworkUtil, the image and native-library loaders, the cache, a default
 * cookie handler, startup tasks and a delayed upload of queued data. It also hosts the React
 * Native runtime, loading the JS bundle from CodePush unless a screenshot app key is set. Static
 * fields hold the current activity, the last pause time and one deferred permission request.
 * onAppBackgrounded records the pause time, and updateActivityContext later measures the gap to
 * choose between uploading device metrics and restarting the app. The rest are preference,
 * analytics, Firebase messaging and authorization-header helpers reached through the static
 * instance.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Pair;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.soloader.SoLoader;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.microsoft.codepush.react.CodePush;
import com.microsoft.codepush.react.CodePushUpdateManager;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.api.FeedService;
import com.lanmetra.thechurchapp.media.MediaBrowserPackage;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.CacheManager;
import com.lanmetra.util.PushUtil;
import com.lanmetra.util.Logger;
import com.lanmetra.util.MemoryPressureManager;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.NetworkMonitor;
import com.lanmetra.util.Version;
import com.lanmetra.util.DeviceUtils;

import app.structure.AnimRes;
import app.structure.AppReactPackage;
import app.structure.StartupTasks;
import app.structure.StringResources;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import http.HeaderPair;

import org.json.JSONObject;

public class TheChurchApp extends Application implements ReactApplication {

    public static ArrayList launchLog = new ArrayList();

    /**
     * Set in the constructor, so getAppContext and the preference helpers work from any static
     * call once the application object exists.
     */
    private static TheChurchApp instance;
    /**
     * Null while the app is in the background; onAppBackgrounded uses this to tell whether the app
     * was really in the foreground.
     */
    private static Activity currentActivity = null;
    /**
     * Holds a single permission requested while no activity was showing; a later deferral
     * overwrites it.
     */
    private static String pendingPermission;
    private static int pendingPermissionRequestCode;
    private static String sessionId = null;
    /**
     * Changed only by markForeground, markBackground and restartApp, not by the activity lifecycle
     * methods.
     */
    private static boolean foreground = true;

    /**
     * Zero means no pause is waiting to be evaluated; any other value is the wall-clock time the
     * app went to the background.
     */
    private static long lastPauseTime = 0;

    /**
     * Stores the instance before onCreate runs, so static helpers have a context as early as
     * possible.
     */
    public TheChurchApp() {
        instance = this;
    }

    @Override
    protected void attachBaseContext(Context base){
        super.attachBaseContext(base);
        // Installed in attachBaseContext so classes from secondary dex files can load before
        // onCreate touches them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // AnimRes' literal ids can't be given to anim resources in this build (README): its fields
        // point at the animations the app ships before any screen uses them
        AnimRes.list_item_enter = R.anim.list_item_enter;
        AnimRes.recyclerview_list_layout = R.anim.recyclerview_list_layout;
        AnimRes.scale_with_alpha = R.anim.scale_with_alpha;
        AnimRes.showcase_content_enter = R.anim.showcase_content_enter;
        AnimRes.showcase_content_exit = R.anim.showcase_content_exit;

        // add device and build info headers
        addDeviceHeaders();

        try {
            // Builds the Glide singleton early; any failure is ignored so image loading problems
            // cannot abort start-up.
            com.bumptech.glide.Glide.get(this);
        } catch (Exception ex) {
        }

        // Loads React Native's native libraries; must run before the React host starts the JS
        // runtime.
        SoLoader.init(this, false);

        CacheManager.INSTANCE.initialize();

        // set default cookie handler
        CookieHandler.setDefault(new CookieManager());

        StartupTasks.run();

        // transmit queued items after a delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AsyncDataUploader.transmitQueuedItems();
            }
        }, 30000);
    }

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {

        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support is off, so the bundle never comes from a packager server.
            return false;
        }

        @Override
        protected List getPackages() {
            // Set before the package list is built so CodePush matches updates against this
            // version string.
            CodePush.overrideAppVersion("6.12.2");
            // Autolinked packages first, then the app's own React packages are appended.
            List packages = new PackageList(this).getPackages();
            packages.add(new AppReactPackage());
            packages.add(new MediaBrowserPackage());
            return packages;
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }

        @Override
        protected String getJSBundleFile() {

            // check if state is loaded
            if (FeedService.getScreenshotAppKey() != null) {
                return super.getJSBundleFile();
            }

            // get JS bundle from code push
            return CodePush.getJSBundleFile();
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    public static boolean isTestMode() {
        return false;
    }

    /**
     * Read-increment-write on the launch counter; commit writes synchronously before returning.
     */
    public static void incrementLaunchCount() {
        Logger.log("TCA", "Incrementing application launches");

        // increment number of application launches
        SharedPreferences pref = getPreferences();
        SharedPreferences.Editor editor = pref.edit();
        int launches = pref.getInt("analytics_launch_count", 0);
        editor.putInt("analytics_launch_count", launches + 1);

        editor.commit();
    }

    /**
     * Resets foreground, memory mode and session id, then relaunches the launcher activity; if the
     * package has no launch intent nothing is started.
     */
    public static void restartApp(Context context) {

        foreground = true;

        updateActivityContext(context);

        // reset memory mode
        MemoryPressureManager.getInstance().resetMemoryMode();

        // update session timestamp when the app is restarted
        updateSessionTimestamp();

        final Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(i);
        }
    }

    // restarts the app when it was paused for more than 12 hours, otherwise uploads device status metrics
    private static void restartIfSessionExpired(Context context) {
        // 43200000 ms is 12 hours: paused at 08:00 and resumed at 21:00 restarts, resumed at 19:00
        // only uploads metrics. lastPauseTime is zeroed first because restartApp calls
        // updateActivityContext, which would otherwise see the old pause and call back in here
        // endlessly.
        if (lastPauseTime > 0 && AppUtil.getCurrentTimeMillis() - lastPauseTime > 43200000L) {
            lastPauseTime = 0;
            restartApp(context);
        } else {
            AsyncDataUploader.getInstance().uploadDeviceStatusMetrics();
        }
    }

    /**
     * A context that is not an Activity leaves currentActivity unchanged, but the pause check
     * still runs.
     */
    public static void updateActivityContext(Context context) {
        if (context != null && context instanceof Activity) {
            currentActivity = (Activity) context;
        }

        // only treat it as a return from the background after a short pause
        if (lastPauseTime > 0 && AppUtil.getCurrentTimeMillis() - lastPauseTime > 700L) {
            restartIfSessionExpired(context);
        }
        // Cleared in every case so one pause is evaluated at most once.
        lastPauseTime = 0;
    }

    /**
     * Pairs with updateActivityContext: this records when the app left, that one measures how long
     * it was gone.
     */
    public static void onAppBackgrounded() {

        // has to have been running in the foreground (with a current activity) to return to background
        boolean wasForeground = currentActivity != null;

        // set current activity to null
        currentActivity = null;

        // flush cache to disk
        if (wasForeground) {
            // record time of application pause
            lastPauseTime = AppUtil.getCurrentTimeMillis();

            CacheManager.INSTANCE.flushCache();
            NetworkMonitor.INSTANCE.stopMonitoring();
        }
    }

    public static void handleResumedActivity(Context context) {

        if (context instanceof Activity) {
            // Unlike updateActivityContext, this does not read or clear lastPauseTime, so it never
            // triggers the restart check.
            TheChurchApp.currentActivity = (Activity) context;

            // start network monitoring when the app is brought back into the foreground
            NetworkMonitor nm = NetworkMonitor.INSTANCE;
            nm.startMonitoring();

            if (pendingPermission != null) {
                // Replayed with the request code it was deferred with, so result handlers keyed on
                // the code (BaseActivity: 3 is the push permission) see the same value either way.
                // Only the most recent deferred permission is kept. An earlier pending request
                // overwritten in requestPermissionOrDefer is never replayed.
                requestPermission(TheChurchApp.currentActivity, pendingPermission, pendingPermissionRequestCode);
                // Cleared after replaying so the request is sent once per deferral.
                pendingPermission = null;
            }
        }
    }

    // clears analytics data that should only persist during the current session
    public static void clearSessionAnalytics() {
        SharedPreferences pref = getPreferences();
        SharedPreferences.Editor editor = pref.edit();

        final String[] removeKeys = { "analytics_session_start", "analytics_session_end", "analytics_last_pause",
                "analytics_event_history", "analytics_log_post" };

        // Removes only session-scoped keys; the launch count and push token stay.
        for(String key : removeKeys) {
            if(pref.contains(key)) {
                editor.remove(key);
            }
        }

        editor.commit();
    }

    /**
     * Request a permission from the given activity
     * @param requestId Request ID used to match request and result.
     */
    public static void requestPermission(final Activity activity, final String permission, final int requestId) {

        String[] permissions = new String[] {permission};

        //If location read permission, include rough permission.
        if("android.permission.ACCESS_FINE_LOCATION".equals(permission)){
            permissions = new String[] {permission, "android.permission.ACCESS_COARSE_LOCATION"};
        }
        ActivityCompat.requestPermissions(activity, permissions, requestId);
    }

    public static boolean hasPermission(String permission) {
        // Checks against the application context, so it works even when no activity is showing.
        return ContextCompat.checkSelfPermission(getAppContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Maps fine location to code 1 and notifications to code 3; any other permission uses 0.
     * Returns true only if the permission is already granted.
     */
    public static boolean requestPermissionIfNeeded(String permission) {

        int requestCode = 0;
        if("android.permission.ACCESS_FINE_LOCATION".equalsIgnoreCase(permission)){
            requestCode = 1;
        }
        if("android.permission.POST_NOTIFICATIONS".equalsIgnoreCase(permission)){
            requestCode = 3;
        }
        return requestPermissionOrDefer(permission, requestCode);
    }

    /**
     * False means not yet granted: the request was either shown now or stored for the next resumed
     * activity. For example, asking for notifications while backgrounded stores it with code 3,
     * and handleResumedActivity replays it.
     */
    public static boolean requestPermissionOrDefer(String permission, int requestCode) {

        if (!TheChurchApp.hasPermission(permission)) {

            if (getCurrentActivity() != null) {
                requestPermission(getCurrentActivity(), permission, requestCode);
            } else {
                pendingPermission = permission;
                pendingPermissionRequestCode = requestCode;
            }

            return false;
        }

        return true;
    }

    public static int getLaunchCount() {
        if (isTestMode()) {
            return 9999;
        }
        // Defaults to 0 when the app has never counted a launch.
        return getPreferences().getInt("analytics_launch_count", 0);
    }

    public static void markForeground() {
        foreground = true;
    }

    public static void markBackground() {
        foreground = false;
    }

    public static boolean isForeground() {
        return foreground;
    }

    public static void updateSessionTimestamp() {
        // A new millisecond timestamp each call, so restartApp starts a fresh session id.
        sessionId = Long.toString(System.currentTimeMillis());
    }

    /**
     * Appends four string pairs to a caller-supplied mutable list; missing token or errors are
     * reported as "none".
     */
    public static void addAnalyticsPairs(List values) {

        SharedPreferences pref = getPreferences();

        values.add(Pair.create("analytics_launch_count", Integer.toString(pref.getInt("analytics_launch_count", 0))));

        // add push notification device token
        values.add(Pair.create("PushDeviceToken", pref.getString("PushDeviceToken", "none")));

        // push notification registration errors
        final String registrationError = PushUtil.registrationError;
        values.add(Pair.create("Push Notifications Registration Error", registrationError == null ? "none" : registrationError));

        // platform endpoint errors
        final String endpointError = PushUtil.endpointError;
        values.add(Pair.create("Platform Endpoints Error", endpointError == null ? "none" : endpointError));
    }

    private void addDeviceHeaders() {

        NetworkUtil.addHeader(new HeaderPair("sap-app-version", "6.12.2"));
        NetworkUtil.addHeader(new HeaderPair("sap-omni-version", getOmniVersion()));

        // Values such as locale, car mode and timezone are read once at start-up, so later changes
        // are not reflected in these headers.
        NetworkUtil.addHeader(new HeaderPair("sap-device-language", Locale.getDefault().toString()));

        NetworkUtil.addHeader(new HeaderPair("sap-device-model", Build.MODEL));
        NetworkUtil.addHeader(new HeaderPair("sap-device-os", "Android"));
        NetworkUtil.addHeader(new HeaderPair("sap-device-os-version", Build.VERSION.RELEASE));
        NetworkUtil.addHeader(new HeaderPair("sap-device-type", DeviceUtils.getDeviceType()));
        NetworkUtil.addHeader(new HeaderPair("sap-device-timezone-offset", DeviceUtils.getTimezoneOffset()));

        // mobile or car
        NetworkUtil.addHeader(new HeaderPair("sap-platform", DeviceUtils.isCarMode ? "car" : "mobile"));

        // add our installation ID
        NetworkUtil.addHeader(new HeaderPair("sap-user-install-id", AppUtil.getUserInstallId()));

        // device resolution
        NetworkUtil.addHeader(new HeaderPair("sap-device-resolution", DeviceUtils.getResolution()));

        // where the app was installed from
        String source = getPackageManager().getInstallerPackageName(getPackageName());
        if (source == null) {
            source = "undefined";
        }
        NetworkUtil.addHeader(new HeaderPair("sap-package-source", source));

        // identifies the source service
        String serviceId = "omni-app";
        NetworkUtil.addHeader(new HeaderPair("X-Sap-Service", serviceId));

        // debugging headers
        addDebugHeaders();
    }

    private void addDebugHeaders() {
        // The apputility header is sent only while FeedService reports the flag set.
        boolean disabled = FeedService.getDisabledFlag();

        if (disabled) {
            HeaderPair debugHpOrg = new HeaderPair("sap-app-debug-apputility", disabled ? "1" : "0");
            NetworkUtil.addHeader(debugHpOrg);
        }

        // branch and commit of the build
        if (StringUtils.hasText("release-6.12.2")) {
            NetworkUtil.addHeader(new HeaderPair("sap-app-debug-branch", "HEAD"));
            NetworkUtil.addHeader(new HeaderPair("sap-app-debug-commit", "release-6.12.2"));
        }

        NetworkUtil.addHeader(new HeaderPair("sap-build-type", "release"));
    }

    public static Context getAppContext() {
        // Null until the application object has been constructed.
        return instance;
    }

    public static FirebaseAnalytics getFirebaseAnalytics() {
        return FirebaseAnalytics.getInstance(getAppContext());
    }

    /**
     * Uses a separately named Firebase app rather than the default one. Returns null when
     * initialization or the component lookup fails, so callers must check for null.
     */
    public static FirebaseMessaging getFirebaseMessaging() {

        FirebaseMessaging firebaseMessaging = null;

        FirebaseApp defaultApp = null;

        try {
            // getInstance throws when no app with this name exists; the exception is swallowed and
            // leaves defaultApp null so the app gets registered below.
            defaultApp = FirebaseApp.getInstance("sap_fcm");
        } catch (Exception ex) {
        }

        try {

            // register the app if it doesn't exist yet
            if (defaultApp == null) {

                FirebaseOptions fOptions = new FirebaseOptions.Builder()
                        .setApiKey("YOUR_FIREBASE_API_KEY")
                        .setApplicationId("YOUR_FIREBASE_APP_ID")
                        .setProjectId("YOUR_FIREBASE_PROJECT_ID")
                        .setGcmSenderId("YOUR_GCM_SENDER_ID")
                        .build();

                // Registered under the same name, so later calls find it and skip this block.
                FirebaseApp.initializeApp(getAppContext(), fOptions, "sap_fcm");
            }

            // get the messaging component from the firebase app
            com.google.firebase.messaging.FirebaseMessaging fmsg = FirebaseApp.getInstance("sap_fcm").get(com.google.firebase.messaging.FirebaseMessaging.class);

            // fails when the component is not present
            com.google.android.gms.common.internal.Preconditions.checkNotNull(fmsg, "Firebase Messaging component is not present");

            // use the valid instance
            firebaseMessaging = fmsg;

        } catch (Exception ex2) {
            // not initialized...
        }

        return firebaseMessaging;
    }

    public static void doNothing() {

    }

    public static TheChurchApp getInstance() {
        return instance;
    }

    public static String getCodePushDescription() {
        CodePushUpdateManager updateUtils = new CodePushUpdateManager(TheChurchApp.getAppContext().getApplicationContext().getFilesDir().getAbsolutePath());
        // Reads the installed CodePush package metadata from the files directory; the result is
        // null when no update is installed or it has no description.
        JSONObject latestPackage = updateUtils.getCurrentPackage();

        return latestPackage != null ? latestPackage.optString("description", null) : null;
    }

    /**
     * @return current version of Omni including code push, if present
     */
    public static String getOmniVersion() {

        // always default to our current version
        String codePushVersion = "6.12.2";

        // The description is expected to be a JSON object with a "version" field.
        String codePushDescription = getCodePushDescription();

        try {
            // A null or malformed description leads either to no usable version or to an exception
            // that is swallowed; in both cases the default is returned.
            JsonObject descriptionAttr = new GsonBuilder().create().fromJson(codePushDescription, JsonObject.class);

            String descriptionVersion = StringUtils.getString(descriptionAttr, "version");

            // only use the code push version when it is not older than the current version
            if (StringUtils.hasText(descriptionVersion) && Version.isAtLeast(descriptionVersion, "6.12.2")) {
                codePushVersion = descriptionVersion;
            }

        } catch (Exception ex) {
        }

        return codePushVersion;
    }

    /**
     * SessionID based on current timestamp.
     */
    public static String getSessionId() {
        // Created lazily, so the first call fixes the id until updateSessionTimestamp runs again.
        if (sessionId == null) {
            updateSessionTimestamp();
        }
        return sessionId;
    }

    //region Preference Helpers
    public static SharedPreferences getPreferences() {
        return getPreferencesFor(getAppContext());
    }

    public static SharedPreferences getPreferencesFor(Context context) {
        // Each helper opens a different private preferences file whose name comes from a string
        // resource.
        return context.getSharedPreferences(context.getString(StringResources.preferences), Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPlaylistPreferences() {
        Context ctx = getAppContext();
        return ctx.getSharedPreferences(ctx.getString(StringResources.preferences_playlist_items), Context.MODE_PRIVATE);
    }

    public static SharedPreferences getNoBackupPreferences() {
        Context ctx = getAppContext();
        return ctx.getSharedPreferences(ctx.getString(StringResources.preferences_without_auto_backup), Context.MODE_PRIVATE);
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static boolean hasAuthorizationHeader(List headers) {
        if (headers != null) {
            // Elements must be HeaderPair instances or the cast throws; the name match is exact
            // and case-sensitive.
            for (Object o : headers) {
                HeaderPair hp = (HeaderPair) o;
                if ("Authorization".equals(hp.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Never changes the caller's list. With [Accept] and guest token "abc" it returns a new list
     * [Accept, Authorization: Bearer abc]. When an Authorization header exists or there is no
     * token, it returns the input unchanged, which may be null.
     */
    public static List addAuthorizationHeader(List userHeaders) {

        // make sure we don't already have an authorization header from the user!
        final boolean hasAuth = hasAuthorizationHeader(userHeaders);

        // guest token
        final String token = ApplicationInstance.getRootInstance().getGuestToken();

        // only append if there is a valid guest token
        if (!hasAuth && token != null) {
            String authHeaderValue = String.format("Bearer %s", token);
            HeaderPair hp = new HeaderPair("Authorization", authHeaderValue);

            ArrayList fullHeaders = new ArrayList();
            if (userHeaders != null) {
                fullHeaders.addAll(userHeaders);
            }

            fullHeaders.add(hp);
            return fullHeaders;
        }

        return userHeaders;
    }
    //endregion
}
