package com.lanmetra.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmetra.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import app.structure.IdRes;
import app.structure.LayoutRes;

/**
 * Bottom sheet listing the ActionMenuItems (icon and title); an item set not visible stays listed,
 * marked off (unchecked and dimmed), so a toggle such as shuffle can be switched back on. A click
 * goes to the listener; the sheet is dismissed unless the listener returns true. Items keep their
 * order of adding.
 */
public class ActionMenu extends BaseBottomSheetDialog implements AdapterView.OnItemClickListener {

    public interface Listener {
        /**
         * Return true to keep the menu open after the click.
         */
        boolean onItemClicked(ActionMenu menu, ActionMenuItem item);
    }

    public interface OnMenuItemClickListener {
        /**
         * Return true to keep the menu open after the click.
         */
        boolean onMenuItemClick(ActionMenu menu, ActionMenuItem item);
    }

    private final List<ActionMenuItem> items = new ArrayList<>();
    private final ItemAdapter adapter = new ItemAdapter();
    private Listener listener;
    private OnMenuItemClickListener onMenuItemClickListener;

    public ActionMenu(Context context) {
        super(context);

        // The layout has to hold a ListView with android.R.id.list. Without it the menu still
        // builds but lists nothing.
        setContentView(LayoutRes.bottom_sheet);

        ListView lv = (ListView) findViewById(android.R.id.list);

        if (lv != null) {
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(this);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
    }

    public void addItem(ActionMenuItem item) {
        // Adding sets the item's owner to this menu. clear() unsets it.
        item.owner = this;
        items.add(item);
        // Refreshing after each add updates a menu that is already showing.
        refresh();
    }

    /**
     * Removes all items; the listeners stay set.
     */
    public void clear() {
        // Owners are unset so removed items no longer point at this menu.
        for (ActionMenuItem item : items)
            item.owner = null;
        items.clear();
        refresh();
    }

    public void reset() {
        clear();
    }

    /**
     * Counts all added items.
     */
    public int size() {
        return items.size();
    }

    public ActionMenuItem getItem(int index) {
        return items.get(index);
    }

    void refresh() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ActionMenuItem item = (ActionMenuItem) adapter.getItem(position);
        boolean keepOpen = false;

        if (item != null) {
            // Both listeners get the click, and either one returning true keeps the menu open.
            if (listener != null)
                keepOpen = listener.onItemClicked(this, item);
            // OR-ing means the second listener's false cannot undo the first's true. The second
            // listener is called in either case.
            if (onMenuItemClickListener != null)
                keepOpen |= onMenuItemClickListener.onMenuItemClick(this, item);
        }

        // A click on a position with no item always dismisses.
        if (!keepOpen)
            dismiss();
    }

    private class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null rather than throwing, which onItemClick checks for.
            return position >= 0 && position < items.size() ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so ids shift when items are cleared and re-added.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled through convertView, so every field below is set on each bind.
            // Inflating without a parent drops the row root's layout_ attributes.
            View view = convertView != null ? convertView : ViewUtils.inflate(LayoutRes.popuplist_item, null, getContext());

            ActionMenuItem item = (ActionMenuItem) getItem(position);

            CheckBox icon = (CheckBox) view.findViewById(IdRes.icon);
            // The checked state and alpha are set on every bind because a recycled row may come
            // from an item in the other state.
            icon.setChecked(item.isVisible());
            view.setAlpha(item.isVisible() ? 1f : 0.5f);
            // An icon of 0 means no icon, and the check box is hidden rather than showing its
            // default button.
            if (item.getIcon() != 0) {
                icon.setVisibility(View.VISIBLE);
                icon.setButtonDrawable(item.getIcon());
            } else {
                icon.setVisibility(View.GONE);
            }

            TextView label = (TextView) view.findViewById(IdRes.label);
            label.setText(item.getTitle());

            return view;
        }
    }
}
