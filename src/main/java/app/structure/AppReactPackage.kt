package app.structure

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.lanmetra.thechurchapp.ReactPlatformBridge

/**
 * Registers the app's own native module, ReactPlatformBridge, with React Native. It has no view
 * managers.
 */
class AppReactPackage : ReactPackage {

    /**
     * This is called for each React context, so each context gets its own ReactPlatformBridge in a
     * new list.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        mutableListOf(ReactPlatformBridge(reactContext))

    /**
     * An empty list means this package adds no native views.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
