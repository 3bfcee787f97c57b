/*
 * Holds the provider list parsed from JSON and tracks one login in flight through
 * pendingProviderId and pendingSapId. startProvider records the pending ids and opens the
 * provider's browser flow. completeLogin runs when credentials arrive: it merges them into the
 * responding provider, then either finishes the pending login or chains a sap-token exchange on
 * the pending provider. Lookups scan the same list by authproviderid. saveHandlerState separately
 * serializes the last non-auth handler tied to a provider into the static lastHandlerJson.
 */
package com.lanmetra.thechurchapp.auth;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler2;
import com.lanmetra.thechurchapp.handlers.common.BooleanTypeAdapters;
import com.lanmetra.thechurchapp.handlers.common.DateTypeAdapters;
import com.lanmetra.thechurchapp.handlers.common.UriTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.UrlTypeAdapter;
import com.lanmetra.util.AnalyticsTracker;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.HeaderUtil;
import com.lanmetra.util.StringUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AuthManager {
    /**
     * Raw list of AuthProvider objects. It stays null until loadProviders runs and is replaced
     * wholesale on each call.
     */
    private List providers = null;
    /**
     * Id of the provider whose login started the current flow. completeLogin reports to it and
     * clears it once the flow ends.
     */
    public String pendingProviderId = null;
    /**
     * Sap id handed to startProvider. AuthProvider.exchangeSapToken adds it to the token request
     * as sapid.
     */
    public String pendingSapId = null;

    public List getEnabledProviders() {
        final List enabledProviders = new ArrayList();
        if (!StringUtils.isNotEmpty(getProviders())) {
            return enabledProviders;
        }

        for (Object provider : getProviders()) {
            // Null entries and providers whose enable_login is false are skipped.
            if (provider != null && ((AuthProvider) provider).enableLogin) {
                enabledProviders.add(provider);
            }
        }

        return enabledProviders;
    }

    public AuthProvider findProvider(String authProviderId) {
        // A blank id or an unloaded list yields null, so a provider with a null id is never
        // matched.
        if (!StringUtils.hasText(authProviderId) || providers == null) {
            return null;
        }

        for (Object o : providers) {
            AuthProvider p = (AuthProvider) o;
            if (p.authProviderId != null && p.authProviderId.equals(authProviderId)) {
                return p;
            }
        }

        return null;
    }

    public List getProviders() {
        return this.providers;
    }

    public AuthProvider findDefaultProvider() {
        final List providers = getProviders();
        if (!StringUtils.isNotEmpty(providers)) {
            return null;
        }

        AuthProvider defaultProvider = null;
        for (Object provider1 : providers) {
            AuthProvider provider = (AuthProvider) provider1;
            // Matches one fixed provider id. The first match wins, and no other provider can be
            // the default.
            if (provider != null && "19bc7532-7e56-440c-bd2e-171026dd5195".equals(provider.authProviderId)) {
                defaultProvider = provider;
                break;
            }
        }

        return defaultProvider;
    }

    /**
     * The provider picked for the login in flight: startLogin marks the one provider it starts
     * straight away as selected.
     */
    public AuthProvider getSelectedProvider() {
        final List providers = getProviders();
        if (providers == null) {
            return null;
        }
        for (Object o : providers) {
            AuthProvider provider = (AuthProvider) o;
            if (provider != null && provider.selected) {
                return provider;
            }
        }
        return null;
    }

    public boolean isLoggedIn(String authProviderId) {
        // An empty provider id means no login is required, so it counts as logged in. Otherwise
        // the result depends on whether that provider has credentials, which getCredentials loads
        // from preferences when none are cached.
        if (StringUtils.isEmpty(authProviderId)) {
            return true;
        }

        AuthProvider authProvider = findProvider(authProviderId);
        Credentials credentials = authProvider != null ? authProvider.getCredentials() : null;
        return credentials != null;
    }

    public void finishProvider(String providerId, boolean success) {
        AuthProvider provider = findProvider(providerId);
        if (provider != null) {
            provider.finish(success);
        }
    }

    public void loadProviders(String json) {
        final Type authProviderListType = new TypeToken<ArrayList<AuthProvider>>() {
        }.getType();
        // The instance creator makes Gson build the list as a new ArrayList. Each element is read
        // with AuthTypeAdapters.FACTORY registered.
        this.providers = new GsonBuilder()
                .registerTypeAdapterFactory(AuthTypeAdapters.FACTORY)
                .registerTypeAdapter(authProviderListType, new InstanceCreator() {
                    @Override
                    public Object createInstance(Type type) {
                        return new ArrayList<>();
                    }
                })
                .create()
                .fromJson(json, authProviderListType);
    }

    public void completeLogin(String providerId, Credentials credentials, String method, String source) {
        // Does nothing unless both the pending and the responding provider are known. Example:
        // pending is A, and a browser login for A returns a sap token plus an Authorization value,
        // so the login finishes. If provider B answers with only a sap token, A exchanges that
        // token at its own token URL. That response calls back here as A, and then the login
        // finishes.
        AuthProvider pendingProvider = findProvider(pendingProviderId);
        AuthProvider provider = findProvider(providerId);
        if (pendingProvider == null || provider == null) {
            return;
        }

        provider.mergeCredentials(credentials);
        final String sapToken = credentials != null ? credentials.sapToken : null;
        if (StringUtils.hasText(sapToken)) {
            ApplicationInstance.getCurrentInstance().getAppUser().setSapToken(sapToken);

            // if the two providers are the same, the login is now complete
            if (provider == pendingProvider &&
                    pendingProvider.getCredentials() != null &&
                    StringUtils.hasText(pendingProvider.getCredentials().authorization)) {
                // Analytics events are named by how the credentials arrived; any other method
                // sends no event.
                if (HeaderUtil.matches(method, "browser_login")) {
                    AnalyticsTracker.INSTANCE.trackEvent("user_login_success_via_auth_browser_login", null);
                } else if (HeaderUtil.matches(method, "token_exchange")) {
                    AnalyticsTracker.INSTANCE.trackEvent("user_login_success_via_token_exchange", null);
                }

                pendingProvider.broadcastResult(true, source);
                pendingProviderId = null;
                pendingSapId = null;
            } else {
                // otherwise we need to exchange the sap token
                pendingProvider.exchangeSapToken(source);
            }
        } else {
            // No sap token came back, so the pending provider reports failure. The flow state is
            // reset so that a later startProvider starts clean.
            pendingProvider.finish(false);
            pendingProviderId = null;
            pendingSapId = null;
        }
    }

    /**
     * Records the pending ids before the browser opens so that completeLogin can match the
     * returning credentials. The provider's stored credentials are wiped first, so a failed login
     * leaves it logged out. With a null provider, only the ids are recorded.
     */
    public void startProvider(Context context, String authProviderId, String sapId, String source, AuthProvider authProvider) {
        this.pendingProviderId = authProviderId;
        this.pendingSapId = sapId;
        if (authProvider != null) {
            authProvider.clear();
            authProvider.launchBrowser(context, source);
        }
    }

    /**
     * Serialized form of the last handler tied to a provider, written by saveHandlerState. It is
     * null when that handler had no provider id.
     */
    public static String lastHandlerJson;
    public static String lastSavedValue;

    public void saveHandlerState(ContentHandler2 handler) {
        // While TheChurchApp.launchLog holds entries, nothing is saved and lastHandlerJson keeps
        // its value.
        if (TheChurchApp.launchLog.size() > 0) {
            return;
        }

        // auth handlers themselves are not saved
        if (handler instanceof AuthBrowserHandler || handler instanceof AuthLoginHandler) {
            return;
        }

        // A null handler, or one without a provider id, clears the saved state.
        if (handler == null || handler.authProviderId == null) {
            lastHandlerJson = null;
        } else {
            try {
                // Only @Expose fields are written, using the shared adapters for dates, booleans,
                // URIs and URLs. A serialization failure leaves the previous value in place.
                lastHandlerJson = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .registerTypeAdapterFactory(DateTypeAdapters.FACTORY)
                        .registerTypeAdapterFactory(BooleanTypeAdapters.FACTORY)
                        .registerTypeAdapterFactory(UriTypeAdapter.FACTORY)
                        .registerTypeAdapterFactory(UrlTypeAdapter.FACTORY)
                        .create().toJson(handler);
            } catch (Exception ignored) {
            }
        }
    }
}
