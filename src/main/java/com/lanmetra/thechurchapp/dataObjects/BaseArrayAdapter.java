package com.lanmetra.thechurchapp.dataObjects;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Recycler adapter over a list of items with an optional header row, top margin row and footer
 * row. Adapter positions run header, top margin, items, footer; bindItemView, getItem and
 * getPosition use the item's index in the list (the adapter position less itemIndexOffset()).
 *
 * View types: 1 header, 2 top margin, 3 footer (the rows that take a whole line), 0 an item.
 * A subclass may return its own item types; they reach createItemView.
 */
public class BaseArrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected static final int VIEW_TYPE_ITEM = 0;
    protected static final int VIEW_TYPE_HEADER = 1;
    protected static final int VIEW_TYPE_TOP_MARGIN = 2;
    protected static final int VIEW_TYPE_FOOTER = 3;

    private static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private final Context context;
    private final View.OnClickListener onItemClickListener;
    private final int itemLayoutResourceId;
    /**
     * Kept by reference, not copied. Null counts as no items.
     */
    private List<? extends Object> items;
    private Header header;

    public BaseArrayAdapter(Context context, View.OnClickListener onItemClickListener, int itemLayoutResourceId, List<? extends Object> items, Header header) {
        this.context = context;
        this.onItemClickListener = onItemClickListener;
        this.itemLayoutResourceId = itemLayoutResourceId;
        this.items = items;
        this.header = header;
    }

    public Context getContext() {
        return context;
    }

    public View.OnClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    protected int getItemLayoutResourceId() {
        return itemLayoutResourceId;
    }

    public Header getHeader() {
        return header;
    }

    public void setHeader(Header header) {
        this.header = header;
        notifyDataSetChanged();
    }

    public void setItems(List<? extends Object> items) {
        setItems(items, true);
    }

    /**
     * Rows carry no featured mark yet, so the list is taken as it is whatever mayIncludeFeatured
     * says; subclasses override this to keep their per-row state in step.
     */
    public void setItems(List<? extends Object> items, boolean mayIncludeFeatured) {
        // removeItem changes this same list, so an unmodifiable list throws there.
        this.items = items;
        notifyDataSetChanged();
    }

    public Object getItem(int index) {
        // index is the index in the list, not the adapter position.
        return items.get(index);
    }

    /**
     * The item's index in the list, or -1.
     */
    public int getPosition(Object item) {
        return items != null ? items.indexOf(item) : -1;
    }

    public void removeItem(Object item) {
        // Removes only the first equal item, and notifies only when something was removed.
        if (items != null && items.remove(item)) {
            notifyDataSetChanged();
        }
    }

    /**
     * A header row is shown for a header with a style.
     */
    protected boolean headerViewEnabled() {
        return header != null && header.getStyle() != Header.HeaderStyle.NONE;
    }

    protected boolean topMarginViewEnabled() {
        return false;
    }

    protected boolean footerViewEnabled() {
        return false;
    }

    /**
     * The number of rows before the first item.
     */
    protected int itemIndexOffset() {
        // With both a header and a top margin this is 2, so position 2 shows item 0.
        return (headerViewEnabled() ? 1 : 0) + (topMarginViewEnabled() ? 1 : 0);
    }

    @Override
    public int getItemCount() {
        return itemIndexOffset() + (items != null ? items.size() : 0) + (footerViewEnabled() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (headerViewEnabled() && position == 0) {
            return VIEW_TYPE_HEADER;
        }
        // The top margin is the last row before the items: position 1 with a header, 0 without.
        if (topMarginViewEnabled() && position == itemIndexOffset() - 1) {
            return VIEW_TYPE_TOP_MARGIN;
        }
        // The footer is the last row. With a header, 3 items and a footer the count is 5 and the
        // footer sits at 4.
        if (footerViewEnabled() && position == getItemCount() - 1) {
            return VIEW_TYPE_FOOTER;
        }
        return VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                view = createHeaderView(parent, header != null ? header.getStyle() : Header.HeaderStyle.NONE);
                break;
            case VIEW_TYPE_TOP_MARGIN:
                view = createTopMarginView(parent);
                break;
            case VIEW_TYPE_FOOTER:
                view = createFooterView(parent);
                break;
            default:
                // Items, including any item types a subclass adds, end up here.
                view = createItemView(parent, viewType);
                break;
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case VIEW_TYPE_HEADER:
                bindHeaderView(holder.itemView, header);
                break;
            case VIEW_TYPE_TOP_MARGIN:
                // The top margin row has nothing to bind.
                break;
            case VIEW_TYPE_FOOTER:
                bindFooterView(holder.itemView);
                break;
            default:
                // With a header row, position 1 binds item 0.
                int index = position - itemIndexOffset();
                bindItemView(index, holder.itemView, getItem(index));
                break;
        }
    }

    protected View createHeaderView(ViewGroup parent, Header.HeaderStyle headerStyle) {
        // An empty view. A subclass that enables a header supplies its own.
        return new View(context);
    }

    protected void bindHeaderView(View headerView, Header header) {
    }

    protected View createTopMarginView(ViewGroup parent) {
        View view = new View(context);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    protected View createFooterView(ViewGroup parent) {
        return new View(context);
    }

    protected void bindFooterView(View footerView) {
    }

    /**
     * Inflates the item layout given to the constructor.
     */
    public View createItemView(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the view itself; parent only
        // supplies layout params.
        return LayoutInflater.from(context).inflate(itemLayoutResourceId, parent, false);
    }

    /**
     * Tags the view with its item and hands taps to the click listener, which reads the item back
     * from the tag.
     */
    protected void bindItemView(int position, View view, Object item) {
        // The item itself is the tag, so the listener reads it with getTag().
        view.setTag(item);
        view.setOnClickListener(onItemClickListener);
    }
}
