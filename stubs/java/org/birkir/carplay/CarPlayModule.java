// Stand-in for CarPlayModule of npm react-native-carplay (no Maven artifact): the native module
// through which JS drives the car screen. The app's code only makes it, through
// app.resources.CarPlayPackage.
package org.birkir.carplay;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * No JS-callable methods here, unlike the real module.
 */
public class CarPlayModule extends ReactContextBaseJavaModule {

    public CarPlayModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "CarPlay";
    }
}
