/*
 * Keeps a stack of ApplicationInstance objects, with an index marking the current one, and picks
 * which instance serves each role: base, previous, authenticated, utility, navigation root and
 * home. findOrCreateInstance pushes new instances. removeCurrentInstance, popToInstance and
 * setCurrentInstance trim the stack from the top. backupStack copies the list so that
 * restoreBackup can later pop back to the base, re-append the saved entries and hand the new top
 * to MainActivity. clearCookiesAndData removes cookies first, then web storage and each instance's
 * tokens and auth providers.
 */
package com.lanmetra.util

import android.app.Activity
import android.util.Log
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebStorage
import com.lanmetra.thechurchapp.MainActivity
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.api.FeedService
import com.lanmetra.thechurchapp.auth.AuthProvider
import java.lang.reflect.Type

open class AppStackManager {
    private val instances = ArrayList<ApplicationInstance>()
    /**
     * -1 means no selection; the currentInstance getter treats any out-of-range value as the top
     * of the stack.
     */
    private var currentInstanceIndex = -1
    private var backupInstances: ArrayList<ApplicationInstance>? = null

    val currentInstance: ApplicationInstance
        get() {
            // An empty stack lazily gets a guest instance, so the getter below never indexes an
            // empty list.
            if (instances.size == 0) {
                instances.add(GuestTokenProvider.createApplicationInstance("YOUR_APP_KEY"))
            }
            // Example: with 3 instances and an index of -1 or 5, the index becomes 2.
            if (currentInstanceIndex < 0 || currentInstanceIndex > instances.size - 1) {
                currentInstanceIndex = instances.size - 1
            }
            return instances[currentInstanceIndex]
        }

    val baseInstance: ApplicationInstance
        get() = if (instances.size > 1) {
            // The bottom entry counts as base only when there are at least two entries; otherwise
            // this falls back to currentInstance, which may create the guest instance.
            instances[0]
        } else {
            currentInstance
        }

    val previousInstance: ApplicationInstance?
        get() {
            if (instances.size <= 1) {
                return null
            }
            // Second-from-top by list position, not relative to currentInstanceIndex.
            return instances[instances.size - 2]
        }

    fun getAuthenticatedInstance(): ApplicationInstance {
        val currentInstance = currentInstance
        // The current instance is used only if its auth manager has at least one provider;
        // otherwise the base instance is returned.
        return if (!currentInstance.authManager?.providers.isNullOrEmpty()) {
            currentInstance
        } else {
            baseInstance
        }
    }

    val utilityInstance: ApplicationInstance
        get() {
            val useUtilityInstance = FeedService.getDisabledFlag()
            // When the FeedService flag is set and a second entry exists, index 1 is used;
            // otherwise the result comes from ApplicationInstance rather than this stack.
            return if (useUtilityInstance && instances.size > 1) {
                instances[1]
            } else {
                ApplicationInstance.getCurrentInstance()
            }
        }

    open val instanceType: Type
        get() = ApplicationInstance::class.java

    open fun getNavigationRoot(): ApplicationInstance {
        val useUtilityInstance = FeedService.getDisabledFlag()
        // Parsed as (!flag && !isContainerApp) || size <= 1. Example: flag set with 3 entries
        // gives instances[1]; flag clear on a container base with 3 entries also gives
        // instances[1].
        return if (!useUtilityInstance && !baseInstance.isContainerApp || instances.size <= 1) {
            ApplicationInstance.getRootInstance()
        } else {
            instances[1]
        }
    }

    fun findOrCreateInstance(appKey: String): ApplicationInstance {
        // Scans from the top, so the most recently added instance with a case-insensitively
        // matching key wins.
        for (i in instances.indices.reversed()) {
            val instance: ApplicationInstance = instances[i]
            if (instance.appKey.equals(appKey, ignoreCase = true)) {
                return instance
            }
        }
        val newInstance: ApplicationInstance = GuestTokenProvider.createApplicationInstance(appKey)
        instances.add(newInstance)
        return newInstance
    }

    fun getInstanceCount(): Int {
        return instances.size
    }

    val homeInstance: ApplicationInstance
        get() {
            val useUtilityInstance = FeedService.getDisabledFlag()
            return if (useUtilityInstance && instances.size > 1) {
                instances[1]
            } else {
                ApplicationInstance.getRootInstance()
            }
        }

    fun hasInstanceForKey(appKey: String?): Boolean {
        if (appKey == null) {
            return false
        }
        for (instance in instances) {
            if (instance.appKey.equals(appKey, ignoreCase = true)) {
                return true
            }
        }
        return false
    }

    fun clearCookiesAndData() {
        // Cookie removal completes asynchronously, and clearSessionData runs in its callback
        // against the live instance list.
        CookieManager.getInstance()
            .removeAllCookies(ValueCallback { value: Boolean -> clearSessionData(instances, boo = value) })
    }

    fun removeCurrentInstance(): ApplicationInstance? {
        // Removes at the current index, which may be below the top, then steps the index down;
        // removing the bottom entry leaves -1, which the getter clamps.
        if (currentInstanceIndex >= 0) {
            val instance: ApplicationInstance = instances[currentInstanceIndex]
            Log.d(
                "AppStackManager",
                "Removing instance ${instance.appKey}"
            )
            instances.removeAt(currentInstanceIndex)
            currentInstanceIndex--
            return instance
        }
        return null
    }

    fun popToInstance(instance: ApplicationInstance) {
        // An instance that is not in the stack leaves the stack as it is.
        if (currentInstance !== instance && instances.contains(instance)) {
            // Each pass removes one entry and the loop stops once the getter returns the target
            // instance.
            while (currentInstance !== instance) {
                removeCurrentInstance()
            }
        }
    }

    fun clearBackup() {
        backupInstances?.clear()
    }

    fun restoreBackup() {
        if (backupInstances != null) {
            if (backupInstances!!.size > 0) {
                // Trims back to the base, then appends the backup entries from index 1 onward, so
                // backup[0] is replaced by the kept base.
                popToInstance(baseInstance)
                if (backupInstances!!.size > 1) {
                    for (i in 1 until backupInstances!!.size) {
                        instances.add(backupInstances!![i])
                    }
                }
                // The last appended entry becomes current.
                currentInstanceIndex = instances.size - 1
                clearBackup()
                val useUtilityInstance = FeedService.getDisabledFlag()
                // With the flag set, landing on the root instance finishes the current activity;
                // otherwise a MainActivity is switched to the restored instance.
                if (useUtilityInstance && currentInstance === ApplicationInstance.getRootInstance()) {
                    val ctx: Activity = TheChurchApp.getCurrentActivity()
                    ctx.finish()
                } else if (TheChurchApp.getCurrentActivity() is MainActivity) {
                    val ctx: MainActivity = TheChurchApp.getCurrentActivity() as MainActivity
                    ctx.applyAppInstance(currentInstance)
                }
            }
        }
    }

    fun backupStack() {
        if (instances.size <= 0) return
        // Stores references to the same instance objects, not copies.
        if (backupInstances == null) backupInstances = ArrayList()
        backupInstances!!.clear()
        for (instance: ApplicationInstance in instances) {
            backupInstances!!.add(instance)
        }
    }

    fun setCurrentInstance(value: ApplicationInstance) {
        var i = instances.size - 1
        var found: ApplicationInstance? = null

        // Walks down from the top, dropping every entry above value. If value is absent, every
        // entry is removed and the index is left unchanged. Example: for [A, B, C] and value A, C
        // and B are removed and the index becomes 0.
        while (true) {
            if (-1 >= i) {
                found = null
                break
            }
            found = instances[i]
            if (found === value) {
                currentInstanceIndex = i
                break
            } else {
                instances.removeAt(i)
            }
            i--
        }

        if (found != null) {
            val msg = String.format(
                "setCurrentInstance:: App Key: %s Is Sub App: %b",
                found.appKey,
                found.isSubApp
            )
            Log.d("AppStackManager", msg)
        }
    }

    companion object {
        /**
         * Clears web storage, SAP tokens and auth providers of every instance
         */
        private fun clearSessionData(instances: ArrayList<ApplicationInstance>, boo: Boolean?) {
            // Web storage is wiped once; then each instance loses its SAP token and has its
            // providers cleared and finished.
            WebStorage.getInstance().deleteAllData()
            for (instance: ApplicationInstance in instances) {
                instance.appUser.sapToken = null
                val authManager = instance.authManager
                val providers = authManager?.providers
                (providers as List<AuthProvider>?)?.forEach { provider ->
                    provider.clear()
                    provider.finish(false)
                }
            }
        }
    }
}
