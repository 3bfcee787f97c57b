package com.lanmetra.widgets;

/**
 * One row of a PopupListDialog: a label, an optional checkbox icon (iconRes &gt; 0), and its
 * selected and enabled states. The dialog sets owner when the item is added.
 */
public class PopupItem {
    /**
     * Public, and null until the dialog adds the item.
     */
    public PopupListDialog owner;
    /**
     * Public and mutable; an icon of 0 or less shows no checkbox.
     */
    public int iconRes;
    private final CharSequence label;
    private boolean selected;
    private boolean enabled = true;

    public PopupItem(CharSequence label, int iconRes) {
        this.label = label;
        this.iconRes = iconRes;
    }

    public CharSequence getLabel() {
        return label;
    }

    public int getIcon() {
        return iconRes;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
