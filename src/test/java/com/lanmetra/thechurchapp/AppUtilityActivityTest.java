/*
 * Drives the utility screen through its text field and submit button, and checks the intent that
 * it starts. submit types a code, clicks submit and returns the next started activity the shadow
 * recorded, so each call consumes one started intent.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.lanmetra.thechurchapp.api.FeedService;
import com.lanmetra.util.ApplicationInstance;

import app.structure.IdRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilityActivityTest {

    private Intent submit(AppUtilityActivity activity, String code) {
        ((EditText) activity.findViewById(IdRes.utility_input)).setText(code);
        activity.findViewById(IdRes.utility_submit).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensATypedCodeAndRejectsAnEmptyOne() {
        // setup() runs create, start and resume, so the input and submit views exist before
        // findViewById looks for them.
        AppUtilityActivity activity = Robolectric.buildActivity(AppUtilityActivity.class).setup().get();

        // a typed code is saved upper-cased and opened above the utility's own (root) app, so as a sub app
        Intent opened = submit(activity, "abc12");
        assertEquals(SubAppMainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("ABC12", opened.getStringExtra("appKey"));
        assertEquals("ABC12", TheChurchApp.getPreferences().getString("apputility_last_code", null));

        // an empty code reaches MainActivity empty, and loading it activates no app
        Intent empty = submit(activity, "");
        // The empty key is handed straight to activateApp. The current instance must be the same
        // object afterwards and keep a non-empty key, so an empty key changes nothing.
        ApplicationInstance before = ApplicationInstance.getCurrentInstance();
        FeedService.getInstance().activateApp(activity, empty.getStringExtra("appKey"), activity);
        assertEquals(before, ApplicationInstance.getCurrentInstance());
        assertNotEquals("", ApplicationInstance.getCurrentInstance().appKey);
    }
}
