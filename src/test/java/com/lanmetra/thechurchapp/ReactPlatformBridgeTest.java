package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler2;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle;
import com.lanmetra.thechurchapp.handlers.nativeShell.NativeShellActivity;
import com.lanmetra.thechurchapp.media.MediaPlaybackService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the JS side of ReactPlatformBridge: the module is taken from the React context the app's
 * host makes, its @ReactMethods are called and the events it sends come to a device-event listener.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactPlatformBridgeTest {

    private ReactContext reactContext;
    private ReactPlatformBridge bridge;
    private final List<Object> results = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private final List<Object> eventData = new ArrayList<>();

    @Before
    public void setUp() {
        TheChurchApp app = (TheChurchApp) RuntimeEnvironment.getApplication();
        // no media service here (Robolectric would hand MediaPlayback a null binder)
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MediaPlaybackService.class));
        ReactInstanceManager manager = app.getReactNativeHost().getReactInstanceManager();
        // The current context is read straight after this call. Every test and the listener below
        // rely on it being non-null by then.
        manager.createReactContextInBackground();
        reactContext = manager.getCurrentReactContext();
        // Plays JS: every event the bridge emits comes here (and is printed, as the README example shows).
        reactContext.addDeviceEventListener((name, data) -> {
            System.out.println("JS got event " + name + " " + data);
            events.add(name);
            eventData.add(data);
        });
        // Looked up by the name the module is registered under. A null here means the host's
        // packages did not register it.
        bridge = (ReactPlatformBridge) reactContext.getNativeModule("ReactPlatformBridge");
    }

    /** The host's packages (library list, AppReactPackage, media) register the bridge and the others. */
    @Test
    public void hostRegistersBridgeAndLibraryModules() {
        assertNotNull(bridge);
        assertNotNull(reactContext.getNativeModule("CarPlay"));
    }

    /** getTheme answers from the current palette; getAppLaunchCount posts the app's count, once each. */
    @Test
    public void infoMethodsCallBackOnce() {
        bridge.getTheme(args -> results.add(args[0]));
        bridge.getAppLaunchCount(args -> results.add(args[0]));
        bridge.getDebugInfo(args -> results.add("debug"));
        // Runs the callbacks that were posted to the main thread, so they are all counted below.
        shadowOf(Looper.getMainLooper()).idle();
        // Three results mean each callback ran exactly once.
        assertEquals(3, results.size());
        assertTrue("light".equals(results.get(0)) || "dark".equals(results.get(0)));
        // the count is posted, so it comes after the debug info answered at once
        assertEquals("debug", results.get(1));
        assertEquals(TheChurchApp.getLaunchCount(), results.get(2));
    }

    /** dispatchAction builds the handler from the map and opens its screen from the current activity; "home" opens the main tabs. */
    @Test
    public void dispatchActionOpensHandlerScreen() {
        FragmentHostActivity activity = Robolectric.buildActivity(FragmentHostActivity.class).setup().get();
        // Makes this activity the bridge's current activity. Screens are opened from it.
        reactContext.onHostResume(activity);
        WritableMap action = Arguments.createMap();
        action.putString("handler", "nativeShell");
        bridge.dispatchAction((ReadableMap) action);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NativeShellActivity.class.getName(), started.getComponent().getClassName());
        // The started screen is built so that the handler name from the map can be read back from
        // it.
        assertEquals("nativeShell", Robolectric.buildActivity(NativeShellActivity.class, started).setup().get().getNavigationHandler().getHandlerName());

        // The same map is reused with "handler" overwritten.
        action.putString("handler", "home");
        bridge.dispatchAction((ReadableMap) action);
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes what it returns, so this intent is the one started by the
        // second call.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** setTopBarStyle restyles the screen's bar, and the bar's change comes back to JS as TopBarStyleChanged. */
    @Test
    public void setTopBarStyleEmitsTopBarStyleChanged() {
        // the bar is the handler fragment's (a host without a handler has no toolbar target)
        NavigationHandler search = (NavigationHandler) ContentHandler2.CreateHandler("[{\"handler\":\"search\"}]");
        FragmentHostActivity activity = Robolectric.buildActivity(FragmentHostActivity.class,
                search.getIntent(RuntimeEnvironment.getApplication())).setup().get();
        // The handler's fragment is attached before the activity becomes the host. Without that,
        // the bar has no target.
        shadowOf(Looper.getMainLooper()).idle();
        reactContext.onHostResume(activity);
        // Events sent during setup and resume are dropped, so the index below refers to this
        // call's events.
        events.clear();
        eventData.clear();
        // The style is passed as a JSON string, so the name is in quotes.
        bridge.setTopBarStyle("\"TRANSPARENT\"", false, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Other events may come with it; only the first TopBarStyleChanged is checked.
        int i = events.indexOf("TopBarStyleChanged");
        assertTrue(i >= 0);
        assertNotNull(((ReadableMap) eventData.get(i)).getString("style"));
        assertEquals(TopBarStyle.TRANSPARENT, activity.getNavigationHandler().customTopBarStyle);
    }
}
