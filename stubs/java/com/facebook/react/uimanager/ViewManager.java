// Stand-in for React Native's ViewManager: makes the native views that JS places by name. The app's
// packages supply none; only the type is used.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View, C> {
}
