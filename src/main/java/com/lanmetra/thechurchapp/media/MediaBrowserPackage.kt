/*
 * Registers a React Native package whose only native module is MediaBrowserModule, given a host
 * that reads readiness and the car media service from the MediaPlayback singleton; the package
 * adds no view managers.
 */
package com.lanmetra.thechurchapp.media

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import automedia.CarMediaService
import automedia.MediaServiceProvider
import org.birkir.carplay.media.MediaBrowserModule

class MediaBrowserPackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        val module = MediaBrowserModule(reactContext, MediaBrowserHost())
        return listOf<NativeModule>(module).toMutableList()
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList<ViewManager<*, *>>()
    }

    internal class MediaBrowserHost : MediaServiceProvider {
        override fun isServiceReady(): Boolean {
            // isInitialized is checked first, and the && short-circuits, so getInstance is only
            // reached once the singleton exists.
            return MediaPlayback.isInitialized() && MediaPlayback.getInstance().isServiceBound()
        }

        override fun getCarService(): CarMediaService {
            return MediaPlayback.getInstance().getMediaService()
        }

    }
}
