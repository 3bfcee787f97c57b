package app.structure;

import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.List;

/**
 * Shows a list of navigation items as pages of tabs (SubtabsFragment's adapter).
 */
public interface NavigationPager
{
    /** Shows the items' screens and selects the one at selectedIndex. */
    void setTabs(List<NavigationItem> items, int selectedIndex);

    /** Position of the page shown now. */
    int getSelectedIndex();

    /** Lets go of the pages' screens. */
    void destroy();
}
