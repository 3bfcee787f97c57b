package com.lanmetra.thechurchapp.dataObjects;

import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The buttons of a detail screen in numbered groups (in JSON an array of arrays of items); a
 * group is made when its first item is added.
 */
public class ItemGroupList extends ArrayList<ArrayList<NavigationItem>> {

    public void addItem(int group, NavigationItem item) {
        getGroup(group).add(item);
    }

    public void addItem(int group, int location, NavigationItem item) {
        ArrayList<NavigationItem> items = getGroup(group);
        // A location past the end appends; e.g. location 5 in a group of 2 puts the item at index
        // 2. A negative location throws.
        items.add(Math.min(location, items.size()), item);
    }

    public List<NavigationItem> getItems(int group) {
        // Reading never makes a group; a missing one gives an empty list that cannot be added to.
        return group < size() ? get(group) : Collections.<NavigationItem>emptyList();
    }

    public boolean hasItems() {
        for (List<NavigationItem> items : this) {
            if (!items.isEmpty()) return true;
        }
        return false;
    }

    public boolean hasItems(int group) {
        return !getItems(group).isEmpty();
    }

    private ArrayList<NavigationItem> getGroup(int group) {
        // Fills gaps with empty groups; e.g. group 3 on an empty list makes groups 0 to 3.
        while (size() <= group) {
            add(new ArrayList<NavigationItem>());
        }
        return get(group);
    }
}
