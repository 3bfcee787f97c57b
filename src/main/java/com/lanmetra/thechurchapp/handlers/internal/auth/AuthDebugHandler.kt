/*
 * Applies the tokens in its "tokens" JSON object when navigated to, instead of opening a screen. A
 * guest token goes to the shared GuestTokenProvider. An "sap_token" and an "access_token" are each
 * forwarded to React Native as a "set_token" module command. The access token is also stored as
 * Bearer credentials in the auth provider matching authProviderId, looked up first in the current
 * instance and then in the base instance. The default provider, found the same two-step way, is
 * refreshed last.
 */
package com.lanmetra.thechurchapp.handlers.internal.auth

import android.content.Context
import android.os.Bundle
import com.google.gson.JsonObject
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.lanmetra.thechurchapp.ReactPlatformBridge
import com.lanmetra.thechurchapp.auth.Credentials
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.util.GuestTokenProvider
import com.lanmetra.util.StringUtils

/**
 * Applies custom auth tokens given in the handler's JSON.
 */
class AuthDebugHandler : NavigationHandler() {
    /**
     * Gson fills this from the "tokens" key. It stays null when that key is absent.
     */
    @Expose
    @SerializedName("tokens")
    var customTokens: JsonObject? = null

    private fun activateTokens(context: Context) {
        // A missing tokens object skips everything, including the final refresh of the default
        // provider.
        if (customTokens == null) return

        if (customTokens!!.has("guest_token")) {
            val guestToken = StringUtils.getString(customTokens, "guest_token")
            GuestTokenProvider.instance.token = guestToken
        }
        if (customTokens!!.has("sap_token")) {
            val sapToken = StringUtils.getString(customTokens, "sap_token")
            val sapModuleCommand = Bundle()
            val tokenCommand = Bundle()
            tokenCommand.putString("name", "set_token")
            tokenCommand.putString("resource", "sap_token")
            tokenCommand.putString("value", sapToken)
            sapModuleCommand.putBundle("moduleCommand", tokenCommand)
            ReactPlatformBridge.startCommonModule(context, sapModuleCommand)
        }
        // The access-token branch needs the handler's authProviderId. Without it, a present
        // access_token is ignored entirely.
        if (customTokens!!.has("access_token") && authProviderId != null) {
            val envAuthManager = GuestTokenProvider.instance.config.currentInstance.authManager
            var authProvider = envAuthManager.findProvider(authProviderId)
            // Falls back to the base instance when the current instance has no provider with that
            // id. If both lookups miss, authProvider stays null and the credential calls below do
            // nothing.
            if (authProvider == null) {
                val secondEnvAuthManager = GuestTokenProvider.instance.config.baseInstance.authManager
                authProvider = secondEnvAuthManager.findProvider(authProviderId)
            }

            val accessToken = StringUtils.getString(customTokens, "access_token")

            // If getString yields null even though the key exists, the provider's credentials are
            // cleared instead of replaced.
            if (accessToken != null) {
                val credentials = Credentials()
                credentials.accessToken = accessToken
                credentials.tokenType = "Bearer"
                authProvider?.mergeCredentials(credentials)
                authProvider?.saveCredentials()
            } else {
                authProvider?.clear()
            }

            // This command is sent even when no provider was found or the token was null. In the
            // null case, "value" is put as null.
            val rnModuleCommand = Bundle()
            val tokenCommand = Bundle()
            tokenCommand.putString("name", "set_token")
            tokenCommand.putString("authProviderId", authProviderId)
            tokenCommand.putString("resource", "access_token")
            tokenCommand.putString("value", accessToken)
            rnModuleCommand.putBundle("moduleCommand", tokenCommand)
            ReactPlatformBridge.startCommonModule(context, rnModuleCommand)
        }
        // Runs whenever a tokens object exists, even if it held none of the three known keys.
        // refresh(true) is called only if either instance has a default provider.
        var defaultAuthProvider = GuestTokenProvider.instance.config.currentInstance.authManager.findDefaultProvider()
        if (defaultAuthProvider == null) {
            defaultAuthProvider = GuestTokenProvider.instance.config.baseInstance.authManager.findDefaultProvider()
        }
        defaultAuthProvider?.refresh(true)
    }

    /**
     * activeTab and targetTab are unused. The context is needed only to start the React module
     * commands.
     */
    override fun navigate(context: Context, activeTab: Int, targetTab: Int) {
        // Activate auth tokens
        activateTokens(context)
    }
}
