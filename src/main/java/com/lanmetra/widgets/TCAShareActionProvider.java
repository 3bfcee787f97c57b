/*
 * Share action provider that attaches a share intent to a menu item and lists share targets in a
 * submenu instead of a custom action view. setup inflates the share menu only when the share item
 * is missing, and only for shareable data in an AppCompatActivity. setupMenuItem then configures
 * the item's existing TCAShareActionProvider with a history file, the intent and a listener. The
 * listener is called each time the submenu is prepared.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;

import com.lanmetra.util.SharingData;

import app.structure.IdRes;
import app.structure.MenuRes;

public class TCAShareActionProvider extends ShareActionProvider {
    private static final int LAYOUT = MenuRes.tca_share_action_provider;
    private static final int ID_MENU_ITEM_SHARE = IdRes.menuitem_share;

    private OnPreparedSubMenuListener onPreparedSubMenuListener = null;

    public interface OnPreparedSubMenuListener {
        void onSubMenuPrepared();
    }

    public static void setup(Context context, Menu menu, SharingData sharingData, OnPreparedSubMenuListener listener) {
        // Nothing happens unless there is a menu, shareable data and an AppCompatActivity, whose
        // menu inflater is needed.
        if(menu != null && sharingData != null && sharingData.canShare() && context instanceof AppCompatActivity) {
            MenuItem menuItem = menu.findItem(ID_MENU_ITEM_SHARE);
            if(menuItem == null) {
                MenuInflater inflater = ((AppCompatActivity)context).getMenuInflater();
                inflater.inflate(LAYOUT, menu);
                menuItem = menu.findItem(ID_MENU_ITEM_SHARE);
            }
            setupMenuItem(context, menuItem, sharingData, listener);
        }
    }

    public static void setupMenuItem(Context context, MenuItem menuItem, SharingData sharingData, OnPreparedSubMenuListener listener) {
        TCAShareActionProvider shareProvider = (TCAShareActionProvider)MenuItemCompat.getActionProvider(menuItem);
        // Items other than the default share id get their own history file, so an item id of 42
        // uses share_history_42.xml and keeps its own ranking of share targets.
        shareProvider.setShareHistoryFileName
                (
                        menuItem.getItemId() != ID_MENU_ITEM_SHARE ?
                                String.format("share_history_%d.xml", menuItem.getItemId()) :
                                "share_history.xml"
                );
        shareProvider.setShareIntent(sharingData.getIntent());
        shareProvider.setOnPreparedSubMenuListener(listener);
        // The action view is cleared and the provider is set again so that the item uses the
        // provider's submenu.
        MenuItemCompat.setActionView(menuItem, (View) null);
        MenuItemCompat.setActionProvider(menuItem, shareProvider);
    }

    public TCAShareActionProvider(Context context) {
        super(context);
    }

    @Override
    public View onCreateActionView() {
        // With no action view, the item relies on the submenu that hasSubMenu reports.
        return null;
    }

    @Override
    public boolean hasSubMenu() {
        return true;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        // The listener runs before the base class fills the submenu, so anything it changes is in
        // place before the targets are listed.
        if(onPreparedSubMenuListener != null) {
            onPreparedSubMenuListener.onSubMenuPrepared();
        }
        super.onPrepareSubMenu(subMenu);

        // Any entry that has its own nested submenu is retitled after the base class has built the
        // list.
        for(int i = 0; i < subMenu.size(); i++) {
            MenuItem item = subMenu.getItem(i);
            if(item.hasSubMenu()){
                item.setTitle("See All");
            }
        }
    }

    public void setOnPreparedSubMenuListener(OnPreparedSubMenuListener listener) {
        onPreparedSubMenuListener = listener;
    }
}
