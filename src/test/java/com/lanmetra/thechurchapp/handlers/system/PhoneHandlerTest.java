/*
 * Checks that the phone handler builds an ACTION_DIAL intent with a tel: Uri. The number comes
 * from the PARAM extra or from the handler's own tel: url, and with neither the handler returns
 * null.
 */
package com.lanmetra.thechurchapp.handlers.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneHandlerTest {

    @Test
    public void phoneHandlerDialsTheNumberFromItsParamOrTelUrl() {
        // a location's phone row: the number comes as the "param" extra
        NavigationHandler fromParam = NavigationHandler.CreateHandler("phone", (String) null);
        assertTrue(fromParam instanceof PhoneHandler);
        fromParam.setExtra(PhoneHandler.PARAM, "+1 555-0100");
        Intent intent = fromParam.getIntent(RuntimeEnvironment.getApplication());
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel", intent.getData().getScheme());
        // The scheme-specific part keeps the number exactly as given, with its plus sign, space
        // and dash.
        assertEquals("+1 555-0100", intent.getData().getSchemeSpecificPart());

        // a feed item: the number is the tel: URL
        Intent fromUrl = NavigationHandler.CreateHandler("phone", "tel:5550101").getIntent(RuntimeEnvironment.getApplication());
        // For "tel:5550101", the number is the part after the scheme, "5550101".
        assertEquals("5550101", fromUrl.getData().getSchemeSpecificPart());

        // no number: no intent
        assertNull(NavigationHandler.CreateHandler("phone", (String) null).getIntent(RuntimeEnvironment.getApplication()));
    }
}
