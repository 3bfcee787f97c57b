package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;

import java.net.URL;
import java.util.List;

/**
 * A named entry that opens a handler: a bottom tab, a subtab or a button. In JSON it is read like a
 * table row: "title" (or "name") and "actions", whose first navigation handler it opens.
 */
public class NavigationItem {

    /** The tab's icon, a cache key for LocalCache. */
    public String icon = null;

    /**
     * Both "title" and "name" fill this field. getName prefers priorityName when that is set.
     */
    @Expose @SerializedName(value = "title", alternate = {"name"})
    private String name = null;

    /**
     * Only the first NavigationHandler among these actions is ever opened.
     */
    @Expose
    private List<ContentHandler2> actions = null;

    /** A feed's platform name ("nameandroid"), shown instead of name when set. */
    private String priorityName = null;

    /**
     * A handler set here wins over any found in actions.
     */
    private NavigationHandler navigationHandler = null;

    /** A button is hidden when it has no handler to open. */
    private boolean button = false;

    public NavigationItem() {
    }

    public NavigationItem(boolean button) {
        this.button = button;
    }

    public NavigationItem(NavigationHandler navigationHandler) {
        this.navigationHandler = navigationHandler;
    }

    /**
     * A button named by a string resource that opens handlerName with url.
     */
    public static NavigationItem createNavigationItem(int nameResId, String handlerName, URL url) {
        NavigationItem item = new NavigationItem(true);
        item.setName(TheChurchApp.getAppContext().getString(nameResId));
        // If no handler results, hideItem hides this button.
        item.setNavigationHandler(NavigationHandler.CreateHandler(handlerName, url));
        return item;
    }

    public String getName() {
        return priorityName != null ? priorityName : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPriorityName(String priorityName) {
        this.priorityName = priorityName;
    }

    public NavigationHandler getNavigationHandler() {
        // The handler found in actions is not stored, so the list is searched on every call.
        if (navigationHandler == null && actions != null) {
            for (ContentHandler2 action : actions) {
                if (action instanceof NavigationHandler) {
                    return (NavigationHandler) action;
                }
            }
        }
        return navigationHandler;
    }

    public void setNavigationHandler(NavigationHandler navigationHandler) {
        this.navigationHandler = navigationHandler;
    }

    public boolean hideItem() {
        // Only buttons hide. A tab or subtab without a handler still shows.
        return button && getNavigationHandler() == null;
    }

    /**
     * A copy that keeps this item's handler, so the item can be reused by a parser.
     */
    public NavigationItem copy() {
        NavigationItem item = new NavigationItem(button);
        item.icon = icon;
        item.name = name;
        // The copy shares the actions list. reuse only drops this item's reference, so the copy
        // keeps it.
        item.actions = actions;
        item.priorityName = priorityName;
        item.navigationHandler = navigationHandler;
        return item;
    }

    /**
     * Clears the item for the next entry a parser reads.
     */
    public void reuse() {
        // button is kept, so a reused button item stays a button.
        icon = null;
        name = null;
        actions = null;
        priorityName = null;
        navigationHandler = null;
    }
}
