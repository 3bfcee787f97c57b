/*
 * Wraps each handler's content in a ViewAnimator that switches among a loading view, the content
 * layout and an error view, and keeps the activity's toolbar, bottom bar, elevation and connection
 * bar in step with the page shown. onCreateView builds the view tree, and the show methods change
 * state through setViewState. When the loading child is on screen, setViewState first fades the
 * spinner out and then switches. The NavigationHandler supplies data state, theme and top bar
 * style, and it is asked to load again on resume after an error and from the error view's retry
 * button. Instances are retained, so views are rebuilt while fields survive.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.ErrorFragment;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.GuestTokenProvider;
import com.lanmetra.util.HeaderUtil;
import com.lanmetra.util.ActionBarTitleListener;
import com.lanmetra.util.TopBarColorizer;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.FadingTextView;

import app.structure.ColorRes;
import app.structure.DrawableRes;
import app.structure.IdRes;
import app.structure.LayoutRes;
import app.structure.StringResources;

/**
 * A base fragment class from which all handler fragments extend.
 */
public class HandlerFragment extends Fragment {

    /**
     * A constant indicating the data is loading.
     */
    public static final int VIEW_STATE_LOADING = 0;
    /**
     * A constant indicating the data successfully loaded.
     */
    public static final int VIEW_STATE_CONTENT = 1;
    /**
     * A constant indicating there was an error loading the data.
     */
    public static final int VIEW_STATE_ERROR = 2;
    /**
     * Length in milliseconds of the fade that hides the loading view before another state is
     * shown.
     */
    private static final int SPINNER_FADE_DURATION = 300;
    private static final int LOADING_LAYOUT = LayoutRes.loading;
    private static final String TAG = "HandlerFragment";
    /**
     * The handler for the fragment.
     */
    protected NavigationHandler handler = null;
    /**
     * The transition manager for transitioning between the different views (loading, content, or error).
     */
    protected ViewAnimator viewStates = null;
    /**
     * The top-level view of the fragment.
     */
    protected ViewGroup viewPort = null;
    /**
     * The view that contains the fragment's content.
     */
    protected View contentRootView = null;
    /**
     * The view that displays when a data error occurs.
     */
    protected ViewGroup errorView = null;
    /**
     * The view that displays while data is loading.
     */
    protected ViewGroup loadingView = null;

    /**
     * The current view state
     */
    protected int currentViewState = VIEW_STATE_CONTENT;

    /**
     * Binding of the connection bar that setupConnectionBar adds to viewPort; it is kept so the
     * bar can be removed again in onDestroy or when a subclass opts out.
     */
    private ViewDataBinding connectionBarBinding = null;

    /**
     * Leaves handler null, so the handler-dependent steps guarded by null checks are skipped, such
     * as auth receiver registration and reloads on resume.
     */
    public HandlerFragment() {
        // Retaining the instance keeps fields such as handler, errorView and currentViewState
        // across configuration changes, while onCreateView rebuilds the views.
        setRetainInstance(true);
        Log.d(TAG, "WARNING: Using empty fragment constructor.");
    }

    public HandlerFragment(final NavigationHandler handler) {
        setRetainInstance(true);
        this.handler = handler;
    }

    public int getSupportedOrientations() {
        return 7;
    }

    /**
     * Determines whether to show the main toolbar
     *
     * @return true to hide the main toolbar.
     */
    public boolean suppressMainToolbar() {
        return false;
    }

    public boolean suppressesMainToolbarElevation() {
        return false;
    }

    public int getBackgroundResourceId() {
        return ColorRes.plain_background;
    }

    public String getBackgroundColorHex() {
        return null;
    }

    public void initializeContent() {
        // Implement in subclass
    }

    /**
     * Looks up views only inside the content layout, not in the loading, error or connection bar
     * views, and returns null before onCreateView or after onDestroy.
     */
    public View findViewById(int id) {
        if (contentRootView != null) {
            return contentRootView.findViewById(id);
        }
        return null;
    }

    public void showLoading() {
        // Passing null makes updateLoadingView return at once, so the spinner keeps whatever tint
        // it already has.
        updateLoadingView(null);
        setViewState(VIEW_STATE_LOADING);
    }

    public void showError() {
        showError(ContentHandler2.FailureReason.NONE);
    }

    public void showError(ContentHandler2.FailureReason reason) {
        updateErrorView(reason);
        setViewState(VIEW_STATE_ERROR);
    }

    public void showContent() {
        // Stops a pull-to-refresh indicator if the content layout has one with the swipe_refresh
        // id, so the indicator does not keep spinning once data is shown.
        SwipeRefreshLayout refreshLayout = contentRootView != null ? (SwipeRefreshLayout) contentRootView.findViewById(IdRes.swipe_refresh) : null;
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        setViewState(VIEW_STATE_CONTENT);
    }

    public void setBackgroundColor(int color) {
        if (viewPort == null) {
            return;
        }
        viewPort.setBackgroundColor(color);
    }

    public void setBackgroundResource(int resId) {
        if (viewPort == null) {
            return;
        }
        viewPort.setBackgroundResource(resId);
    }

    public int getViewState() {
        return currentViewState;
    }

    /**
     * Subclasses can return another layout per reason; only the default error layout gets its
     * image, texts and retry button filled in by updateErrorView.
     */
    protected int getErrorLayoutResourceId(final ContentHandler2.FailureReason reason) {
        return LayoutRes.error;
    }

    /**
     * Used both for the three state children and for the ViewAnimator itself inside viewPort.
     */
    protected ViewGroup.LayoutParams generateViewStatesLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public int getLayoutResourceId() {
        return LayoutRes.activity_layout;
    }

    public int getRootLayoutResourceId() {
        return LayoutRes.activity_layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroyView, so the receiver lives as long as each
        // created view.
        if (handler != null) {
            handler.registerAuthReceiver();
        }

        // Inflated without attaching; the fragment manager adds the returned view to container.
        viewPort = (ViewGroup) inflater.inflate(getRootLayoutResourceId(), container, false);

        viewStates = new ViewAnimator(getActivity());

        // The content and loading layouts are inflated with no parent and take the layout params
        // given when they are added to viewStates.
        contentRootView = inflater.inflate(getLayoutResourceId(), null);

        loadingView = (ViewGroup) inflater.inflate(LOADING_LAYOUT, null);
        updateLoadingView(null);

        // A retained instance keeps its old errorView. It must be detached from the previous
        // ViewAnimator before it is added again, because a View that already has a parent cannot
        // be added to another.
        if (errorView == null) {
            errorView = new RelativeLayout(TheChurchApp.getAppContext());
            errorView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        } else {
            ViewParent parent = errorView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(errorView);
            }
        }

        // Created anew for each view. Its end listener performs the deferred switch that
        // setViewState starts while the loading child is showing.
        spinnerFadeOutAnimation = new AlphaAnimation(1, 0);
        spinnerFadeOutAnimation.setInterpolator(new AccelerateInterpolator());
        spinnerFadeOutAnimation.setDuration(SPINNER_FADE_DURATION);
        spinnerFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                if (viewStates != null) {
                    // Reads currentViewState when the fade ends, so the last state requested
                    // during the fade is the one displayed.
                    viewStates.setDisplayedChild(currentViewState);
                }
            }

            public void onAnimationRepeat(Animation animation) {
                // No implementation
            }

            public void onAnimationStart(Animation animation) {
                // No implementation
            }
        });

        // The order of addition fixes the child indices as loading 0, content 1 and error 2, which
        // match the VIEW_STATE constants that setDisplayedChild uses as indexes.
        ViewGroup.LayoutParams layoutParams = generateViewStatesLayoutParams();
        viewStates.addView(loadingView, layoutParams);
        viewStates.addView(contentRootView, layoutParams);
        viewStates.addView(errorView, layoutParams);

        // Restores the current state without animation, so a retained instance reopens straight
        // onto content or error.
        viewStates.setDisplayedChild(currentViewState);

        viewPort.addView(viewStates, layoutParams);

        setupConnectionBar();

        return viewPort;
    }


    @Override
    public void onDestroy() {
        // Drops every view reference and the handler so the fragment holds none of them after
        // destruction. The animation listener is detached first because it refers back to
        // viewStates.
        super.onDestroy();

        // remove the connection bar
        if (viewPort != null && connectionBarBinding != null) {
            viewPort.removeView(connectionBarBinding.getRoot());
        }
        connectionBarBinding = null;

        if (spinnerFadeOutAnimation != null) {
            spinnerFadeOutAnimation.setAnimationListener(null);
            spinnerFadeOutAnimation = null;
        }

        if (viewStates != null) {
            viewStates.removeAllViews();
            viewStates = null;
        }

        contentRootView = null;
        errorView = null;
        loadingView = null;

        viewPort = null;

        handler = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the registration in onCreateView for each created view.
        if (handler != null) {
            handler.unregisterAuthReceiver();
        }
    }

    protected void setTitle(String title) {
        // Only non-null titles reach the activity, and never when the activity is a MainActivity.
        if (title != null && (getActivity() instanceof ActionBarTitleListener) && !(getActivity() instanceof MainActivity)) {
            ((ActionBarTitleListener) getActivity()).setActionBarTitle(title);
        }
    }

    protected void setTitleInViewPort(String title) {
        if (viewPort == null) {
            return;
        }
        // Searches everything under viewPort, so the title view may sit in the root layout as well
        // as in the content.
        FadingTextView actionBarTitle = (FadingTextView) viewPort.findViewById(IdRes.actionbar_title);
        if (actionBarTitle != null) {
            actionBarTitle.setText(title);
        }
    }

    protected void setViewState(int viewState) {
        // Records the state first so the fade listener can read it later. If the loading view
        // (child 0) is on screen, the switch waits for the spinner fade to end; otherwise it
        // happens at once. For example, when showContent is called while loading is shown, the
        // spinner fades for 300 ms and then child 1 appears.
        currentViewState = viewState;
        if (viewStates != null) {
            if (viewStates.getDisplayedChild() == 0) {
                viewStates.getCurrentView().startAnimation(spinnerFadeOutAnimation);
            } else {
                viewStates.setDisplayedChild(viewState);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Toolbar visibility is reapplied on each resume because any subclass can hide it through
        // suppressMainToolbar.
        ViewUtils.setVisible(getActivity().findViewById(IdRes.main_toolbar), !suppressMainToolbar());
        refreshOptionsMenu();

        updateTopAndBottomBars();

        themeMenu();

        // Record the shown handler with the auth manager each time the fragment resumes
        GuestTokenProvider.instance.getConfig().getCurrentInstance().getAuthManager().saveHandlerState(handler);

        // Reloads automatically only when the last attempt ended on the error screen and the
        // handler reports that it is authorized.
        if (shouldLoadDataOnResume()) {
            handler.loadData();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Builds content from data the handler already holds, so a recreated or restarted view
        // shows it without a new load.
        if (handler != null && handler.hasData()) {
            initializeContent();
        }
    }

    protected boolean shouldLoadDataOnResume() {
        return (getViewState() == VIEW_STATE_ERROR && handler != null && handler.isAuthorized());
    }

    /**
     * Rebuilds the error view on every call by removing its children and inflating the layout for
     * the reason. For the default error layout, an auth failure gets the auth title and text with
     * image 0. Every other reason keeps the default texts and shows the lightning graphic. Always
     * returns true.
     */
    protected boolean updateErrorView(final ContentHandler2.FailureReason reason) {
        if (errorView == null) {
            errorView = new RelativeLayout(TheChurchApp.getAppContext());
            errorView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }

        errorView.removeAllViews();
        int resourceId = getErrorLayoutResourceId(reason);
        ViewUtils.inflate(resourceId, errorView, TheChurchApp.getAppContext());

        if (resourceId == LayoutRes.error) {
            int imageRes = 0;
            int titleRes = StringResources.error_default_title;
            int textRes = StringResources.error_default_text;

            switch (reason) {
                case AUTH_FAILED:
                    titleRes = StringResources.error_auth_title;
                    textRes = StringResources.error_auth_text;
                    break;
                default:
                    imageRes = DrawableRes.graphic_lightning;
                    break;
            }

            // The retry button acts only while handler is set; once onDestroy clears it, clicks do
            // nothing.
            ErrorFragment.populateErrorView(errorView, imageRes, titleRes, textRes, new View.OnClickListener() {
                public void onClick(View view) {
                    // Reset the data handler and reload
                    if (handler == null) {
                        return;
                    }

                    handler.resetAuthRetryState();
                    handler.dataState = ContentHandler2.DataState2.NOT_LOADED;
                    handler.loadData();
                }
            });
        }

        return true;
    }

    protected void updateLoadingView(final DisplayOptions displayOptions) {
        // Returns without change if the options, the loading view or the theme palette is missing.
        if (displayOptions == null || loadingView == null || displayOptions.getPalette("theme") == null) {
            return;
        }

        int themeColor = ColorUtils.parseColor(displayOptions.getPalette("theme").primary);
        ColorPalette brandPalette = displayOptions.getPalette("brandableElements");
        // The spinner takes the brand palette's primary accent, unless isBrandPalette accepts the
        // brand palette and its primary contrasts with the theme primary; in that case the brand
        // primary is used.
        String tintColor = brandPalette.primaryAccent;
        if (displayOptions.isBrandPalette(brandPalette) && ColorUtils.isContrasting(ColorUtils.parseColor(brandPalette.primary), themeColor)) {
            tintColor = brandPalette.primary;
        }

        View spinner = loadingView.findViewById(IdRes.loading_spinner);
        ViewUtils.tintSpinner(spinner, tintColor);
    }

    /**
     * Builds, but does not apply, a colorizer for the main toolbar. The style comes from
     * customTopBarStyle unless that is NONE, then from topBarStyle.
     */
    public TopBarColorizer.Builder getThemeBuilderForTopBar() {
        View actionBarView = (getActivity() != null ? getActivity().findViewById(IdRes.main_toolbar) : null);
        TopBarColorizer.Builder builder = new TopBarColorizer.Builder(getActivity()).setTarget(actionBarView).setGravity(Gravity.TOP);

        String styleKey = (handler != null ? handler.theme : null);

        TopBarStyle topBarStyle = TopBarStyle.NONE;
        if (handler != null) {
            topBarStyle = (handler.customTopBarStyle != topBarStyle ? handler.customTopBarStyle : handler.topBarStyle);
        }

        boolean isTransparent = (topBarStyle == TopBarStyle.TRANSPARENT);
        if (isTransparent) {
            // ARGB values: 0x00000000 has zero alpha, making the bar fully transparent, and
            // 0xFFFFFFFF is opaque white for the accent.
            builder = builder.setPrimaryColor(0x00000000).setPrimaryAccentColor(0xFFFFFFFF);
        } else if (HeaderUtil.matches(styleKey, "dark")) {
            builder = builder.setPalette(DisplayOptions.getDarkThemePalette()).setPaletteKey(null);
        } else if (HeaderUtil.matches(styleKey, "light")) {
            builder = builder.setPalette(DisplayOptions.getLightThemePalette()).setPaletteKey(null);
        } else {
            // Use the top bar palette if the bar  is visible, otherwise use the theme palette
            String paletteKey = (actionBarView != null && (actionBarView.getVisibility() == View.VISIBLE) ? "topBar" : "theme");
            builder = builder.setPaletteKey(paletteKey);
        }

        return builder;
    }

    public TopBarColorizer.Builder getThemeBuilderForBottomBar() {
        // Uses the same dark and light theme handling as the top bar builder, but has no
        // transparent case; with neither match, the bottomBar palette key stays.
        TopBarColorizer.Builder builder = new TopBarColorizer.Builder(getActivity()).setPaletteKey("bottomBar").setGravity(Gravity.BOTTOM);

        String styleKey = (handler != null ? handler.theme : null);
        if (HeaderUtil.matches(styleKey, "dark")) {
            builder = builder.setPalette(DisplayOptions.getDarkThemePalette()).setPaletteKey(null);
        } else if (HeaderUtil.matches(styleKey, "light")) {
            builder = builder.setPalette(DisplayOptions.getLightThemePalette()).setPaletteKey(null);
        }

        return builder;
    }

    /**
     * Indicates that the data is being refreshed.
     *
     * @return indication status
     */
    public boolean isDataRefreshing() {
        return (handler != null && handler.dataState == ContentHandler2.DataState2.REFRESHING);
    }

    /**
     * Indicates whether the fragment context is still alive.
     *
     * @return indication of whether context is alive
     */
    public boolean isActivityContextAlive() {
        return (getActivity() != null && (getActivity() instanceof BaseActivity) && ((BaseActivity) getActivity()).isActive());
    }

    public void refreshOptionsMenu() {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    protected void themeMenu() {
        // Skips theming when a BaseActivity hides the action bar. Hosts that are not a
        // BaseActivity pass this check but are skipped by the next one.
        if (getActivity() instanceof BaseActivity && !((BaseActivity) getActivity()).shouldShowActionBar()) {
            return;
        }

        if (getActivity() instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) getActivity();
            Toolbar toolbar = (Toolbar) activity.findViewById(IdRes.main_toolbar);
            // Only the fragment whose handler is the activity's current navigation handler colours
            // the shared toolbar. Gravity 0 replaces the TOP gravity that the builder set.
            if (toolbar != null && activity.getNavigationHandler() == handler) {
                getThemeBuilderForTopBar().setGravity(0).setTarget(toolbar).build();
            }
        }
    }

    public void handleRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Implement in subclass
    }

    public boolean onBackKeyPressed() {
        // Return true if you've handled your element-specific back key behavior
        return false;
    }

    public void setupCustomAnimations(androidx.fragment.app.FragmentTransaction trans) {
        //no-op
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Connection bar
    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Indicates whether the fragment supports the connection bar
     *
     * @return flag
     */
    protected boolean supportsConnectionBar() {
        return true;
    }

    /**
     * Adds the connection bar once per viewPort. It returns early when there is no viewPort, when
     * a subclass opts out (removing a bar bound earlier), when a view with the connection_bar id
     * already exists, or when the host is not an active BaseActivity.
     */
    private void setupConnectionBar() {

        if (viewPort == null) {
            return;
        }

        if (!supportsConnectionBar()) {
            if (connectionBarBinding != null) {
                viewPort.removeView(connectionBarBinding.getRoot());
            }
            return;
        }

        // the connection bar is already there
        if (viewPort.findViewById(IdRes.connection_bar) != null) {
            return;
        }

        // Make sure that the activity context isn't null or destroyed
        if (getContext() == null || !(getContext() instanceof BaseActivity) || !((BaseActivity) getContext()).isActive()) {
            return;
        }

        // Inflated with attachToParent set to true, so the bar is appended to viewPort directly.
        ViewDataBinding binding = DataBindingUtil.inflate((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                LayoutRes.connection_bar,
                viewPort,
                true);
        // Sets two variables by binding id: the current instance's connection bar data and the
        // theming instance's theme palette. executePendingBindings applies them immediately rather
        // than on the next frame.
        binding.setVariable(2, ApplicationInstance.getCurrentInstance().connectionBarData);
        binding.setVariable(10, ApplicationInstance.getInstanceForTheming().displayOptions.getPalette("theme"));
        binding.executePendingBindings();
        connectionBarBinding = binding;
    }

    public void onTabActive(boolean active) {
        // Only activation does work; a false value leaves the bars as they are.
        if (active) {
            // Update the state of the main panel
            updateActivityElevation();
            updateTopAndBottomBars();
        }
    }


    /**
     * Created in onCreateView and released in onDestroy; setViewState starts it on the loading
     * view.
     */
    private AlphaAnimation spinnerFadeOutAnimation = null;


    /**
     * Updates activity elevation for the panel.  Call this when the panel is active again to reinforce the elevation state
     */
    private void updateActivityElevation() {
        if (getActivity() instanceof BaseActivity) {
            // Elevation is suppressed when either this fragment or a parent HandlerFragment asks
            // for it, so a page nested in such a container keeps the flat toolbar.
            boolean shouldSuppressElevation = suppressesMainToolbarElevation() || (getParentFragment() instanceof HandlerFragment && ((HandlerFragment) getParentFragment()).suppressesMainToolbarElevation());
            ((BaseActivity) getActivity()).setToolbarElevated(!shouldSuppressElevation);
        }
    }

    private void updateTopAndBottomBars() {
        if (getActivity() instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) getActivity();
            // True only when the activity's current navigation handler is this fragment's handler,
            // which limits bar changes to the page being shown.
            boolean didChangePages = (baseActivity.getNavigationHandler() == handler);
            if (didChangePages) {
                baseActivity.onTopBarLayoutChanged();
                // DEFAULT applies when there is no handler; with a handler, customTopBarStyle is
                // used unless it is NONE, and otherwise topBarStyle.
                TopBarStyle topBarStyle = TopBarStyle.DEFAULT;
                if (handler != null) {
                    topBarStyle = (handler.customTopBarStyle != TopBarStyle.NONE ? handler.customTopBarStyle : handler.topBarStyle);
                }
                baseActivity.applyTopBarStyle(topBarStyle, false, false);

                baseActivity.showBottomBar();
            }
        }
    }
}
