/*
 * Builds, serializes and launches the app's navigation targets: a factory maps a handler name,
 * sometimes with a feed URI or JSON object, to a concrete handler subclass mostly by substring
 * match, and each handler turns itself into an Intent that carries the handler as a Parcelable
 * plus string extras to a host activity. Links that arrive as URIs or Base64 payloads are decoded
 * into handlers, which can be queued on the main thread until a non-splash activity can receive
 * them. Parceling also goes through the factory: the name and feed URI read first decide which
 * subclass is rebuilt before readFromParcel fills in the rest. Data-loading callbacks inherited
 * from ContentHandler2 are passed on to the handler's fragment.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.auth.AuthBrowserHandler;
import com.lanmetra.thechurchapp.auth.AuthLoginHandler;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.dataObjects.BackNavigation;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.appDetail.AppDetailHandler;
import com.lanmetra.thechurchapp.handlers.bible.BibleHandler;
import com.lanmetra.thechurchapp.handlers.blockPage.BlockPageHandler;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.browser.ExternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.browser.InternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.chat.ChatHandler;
import com.lanmetra.thechurchapp.handlers.debug.DebugHandler;
import com.lanmetra.thechurchapp.handlers.detail.MediaDetailHandler;
import com.lanmetra.thechurchapp.handlers.dynamicMedia.DynamicMediaHandler;
import com.lanmetra.thechurchapp.handlers.eventDetail.EventDetailHandler;
import com.lanmetra.thechurchapp.handlers.feedback.FeedbackHandler;
import com.lanmetra.thechurchapp.handlers.giving.GivingHandler;
import com.lanmetra.thechurchapp.handlers.groups.GroupsHandler;
import com.lanmetra.thechurchapp.handlers.inbox.InboxDetailHandler;
import com.lanmetra.thechurchapp.handlers.inbox.InboxHandler;
import com.lanmetra.thechurchapp.handlers.internal.auth.AuthDebugHandler;
import com.lanmetra.thechurchapp.handlers.location.LocationsHandler;
import com.lanmetra.thechurchapp.handlers.mediaList.MediaListHandler;
import com.lanmetra.thechurchapp.handlers.more.MoreHandler;
import com.lanmetra.thechurchapp.handlers.nativeShell.NativeShellHandler;
import com.lanmetra.thechurchapp.handlers.notes.NoteHandler;
import com.lanmetra.thechurchapp.handlers.notes.NoteListHandler;
import com.lanmetra.thechurchapp.handlers.notification.NotificationHandler;
import com.lanmetra.thechurchapp.handlers.pdf.PDFHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.reader.ReaderHandler;
import com.lanmetra.thechurchapp.handlers.rss.RssHandler;
import com.lanmetra.thechurchapp.handlers.schedule.ScheduleHandler;
import com.lanmetra.thechurchapp.handlers.search.SearchHandler;
import com.lanmetra.thechurchapp.handlers.settings.SettingsHandler;
import com.lanmetra.thechurchapp.handlers.sharing.ShareHandler;
import com.lanmetra.thechurchapp.handlers.subtabs.SubtabsHandler;
import com.lanmetra.thechurchapp.handlers.system.EmailHandler;
import com.lanmetra.thechurchapp.handlers.system.PhoneHandler;
import com.lanmetra.thechurchapp.handlers.table.CarouselTableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.handlers.test.TestHandler;
import com.lanmetra.thechurchapp.handlers.user.AppUserHandler;
import com.lanmetra.thechurchapp.media.MediaDownloadsHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.widgets.showcase.PromptHandler;

import app.structure.StringResources;

import http.HeaderPair;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NavigationHandler extends ContentHandler2 implements Parcelable {

    private static final String TAG = "NavigationHandler";

    /**
     * Intent extra key under which getIntent stores this handler itself; unparcelling it goes
     * through CREATOR.
     */
    public static final String KEY_HANDLER_PARCEL = "keyHandlerParcel";

    /**
     * Keys shared between the launching activity's intent and a handler's extras; getIntent
     * carries the associated app key, the associated chat and the suppress-custom-back-navigation
     * flag forward from the current activity, so they pass down a chain of screens.
     */
    public static final String KEY_INTENT_ASSOCIATED_APPKEY = "associated_appkey";
    public static final String KEY_INTENT_ASSOCIATED_CHAT = "associated_chat";
    public static final String KEY_INTENT_SUPPRESS_ACTIONBAR = "suppress_actionbar";
    public static final String KEY_INTENT_SUPPRESS_CUSTOM_BACK_NAVIGATION = "suppress_custom_back_navigation";

    @Expose
    public boolean hasMedia = false;
    @Expose
    public Header header;
    @Expose
    public BackNavigation backNavigation;
    @Expose
    public PresentationStyle presentationStyle = PresentationStyle.DEFAULT;
    /**
     * Initialised through an overridable method while the base part of the object is being
     * constructed, so a subclass override runs before the subclass's own field initialisers and
     * constructor body and must not depend on them.
     */
    @Expose
    public TopBarStyle topBarStyle = getDefaultTopBarStyle();
    @Expose
    public TopBarStyle customTopBarStyle = TopBarStyle.NONE;
    @Expose
    public String theme = null;

    /**
     * Starts Undefined; checkFeedUri switches it to PDF and forceExternal switches InternalBrowser
     * to ExternalBrowser; copy carries it over and reuse resets it.
     */
    protected HandlerType type = HandlerType.Undefined;
    protected URL shortUrl;
    /**
     * Trimmed, non-empty string pairs added by setExtra and written as string extras onto every
     * Intent that getIntent builds.
     */
    protected HashMap<String, String> extras = new HashMap<String,String>();

    private String modifier;
    /**
     * Name as last passed to setHandlerName and returned by toString; the factory sets it right
     * after construction.
     */
    private String originalHandler;
    private Context context;

    /**
     * Protected so instances come from CreateHandler or subclasses; the bare class is built
     * directly only for a "nohandler" name and for unrecognised names rebuilt from a parcel or by
     * copy.
     */
    protected NavigationHandler() {
    }

    /**
     * A null string becomes a null Uri, which the Uri overload then leaves off the handler.
     */
    public static NavigationHandler CreateHandler(String handler, String feedUri) {
        Uri uri = feedUri == null ? null : Uri.parse(feedUri);
        return CreateHandler(handler, uri);
    }

    /**
     * Runs on every setFeedUri(Uri) call, so a feed whose safe path is exactly "pdf" turns this
     * handler's type into PDF whatever its name; any other path leaves type unchanged.
     */
    private void checkFeedUri()
    {
        String path = NetworkUtil.getSafePath(this.getFeedUri());
        if (path != null && path.equals("pdf"))
            this.type = HandlerType.PDF;
    }

    /**
     * Expects the parcel to begin with the handler name and feed URI strings, followed by whatever
     * readFromParcel consumes; reading those two first lets the factory choose the concrete
     * subclass before its own fields are read.
     */
    public static NavigationHandler createParceledHandler(Parcel in) {
        String handlerName = in.readString();
        String feedUriString = in.readString();
        Uri feedUri = feedUriString == null ? null : Uri.parse(feedUriString);

        NavigationHandler instance = NavigationHandler.CreateHandler(handlerName, feedUri);
        if (instance == null)    //  unknown appdata handler, as built by copy()
        {
            // Falls back to a bare NavigationHandler so a parcel for an unrecognised name still
            // yields a handler with its name and URI instead of null.
            instance = new NavigationHandler();
            instance.handlerName = handlerName;
            instance.feedUri = feedUri;
        }
        instance.readFromParcel(in);
        return instance;
    }

    /**
     * Splash screens never receive the handler. The main activity either navigates at once or,
     * while its content is not ready, appends the handler to TheChurchApp.launchLog; any other
     * activity launches the handler's intent with no extra flags and shows the content-unavailable
     * message if that fails.
     */
    private static void dispatchSapNavHandler(Activity activity, NavigationHandler navHandler) {
        boolean isSplashScreen = activity instanceof SplashActivity;
        if (isSplashScreen)
            return;
        else if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity)activity;
            if (mainActivity.contentReady) {
                mainActivity.navigateToHandler(navHandler);
            } else {
                TheChurchApp.launchLog.add(navHandler);
            }
            return;
        } else if (!isSplashScreen) {
            navigateOrShowError(navHandler, activity, StringResources.error_content_is_unavailable, 0);
        }
    }

    /**
     * Reads a handler description from the "actions" string extra; a missing extra, a parse
     * exception or a result that is not a NavigationHandler all give null. A kept handler is
     * tagged with the root instance's app key under KEY_INTENT_ASSOCIATED_APPKEY.
     */
    public static ContentHandler2 getSapHandlerFromIntent(Intent intent){

        if (!intent.hasExtra("actions"))
            return null;

        ContentHandler2 handler;
        String handlerStr = intent.getStringExtra("actions");
        try {
            handler = ContentHandler2.CreateHandler(handlerStr);
            Log.d(TAG, "ActionHandler is " + (handler == null ? "NULL" : "NOT NULL"));
        } catch (Exception e){
            handler = null;
        }
        if(!(handler instanceof NavigationHandler)) handler = null;
        if(handler != null) ((NavigationHandler) handler).setExtraWithRootAppAssociation();
        return handler;
    }

    /**
     * Decodes a URL-safe Base64 payload to text and reads that text three ways: as AppHandler JSON
     * for request headers, as AuthDebugHandler JSON for custom tokens, and as a handler
     * description. Returns null for an empty payload or one that fails to decode; otherwise a list
     * holding the navigation handler first, if one was built, then the auth handler, if it
     * applies, and the list may be empty.
     */
    public static List<ContentHandler2> getSapHandlersFromBase64String(String sap64) {
        if (!StringUtils.isNotEmpty(sap64))
            return null;

        String sapdata;
        try {
            // Base64.decode throws IllegalArgumentException on bad characters or padding; that
            // case lands in the catch and ends as a null return.
            sapdata = new String(Base64.decode(sap64, Base64.URL_SAFE));
        } catch (Exception e) {
            sapdata = null;
        }

        if (!StringUtils.isNotEmpty(sapdata))
            return null;

        List<ContentHandler2> handlers = new ArrayList<>();

        ContentHandler2 handler;

        // This AppHandler, built for the current instance's app key, serves only to read headers
        // from the payload and is not returned.
        AppHandler appHandler = new AppHandler(ApplicationInstance.getCurrentInstance().appKey);
        appHandler.safeParseJson(sapdata);
        // Any app or web page can open this link, so its headers and tokens apply only in a
        // debuggable build.
        boolean debuggable = (TheChurchApp.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Each header is registered through NetworkUtil.addHeaderReplacing, so it takes the place
        // of a stored header with the same name rather than adding a second one.
        HashMap<String, String> hm = appHandler.headers;
        if (hm != null && debuggable) {
            for (Map.Entry<String,String> entry : hm.entrySet()) {
                NetworkUtil.addHeaderReplacing(new HeaderPair(entry.getKey(), entry.getValue()));
            }
        }

        AuthDebugHandler auth = new AuthDebugHandler();
        auth.safeParseJson(sapdata);

        // The decoded text is wrapped in square brackets before parsing, so a payload that decodes
        // to {...} is handed over as [{...}].
        String handlerStr = String.format("[%s]", sapdata);
        try {
            handler = ContentHandler2.CreateHandler(handlerStr);
            Log.d(TAG, "ActionHandler is " + (handler == null ? "NULL" : "NOT NULL"));
        } catch (Exception e){
            handler = null;
        }

        if (handler instanceof NavigationHandler)
            handlers.add(handler);

        if (auth.getCustomTokens() != null && debuggable)
            handlers.add(auth);

        return handlers;
    }

    public static List<ContentHandler2> getSapHandlersFromUri(Uri uri) {
        if (uri != null && ("sap96b3pf".equals(uri.getScheme()) || "lanmetra".equals(uri.getScheme())) && "sap".equals(uri.getHost())) {

            if (uri.getPathSegments() != null && uri.getPathSegments().size() > 0) {

                String sap64 = uri.getPathSegments().get(0);
                return getSapHandlersFromBase64String(sap64);
            }
        }
        return null;
    }

    /**
     * True only when NetworkUtil's safe path for the URI equals "pdf" exactly; a null path gives
     * false.
     */
    public static boolean isPDF(Uri feedUri)
    {
        String path = NetworkUtil.getSafePath(feedUri);
        if (path != null && path.equals("pdf"))
            return true;

        return false;
    }

    /**
     * Launches only when the handler, its name and its feed URI are all set; otherwise it returns
     * without navigating or showing any message.
     */
    public static void loadHandler(String title, NavigationHandler handler, Context context)
    {
        if(handler != null && handler.getHandlerName() != null && handler.getFeedUri() != null)
            navigateOrShowError(handler, context);
    }

    /**
     * A row whose handler is missing or not a NavigationHandler reaches navigateOrShowError as
     * null and shows the handler-content error message.
     */
    public static void navigate(TableRow row, Context context) {
        NavigationHandler handler = row.getHandler() instanceof NavigationHandler ? (NavigationHandler) row.getHandler() : null;
        navigate(handler, context);
    }

    /**
     * Uses the content-unavailable message, unlike navigate(NavigationHandler, Context), which
     * passes the handler-content message.
     */
    public static void navigateOrShowError(NavigationHandler handler, Context context) {
        navigateOrShowError(handler, context, StringResources.error_content_is_unavailable, 0);
    }

    /**
     * Copies every extra as a string extra; entries added through setExtra are already trimmed and
     * non-empty.
     */
    private void putExtrasInIntent(Intent i) {
        Iterator<Map.Entry<String,String>> iter = extras.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String,String> entry = iter.next();
            i.putExtra(entry.getKey().toString(), entry.getValue().toString());
        }
    }

    /**
     * Handlers that are not NavigationHandlers are dropped. The rest is posted to the main looper
     * so the activity check and lifecycle registration run on the UI thread even when this is
     * called from another thread.
     */
    public static void queueSapHandler(ContentHandler2 handler) {
        NavigationHandler navHandler = null;
        if (handler instanceof NavigationHandler) {
            navHandler = (NavigationHandler)handler;
        }

        if (navHandler == null)
            return;

        final NavigationHandler pendingHandler = navHandler;
        Handler hotReloadHandler = new Handler(Looper.getMainLooper());
        hotReloadHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = TheChurchApp.getCurrentActivity();
                // With no current activity, or only the splash screen, the handler waits for the
                // next resumed activity that is not a splash screen.
                if (activity != null && !(activity instanceof SplashActivity)) {
                    dispatchHandler(activity, pendingHandler);
                } else {
                    TheChurchApp.getInstance().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                        public void onActivityCreated(Activity activity, Bundle bundle) {
                        }

                        public void onActivityDestroyed(Activity activity) {
                        }

                        public void onActivityPaused(Activity activity) {
                        }

                        public void onActivityResumed(Activity activity) {
                            if (!(activity instanceof SplashActivity)) {
                                // The callback unregisters itself before dispatching, so each
                                // queued handler is dispatched once and later resumes do nothing
                                // for it.
                                TheChurchApp.getInstance().unregisterActivityLifecycleCallbacks(this);
                                dispatchHandler(activity, pendingHandler);
                            }
                        }

                        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                        }

                        public void onActivityStarted(Activity activity) {
                        }

                        public void onActivityStopped(Activity activity) {
                        }
                    });
                }
            }
        });
    }

    /**
     * A null list is ignored; each entry is queued on its own, and queueSapHandler skips entries
     * that are not NavigationHandlers.
     */
    public static void queueSapHandlers(List<ContentHandler2> handlers) {
        if (handlers == null)
            return;
        for (ContentHandler2 handler: handlers) {
            queueSapHandler(handler);
        }
    }

    /**
     * Package-visible route into the dispatch rules, used by queueSapHandler both at once and from
     * the lifecycle callback.
     */
    static void dispatchHandler(Activity activity, NavigationHandler navHandler) {
        dispatchSapNavHandler(activity,navHandler);
    }

    /**
     * Re-initiate the current content if the feed URL was not modified.
     * We don't care in this case - user should see their existing content.
     */
    @Override
    public void FeedNotModified(String uri, Map<String, String> headers)
    {
        super.FeedNotModified(uri, headers);

        // getFragment returns null in this base class, so this and the other fragment updates
        // below take effect only in subclasses that supply a fragment.
        HandlerFragment fragment = getFragment();

        // onCreateView may not have been called yet...
        // Only show custom content if a view has actually been created
        if(fragment != null && fragment.getView() != null)
        {
            fragment.showContent();
        }
    }

    @Override
    public void clearData() {
        super.clearData();
        header = null;
        backNavigation = null;
        modifier = null;
        originalHandler = null;
    }

    /**
     * Rebuilds through the factory so the copy has the same concrete subclass, then copies routing
     * state: context, type, short URL, modifier, recorded name, and a fresh map of the extras so
     * later setExtra calls on one object don't change the other. Exposed display fields such as
     * header and presentationStyle are not copied and keep what the new instance starts with.
     */
    public NavigationHandler copy() {
        NavigationHandler handler = NavigationHandler.CreateHandler(this.handlerName, this.feedUri);
        if (handler == null)    //  when handler is an unknown appdata handler, we'll end up here
        {
            handler = new NavigationHandler();
            handler.handlerName = this.handlerName;
            handler.feedUri = this.feedUri;
        }
        handler.context = context;
        handler.type = this.type;
        handler.shortUrl = this.shortUrl;
        handler.modifier = this.modifier;
        handler.originalHandler = this.originalHandler;
        handler.extras = new HashMap<String, String>(this.extras);
        return handler;
    }

    @Override
    public void destroy() {
        super.destroy();

        // Destroys the header before dropping the reference; backNavigation is left as it is.
        if (header != null) {
            header.destroy();
            header = null;
        }
    }

    /**
     * If applicable, forces this content handler's type to external (launching the native external browser).
     */
    public void forceExternal() {
        if (type == HandlerType.InternalBrowser) {
            type = HandlerType.ExternalBrowser;
        }
    }

    /**
     * Hook for subclasses; it is called from a field initialiser, see topBarStyle.
     */
    protected TopBarStyle getDefaultTopBarStyle() {
        return TopBarStyle.DEFAULT;
    }

    /**
     * Requires handlerName to equal a HandlerType constant name exactly, case included; otherwise
     * valueOf throws IllegalArgumentException, and a null name throws NullPointerException. It
     * does not consult the type field.
     */
    public HandlerType getHandlerType() {
        return HandlerType.valueOf(this.handlerName);
    }

    /**
     * Handlers with no header report NONE rather than null.
     */
    public Header.HeaderStyle getHeaderStyle()
    {
        return header != null ? header.getStyle() : Header.HeaderStyle.NONE;
    }

    /**
     * Normalises feedUri in place before attaching this handler under KEY_HANDLER_PARCEL along
     * with the modifier. When built from an activity, the association extras from that activity's
     * intent are copied into this handler's own extras, so they stay on it for later intents as
     * well.
     */
    public Intent getIntent(Context context) {
        Intent i = new Intent(context, getTargetActivityClass());

        if (feedUri != null && !feedUri.equals(Uri.EMPTY)) {
            feedUri = NetUtil.normalizeUri(feedUri);
        }

        i.putExtra(KEY_HANDLER_PARCEL, this);
        i.putExtra("modifier", modifier);

        // if this is in the ActionBarActivity context (fragment host), check for the override flag
        if (context instanceof Activity && !(this instanceof AppHandler) && !(this instanceof ApplicationStructure)) {
            String currentAppKey = ((Activity) context).getIntent().getStringExtra(
                    KEY_INTENT_ASSOCIATED_APPKEY);
            if (currentAppKey != null) {
                setExtra(KEY_INTENT_ASSOCIATED_APPKEY, currentAppKey);
            }

            String currentChatKey = ((Activity) context).getIntent().getStringExtra(
                    KEY_INTENT_ASSOCIATED_CHAT);
            if (currentChatKey != null) {
                setExtra(KEY_INTENT_ASSOCIATED_CHAT, currentChatKey);
            }

            // This flag goes onto the intent directly, not into extras, so it is not kept on the
            // handler for later intents.
            if(((Activity) context).getIntent().getBooleanExtra(KEY_INTENT_SUPPRESS_CUSTOM_BACK_NAVIGATION, false)) {
                i.putExtra(KEY_INTENT_SUPPRESS_CUSTOM_BACK_NAVIGATION, true);
            }
        }

        // Extras are written after the association step so that keys just inherited from the
        // activity are included.
        putExtrasInIntent(i);

        // Starting an activity from an Application context requires a new task.
        if (context instanceof Application) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return i;
    }

    public URL getShortUrl() {
        return shortUrl;
    }

    /**
     * Default host activity; subclasses can return another, and navigate checks that the intent
     * resolves before launching.
     */
    public Class<?> getTargetActivityClass() {
        return FragmentHostActivity.class;
    }

    /**
     * Null when no header has been set; setTitle creates one.
     */
    public String getTitle() {
        return header != null ? header.title : null;
    }

    @Override
    public boolean loadData(String uri)
    {
        //  are we downloading already or not?
        final DataState2 previousState = dataState;

        // previousState is captured before super.loadData so the delayed check can tell whether
        // this call started the download.
        boolean ret = super.loadData(uri);

        //  if we're in a success state, we're done.  Otherwise,
        //  we want to preserve whatever state we are currently in
        if(ret && previousState != DataState2.INVALIDATED)
        {
            //  In 200ms we'll show the loading indicator (assuming it doesn't come back fast)
            Handler h = new Handler(Looper.getMainLooper());
            // After 200 ms the loading view appears only if the state is DOWNLOADING now and was
            // not DOWNLOADING before this call. A second loadData while the first download runs
            // has previousState DOWNLOADING and shows nothing new, and a download that has left
            // DOWNLOADING within 200 ms shows nothing either.
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //  show loading if we aren't done yet and we haven't already loaded
                    if(dataState == DataState2.DOWNLOADING && previousState != dataState)
                    {
                        HandlerFragment fragment = getFragment();

                        if( fragment != null )
                            fragment.showLoading();
                    }
                }
            }, 200);
        }


        return ret;
    }

    @Override
    public void loadDataFailed(FailureReason failureReason)
    {
        // Shows the failure on the fragment whether or not its view exists, unlike FeedNotModified
        // and onParseCompleted, which wait for a view.
        super.loadDataFailed(failureReason);

        HandlerFragment fragment = getFragment();

        if(fragment != null)
        {
            fragment.showError(failureReason);
        }
    }

    @Override
    protected void onParseCompleted() {
        super.onParseCompleted();


        HandlerFragment fragment = getFragment();

        // onCreateView may not have been called yet...
        // Only show custom content if a view has actually been created
        if(fragment != null && fragment.getView() != null)
        {
            fragment.initializeContent();
        }
    }


    /**
     * Override onReceiveAuthEvent method in contentHandler2
     * The method receives auth event from authProvider and informs the handler's fragment to take new action
     */
    @Override
    protected AuthProvider.EventType onReceiveAuthEvent(Intent result) {
        // Only LOADING is acted on here; every status, LOADING included, is returned unchanged to
        // the caller.
        AuthProvider.EventType loginStatus = super.onReceiveAuthEvent(result);
        switch (loginStatus){
            case LOADING:{
                HandlerFragment fragment = getFragment();

                if(fragment != null)
                {
                    fragment.showLoading();
                }

                break;
            }
        }
        return loginStatus;
    }

    /**
     * Reads in the order writeToParcel writes: base fields, hasMedia as 1 or 0, three enum names,
     * then theme. The enum names are never null because writeToParcel substitutes defaults for
     * null fields.
     */
    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        hasMedia = in.readInt() == 1;
        presentationStyle = PresentationStyle.valueOf(in.readString());
        customTopBarStyle = TopBarStyle.valueOf(in.readString());
        topBarStyle = TopBarStyle.valueOf(in.readString());
        theme = in.readString();
    }

    /**
     * Blanks routing state so the object can be refilled: name, feed URI, short URL, modifier,
     * recorded name, type and context are cleared and the extras map is emptied in place, not
     * replaced. The header and the other exposed fields are left as they are.
     */
    public void reuse() {
        context = null;
        type = HandlerType.Undefined;
        feedUri = null;
        shortUrl = null;
        modifier = null;
        handlerName = null;
        originalHandler = null;
        extras.clear();
    }

    /**
     * Delegates to createParceledHandler so unparcelling yields the subclass that matches the
     * stored handler name.
     */
    public static class ParcelCreator implements Parcelable.Creator<NavigationHandler> {
        public NavigationHandler createFromParcel(Parcel in) {
            return createParceledHandler(in);
        }

        public NavigationHandler[] newArray(int size) {
            return new NavigationHandler[size];
        }
    }
    /**
     * Android's Parcel reads this public static field to rebuild instances of the class.
     */
    public static final Parcelable.Creator<NavigationHandler> CREATOR = new ParcelCreator();

    /**
     * Both arguments must be non-null, since they are trimmed first; a pair whose trimmed key or
     * value is empty is ignored, and a repeated key overwrites the earlier value. For example ("
     * app ", " 42 ") stores key app with value 42, while ("k", "  ") stores nothing.
     */
    public void setExtra(String key, String value) {

        key = key.trim();
        value = value.trim();

        if (key.equals("") || value.equals("")) return;
        extras.put(key, value);
    }

    /**
     * Each of these three setters stores the root instance's app key under its own extra key and
     * does nothing for an AppHandler.
     */
    public void setExtraWithChatAssociation() {
        if (this instanceof AppHandler) {
            return; // we don't need extras on this one
        }

        setExtra(KEY_INTENT_ASSOCIATED_CHAT,
                ApplicationInstance.getRootInstance().getAppKey());
    }

    public void setExtraWithRootAppAssociation() {
        if (this instanceof AppHandler) {
            return; // we don't need extras on this one
        }

        setExtra(KEY_INTENT_ASSOCIATED_APPKEY,
                ApplicationInstance.getRootInstance().getAppKey());
    }

    public void setExtraWithSuppressActionBar() {
        if (this instanceof AppHandler) {
            return; // we don't need extras on this one
        }

        setExtra(KEY_INTENT_SUPPRESS_ACTIONBAR,
                ApplicationInstance.getRootInstance().getAppKey());
    }

    /**
     * Text that StringUtils.isNotEmpty rejects is ignored and leaves the current URI; otherwise
     * the trimmed text goes through setFeedUri(Uri), so the PDF check runs.
     */
    public void setFeedUri(String feedUri) {
        if (StringUtils.isNotEmpty(feedUri)) {
            this.setFeedUri(Uri.parse(feedUri.trim()));
        }
    }

    @Override
    public void setHandlerName(String handlerName) {
        super.setHandlerName(handlerName);
        this.originalHandler = this.handlerName;
    }

    /**
     * Empty text leaves the current short URL; malformed text is logged and also leaves it
     * unchanged.
     */
    public void setShortUrl(String shortUrl) {
        try {
            if (StringUtils.isNotEmpty(shortUrl)) {
                this.shortUrl = new URL(shortUrl);
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Creates the header on first use, so a title can be set on a handler built without one.
     */
    public void setTitle(String title) {
        if (this.header == null) {
            this.header = new Header();
        }

        this.header.title = title;
    }

    /**
     * Returns the recorded name, which is null after clearData or reuse.
     */
    @Override
    public String toString() {
        return originalHandler;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(hasMedia ? 1 : 0);
        // Null enum fields are written as their defaults so readFromParcel's valueOf always
        // receives a valid name.
        out.writeString((presentationStyle == null ? PresentationStyle.DEFAULT : presentationStyle).name());
        out.writeString((customTopBarStyle == null ? TopBarStyle.NONE : customTopBarStyle).name());
        out.writeString((topBarStyle == null ? getDefaultTopBarStyle() : topBarStyle).name());
        out.writeString(theme);
    }

    /**
     * A null handler shows the given message at once; otherwise the handler itself decides,
     * showing the same message if its intent finds no activity. intentFlags are added to the
     * intent only when it resolves.
     */
    public static void navigateOrShowError(NavigationHandler handler, Context context, int errorStringId, int intentFlags) {
        if (handler != null) {
            handler.navigate(context, errorStringId, intentFlags);
        } else {
            AppUtil.showToast(context, context.getString(errorStringId));
        }
    }

    /**
     * The URL is converted through its external form; a null URL gives a handler with no feed URI.
     */
    public static NavigationHandler CreateHandler(String handlerName, URL url) {
        Uri uri = url == null ? null : Uri.parse(url.toExternalForm());
        return CreateHandler(handlerName, uri);
    }

    /**
     * feedUrl must be non-null; it passes through setFeedUri(Uri), so the PDF check runs.
     */
    public void setFeedUri(URL feedUrl) {
        this.setFeedUri(Uri.parse(feedUrl.toExternalForm()));
    }

    /**
     * An unknown name gives a null handler and so the handler-content error message.
     */
    public static void navigate(String handlerName, String feedUri, Context context) {
        navigate(CreateHandler(handlerName, feedUri), context);
    }

    @Override
    public void setFeedUri(Uri feedUri) {
        super.setFeedUri(feedUri);
        this.checkFeedUri();
    }

    public void setShortUrl(URL shortUrl) {
        this.shortUrl = shortUrl;
    }

    /**
     * Picks the subclass by substring tests on the name, in order, and the first match wins; only
     * "app" is compared whole and ignoring case. Order matters: a name containing "pdf", or any
     * name whose feed path is "pdf", becomes a PDFHandler before other tests; "externalBrowser" is
     * caught before the generic "browser" test, and "inboxDetail" and "notes" before "inbox" and
     * "note". For example "audioPlaylist" contains "playlist" first and gets an audio
     * PlaylistHandler. Unmatched or null names return null.
     */
    public static NavigationHandler CreateHandler(String handlerName, Uri feedUri) {
        NavigationHandler handler = null;

        if (handlerName != null) {
            if (handlerName.contains("pdf") || isPDF(feedUri))
            {
                handler = new PDFHandler();
            }
            else if (handlerName.contains("playlist")) {
                handler = new PlaylistHandler(HandlerType.PlayAudio);  // default to audio
            } else if (handlerName.contains("audio")) {
                handler = new PlaylistHandler(HandlerType.PlayAudio);
            } else if (handlerName.contains("video")) {
                handler = new PlaylistHandler(HandlerType.PlayVideo);
            } else if (handlerName.contains("rtsp")) {
                handler = new PlaylistHandler(HandlerType.PlayVideo);
            } else if (handlerName.contains("mediaDownloads")) {
                handler = new MediaDownloadsHandler();
            } else if(handlerName.contains("subtabs")) {
                handler = new SubtabsHandler();
            } else if(handlerName.contains("grid")) {
                handler = new TableHandler(DisplayOptions.Style.Grid);
            } else if(handlerName.contains("grouped")) {
                handler = new TableHandler();
            } else if(handlerName.contains("plain")) {
                handler = new TableHandler();
            } else if(handlerName.contains("carousel")) {
                handler = new CarouselTableHandler();
            } else if(handlerName.contains("reader")) {
                handler = new ReaderHandler();
            } else if(handlerName.contains("table")) {
                handler = new TableHandler();
            } else if(handlerName.contains("list")) {
                handler = new TableHandler();
            } else if(handlerName.contains("authBrowser")) {
                handler = new AuthBrowserHandler();
            } else if(handlerName.contains("authLogin")) {
                handler = new AuthLoginHandler();
            } else if(handlerName.contains("appDetail")) {
                handler = new AppDetailHandler();
            } else if(handlerName.contains("blockPage")) {
                handler = new BlockPageHandler();
            } else if(handlerName.contains("detail")) {
                handler = new MediaDetailHandler();
            } else if(handlerName.contains("eventDetail")) {
                handler = new EventDetailHandler();
            } else if(handlerName.contains("mediaDetail")) {
                handler = new MediaDetailHandler();
            } else if(handlerName.contains("internalBrowser")) {
                handler = new InternalBrowserHandler();
            } else if(handlerName.contains("externalBrowser")) {
                handler = new ExternalBrowserHandler();
            } else if(handlerName.contains("browser")) {
                handler = new BrowserHandler();
            } else if(handlerName.contains("rss")) {
                handler = new RssHandler();
            } else if(handlerName.contains("atom")) {
                handler = new RssHandler();
            } else if(handlerName.contains("locations")) {
                handler = new LocationsHandler();
            } else if(handlerName.contains("more")) {
                handler = new MoreHandler();
            } else if(handlerName.contains("email")) {
                handler = new EmailHandler();
            } else if(handlerName.contains("phone")) {
                handler = new PhoneHandler();
            } else if(handlerName.contains("defaultShare")) {
                handler = new ShareHandler(ShareHandler.ShareStyle.DEFAULT_SHARE);
            } else if(handlerName.contains("htmlShare")) {
                handler = new ShareHandler(ShareHandler.ShareStyle.HTML_SHARE);
            } else if(handlerName.equalsIgnoreCase("app")) {
                handler = new AppHandler();
            } else if(handlerName.contains("home")) {
                handler = new ApplicationStructure();
            } else if(handlerName.contains("inboxDetail")) {
                handler = new InboxDetailHandler();
            } else if(handlerName.contains("inbox")) {
                handler = new InboxHandler();
            } else if(handlerName.contains("notes")) {
                handler = new NoteListHandler();
            } else if(handlerName.contains("note")) {
                handler = new NoteHandler();
            } else if(handlerName.contains("notification")) {
                handler = new NotificationHandler();
            } else if(handlerName.contains("settings")) {
                handler = new SettingsHandler();
            } else if(handlerName.contains("appUser")) {
                handler = new AppUserHandler();
            } else if(handlerName.contains("feedback")) {
                handler = new FeedbackHandler();
            } else if(handlerName.contains("prompt")) {
                handler = new PromptHandler();
            } else if(handlerName.contains("chat")) {
                handler = new ChatHandler();
            } else if(handlerName.contains("bible")) {
                handler = new BibleHandler();
            } else if(handlerName.contains("volunteerRequests")) {
                handler = new ScheduleHandler();
            } else if(handlerName.contains("schedule")) {
                handler = new ScheduleHandler();
            } else if(handlerName.contains("search")) {
                handler = new SearchHandler();
            } else if(handlerName.contains("nativeShell")) {
                handler = new NativeShellHandler();
            } else if(handlerName.contains("mediaList")) {
                handler = new MediaListHandler();
            } else if(handlerName.contains("dynamicMedia")) {
                handler = new DynamicMediaHandler();
            } else if(handlerName.contains("groups")) {
                handler = new GroupsHandler();
            } else if(handlerName.contains("giving")) {
                handler = new GivingHandler();
            } else if(handlerName.contains("nohandler")) {
                handler = new NavigationHandler();
            } else if(handlerName.contains("debug")) {
                handler = new DebugHandler();
            } else if(handlerName.contains("test")) {
                handler = new TestHandler();
            }


            // The feed URI is assigned to the field directly, so checkFeedUri does not run here,
            // and a null URI leaves whatever the constructor set.
            if (handler != null) {
                handler.setHandlerName(handlerName);
                if(feedUri != null)
                    handler.feedUri = feedUri;
                return handler;
            }
        }

        return null;
    }

    public static void navigate(String handlerName, URL feedUrl, Context context) {
        navigate(NavigationHandler.CreateHandler(handlerName, feedUrl), context);
    }

    public static void navigate(NavigationHandler handler, Context context) {
        navigateOrShowError(handler, context, StringResources.error_handler_content, 0);
    }

    public void navigate(Context context) {
        navigate(context, StringResources.error_content_is_unavailable, 0);
    }

    /**
     * Starts the activity only when the intent resolves through the package manager, adding
     * intentFlags just before launch; otherwise, or when getIntent gives null, it shows the given
     * message rather than calling startActivity.
     */
    public void navigate(Context context, int errorStringId, int intentFlags) {
        Intent i = getIntent(context);
        boolean launchSuccess = false;
        if (i != null) {
            PackageManager packageManager = context.getPackageManager();
            ComponentName componentName = i.resolveActivity(packageManager);
            if (componentName != null) {
                i.addFlags(intentFlags);
                context.startActivity(i);
                launchSuccess = true;
            }
        }

        if (!launchSuccess) {
            AppUtil.showToast(context, context.getString(errorStringId));
        }
    }

    /**
     * Reads "handler" and "url" from the JSON, and the exact name "list" is handed to
     * TableHandler's own JSON factory. A browser handler whose "contentUrl" has a pdf path is
     * redirected: for handler "externalBrowser" with such a contentUrl, the name becomes "pdf" and
     * the feed becomes contentUrl, giving a PDFHandler. Anything else goes to the string factory,
     * so an unknown name gives null.
     */
    public static NavigationHandler CreateHandler(JsonObject jsonObject) {
        String handlerName = StringUtils.getString(jsonObject, "handler");

        if ("list".equals(handlerName)) return TableHandler.CreateHandler(jsonObject);

        String feedUri = StringUtils.getString(jsonObject, "url");

        //  some browser items link to non-urls like external browser, but really are PDFs.
        //  In that case, set the proper handler.
        String contentUrl = StringUtils.getString(jsonObject, "contentUrl");
        if(contentUrl != null && NavigationHandler.isPDF(Uri.parse(contentUrl)) && handlerName.toLowerCase().contains("browser"))
        {
            feedUri = contentUrl;
            handlerName = "pdf";
        }

        NavigationHandler handler = NavigationHandler.CreateHandler(handlerName, feedUri);

        return handler;
    }

    // OVERLOAD:  get the launch fragment set up
    public HandlerFragment getFragment() { return null; }

    // OVERLOAD:  does the super fragment support/want the particular actionbar item
    public boolean supportsActionItem(int itemId) { return false; }

    // OVERLOAD:  if the super fragment wants to handle actionbar itemts as well (besides the fragment), it can do that by overriding
    public boolean onActionItemClicked(int itemId) { return false; }

    // OVERLOAD: lets a handler reset its fragment state
    public void resetFragment() {  }
}
