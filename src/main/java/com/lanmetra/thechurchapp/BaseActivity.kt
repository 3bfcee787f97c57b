/*
 * Shared base for the app's activities: it installs the main toolbar as the action bar, drives the
 * custom title view, themes the top and bottom bars, builds the options menu, and forwards
 * activity and permission results. setupToolbar needs a layout that already holds
 * IdRes.main_toolbar; it installs the toolbar and caches the title click listener through
 * initTitleView. It then shows or hides the bar based on the launching intent. The top bar
 * controller and presenter are made lazily on first request and dropped in onDestroy. Lifecycle
 * callbacks report creation, start, resume and pause to TheChurchApp, and subclasses adjust
 * behaviour through the open hooks.
 */
package com.lanmetra.thechurchapp

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import app.structure.DimenRes
import app.structure.IdRes
import app.structure.StringResources
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import com.lanmetra.thechurchapp.dataObjects.Constants
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle
import com.lanmetra.thechurchapp.media.MediaPlayback
import com.lanmetra.util.ActionBarTitleListener
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.AppUtil
import com.lanmetra.util.PushUtil
import com.lanmetra.util.TopBarColorizer
import com.lanmetra.widgets.FadingTextView
import com.lanmetra.widgets.topBar.TopBarController
import com.lanmetra.widgets.topBar.TopBarMenu
import com.lanmetra.widgets.topBar.TopBarPresenter
import androidx.localbroadcastmanager.content.LocalBroadcastManager

open class BaseActivity : androidx.appcompat.app.AppCompatActivity(), DefaultHardwareBackBtnHandler, ActionBarTitleListener, PermissionAwareActivity {
    /**
     * Lets one outside object see every result after the superclass has handled it; the Boolean it
     * returns is not used by onActivityResult.
     */
    interface OnActivityResultListener {
        fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }

    /**
     * Filled by createTitleClickListener during initTitleView and attached to the title only while
     * setTitleClickable(true) is in effect.
     */
    private var titleClickListener: View.OnClickListener? = null
    /**
     * Only the most recent React Native listener is kept; each requestPermissions call with a
     * listener replaces it, and it stays set after its result arrives.
     */
    private var permissionListener: PermissionListener? = null
    private var topBarController: TopBarController? = null
    private var topBarPresenter: TopBarPresenter? = null
    private var activityResultListener: OnActivityResultListener? = null

    /**
     * Action mode bars get the same top bar palette as the toolbar. The builder is pointed at the
     * new mode and built even when super returns null.
     */
    override fun startSupportActionMode(callback: androidx.appcompat.view.ActionMode.Callback): androidx.appcompat.view.ActionMode? =
        super.startSupportActionMode(callback).also { actionMode ->
            createTopBarThemeBuilder()
                ?.setTarget(actionMode)
                ?.build()
        }

    /**
     * The default null leaves the title with no click action, even after setTitleClickable(true).
     */
    protected open fun createTitleClickListener(view: FadingTextView?): View.OnClickListener? = null

    /**
     * The first call makes a controller bound to this activity and caches it until
     * clearTopBarHelpers or onDestroy; later calls reuse it.
     */
    fun getTopBarController(): TopBarController = topBarController
        ?: TopBarController(this).also { topBarController = it }

    fun getTopBarPresenter(): TopBarPresenter = topBarPresenter
        ?: TopBarPresenter(this).also { topBarPresenter = it }

    /**
     * Callers use safe calls, so an override returning null turns off bottom bar theming in
     * showBottomBar.
     */
    open fun createBottomBarThemeBuilder(): TopBarColorizer.Builder? =
        TopBarColorizer.Builder(this)
            .setPaletteKey("bottomBar")
            .setGravity(Gravity.BOTTOM)

    /**
     * Used for action modes and by applyTopBarStyle when there is no navigation handler; null from
     * an override skips theming there.
     */
    open fun createTopBarThemeBuilder(): TopBarColorizer.Builder? =
        TopBarColorizer.Builder(this)
            .setPaletteKey("topBar")
            .setGravity(Gravity.TOP)

    /**
     * React Native's back handler calls this when JS does not consume back, so it goes straight to
     * the superclass behaviour and bypasses any onBackPressed override below it.
     */
    override fun invokeDefaultOnBackPressed() = super.onBackPressed()

    /**
     * With the default null, applyTopBarStyle uses createTopBarThemeBuilder and stores no style.
     */
    open fun getNavigationHandler(): NavigationHandler? = null

    fun clearTopBarHelpers() {
        topBarController = null
        topBarPresenter = null
    }

    /**
     * False once finish() has been called or the activity is destroyed.
     */
    val isActive: Boolean
        get() = !isFinishing && !isDestroyed

    open fun isBackNavigationSuppressed(): Boolean = false

    open fun onTopBarLayoutChanged() {}

    fun setTitleClickable(clickable: Boolean) {
        // Does nothing when the current layout has no title view.
        findViewById<FadingTextView>(Constants.ACTIONBAR_TITLE_ID)?.let { titleView ->
            titleView.isClickable = clickable
            // Uses the listener cached by initTitleView, so setupToolbar must run first; before
            // that a clickable title has a null listener.
            titleView.setOnClickListener(if (clickable) titleClickListener else null)
        }
    }

    fun setActivityResultListener(listener: OnActivityResultListener?) {
        activityResultListener = listener
    }

    /**
     * The style is always stored as the handler's custom style. It becomes its lasting topBarStyle
     * only when persist is true, which also calls onTopBarLayoutChanged so subclasses can move
     * content. For example, persist=false with animated=true animates a temporary style and leaves
     * topBarStyle unchanged.
     */
    open fun applyTopBarStyle(style: TopBarStyle, persist: Boolean, animated: Boolean) {
        val navHandler = getNavigationHandler()
        navHandler?.customTopBarStyle = style

        // With a handler, its fragment's builder is used instead of this activity's own.
        val builder = if (navHandler != null) {
            navHandler.fragment.themeBuilderForTopBar
        } else {
            createTopBarThemeBuilder()
        }

        builder
            ?.setAnimated(animated)
            ?.build()

        if (persist) {
            navHandler?.topBarStyle = style
            onTopBarLayoutChanged()
        }
    }

    /**
     * A toolbar installed as the action bar (setupToolbar's, settings' own) never shows the action
     * bar's own title: its title view (actionbar_title) shows the screen's.
     */
    override fun setSupportActionBar(toolbar: Toolbar?) {
        super.setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    // region Initialization
    fun setupToolbar() {
        // Layouts without a main_toolbar Toolbar skip all action bar setup.
        val toolbar = findViewById<View>(IdRes.main_toolbar) as? Toolbar ?: return
        setSupportActionBar(toolbar)
        initTitleView(toolbar)

        supportActionBar?.let { actionBar ->
            val shouldShowActionBar = shouldShowActionBar()
            // A "suppress_actionbar" extra on the launching intent hides the whole bar.
            setNavigateBackVisible(shouldShowActionBar)

            // The up arrow appears only when the bar is shown and the subclass does not suppress
            // back navigation; it gets the localized navigate-back description for accessibility.
            if (shouldShowActionBar && !isBackNavigationSuppressed()) {
                actionBar.setDisplayHomeAsUpEnabled(true)
                actionBar.setHomeActionContentDescription(TheChurchApp.getAppContext().resources.getString(StringResources.accessibility_navigate_back))
            } else {
                // The home area is turned off as well as the up affordance.
                actionBar.setDisplayHomeAsUpEnabled(false)
                actionBar.setDisplayShowHomeEnabled(false)
            }
        }
    }
    // endregion

    override fun setActionBarTitle(title: String) {
        // Writes to the title view, because setSupportActionBar turns off the action bar's own
        // title.
        findViewById<FadingTextView>(Constants.ACTIONBAR_TITLE_ID)?.let { titleView ->
            titleView.setText(title)
        }
    }

    protected open fun initTitleView(inViewGroup: ViewGroup) {
        // The lookup is limited to the given toolbar. The title starts non-clickable until
        // setTitleClickable(true) is called.
        val titleView = inViewGroup.findViewById<FadingTextView>(Constants.ACTIONBAR_TITLE_ID)
        titleView?.isClickable = false
        titleClickListener = createTitleClickListener(titleView)
    }

    /**
     * Shows or hides the entire action bar.
     */
    fun setNavigateBackVisible(visible: Boolean) {
        supportActionBar?.let { actionBar ->
            if (visible) {
                actionBar.show()
            } else {
                actionBar.hide()
            }
        }
    }

    //this currently only controls the shadow of the toolbar
    fun setToolbarElevated(elevated: Boolean) {
        // Elevation is the toolbar_elevation dimension in pixels, or 0 when flat.
        findViewById<View>(IdRes.main_toolbar)?.let { toolbar ->
            ViewCompat.setElevation(toolbar, if (elevated) TheChurchApp.getAppContext().resources.getDimension(DimenRes.toolbar_elevation) else 0f)
        }
    }

    /**
     * Only whether the extra is present matters, not its value.
     */
    open fun shouldShowActionBar(): Boolean = this.intent?.getStringExtra("suppress_actionbar") == null

    // region Activity Overrides
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs after the superclass has handled the result.
        activityResultListener?.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Marks this activity as TheChurchApp's current context; onStart repeats this so an
        // activity coming back to the front takes it back.
        TheChurchApp.updateActivityContext(this)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The menu is rebuilt again in onPrepareOptionsMenu before each display.
        menu?.let { TopBarMenu.populateMenu(it, this) }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the helpers that hold this activity; a later getter call would make new ones.
        clearTopBarHelpers()
        if (isFinishing) {
            TheChurchApp.doNothing()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            // Up leaves the screen by restoring the launcher task and finishing, not through
            // parent navigation.
            android.R.id.home -> {
                AppUtil.restoreLauncherTask()
                finish()
                true
            }
            IdRes.menuitem_chat -> {
                AppUtil.openChatIfEnabled()
                true
            }
            IdRes.nowPlayingButton -> {
                MediaPlayback.getInstance().navigateToPlaylist(this)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        // Runs on every pause, including switches between this app's own activities.
        TheChurchApp.onAppBackgrounded()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        TopBarMenu.populateMenu(menu, this)
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The superclass passes the result on to the fragments that asked.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Goes to the stored React Native listener whatever the request code.
        permissionListener?.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // For request code 3, a local "pushRegEvent" broadcast announces the permission change,
        // and a grant of the first permission registers for push.
        if (3 == requestCode) {
            val pushUtilIntent = Intent("pushRegEvent")
            pushUtilIntent.putExtra(PushUtil.eventTypeExtra, PushUtil.PushEventType.PERMISSION_CHANGE)
            LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(pushUtilIntent)

            // Check if the only required permission has been granted
            if (grantResults.isNotEmpty() && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                // Only grantResults[0] is checked; an empty array, as from a cancelled request,
                // skips registration.
                PushUtil.registerForPush(ApplicationInstance.getCurrentInstance())
            }
        }
    }

    override fun onResume() {
        super.onResume()
        TheChurchApp.handleResumedActivity(this)
    }

    override fun onStart() {
        // Set before super.onStart so the context is already current while the superclass start
        // runs.
        TheChurchApp.updateActivityContext(this)
        super.onStart()
    }

    open fun showBottomBar() {
        // Does nothing when an override returns null from createBottomBarThemeBuilder.
        createBottomBarThemeBuilder()
            ?.build()
    }
    // endregion

    // region Permissions
    override fun requestPermissions(permissions: Array<out String>, requestCode: Int, listener: PermissionListener) {
        // Stores the listener for onRequestPermissionsResult, then calls the platform overload
        // that takes no listener.
        permissionListener = listener
        requestPermissions(permissions, requestCode)
    }
    // endregion
}
