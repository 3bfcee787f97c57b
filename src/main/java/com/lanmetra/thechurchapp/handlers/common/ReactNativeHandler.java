package com.lanmetra.thechurchapp.handlers.common;

import android.os.Bundle;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.util.ApplicationInstance;

import java.util.Map;

/**
 * A handler whose screen is a React Native component: its fragment (a ReactNativeHandlerFragment)
 * mounts the component with the props built here.
 */
public class ReactNativeHandler extends NavigationHandler {

    public ReactNativeHandler() {
        super();
    }

    /**
     * The activity that hosts the handler's fragment.
     */
    public Class<?> getDefaultActivityClass() {
        return FragmentHostActivity.class;
    }

    @Override
    public Class<?> getTargetActivityClass() {
        return getDefaultActivityClass();
    }

    /**
     * The key the component's native events (ScreenVisibilityChanged) carry: the handler name.
     */
    public String getDefaultNativeEventKey() {
        // The fragment falls back to the component name when this is null.
        return handlerName;
    }

    public TopBarStyle getDefaultOnScrollTopBarStyle() {
        return TopBarStyle.DEFAULT;
    }

    public boolean isContentDomainAuthorized() {
        return isAuthorized();
    }

    /**
     * The initial props of the component: the event key, the app key, the feed URL, the bar styles,
     * the theme and every extra of the handler. Never null; each call gives a new bundle.
     */
    public Bundle getProps() {
        Bundle props = new Bundle();
        props.putString("nativeEventKey", getDefaultNativeEventKey());
        ApplicationInstance instance = ApplicationInstance.getCurrentInstance();
        if (instance != null) {
            // Without a current instance the props carry no appKey.
            props.putString("appKey", instance.appKey);
        }
        if (feedUri != null) {
            props.putString("feedUrl", feedUri.toString());
        }
        // A null custom style also fails the NONE test, so it ends at topBarStyle or the default.
        TopBarStyle style = (customTopBarStyle != TopBarStyle.NONE ? customTopBarStyle : topBarStyle);
        props.putString("topBarStyle", (style != null ? style : getDefaultTopBarStyle()).name());
        props.putString("onScrollTopBarStyle", getDefaultOnScrollTopBarStyle().name());
        // theme may be null, and the bundle then holds null.
        props.putString("theme", theme);
        // Extras go in last, so an extra named e.g. "theme" or "feedUrl" replaces the value set
        // above.
        for (Map.Entry<String, String> extra : extras.entrySet()) {
            props.putString(extra.getKey(), extra.getValue());
        }
        return props;
    }
}
