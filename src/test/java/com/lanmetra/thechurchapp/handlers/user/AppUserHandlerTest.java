/*
 * Drives AppUserHandler commands built from JSON against the current application instance and its
 * AuthManager. The authenticate command records the requested provider and starts a login screen
 * for the filtered provider. logOut broadcasts the access token, clears the stored tokens and
 * credentials and starts MainActivity, while retryAuthAction posts a code to the token url and
 * restarts the saved screen. Both tests first reset shared state: the static
 * AuthProvider.inProgress flag and the current user's sap token.
 */
package com.lanmetra.thechurchapp.handlers.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.auth.AuthManager;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.auth.Credentials;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler2;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.GuestTokenProvider;

import contentserver.ContentServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app user's commands: authenticate starts a login, logOut clears it and goes home, retryAuthAction replays after a login. */
@RunWith(RobolectricTestRunner.class)
public class AppUserHandlerTest {
    /**
     * Provider id shared by the provider lists and by the commands' authProviderId field.
     */
    private static final String DEFAULT_ID = "19bc7532-7e56-440c-bd2e-171026dd5195";

    @Test
    public void authenticateStartsTheLoginAndLogOutClearsTheUser() {
        AuthProvider.inProgress = false;
        ApplicationInstance.getCurrentInstance().getAppUser().setSapToken(null);
        AuthManager manager = GuestTokenProvider.instance.getConfig().getAuthenticatedInstance().getAuthManager();
        // Two providers are loaded, both with login enabled; loadProviders takes the JSON array as
        // text.
        manager.loadProviders("[{\"authproviderid\":\"" + DEFAULT_ID + "\",\"enable_login\":true,\"auth_url\":\"https://login.example/a\"},"
                + "{\"authproviderid\":\"members\",\"enable_login\":true,\"auth_url\":\"https://login.example/m\"}]");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // host is registered as the current activity context, and the login screen started below
        // is recorded on host.
        TheChurchApp.updateActivityContext(host);

        AppUserHandler.createWithJson("{\"command\":\"authenticate\",\"authProviderId\":\"" + DEFAULT_ID
                + "\",\"filteredLoginAuthProviderIds\":[\"members\"]}").navigate(host, 0, 0);
        // authenticate stores the requested provider id as pending, while the login screen it
        // opens is for the filtered "members" provider.
        assertEquals(DEFAULT_ID, manager.pendingProviderId);
        NavigationHandler login = shadowOf(host).getNextStartedActivity().getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
        assertEquals("members", login.authProviderId);

        Credentials credentials = new Credentials();
        // tryParse reads the token fields from JSON; merging them gives the provider the access
        // token that logOut sends.
        credentials.tryParse("{\"sap_token\":\"sap-1\",\"access_token\":\"tok-1\",\"token_type\":\"Bearer\"}");
        AuthProvider provider = manager.findDefaultProvider();
        provider.mergeCredentials(credentials);
        final String[] sent = new String[1];
        // A local receiver captures the token that logOut sends with EVENT_LOGOUT; the one-element
        // array lets the anonymous class hand the value back.
        LocalBroadcastManager.getInstance(host).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent[0] = intent.getStringExtra("accessToken");
            }
        }, new IntentFilter(AppUserHandler.EVENT_LOGOUT));

        AppUserHandler.createWithJson("{\"command\":\"logOut\"}").navigate(host, 0, 0);
        // The broadcast is delivered on the main looper, so the looper is idled before sent[0] is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The sent value joins token_type and access_token, so "Bearer" and "tok-1" give "Bearer
        // tok-1".
        assertEquals("Bearer tok-1", sent[0]);
        assertNull(ApplicationInstance.getCurrentInstance().getAppUser().getSapToken());
        assertNull(provider.getCredentials());
        // The home screen is started from the application context, not from host.
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void retryAuthActionReplaysTheSavedActionAfterTheLogin() throws Exception {
        // This test runs its own server because the token endpoint must be served.
        ContentServer server = new ContentServer(new File("stubs/data"));
        server.start(0);
        try {
            AuthProvider.inProgress = false;
            ApplicationInstance.getCurrentInstance().getAppUser().setSapToken(null);
            AuthManager manager = GuestTokenProvider.instance.getConfig().getCurrentInstance().getAuthManager();
            manager.loadProviders("[{\"authproviderid\":\"" + DEFAULT_ID + "\",\"enable_login\":true,\"token_url\":\"" + server.base() + "/auth/token\"}]");
            manager.pendingProviderId = null;
            // the screen shown last needed the provider's login
            ContentHandler2 members = NavigationHandler.CreateHandler("list", server.base() + "/feeds/members.xml");
            members.authProviderId = DEFAULT_ID;
            // saveHandlerState keeps the members screen, together with its provider id, as the
            // action to replay after login.
            manager.saveHandlerState(members);

            AppUserHandler.createWithJson("{\"command\":\"retryAuthAction\",\"authProviderId\":\"" + DEFAULT_ID + "\",\"code\":\"c-1\"}")
                    .navigate(Robolectric.buildActivity(MainActivity.class).get(), 0, 0);
            Intent replayed = null;
            // The token exchange finishes asynchronously, so the test waits up to 100 polls of 50
            // ms for the replayed activity start.
            for (int i = 0; i < 100 && replayed == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                replayed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            // The first request the server saw is the token post, and its body carries the
            // command's code as form data.
            assertEquals("code=c-1", new String(server.requests().get(0).body, "UTF-8"));
            // The authorization comes from the token the server returned for that code.
            assertEquals("Bearer member-token-1", manager.findProvider(DEFAULT_ID).getAuthorization());
            NavigationHandler action = replayed.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
            assertEquals("/feeds/members.xml", action.getFeedUri().getPath());
            assertEquals(DEFAULT_ID, action.authProviderId);
            // After the replay, the saved handler state is cleared.
            assertNull(AuthManager.lastSavedValue);
        } finally {
            server.stop();
        }
    }
}
