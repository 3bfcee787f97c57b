package com.lanmetra.thechurchapp.dataObjects;

import androidx.databinding.BaseObservable;

/**
 * State of the connection bar, bound to the connection_bar layout. The setters only store;
 * callers set every field and then call notifyChange() once.
 */
public class ConnectionBarData extends BaseObservable {
    /**
     * All false or null at first, so a new bar starts hidden and collapsed.
     */
    private boolean visible = false;
    private boolean expanded = false;
    private boolean expandable = false;
    private String text = null;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * expanded is stored even when expandable is false; nothing here ties the two.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isExpandable() {
        return expandable;
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
