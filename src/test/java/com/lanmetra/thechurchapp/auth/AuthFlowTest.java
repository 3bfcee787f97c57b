/*
 * Runs AuthManager and AuthProvider against three providers parsed from JSON: two enabled ones
 * with the same login and token URLs, and one with login off. loadProviders resets the static
 * in-progress flag and the user's sap token, then loads the providers into the manager reached
 * through GuestTokenProvider's config and clears pendingProviderId. setUp does this with a
 * placeholder base and makes a plain resumed Activity the app's activity context, so activities
 * started for login can be read from its shadow. Tests that need HTTP start a ContentServer and
 * reload the providers with its base.
 */
package com.lanmetra.thechurchapp.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AsyncDataUploaderTest;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler2;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.GuestTokenProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

import app.structure.IdRes;
import contentserver.ContentServer;

/** Login through the provider picker, the web login page, a feed answered 401; the token on later feeds; a cancelled or failed login. */
@RunWith(RobolectricTestRunner.class)
public class AuthFlowTest {
    /**
     * Id of the first provider, and the provider the handlers in these tests ask for.
     */
    static final String DEFAULT_ID = "19bc7532-7e56-440c-bd2e-171026dd5195";

    private AuthManager manager;
    private Activity host;

    static String providers(String base) {
        return "[{\"authproviderid\":\"" + DEFAULT_ID + "\",\"title\":\"Riverside\",\"enable_login\":true,"
                + "\"auth_url\":\"" + base + "/auth/login\",\"token_url\":\"" + base + "/auth/token\"},"
                + "{\"authproviderid\":\"members\",\"title\":\"Members\",\"enable_login\":true,"
                + "\"auth_url\":\"" + base + "/auth/login\",\"token_url\":\"" + base + "/auth/token\"},"
                + "{\"authproviderid\":\"off\",\"title\":\"Off\",\"enable_login\":false}]";
    }

    static AuthManager loadProviders(String base) {
        // inProgress is a static field, so it is reset here rather than left over from an earlier
        // test in the same process.
        AuthProvider.inProgress = false;
        ApplicationInstance.getCurrentInstance().getAppUser().setSapToken(null);
        AuthManager manager = GuestTokenProvider.instance.getConfig().getAuthenticatedInstance().getAuthManager();
        manager.loadProviders(providers(base));
        // Cleared after loading, so each test starts with no pending provider.
        manager.pendingProviderId = null;
        return manager;
    }

    @Before
    public void setUp() {
        manager = loadProviders("https://login.example");
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Started activities are read from this host's shadow, so it must be the current activity
        // context.
        TheChurchApp.updateActivityContext(host);
    }

    @Test
    public void pickerShowsOneButtonPerEnabledProviderAndATapStartsIt() {
        AuthLoginHandler picker = new AuthLoginHandler();
        picker.authProviderId = DEFAULT_ID;
        picker.navigate(host);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), started.getComponent().getClassName());

        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class, started).setup().get();
        LinearLayout buttons = activity.findViewById(IdRes.button_container);
        // Three providers, one with login disabled, give two buttons.
        assertEquals(2, buttons.getChildCount());

        // pendingProviderId keeps the id the picker was opened with, while the browser handler
        // carries the provider that was tapped ("members").
        buttons.getChildAt(1).performClick();
        assertEquals(DEFAULT_ID, manager.pendingProviderId);
        Intent login = shadowOf(activity).getNextStartedActivity();
        NavigationHandler browser = login.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
        assertTrue(browser instanceof AuthBrowserHandler);
        assertEquals("members", browser.authProviderId);
    }

    @Test
    public void browserLoginCompletesOnAFinishedUrlWithSapToken() {
        // Sets pendingProviderId to DEFAULT_ID, which the check after the first page relies on.
        manager.startProvider(host, DEFAULT_ID, null, null, null);
        AuthBrowserHandler browser = new AuthBrowserHandler();
        browser.authProviderId = DEFAULT_ID;
        browser.contentUri = Uri.parse("https://login.example/auth/login");
        // The activity is built from the browser handler's own intent, and the fragment in
        // fragment_container is the login page.
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class, browser.getIntent(host)).setup().get();
        AuthBrowserFragment page = (AuthBrowserFragment) activity.getSupportFragmentManager().findFragmentById(IdRes.fragment_container);

        // a page without a sap token changes nothing
        page.onPageFinished(null, "https://login.example/auth/login?source=app");
        // Still pending, so a finished URL without sap_token completed nothing.
        assertEquals(DEFAULT_ID, manager.pendingProviderId);

        // Authorization becomes token_type, a space, then access_token ("Bearer tok-1"); the sap
        // token goes to the app user, the pending id is cleared and the activity finishes.
        page.onPageFinished(null, "https://login.example/auth/done?sap_token=sap-1&access_token=tok-1&token_type=Bearer");
        // Idling lets work posted to the main looper by the completion run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bearer tok-1", manager.findProvider(DEFAULT_ID).getAuthorization());
        assertEquals("sap-1", ApplicationInstance.getCurrentInstance().getAppUser().getSapToken());
        assertNull(manager.pendingProviderId);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void feedAnswered401StartsTheProvidersLoginAndReloadsAfterIt() throws Exception {
        ContentServer server = new ContentServer(new File("stubs/data"));
        server.start(0);
        try {
            manager = loadProviders(server.base());
            // The handler gets no authProviderId; the provider comes from the 401 answer for
            // /feeds/members.xml.
            ContentHandler2 feed = NavigationHandler.CreateHandler("list", server.base() + "/feeds/members.xml");
            feed.loadData();
            Intent login = null;
            // Polls up to 100 times, 50 ms apart, for the login activity started after the 401.
            for (int i = 0; i < 100 && login == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                login = shadowOf(host).getNextStartedActivity();
            }
            assertNotNull(login);
            NavigationHandler browser = login.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
            assertEquals(DEFAULT_ID, browser.authProviderId);

            Credentials credentials = new Credentials();
            credentials.tryParse("{\"sap_token\":\"sap-1\",\"access_token\":\"member-token-1\",\"token_type\":\"Bearer\"}");
            // Completing the login makes the feed reload on its own; the wait below watches its
            // state reach DOWNLOAD_COMPLETE.
            manager.completeLogin(DEFAULT_ID, credentials, "browser_login", null);
            AsyncDataUploaderTest.waitFor(() -> feed.dataState == ContentHandler2.DataState2.DOWNLOAD_COMPLETE);
            assertEquals(ContentHandler2.DataState2.DOWNLOAD_COMPLETE, feed.dataState);
            List<ContentServer.Request> requests = server.requests();
            // The last request is the retried feed; the one before it was answered 401.
            ContentServer.Request last = requests.get(requests.size() - 1);
            assertEquals("/feeds/members.xml", last.path);
            assertEquals("Bearer member-token-1", last.header("Authorization"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void laterFeedRequestsCarryTheTokenAsABearerHeader() throws Exception {
        ContentServer server = new ContentServer(new File("stubs/data"));
        server.start(0);
        try {
            manager = loadProviders(server.base());
            Credentials credentials = new Credentials();
            credentials.tryParse("{\"sap_token\":\"sap-1\",\"access_token\":\"member-token-1\",\"token_type\":\"Bearer\"}");
            // startProvider before completeLogin, in the same order as a real login.
            manager.startProvider(host, DEFAULT_ID, null, null, null);
            manager.completeLogin(DEFAULT_ID, credentials, "browser_login", null);

            // a feed of that provider opened later is asked for with the token and shown without a login
            ContentHandler2 feed = NavigationHandler.CreateHandler("list", server.base() + "/feeds/members.xml");
            feed.authProviderId = DEFAULT_ID;
            feed.loadData();
            AsyncDataUploaderTest.waitFor(() -> feed.dataState == ContentHandler2.DataState2.DOWNLOAD_COMPLETE);
            assertEquals(ContentHandler2.DataState2.DOWNLOAD_COMPLETE, feed.dataState);
            // A single request: the first try already carried the header, so there was no 401
            // round trip.
            assertEquals(1, server.requests().size());
            assertEquals("Bearer member-token-1", server.requests().get(0).header("Authorization"));
            // No login activity was started.
            assertNull(shadowOf(host).getNextStartedActivity());
        } finally {
            server.stop();
        }
    }

    @Test
    public void cancelledOrFailedLoginLeavesTheUserLoggedOut() throws Exception {
        final List<Boolean> results = new java.util.ArrayList<>();
        BroadcastReceiver finished = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only FINISHED events are recorded; the default of true means a missing extra
                // would read as success and fail the checks for false.
                if (intent.getSerializableExtra("eventType") == AuthProvider.EventType.FINISHED) {
                    results.add(intent.getBooleanExtra("success", true));
                }
            }
        };
        LocalBroadcastManager.getInstance(host).registerReceiver(finished, new IntentFilter("authProviderEvent"));
        AuthProvider provider = manager.findProvider(DEFAULT_ID);

        // the web login page is left without logging in
        provider.startLogin(null, java.util.Collections.singletonList(DEFAULT_ID), true, null, ApplicationInstance.getCurrentInstance());
        // The login page is built from the intent startLogin started on the host.
        ActivityController<AuthActivity> page = Robolectric.buildActivity(AuthActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        // Destroying the page without a login sends FINISHED with success false.
        page.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Collections.singletonList(false), results);
        assertFalse(AuthProvider.inProgress);
        assertFalse(manager.isLoggedIn(DEFAULT_ID));

        // the token URL refuses the code
        ContentServer server = new ContentServer(new File("stubs/data"));
        server.start(0);
        try {
            // The token URL answers with a refusal, giving the second false and leaving no sap
            // token.
            provider.tokenUrl = server.base() + "/auth/refused";
            provider.postToTokenUrl("code=wrong", null);
            AsyncDataUploaderTest.waitFor(() -> results.size() == 2);
            assertEquals(false, results.get(1));
            assertFalse(manager.isLoggedIn(DEFAULT_ID));
            assertNull(ApplicationInstance.getCurrentInstance().getAppUser().getSapToken());

            // a provider with no token URL fails a sap token's exchange, so a later login can start
            ApplicationInstance.getCurrentInstance().getAppUser().setSapToken("sap-1");
            // With a sap token set and no token URL, startLogin fails at once: the third false,
            // and inProgress back to false.
            provider.tokenUrl = null;
            provider.startLogin(null, null, false, null, ApplicationInstance.getCurrentInstance());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(java.util.Arrays.asList(false, false, false), results);
            assertFalse(AuthProvider.inProgress);
        } finally {
            server.stop();
            // Unregistered here so the receiver does not outlive the test.
            LocalBroadcastManager.getInstance(host).unregisterReceiver(finished);
        }
    }
}
