package com.lanmetra.widgets;

/**
 * One entry of an ActionMenu: an id, a title and an icon (string and drawable resource ids; an
 * icon of 0 shows none) and whether the entry is on: the menu lists every entry and marks one set
 * not visible as off (unchecked). The menu sets owner when the item is added, so later changes are
 * redrawn.
 */
public class ActionMenuItem {
    /**
     * Package-private so only ActionMenu sets it; it is null until the item is added, and changes
     * made before then redraw nothing.
     */
    ActionMenu owner;
    private final int id;
    private int titleRes;
    private int iconRes;
    private boolean visible;

    public ActionMenuItem(int id, int titleRes, int iconRes) {
        this(id, titleRes, iconRes, true);
    }

    public ActionMenuItem(int id, int titleRes, int iconRes, boolean visible) {
        this.id = id;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.visible = visible;
    }

    public int getId() {
        return id;
    }

    public int getItemId() {
        return id;
    }

    int getTitle() {
        return titleRes;
    }

    int getIcon() {
        return iconRes;
    }

    boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        changed();
    }

    public void setIcon(int iconRes) {
        this.iconRes = iconRes;
        changed();
    }

    public void setTitle(int titleRes) {
        this.titleRes = titleRes;
        changed();
    }

    /**
     * Every setter ends here, so a change reaches the menu only once the item has an owner.
     */
    private void changed() {
        if (owner != null)
            owner.refresh();
    }
}
