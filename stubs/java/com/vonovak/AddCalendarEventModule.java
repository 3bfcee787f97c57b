// Stand-in for AddCalendarEventModule of npm react-native-add-calendar-event (no Maven artifact): the
// native module whose dialogs JS opens to add, show or edit a device calendar event. The app's code
// only makes it, through app.calendar.react.CalendarReactPackage.
package com.vonovak;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class AddCalendarEventModule extends ReactContextBaseJavaModule {

    public AddCalendarEventModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AddCalendarEvent";
    }
}
