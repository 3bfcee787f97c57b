package com.lanmetra.thechurchapp;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import app.structure.IdRes;
import app.structure.LayoutRes;

/**
 * The screen a navigation handler opens by default (NavigationHandler.getTargetActivityClass):
 * it reads the handler parcelled into its intent, shows the handler's fragment under the toolbar
 * and starts loading the handler's feed.
 */
public class FragmentHostActivity extends BaseActivity {

    /**
     * Whether the navigation (the action bar with its back button) is showing.
     */
    public class NavigationBarState {
        public boolean isVisible() {
            ActionBar actionBar = getSupportActionBar();
            return actionBar != null && actionBar.isShowing();
        }
    }

    /**
     * Null until a subclass sets it or onCreate reads it from the intent. While it stays null, no
     * fragment is shown and no feed is loaded.
     */
    protected NavigationHandler navigationHandler = null;

    protected int getLayoutResId() {
        return LayoutRes.fullscreen_fragment_host_activity;
    }

    /**
     * Keeps the screen from turning off while this activity's window is showing.
     */
    public void setKeepScreenOn(boolean keepScreenOn) {
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        setupToolbar();

        // A subclass may have set the handler already; otherwise it comes from the intent.
        if (navigationHandler == null) {
            navigationHandler = getIntent().getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
        }
        if (navigationHandler != null) {
            HandlerFragment fragment = navigationHandler.getFragment();
            navigationHandler.loadData();
            showFragment(fragment);
        }
    }

    @Override
    public NavigationHandler getNavigationHandler() {
        return navigationHandler;
    }

    public NavigationBarState getNavigationState() {
        // Returns a new object each call. It reads the action bar when asked, not when it was
        // created.
        return new NavigationBarState();
    }

    /**
     * Puts the fragment into the fragment container; a handler without a screen gives null and
     * nothing is shown.
     */
    public void showFragment(HandlerFragment fragment) {
        if (fragment == null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        fragment.setupCustomAnimations(transaction);
        // replace leaves this one fragment in the container. commit runs later, so
        // getShownFragment may not see the fragment straight away.
        transaction.replace(IdRes.fragment_container, fragment).commit();
    }

    private HandlerFragment getShownFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(IdRes.fragment_container);
        // Null when the container is empty or holds some other kind of fragment. Back presses and
        // permission results then go to the activity alone.
        return fragment instanceof HandlerFragment ? (HandlerFragment) fragment : null;
    }

    @Override
    public void onBackPressed() {
        // The fragment handles back first, e.g. a web page going back in its own history.
        HandlerFragment fragment = getShownFragment();
        if (fragment != null && fragment.onBackKeyPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a HandlerFragment in the container is handed the result.
        HandlerFragment fragment = getShownFragment();
        if (fragment != null) {
            fragment.handleRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
