/*
 * Checks two React Native packages, the CarPlay one and the calendar one, against a real
 * ReactApplicationContext. Each must return exactly one native module of its expected type, with a
 * new instance on every call, and no view managers.
 */
package app.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import app.calendar.react.CalendarReactPackage;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.vonovak.AddCalendarEventModule;

import org.birkir.carplay.CarPlayModule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CarPlayPackageTest {

    /** Each library package gives one fresh module per React context, and no view managers. */
    @Test
    public void libraryPackagesMakeOneModuleEach() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        ReactPackage[] packages = {new CarPlayPackage(), new CalendarReactPackage()};
        // Kept parallel to packages: moduleTypes[i] is the class that the module from packages[i]
        // must be an instance of.
        Class<?>[] moduleTypes = {CarPlayModule.class, AddCalendarEventModule.class};
        for (int i = 0; i < packages.length; i++) {
            List<NativeModule> modules = packages[i].createNativeModules(context);
            assertEquals(1, modules.size());
            assertTrue(moduleTypes[i].isInstance(modules.get(0)));
            // A second call with the same context must yield a different module instance, so the
            // package must not cache one.
            assertNotSame(modules.get(0), packages[i].createNativeModules(context).get(0));
            assertTrue(packages[i].createViewManagers(context).isEmpty());
        }
    }
}
