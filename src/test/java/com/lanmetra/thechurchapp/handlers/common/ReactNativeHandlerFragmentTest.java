/*
 * Checks that React Native handlers built from JSON launch the expected host activity, and that
 * its fragment mounts a ReactRootView with the handler's module name and props. The open helper
 * navigates from a throwaway host, takes the started intent, builds the named host with it, idles
 * the main looper and pulls the root view out of the fragment's React delegate. Before each test
 * the media playback service is declared unbindable so that activity setup does not bind to it.
 */
package com.lanmetra.thechurchapp.handlers.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactRootView;
import com.lanmetra.thechurchapp.FragmentHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A React Native handler opens its host activity, whose fragment mounts the handler's component
 * with the handler's props.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactNativeHandlerFragmentTest {

    /**
     * Builds a real host from the intent the handler started, so the test covers both which
     * activity is chosen and what its fragment mounts.
     */
    private ReactRootView open(String handlerJson, Class<? extends Activity> expectedHost) {
        Activity caller = Robolectric.buildActivity(FragmentHostActivity.class).setup().get();
        // ContentHandler2 parses a JSON array of handler objects; each call here passes a
        // one-element array.
        NavigationHandler handler = (NavigationHandler) ContentHandler2.CreateHandler(handlerJson);
        handler.navigate(caller);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        // Fails on the wrong host before any cast below can throw.
        assertEquals(expectedHost.getName(), intent.getComponent().getClassName());
        Activity host = Robolectric.buildActivity(expectedHost, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Both hosts passed in are cast to FragmentHostActivity to reach the navigation handler.
        HandlerFragment fragment = ((FragmentHostActivity) host).getNavigationHandler().getFragment();
        return (ReactRootView) ((ReactNativeHandlerFragment) fragment).getReactDelegate().getReactRootView();
    }

    @org.junit.Before
    public void noMediaService() {
        // Robolectric would hand MediaPlayback a null binder for its playback service
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new android.content.ComponentName(org.robolectric.RuntimeEnvironment.getApplication(),
                        com.lanmetra.thechurchapp.media.MediaPlaybackService.class));
    }

    @Test
    public void searchAndDynamicMediaMountTheirComponents() {
        ReactRootView search = open("[{\"handler\":\"search\"}]", FragmentHostActivity.class);
        assertEquals("Search", search.getJSModuleName());
        assertEquals("search", search.getAppProperties().getString("nativeEventKey"));

        // dynamicMedia opens in the fullscreen host, and its props carry onScrollTopBarStyle DARK
        // besides the listId taken from the JSON.
        ReactRootView media = open("[{\"handler\":\"dynamicMedia\",\"listId\":\"L7\"}]",
                com.lanmetra.thechurchapp.ReactFullscreenFragmentActivity.class);
        assertEquals("DynamicMedia", media.getJSModuleName());
        assertEquals("L7", media.getAppProperties().getString("listId"));
        assertEquals("DARK", media.getAppProperties().getString("onScrollTopBarStyle"));
    }
}
