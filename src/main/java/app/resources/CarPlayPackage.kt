/*
 * Supplies the CarPlay native module to React Native: createNativeModules returns a new list
 * holding one module built on the given context, and createViewManagers adds no view managers.
 */
package app.resources

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import org.birkir.carplay.CarPlayModule

/**
 * React package that provides the CarPlay native module.
 */
class CarPlayPackage: ReactPackage {
    override fun createNativeModules( reactContext: ReactApplicationContext): List<NativeModule> {
        val modules: MutableList<NativeModule> = ArrayList()
        modules.add(CarPlayModule(reactContext))
        return modules
    }

    override fun createViewManagers( reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList()
    }
}
