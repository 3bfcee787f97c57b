// Stand-in for MediaBrowserModule of the app's react-native-carplay module (org.birkir.carplay.media;
// no Maven artifact): the native module through which JS serves the car's media browser, reaching
// the playback service through the given provider. The app's code only makes it, through
// com.lanmetra.thechurchapp.media.MediaBrowserPackage.
package org.birkir.carplay.media;

import automedia.MediaServiceProvider;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class MediaBrowserModule extends ReactContextBaseJavaModule {

    private final MediaServiceProvider serviceProvider;

    public MediaBrowserModule(ReactApplicationContext reactContext, MediaServiceProvider serviceProvider) {
        super(reactContext);
        this.serviceProvider = serviceProvider;
    }

    @Override
    public String getName() {
        return "MediaBrowser";
    }
}
