/*
 * Runs the app's main screen. It picks which app instance to show, asks FeedService to load it
 * with this activity as the load listener, and builds the screen once a structure with content
 * exists. Control enters through start() or onCreate. onCreate reuses a structure kept from the
 * previous configuration, or calls loadAppInstance, whose results come back through
 * onAppInstanceChanged or onAppLoadError and lead into initializeContent2. That method builds the
 * top bar, starts the React Native common module, fills the bottom-bar host and sets contentReady,
 * which releases the first-draw hold from waitForFirstDraw. selectedIndex survives recreation
 * through the saved state, and structure survives through the non-configuration instance.
 */
package com.lanmetra.thechurchapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.View

import com.lanmetra.util.ApplicationInstance

import app.cast.CrashReporter
import app.structure.BottomBarHost
import com.lanmetra.thechurchapp.R
import com.bumptech.glide.Glide
import com.lanmetra.util.ImageLoader
import tracking.ContentTracker

/**
 * Because the activity implements AppLoadListener, loadAppInstance can pass it to FeedService as
 * the listener.
 */
open class MainActivity : com.lanmetra.thechurchapp.BaseActivity(), com.lanmetra.thechurchapp.api.AppLoadListener {
    companion object {
        /**
         * Saves the app stack before launching, so the loading screen's cancel button can restore
         * it. Opens SubAppMainActivity when the instance for appKey is a sub-app, otherwise
         * MainActivity. Puts the key in the "appKey" extra that the appKey getter reads, and turns
         * off the transition animation only when the context is an Activity.
         */
        @JvmStatic
        fun start(appKey: String, context: Context, flags: Int) {
            ApplicationInstance.saveStack()
            val activityClass = if (com.lanmetra.util.ApplicationInstance.getInstance(appKey).isSubApp) SubAppMainActivity::class.java else MainActivity::class.java
            val intent = Intent(context, activityClass)
            intent.addFlags(flags)
            intent.putExtra("appKey", appKey)
            context.startActivity(intent)
            if (context is Activity) {
                @Suppress("DEPRECATION")
                context.overridePendingTransition(0, 0)
            }
        }

        /**
         * Click target of the loading screen's cancel button; the view argument is ignored and the
         * saved app stack is restored.
         */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        private fun restoreAppStack(view: View?) {
            ApplicationInstance.restoreSavedAppStack()
        }

        /**
         * Passes a title tap to the handler of the host's current navigation item, as an action
         * with ACTIONBAR_TITLE_ID. It does nothing when the host, the item or the handler is null.
         */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        private fun onTitleBarActionClicked(context: MainActivity, view: View?) {
            val nav = context.navigationHost
            val nh = nav?.currentNavigationItem()?.navigationHandler
            nh?.onActionItemClicked(com.lanmetra.thechurchapp.dataObjects.Constants.ACTIONBAR_TITLE_ID)
        }
    }

    /**
     * Stays null until a load or a retained instance supplies it. It is handed back through
     * onRetainCustomNonConfigurationInstance, and onAppLoadError replaces it with a fallback.
     */
    private var structure: ApplicationStructure? = null
    /**
     * Inflated early in onCreate, before navigationHost is built on it; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var rootView: View
    /**
     * Made fresh by resetTopBar, placed in the title container by initTitleView and dropped by
     * clearTopBar in onDestroy.
     */
    private var topBar: com.lanmetra.widgets.topBar.TopBarView? = null
    private var navigationHost: BottomBarHost? = null
    /**
     * Stays false until initializeContent2 completes. Until then the pre-draw listener holds
     * drawing and showLoadingScreen may run.
     */
    @JvmField
    var contentReady: Boolean = false
    /**
     * Read back from "selected_index" after recreation. It gives the first selection for the host
     * and is the fallback position in getNavigationHandler.
     */
    private var selectedIndex: Int = 0

    /**
     * Returns null when the structure already has content, because nothing needs loading.
     * Otherwise it returns the intent extra, or "YOUR_APP_KEY" when the extra is missing and the
     * FeedService disabled flag is off. Example: no extra and flag off gives "YOUR_APP_KEY"; no
     * extra and flag on gives null.
     */
    private val appKey: String?
        get() {
            if (this.structure != null &&
                this.structure?.hasContent() == true) {
                return null
            }

            val intentAppKey = this.intent.getStringExtra("appKey")
            return if (intentAppKey != null || com.lanmetra.thechurchapp.api.FeedService.getDisabledFlag()) {
                intentAppKey
            } else {
                "YOUR_APP_KEY"
            }
        }

    private fun logDebugStatus() {
        com.lanmetra.util.Logger.log("MainActivity", "Debug mode is ON")
    }

    /**
     * Removes every child of the top bar's parent, so the top bar and any siblings leave that
     * container. It does nothing when topBar is null or its parent is not a ViewGroup.
     */
    private fun detachRootView() {
        val parent = this.topBar?.parent
        (parent as? android.view.ViewGroup)?.removeAllViews()
    }

    /**
     * The new bar has no parent, so initTitleView can add it to a container.
     */
    private fun createTopBar(): com.lanmetra.widgets.topBar.TopBarView {
        val topBar = com.lanmetra.widgets.topBar.TopBarView(this)
        topBar.layoutParams = android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT)
        return topBar
    }

    /**
     * Detaches the bar before dropping the reference, so the view does not stay in a layout with
     * no owner.
     */
    private fun clearTopBar() {
        this.detachRootView()
        this.topBar = null
    }

    /**
     * Empties TheChurchApp.launchLog from the front, removing each entry before navigating to it.
     * Entries queued while navigating are handled in the same loop, which stops only when the list
     * is empty. An entry that is not a ContentHandler2 throws ClassCastException.
     */
    private fun processPendingHandlers() {
        while (com.lanmetra.thechurchapp.TheChurchApp.launchLog.size > 0) {
            val nextHandler = com.lanmetra.thechurchapp.TheChurchApp.launchLog[0] as com.lanmetra.thechurchapp.handlers.common.ContentHandler2?
            com.lanmetra.thechurchapp.TheChurchApp.launchLog.remove(nextHandler)
            this.navigateToHandler(nextHandler)
        }
    }

    /**
     * Every initialization gets a new top bar, and the old one is first taken out of its
     * container.
     */
    private fun resetTopBar() {
        this.detachRootView()
        this.topBar = createTopBar()
    }

    /**
     * Builds the screen from the current instance's structure. The order matters: the top bar
     * exists before the content view and toolbar are set, bottom-bar items are set before the
     * top-bar layout is applied, and contentReady is set before queued handlers run.
     */
    private fun initializeContent2() {
        android.util.Log.i("MainActivity", "initializeContent()")
        this.structure = com.lanmetra.util.ApplicationInstance.getCurrentInstance().getStructure()
        // The saved stack is cleared and the structure taken even when the activity is inactive,
        // and that early return leaves contentReady unchanged.
        com.lanmetra.util.ApplicationInstance.removeSavedAppStack()

        if (!this.isActive) {
            return
        }

        if (!com.lanmetra.util.DeviceUtils.isTablet()) {
            // Keep phones in portrait
            this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
        }
        
        // Check for universal link
        val universalLinkAppKey = com.lanmetra.thechurchapp.handlers.common.UniversalLinks.getAppKey()
        // A pending universal link switches to that app and returns before contentReady is set.
        // The first draw stays held until a later load callback runs this method again.
        if (universalLinkAppKey != null) {
            com.lanmetra.thechurchapp.handlers.common.UniversalLinks.removeAppHandlers()
            this.loadAppInstance(universalLinkAppKey)
            return
        }
        // The clipboard is checked only when no universal link is waiting.
        com.lanmetra.thechurchapp.handlers.common.UniversalLinks.checkClipboardOnLaunch()
        this.resetTopBar()
        
        // Set content view
        this.setContentView(this.rootView)
        
        // Call the base setupToolbar method
        this.setupToolbar()

        // A null or empty feed key falls back to "YOUR_APP_KEY", while rootAppKey is always that
        // literal.
        var feedAppKey = com.lanmetra.thechurchapp.api.FeedService.getAppKey2()
        if (com.lanmetra.util.StringUtils.isNotEmpty(feedAppKey) == false) {
            feedAppKey = "YOUR_APP_KEY"
        }

        // Initialize the React Native content
        val props = Bundle()
        props.putString("appKey", feedAppKey)
        props.putString("rootAppKey", "YOUR_APP_KEY")
        com.lanmetra.thechurchapp.ReactPlatformBridge.startCommonModule(this, props)

        // Update UI elements for bottom bar
        val navigationVisible = com.lanmetra.util.ApplicationInstance.getCurrentInstance().displayOptions.showBottomBar
        // The items are set even when the tab bar is hidden, starting at selectedIndex.
        com.lanmetra.util.ViewUtils.setVisible(this.rootView.findViewById<View>(R.id.bottom_tabbar), navigationVisible)
        this.navigationHost?.setNavigationItems(this.structure?.navigationItems, this.selectedIndex)
        ContentTracker.onContentInitialized()
        // Now that items exist, the pager is placed for the current handler's top-bar style.
        this.onTopBarLayoutChanged()
        // Set before queued handlers run, so navigateToHandler sees a ready screen and the
        // pre-draw listener lets the next draw through.
        this.contentReady = true
        this.processPendingHandlers()
    }

    /**
     * On API 31 and above, onPreDraw returns false, cancelling each draw pass, until contentReady
     * is true; then it removes itself and allows the draw. Older versions get no hold, and on a
     * fresh start onCreate shows the splash layout instead.
     */
    private fun waitForFirstDraw() {
        // Hold the first draw until the content is ready.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            val content: View = this.findViewById<View>(android.R.id.content)!!
            content.viewTreeObserver.addOnPreDrawListener(object : android.view.ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    if (this@MainActivity.contentReady) {
                        content.viewTreeObserver.removeOnPreDrawListener(this)
                        return true
                    }
                    return false
                }
            })
        }
    }

    // Load the app for the given key
    private fun loadAppInstance(appKey: String?) {
        // The key may be null when the appKey getter found content. The outcome comes back through
        // this activity's AppLoadListener callbacks, such as onAppLoadError.
        this.clearTopBarHelpers()
        com.lanmetra.thechurchapp.api.FeedService.getInstance().activateApp(this, appKey, this)
    }

    /**
     * Acts only on NavigationHandler instances and ignores every other handler. It looks for an
     * equal handler among the structure's items. When found, the index is used both as the bottom
     * navigation item id (only when the bar is shown) and as the host position. Example: a match
     * with the third item gives index 2, then selectPosition(2). When not found, the handler gets
     * a "sapTimestamp" extra with the current time in milliseconds and is opened through
     * navigateOrShowError.
     */
    fun navigateToHandler(handler: com.lanmetra.thechurchapp.handlers.common.ContentHandler2?) {
        // Navigate to content
        if (handler is com.lanmetra.thechurchapp.handlers.common.NavigationHandler) {
            val navigationItems = this.structure?.navigationItems
            var index = -1

            if (navigationItems != null && handler != null) {
                for (i in navigationItems.indices) {
                    if (handler == navigationItems[i].getNavigationHandler()) {
                        index = i
                        break
                    }
                }
            }

            if (index >= 0) {
                if (this.navigationHost != null) {
                    if (com.lanmetra.util.ApplicationInstance.getCurrentInstance().displayOptions.showBottomBar) {
                        val bottomtabbar = this.navigationHost?.bottomNavigationView()
                        bottomtabbar?.selectedItemId = index
                    }

                    if (this.navigationHost != null) {
                        this.navigationHost?.selectPosition(index)
                    }
                }
            } else {
                // Handler is not part of bottom bar
                (handler as? com.lanmetra.thechurchapp.handlers.common.NavigationHandler)?.setExtra("sapTimestamp", System.currentTimeMillis().toString())
                com.lanmetra.thechurchapp.handlers.common.NavigationHandler.navigateOrShowError(handler, this, R.string.error_content_is_unavailable, 0)
            }
        }
    }

    /**
     * A null instance is ignored. An instance that has content is adopted at once, after every
     * item's fragment is reset so earlier fragments are not reused. Otherwise the instance is
     * loaded by its key.
     */
    fun applyAppInstance(appInstance: ApplicationInstance?) {
        if (appInstance == null) {
            return
        }

        if (appInstance.getStructure()?.hasContent() == true) {
            // Apply instance immediately if it already contains content
            this.structure = appInstance.getStructure()

            for (navigationItem in this.structure?.navigationItems ?: listOf()) {
                navigationItem.getNavigationHandler()?.resetFragment()
            }

            this.initializeContent2()
        } else {
            // Otherwise load the app by its key
            this.loadAppInstance(appInstance.appKey)
        }
    }

    fun showLoadingScreen() {
        if (this.contentReady) {
            // Don't show once app is ready
            return
        }

        // Only sub-apps get the loading view: for any other instance layoutRes is splash and the
        // method returns here.
        val layoutRes = if (com.lanmetra.util.ApplicationInstance.getCurrentInstance().isSubApp) R.layout.app_loading_view else R.layout.splash
        if (layoutRes == R.layout.splash) {
            return
        }

        // Which layout is showing is judged by whether loading_image_view exists. The content view
        // is replaced only when it differs, so repeated calls do not inflate it again.
        if ((if (this.findViewById<View?>(R.id.loading_image_view) != null) R.layout.app_loading_view else R.layout.splash) != layoutRes) {
            androidx.databinding.DataBindingUtil.setContentView<androidx.databinding.ViewDataBinding>(this, layoutRes)
        }

        // Applies white and black to the top and then the bottom bar of the loading screen.
        com.lanmetra.util.TopBarColorizer.Builder(this)
                .setPrimaryColor(android.graphics.Color.WHITE)
                .setPrimaryAccentColor(android.graphics.Color.BLACK)
                .setGravity(android.view.Gravity.TOP)
                .build()

        com.lanmetra.util.TopBarColorizer.Builder(this)
                .setPrimaryColor(android.graphics.Color.WHITE)
                .setPrimaryAccentColor(android.graphics.Color.BLACK)
                .setGravity(android.view.Gravity.BOTTOM)
                .build()

        // The handler for the LOADING state supplies the image and the title shown below.
        val handler = com.lanmetra.util.ApplicationInstance.getCurrentInstance().states?.getNavigationItemForState(com.lanmetra.thechurchapp.handlers.common.NavigationState.LOADING)
        val imageView = this.findViewById<android.widget.ImageView>(R.id.loading_image_view)
        if (imageView != null) {
            val size = this.resources.getDimensionPixelSize(R.dimen.app_loading_view_image_size)
            val url = handler?.images?.getOptimalUrl(size, size, "icon_circle")
            if (url != null) {
                // The image container is made visible only when the image loads. Returning false
                // in both callbacks leaves Glide's normal handling of the target in place.
                ImageLoader.load(url.toString(), Glide.with(this)).listener(object : com.bumptech.glide.request.RequestListener<Drawable> {
                    override fun onLoadFailed(e: com.bumptech.glide.load.engine.GlideException?, model: Any, target: com.bumptech.glide.request.target.Target<Drawable>, isFirstResource: Boolean): Boolean {
                        return false
                    }

                    override fun onResourceReady(resource: Drawable, model: Any, target: com.bumptech.glide.request.target.Target<Drawable>, dataSource: com.bumptech.glide.load.DataSource, isFirstResource: Boolean): Boolean {
                        com.lanmetra.util.ViewUtils.setVisible(this@MainActivity.findViewById<View?>(R.id.loading_image_view_container), true)
                        return false
                    }
                }).into(imageView)
            }
        }

        val textView = this.findViewById<android.widget.TextView>(R.id.loading_text_view)
        if (textView != null) {
            // The title is passed only when the handler has images; otherwise null is passed.
            com.lanmetra.util.ViewUtils.setTextOrHide(textView, if (handler?.images != null) handler?.title else null, true)
        }

        val cancelView = this.findViewById<android.widget.Button>(R.id.loading_cancel_button)
        if (cancelView != null) {
            cancelView.setOnClickListener { restoreAppStack(it) }
        }
    }

    /**
     * Routes title taps through onTitleBarActionClicked with this activity.
     */
    override fun createTitleClickListener(view: com.lanmetra.widgets.FadingTextView?): android.view.View.OnClickListener {
        val activity = this
        return android.view.View.OnClickListener { onTitleBarActionClicked(activity, it) }
    }

    /**
     * Prefers the theme from the current handler's fragment and falls back to the base builder.
     * The builder is then aimed at the host's bottom navigation view, which may be null.
     */
    override fun createBottomBarThemeBuilder(): com.lanmetra.util.TopBarColorizer.Builder? {
        val handler = this.getNavigationHandler()
        var tb: com.lanmetra.util.TopBarColorizer.Builder? = handler?.getFragment()?.getThemeBuilderForBottomBar()
        if (tb == null) {
            tb = super.createBottomBarThemeBuilder()
        }

        if (tb != null) {
            tb = tb?.setTarget(this.navigationHost?.bottomNavigationView())
        }

        return tb
    }

    /**
     * Same lookup as the bottom bar, but without setting a target.
     */
    override fun createTopBarThemeBuilder(): com.lanmetra.util.TopBarColorizer.Builder? {
        var tb: com.lanmetra.util.TopBarColorizer.Builder? = this.getNavigationHandler()?.getFragment()?.getThemeBuilderForTopBar()

        // Fall back to the default theme
        if (tb == null) {
            tb = super.createTopBarThemeBuilder()
        }

        return tb
    }

    /**
     * Example: with no host, the position is -1, so selectedIndex is used. With selectedIndex 2
     * and four items, the third item's handler is returned.
     */
    override fun getNavigationHandler(): com.lanmetra.thechurchapp.handlers.common.NavigationHandler? {
        var index = this.navigationHost?.selectedPosition() ?: -1
        if (index < 0) {
            // If no position is selected, fall back to the saved index
            index = this.selectedIndex
        }

        if (index < 0) {
            // If position is negative, fall back to default
            index = 0
        }

        // The index is at least 0 here; an index past the end of the list, as with an empty
        // structure, yields no handler.
        return this.structure?.navigationItems?.getOrNull(index)?.navigationHandler
    }

    /**
     * Logs the error, then ignores it when the activity is inactive or the instance is not the
     * current one. A Setup error is also ignored when constants already exist, and a Structure
     * error when the structure has content. Otherwise it runs initializeContent2 and then gives
     * the host the fallback items.
     */
    override fun onAppLoadError(appInstance: ApplicationInstance, appLoadContext: com.lanmetra.thechurchapp.dataObjects.AppLoadContext, e: Exception?) {
        android.util.Log.e("MainActivity", "App Key Resolver Error: ${e?.toString() ?: "unknown"}")
        if (this.isActive == false) {
            return
        }

        if (appInstance != com.lanmetra.util.ApplicationInstance.getCurrentInstance()) {
            return
        }

        when (appLoadContext) {
            com.lanmetra.thechurchapp.dataObjects.AppLoadContext.Setup -> {
                if (com.lanmetra.util.StringUtils.isNotNullOrEmpty(appInstance.getConstants())) {
                    return
                }
            }
            com.lanmetra.thechurchapp.dataObjects.AppLoadContext.Structure -> {
                if (appInstance.getStructure()?.hasContent() == true) {
                    return
                }
            }
            else -> {}
        }

        this.initializeContent2()

        // Fall back to four list navigation items
        val navigationItems = mutableListOf<com.lanmetra.thechurchapp.handlers.common.NavigationItem>()
        for (i in 0 until 4) {
            val item = com.lanmetra.thechurchapp.handlers.common.NavigationItem()
            item.navigationHandler = com.lanmetra.thechurchapp.handlers.common.NavigationHandler.CreateHandler("list", null as String?)
            navigationItems.add(item)
            this.structure = ApplicationStructure().also { it.navigationItems = navigationItems }
        }

        this.navigationHost?.setNavigationItems(this.structure?.navigationItems, this.selectedIndex)
    }

    // region Activity callbacks

    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        // The selected React Native fragment gets the event first. Only when it reports the event
        // as unhandled, or no such fragment exists, does the default dispatch run.
        val nav = this.navigationHost
        val fragment = nav?.fragmentAt(nav.selectedPosition())

        // If it is a react-native fragment, let it handle the event first
        val handled = (fragment as? com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment)
            ?.dispatchKeyEvent(event)
            ?: false
        return handled || super.dispatchKeyEvent(event)
    }

    override fun isBackNavigationSuppressed(): Boolean {
        return true
    }

    /**
     * In ConstraintLayout, 0 is PARENT_ID and -1 is UNSET. TRANSPARENT or HIDDEN ties the pager's
     * top to the parent's top, so the bar overlays it; any other style, null included, puts the
     * pager below toolbar_container. When the pager is missing or not in a ConstraintLayout,
     * nothing changes.
     */
    override fun onTopBarLayoutChanged() {
        super.onTopBarLayoutChanged()

        // Position the pager relative to the top bar
        val pager = this.findViewById<View>(R.id.viewPager)
        val lp = pager?.layoutParams as? androidx.constraintlayout.widget.ConstraintLayout.LayoutParams
        val handler = this.getNavigationHandler()
        val style = handler?.topBarStyle

        // Overlaying top bars let the pager start at the top of the parent
        if (style == com.lanmetra.thechurchapp.handlers.common.TopBarStyle.TRANSPARENT || style == com.lanmetra.thechurchapp.handlers.common.TopBarStyle.HIDDEN) {
            lp?.topToTop = 0
            lp?.topToBottom = -1
        } else {
            lp?.topToTop = -1
            lp?.topToBottom = R.id.toolbar_container
        }
        if (lp != null && pager != null) {
            pager.layoutParams = lp
        }
    }

    /**
     * Callbacks for an instance that is not the current one are ignored, so an earlier load cannot
     * rebuild the screen.
     */
    override fun onAppInstanceChanged(appInstance: ApplicationInstance) {
        if (appInstance != com.lanmetra.util.ApplicationInstance.getCurrentInstance()) {
            return
        }
        this.initializeContent2()
    }

    /**
     * Hides the default title view and shows the React container instead. The top bar is added
     * only when that container is empty, so repeated calls do not add it twice.
     */
    override fun initTitleView(inViewGroup: android.view.ViewGroup) {
        val titleView = inViewGroup.findViewById<View?>(com.lanmetra.thechurchapp.dataObjects.Constants.ACTIONBAR_TITLE_ID)
        titleView?.visibility = View.GONE

        val container = inViewGroup.findViewById<android.widget.FrameLayout>(R.id.react_container_for_title_view)
        if (this.topBar != null && container != null && container.childCount <= 0) {
            container.addView(this.topBar)
        }

        container?.visibility = View.VISIBLE
    }

    /**
     * Both the base rule and the instance's showTopBar option must allow the action bar.
     */
    override fun shouldShowActionBar(): Boolean {
        return super.shouldShowActionBar() && com.lanmetra.util.ApplicationInstance.getCurrentInstance().displayOptions.showTopBar
    }

    /**
     * Sends the new configuration as the "newConfig" extra of a broadcast with the action
     * "onConfigurationChanged", for receivers registered for that action.
     */
    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        val intentOnConfigurationChanged = android.content.Intent("onConfigurationChanged")
        intentOnConfigurationChanged.putExtra("newConfig", newConfig)
        this.sendBroadcast(intentOnConfigurationChanged)
    }

    /**
     * Edge-to-edge is set before super.onCreate. rootView is always inflated. On a fresh start
     * below API 31 the splash layout is shown until initializeContent2 sets rootView; on API 31
     * and above, or after recreation, rootView is shown at once.
     */
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        // Turn on edge to edge UI
        val decorView: View = window.decorView
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.setDecorFitsSystemWindows(false)
        } else {
            @Suppress("DEPRECATION")
            decorView.systemUiVisibility = decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        android.util.Log.i("MainActivity", "starting onCreate()")
        super.onCreate(savedInstanceState)

        // A failure to install the crash reporter is swallowed so startup continues.
        try {
            CrashReporter.install(this)
        } catch (ex: Exception) {

        }

        // Reset so the first-draw hold applies until this activity finishes initializing.
        this.contentReady = false

        com.lanmetra.thechurchapp.TheChurchApp.updateSessionTimestamp()

        this.overridePendingTransition(0, 0)

        this.window.setFormat(android.graphics.PixelFormat.RGBA_8888)
        this.rootView = com.lanmetra.util.ViewUtils.inflate(R.layout.main_activity, null, this)
        if (savedInstanceState == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                androidx.databinding.DataBindingUtil.setContentView<androidx.databinding.ViewDataBinding>(this, R.layout.splash)
            } else {
                this.setContentView(rootView)
            }
        } else {
            // Brings back the position saved by onSaveInstanceState.
            selectedIndex = savedInstanceState.getInt("selected_index")
            this.setContentView(rootView)
        }
        com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary.checkAndMigrateMediaDownloads(this)
        com.lanmetra.thechurchapp.TheChurchApp.updateActivityContext(this)

        // The host is built on rootView even while the splash layout is showing.
        navigationHost = BottomBarHost(this, rootView)

        // The structure kept from before a configuration change, or null on a fresh start.
        @Suppress("DEPRECATION")
        this.structure = lastCustomNonConfigurationInstance as? ApplicationStructure
        this.waitForFirstDraw()

        // A kept structure with content skips loading; the return also skips the final log line.
        if (this.structure?.hasContent() == true) {
            // Show content instantly when the structure was retained
            this.initializeContent2()
            return
        } else {
            if (!com.lanmetra.util.DeviceUtils.isTablet()) {
                // Keep phones in portrait
                this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
            }
            // Kick off loading of data
            this.loadAppInstance(this.appKey)
            com.lanmetra.util.AnalyticsTracker.setUserProperties()
        }

        android.util.Log.i("MainActivity", "finishing onCreate()")
    }

    /**
     * The top bar is always released. The navigation host is destroyed only when the activity is
     * not being recreated for a configuration change. markForeground runs in both cases.
     */
    override fun onDestroy() {
        super.onDestroy()
        this.clearTopBar()

        // Destroy the nav fragments
        if (!this.isChangingConfigurations) {
            // This activity may be recreated if orientation changes
            if (navigationHost != null) {
                navigationHost?.destroy()
            }
        }
        com.lanmetra.thechurchapp.TheChurchApp.markForeground()
    }

    /**
     * Back goes to the selected HandlerFragment only when the current handler has a fragment. It
     * is consumed when onBackKeyPressed returns true; otherwise the default handling runs.
     */
    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent): Boolean {
        // Handle the Back Key
        if ((keyCode == android.view.KeyEvent.KEYCODE_BACK) && (this.getNavigationHandler()?.getFragment() != null)) {
            if (this.navigationHost != null) {
                val pos = this.navigationHost?.selectedPosition() ?: 0
                val fragment = this.navigationHost?.fragmentAt(pos)
                if ((fragment is com.lanmetra.thechurchapp.handlers.common.HandlerFragment) && fragment.onBackKeyPressed()) {
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * After the base handling, the result is passed to the selected HandlerFragment, if any.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (this.navigationHost != null) {
            val pos = this.navigationHost?.selectedPosition() ?: 0
            val fragment = this.navigationHost?.fragmentAt(pos)
            if (fragment is com.lanmetra.thechurchapp.handlers.common.HandlerFragment) {
                fragment.handleRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    /**
     * A missing host or a negative position is stored as 0. Example: selectedPosition() returning
     * -1 saves 0.
     */
    override fun onSaveInstanceState(outState: android.os.Bundle) {
        super.onSaveInstanceState(outState)
        // Capture currently selected index
        this.selectedIndex = this.navigationHost?.selectedPosition() ?: 0
        if (this.selectedIndex < 0) {
            this.selectedIndex = 0
        }

        outState.putInt("selected_index", this.selectedIndex)
    }

    /**
     * Runs only while TheChurchApp reports the foreground flag: it logs, counts a launch and then
     * calls markBackground.
     */
    override fun onStart() {
        super.onStart()

        if (TheChurchApp.isForeground()) {
            this.logDebugStatus()
            TheChurchApp.incrementLaunchCount()
            TheChurchApp.markBackground()
        }
    }

    /**
     * Does nothing while the current layout has no content_container.
     */
    override fun showBottomBar() {
        if (this.findViewById<View?>(R.id.content_container) == null) {
            return
        }

        super.showBottomBar()
    }

    /**
     * Empties the top bar's container first, so the top bar can be added to the new layout without
     * still having a parent.
     */
    override fun setContentView(view: android.view.View) {
        // Ensure cleanup of top bar
        this.detachRootView()
        super.setContentView(view)
    }

    /**
     * Hands the structure to the next instance, which reads it in onCreate and skips loading.
     */
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onRetainCustomNonConfigurationInstance(): Any? = this.structure
}
