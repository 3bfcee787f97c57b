package com.facebook.react;

import app.calendar.react.CalendarReactPackage;
import app.resources.CarPlayPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's list of the React Native library packages it links: CarPlay (org.birkir.carplay) and the
 * calendar module (com.vonovak). The list is mutable, so the app adds its own packages to it.
 */
public class PackageList {

    /**
     * The host argument is not used.
     */
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public List<ReactPackage> getPackages() {
        // A new list is built on every call, so packages the app adds never leak into a later
        // result.
        List<ReactPackage> packages = new ArrayList<>();
        packages.add(new CarPlayPackage());
        packages.add(new CalendarReactPackage());
        return packages;
    }
}
