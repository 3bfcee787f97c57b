/*
 * Describes the navigation target for the provider-picker login screen. It marks itself as the
 * auth-login handler, opens in AuthActivity and lazily builds one AuthLoginFragment.
 * getEnabledProviders narrows the authenticated instance's login-enabled providers to the ids in
 * authProviderIds. AuthProvider.startLogin uses that count to choose between showing this screen
 * and starting a single provider directly.
 */
package com.lanmetra.thechurchapp.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.GuestTokenProvider;

import java.util.ArrayList;
import java.util.List;

public class AuthLoginHandler extends NavigationHandler {
    @SerializedName("sapid")
    @Expose
    public String sapId;

    /**
     * Created on the first getFragment call and reused afterwards, so one handler keeps one
     * fragment.
     */
    private HandlerFragment fragment = null;

    public AuthLoginHandler() {
        type = HandlerType.AuthLogin;
        handlerName = "authLogin";
        setExtraWithRootAppAssociation();
    }

    public List<AuthProvider> getEnabledProviders() {
        final List<AuthProvider> enabledProviders = new ArrayList<>();
        for (AuthProvider provider : (List<AuthProvider>) GuestTokenProvider.instance.getConfig().getAuthenticatedInstance().getAuthManager().getEnabledProviders()) {
            // A null authProviderIds keeps every enabled provider. An empty list keeps none, and
            // startLogin answers that by clearing the filter and asking again.
            if (authProviderIds == null || authProviderIds.contains(provider.authProviderId)) {
                enabledProviders.add(provider);
            }
        }
        return enabledProviders;
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null) {
            fragment = new AuthLoginFragment(this);
        }
        return fragment;
    }

    @Override
    public Class<?> getTargetActivityClass() {
        return AuthActivity.class;
    }
}
