/*
 * Bottom-sheet dialog that shows PopupItem entries from an internal array adapter, drawing each
 * row as a checkbox icon and a label. addItem marks each item as owned by this dialog. Tapping a
 * row asks the selection listener whether to stay open; in every other case the dialog dismisses.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ViewUtils;

import app.structure.IdRes;
import app.structure.LayoutRes;

public class PopupListDialog extends BaseBottomSheetDialog implements AdapterView.OnItemClickListener {
    private PopupListAdapter adapter;

    public interface OnPopupItemSelectedListener {
        boolean onItemSelected(PopupListDialog dialog, PopupItem item);
    }

    private OnPopupItemSelectedListener itemSelectedListener = null;

    private Context context;


    public PopupListDialog(Context context) {
        super(context);
        // The context must be stored before getAdapter is first called below, because the adapter
        // is built from this field.
        this.context = context;

        // The content view is set in the constructor so the list can be wired to the adapter and
        // click listener at once; a layout without android.R.id.list leaves the rows unshown.
        setContentView(LayoutRes.bottom_sheet);

        ListView lv = (ListView) findViewById(android.R.id.list);

        if (lv != null) {
            lv.setAdapter(getAdapter());
            lv.setOnItemClickListener(this);
        }
    }

    private PopupListAdapter getAdapter() {
        if (adapter == null) {
            adapter = new PopupListAdapter(context);
        }

        return adapter;
    }

    public void refresh() {
        getAdapter().notifyDataSetChanged();
    }

    public void setOnItemSelectedListener(OnPopupItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // The dialog dismisses when the position is out of range, no listener is set, or the
        // listener returns false; only a true return keeps it open.
        if (position < 0 || position >= getAdapter().getCount() || itemSelectedListener == null || !itemSelectedListener.onItemSelected(this, getItemAt(position))) {
            dismiss();
        }
    }

    public void addItem(PopupItem item) {
        item.owner = this;
        getAdapter().add(item);
    }

    public void clearItems() {
        getAdapter().clear();
    }

    public int getItemCount() {
        return getAdapter().getCount();
    }

    public PopupItem getItemAt(int position) {
        // Returns null for positions at or past the count; a negative position is passed on to the
        // adapter.
        return getAdapter().getCount() > position ? (PopupItem) getAdapter().getItem(position) : null;
    }

    private class PopupListAdapter extends ArrayAdapter {

        public PopupListAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= getCount())
                return null;

            // Recycled rows are reused, so every row field below is set again on each call,
            // including hiding the icon for items that have none.
            View view = convertView != null ? convertView : ViewUtils.inflate(LayoutRes.popuplist_item, null, getContext());

            PopupItem item = (PopupItem) getItem(position);

            CheckBox icon = (CheckBox) view.findViewById(IdRes.icon);
            icon.setChecked(item.isSelected());

            // An icon resource of zero or less means no icon, and the checkbox is then removed
            // from the layout with GONE.
            if (item.iconRes > 0) {
                icon.setVisibility(View.VISIBLE);
                icon.setButtonDrawable(item.getIcon());
                // Always use the tint color.
                ViewUtils.setButtonTint(icon, ColorUtils.getColorStateList(ApplicationInstance.getCurrentInstance().getTintColor()));
            } else {
                icon.setVisibility(View.GONE);
            }

            TextView label = (TextView) view.findViewById(IdRes.label);
            label.setText(item.getLabel());
            label.setSelected(item.isSelected());

            view.setEnabled(item.isEnabled());

            return view;
        }
    }
}
