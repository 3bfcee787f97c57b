package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import app.structure.StringResources;

import cast.AnalyticsTracker;

public class CastActivity extends Activity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        NavigationHandler nav = (NavigationHandler)AnalyticsTracker.getPendingHandler();
        // If this is the task root, the handler is queued in the launch log and the app starts
        // from the splash screen, which later submits it.
        if (isTaskRoot()) { // no other activity in this task: start the app from the splash screen
            if (nav != null) {
                TheChurchApp.launchLog.add(nav);
            }
            Intent intent = new Intent(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            // the app is already running: open the handler in the existing task
            NavigationHandler.navigateOrShowError(nav, this, StringResources.error_content_is_unavailable, 537001984);
        }
        // Finishes in both branches, so this activity never stays on the back stack.
        finish();
    }
}
