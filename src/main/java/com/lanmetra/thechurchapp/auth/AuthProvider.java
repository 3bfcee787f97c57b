/*
 * Models one login provider read from JSON and drives its three login flows: a browser login
 * through AuthBrowserHandler, a picker screen through AuthLoginHandler, and a silent exchange of
 * the stored sap token posted to the token URL. Credentials are cached in the credentials field,
 * loaded lazily from shared preferences under the key AuthProvider_<id>. They are written back on
 * clear and on each merge of non-null credentials. Results leave as local broadcasts with action
 * authProviderEvent, carrying LOADING or FINISHED plus this object's hash code. The static
 * inProgress flag stops startLogin from starting a second flow until broadcastResult resets it.
 */
package com.lanmetra.thechurchapp.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.ReactPlatformBridge;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.GuestTokenProvider;
import com.lanmetra.util.HeaderUtil;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import http.DownloadCallback;
import http.HeaderPair;
import http.HttpConnectionOptions;

public class AuthProvider {
    public enum EventType {
        NONE,
        FINISHED,
        LOADING
    }

    /**
     * Shared by every provider. startLogin sets it; broadcastResult clears it, as does
     * exchangeSapToken when no sap token exists. While it is set, startLogin returns true without
     * doing anything.
     */
    public static boolean inProgress;

    @SerializedName("authproviderid")
    @Expose
    public String authProviderId;

    @SerializedName("auth_url")
    @Expose
    public String authUrl;

    /**
     * Hosts this provider may serve. A missing or empty list allows any host (see isAllowedUri).
     */
    @SerializedName("content_domain")
    @Expose
    public List<String> contentDomain;

    @SerializedName("token_url")
    @Expose
    public String tokenUrl;

    @SerializedName("auth_handler")
    @Expose
    public String authHandler;

    /**
     * Only providers with this set appear in AuthManager.getEnabledProviders.
     */
    @SerializedName("enable_login")
    @Expose
    public boolean enableLogin;

    @SerializedName("preferred")
    @Expose
    public boolean preferred;

    @SerializedName("server_client_id")
    @Expose
    public String serverClientId;

    @SerializedName("color")
    @Expose
    public String color;

    @SerializedName("basic_auth_creds")
    @Expose
    public String basicAuthCreds;

    @SerializedName("basic_auth_host")
    @Expose
    public String basicAuthHost;

    @SerializedName("login_title")
    @Expose
    public String loginTitle;

    @SerializedName("title")
    @Expose
    public String title;

    @SerializedName("icon")
    @Expose
    public String icon;

    /**
     * Cache of stored credentials. Null means nothing is loaded or nothing is stored, and
     * getCredentials retries the preferences read on each call while it stays null.
     */
    public Credentials credentials = null;
    /**
     * Set by startLogin on the single provider it starts directly. AuthManager.getSelectedProvider
     * reads it.
     */
    protected boolean selected = false;

    private void loadCredentials() {
        // The key, AuthProvider_ followed by the id, is shared with saveCredentials.
        final String key = String.format("%s_%s", "AuthProvider", authProviderId);
        final String json = TheChurchApp.getPreferences().getString(key, null);
        if (StringUtils.hasText(json)) {
            // Parsing into the existing object overwrites only the fields present in the JSON.
            if (credentials == null) {
                credentials = new Credentials();
            }
            credentials.tryParse(json);
        }
    }

    /**
     * Scans the headers built from the credentials for the exact, case-sensitive name
     * Authorization. That name comes from the serialized name of Credentials.authorization.
     */
    public String getAuthorization() {
        if (getHeaders() != null) {
            for (Object o : getHeaders()) {
                HeaderPair header = (HeaderPair) o;
                if (header.getName().equals("Authorization")) {
                    return header.getValue();
                }
            }
        }

        return null;
    }

    /**
     * Drops the cached credentials and removes the stored entry, because saveCredentials removes
     * the key when credentials is null.
     */
    public void clear() {
        credentials = null;
        saveCredentials();
    }

    public GsonBuilder getGsonBuilder() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
    }

    public String buildAuthUrl(String source) {
        String authUrl = this.authUrl;
        if (StringUtils.hasText(authUrl)) {
            if (!StringUtils.hasText(source)) {
                source = "app";
            }
            // Example: auth_url /login?a=1 with a blank source becomes
            // /login?a=1&source=app&root_app_key= followed by the base instance's appKey. A URL
            // without ? gets ?source=app instead. A null or empty auth_url is returned unchanged.
            authUrl = String.format("%s%s%s",
                    String.format("%s%s%s%s",
                            authUrl,
                            authUrl.contains("?") ? "&" : "?",
                            "source=",
                            source),
                    "&root_app_key=",
                    GuestTokenProvider.instance.getConfig().getBaseInstance().appKey
            );
        }
        return authUrl;
    }

    public List getHeaders() {
        final Credentials credentials = getCredentials();
        return credentials != null ? credentials.getHeaders() : null;
    }

    public Credentials getCredentials() {
        if (credentials == null) {
            loadCredentials();
        }
        return credentials;
    }

    public String buildTokenUrl(String source) {
        String tokenUrl = this.tokenUrl;
        if (StringUtils.hasText(tokenUrl)) {
            if (!StringUtils.hasText(source)) {
                source = "app";
            }
            // Works like buildAuthUrl but adds no root_app_key, so /token with a blank source
            // becomes /token?source=app.
            tokenUrl = String.format("%s%s%s%s",
                    tokenUrl,
                    tokenUrl.contains("?") ? "&" : "?",
                    "source=",
                    source);
        }
        return tokenUrl;
    }

    public boolean isAllowedUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        // With a domain list, the host must match one entry, and a null host matches none. Without
        // a list, every non-null URI is allowed.
        if (this.contentDomain != null && !this.contentDomain.isEmpty()) {
            final String host = uri.getHost();
            for (String domain : this.contentDomain) {
                if (hostMatchesDomain(host, domain)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private static boolean hostMatchesDomain(String host, String domain) {
        if (host == null || domain == null) {
            return false;
        }
        if (domain.startsWith(".")) {
            return host.endsWith(domain) || host.equals(domain.substring(1));
        }
        return host.equals(domain) || host.endsWith("." + domain);
    }

    public boolean isAllowedUrl(String url) {
        // A URL that parses to null is rejected by isAllowedUri.
        Uri uri = StringUtils.parseUri("AuthProvider", url);
        return isAllowedUri(uri);
    }

    /**
     * Posts the app user's sap token, plus the pending sap id when one is set, to this provider's
     * token URL. With no sap token, inProgress is cleared and nothing is broadcast.
     */
    public void exchangeSapToken(String source) {
        final String sapToken = ApplicationInstance.getCurrentInstance().getAppUser().getSapToken();
        if (!StringUtils.hasText(sapToken)) {
            inProgress = false;
            return;
        }

        // The values are URL-encoded so that '&', '=', '+' or '%' keep their meaning in the form
        // body.
        String params = String.format("%s=%s", "sap_token", Uri.encode(sapToken));

        final GuestTokenProvider tokenProvider = GuestTokenProvider.instance;
        // The sap id comes from the authenticated instance's AuthManager, where startProvider
        // stored it.
        final String sapId = tokenProvider.getConfig().getAuthenticatedInstance().getAuthManager().pendingSapId;
        if (StringUtils.hasText(sapId)) {
            params = String.format("%s&%s=%s", params, "sapid", Uri.encode(sapId));
        }

        postToTokenUrl(params, source);
    }

    /**
     * Shared by the sap-token exchange and the Google server-code post. The params must already be
     * form-encoded.
     */
    public void postToTokenUrl(final String params, String source) {
        final String endpoint = buildTokenUrl(source);
        // A provider with no token URL sends nothing and reports failure.
        if (StringUtils.hasText(endpoint)) {
            final HttpConnectionOptions options = new HttpConnectionOptions();
            // Caching is off so that each exchange reaches the server.
            options.useCache = false;
            options.contentType = "application/x-www-form-urlencoded";
            options.method = "POST";

            try {
                options.body = params.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                finish(false);
                return;
            }

            // LOADING goes out before the request so listeners can show progress.
            broadcastLoading();

            final DownloadCallback tokenCallback = new DownloadCallback() {
                @Override
                public void onResponse(byte[] body, int code, Map headers, boolean isJson, boolean isExpired) {
                    final Credentials credentials = new Credentials();
                    // A 200 response with parseable credentials is handed to completeLogin as a
                    // token exchange for this provider. Any other status, an empty body or an
                    // unparseable body reports failure.
                    if (code == 200 && body != null) {
                        if (credentials.tryParse(new String(body))) {
                            GuestTokenProvider.instance.getConfig().getAuthenticatedInstance().getAuthManager().completeLogin(AuthProvider.this.authProviderId, credentials, "token_exchange", null);
                            return;
                        }
                    }
                    AuthProvider.this.finish(false);
                }

                @Override
                public void onFallback(String body) {
                    // The query parameters of the url redirected to are read; credentials found
                    // there are stored, and the result is broadcast.
                    final String json = NetworkUtil.queryParamsToJson(body);
                    final Credentials credentials = new Credentials();
                    if (credentials.tryParse(json)) {
                        AuthProvider.this.mergeCredentials(credentials);
                        AuthProvider.this.finish(true);
                        return;
                    }
                    AuthProvider.this.finish(false);
                }
            };
            GuestTokenProvider.createDownloader(tokenCallback).download(endpoint, null, options);
        } else {
            finish(false);
        }
    }

    /**
     * Broadcasts FINISHED with no source, which is sent as app.
     */
    public void finish(boolean success) {
        broadcastResult(success, null);
    }

    public void broadcastResult(boolean success, String source) {
        // inProgress is cleared before the event is sent. hash_code lets receivers tell which
        // provider object sent the event.
        AuthProvider.inProgress = false;

        Intent intentEvent = new Intent("authProviderEvent");
        intentEvent.putExtra("eventType", AuthProvider.EventType.FINISHED);
        intentEvent.putExtra("success", success);
        intentEvent.putExtra("source", source == null ? "app" : source);
        intentEvent.putExtra("hash_code", hashCode());
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intentEvent);
    }

    public void broadcastLoading() {
        Intent intentEvent = new Intent("authProviderEvent");
        intentEvent.putExtra("eventType", AuthProvider.EventType.LOADING);
        intentEvent.putExtra("hash_code", hashCode());
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intentEvent);
    }

    /**
     * Returns true when a login was already running or has now been started. It returns false only
     * when there is no dialog and no sap token.
     */
    public boolean startLogin(String sapId, List authProviderIds, boolean showDialog, String source, ApplicationInstance instance) {
        if (AuthProvider.inProgress) {
            return true;
        }
        AuthProvider.inProgress = true;
        boolean launched = true;
        final String sapToken = instance.getAppUser().getSapToken();
        // With showDialog, the picker opens when more than one provider is enabled, and a single
        // enabled provider is marked selected and started in the browser directly. Example: a
        // filter [A] that matches nothing falls back to all enabled providers, say A and B, so the
        // picker opens.
        if (showDialog) {
            ReactPlatformBridge.registerAuthReceiver(authProviderId);

            AuthLoginHandler handler = new AuthLoginHandler();
            handler.authProviderId = authProviderId;
            handler.authProviderIds = authProviderIds;
            handler.sapId = sapId;

            List<AuthProvider> enabledProviders = handler.getEnabledProviders();
            if (enabledProviders.size() <= 0) {
                handler.authProviderIds = null;
                enabledProviders = handler.getEnabledProviders();
            }

            if (enabledProviders.size() > 1) {
                // Navigation prefers the current activity and falls back to the application
                // context.
                Context context = TheChurchApp.getCurrentActivity();
                if (context == null) {
                    context = TheChurchApp.getAppContext();
                }
                handler.navigate(context);
            } else if (enabledProviders.size() > 0) {
                enabledProviders.get(0).selected = true;
                instance.getAuthManager().startProvider(TheChurchApp.getCurrentActivity(), handler.authProviderId, handler.sapId, source, enabledProviders.get(0));
            }
        } else if (StringUtils.hasText(sapToken)) {
            // Without a dialog, a stored sap token is exchanged silently. An already pending
            // provider id is kept, so completeLogin still reports to the login that started first.
            if (StringUtils.isEmpty(instance.getAuthManager().pendingProviderId)) {
                instance.getAuthManager().pendingProviderId = authProviderId;
            }
            exchangeSapToken(source);
        } else {
            // With no dialog and nothing to exchange, the failure is broadcast at once.
            finish(false);
            launched = false;
        }
        return launched;
    }

    /**
     * Writes synchronously through commit, under the same key loadCredentials reads. Null
     * credentials remove the key.
     */
    public void saveCredentials() {
        final String key = String.format("%s_%s", "AuthProvider", authProviderId);
        final String json = credentials != null ? credentials.toJson() : null;
        final SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
        if (json != null) {
            editor.putString(key, json);
        } else {
            editor.remove(key);
        }
        editor.commit();
    }

    /**
     * Changes only the in-memory credentials; mergeCredentials saves afterwards.
     */
    public void setAuthorization(String authorization) {
        if (getCredentials() == null) {
            credentials = new Credentials();
        }
        credentials.authorization = authorization;
    }

    /**
     * Merges by round-tripping the incoming credentials through JSON into the existing object.
     * Null input fields are left out of that JSON, so stored values survive them. Null input
     * returns the current cache unchanged and saves nothing.
     */
    public Credentials mergeCredentials(Credentials credentials) {
        if (credentials == null) {
            return this.credentials;
        }
        final String json = credentials.toJson();
        if (getCredentials() == null) {
            this.credentials = new Credentials();
        }
        this.credentials.tryParse(json);

        final String sapToken = credentials.sapToken;
        if (StringUtils.hasText(sapToken)) {
            ApplicationInstance.getCurrentInstance().getAppUser().setSapToken(sapToken);
        }

        final String accessToken = credentials.accessToken;
        final String tokenType = credentials.tokenType;
        // A Bearer access token also sets Authorization. For example, access_token abc with
        // token_type Bearer gives Bearer abc.
        if (StringUtils.hasText(accessToken) && HeaderUtil.matches(tokenType, "Bearer")) {
            setAuthorization(String.format("%s %s", "Bearer", accessToken));
        }

        saveCredentials();
        return this.credentials;
    }

    /**
     * Renews the login silently by exchanging the stored sap token; without force, a provider
     * that already holds credentials is left as it is.
     */
    public void refresh(boolean force) {
        if (!force && getCredentials() != null) {
            return;
        }
        // Goes through startLogin without a dialog. It is therefore skipped while another login
        // runs, and it fails at once when there is no sap token.
        startLogin(null, null, false, null, GuestTokenProvider.instance.getConfig().getAuthenticatedInstance());
    }

    public void launchBrowser(Context context, String source) {
        AuthBrowserHandler handler = new AuthBrowserHandler();
        handler.authProviderId = authProviderId;
        String authUrl = buildAuthUrl(source);
        // A null auth_url leaves contentUri null.
        handler.contentUri = authUrl != null ? Uri.parse(authUrl) : null;
        handler.source = source;
        handler.navigate(context);
    }
}
