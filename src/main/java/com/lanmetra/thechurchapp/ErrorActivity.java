package com.lanmetra.thechurchapp;

import android.os.Bundle;

import app.structure.IdRes;
import app.structure.LayoutRes;

/**
 * A screen that shows ErrorFragment under the toolbar, whose account menu stays available.
 */
public class ErrorActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.fullscreen_fragment_host_activity);
        setupToolbar();
        // Only on a fresh start. After recreation the fragment manager restores ErrorFragment
        // itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(IdRes.fragment_container, new ErrorFragment()).commit();
        }
    }
}
