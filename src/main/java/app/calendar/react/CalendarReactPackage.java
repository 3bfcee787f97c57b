/*
 * Registers one native module, AddCalendarEventModule built on the given application context, with
 * React Native, and supplies no view managers.
 */
package app.calendar.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.ReactPackage;
import com.vonovak.AddCalendarEventModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CalendarReactPackage implements ReactPackage {

  @Override
  public List createNativeModules(ReactApplicationContext reactContext) {
    // A new module instance is made on each call.
    return Arrays.<NativeModule>asList(new AddCalendarEventModule(reactContext));
  }

  @Override public List createViewManagers(
      ReactApplicationContext reactContext
  ) {
    return Collections.emptyList();
  }
}
