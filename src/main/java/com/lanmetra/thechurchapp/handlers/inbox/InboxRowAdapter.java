/*
 * Binds inbox rows on top of the generic table adapter. Each row gets a small title icon, a title
 * styled as read or unread against InboxHandler's last read time, a line limit and a formatted
 * date. It also toggles an item indicator next to the thumbnail. While the handler reports more
 * pages it adds a footer with a show-more button. Pressing that button starts the next page load
 * through the handler and swaps the button for a progress bar; the handler later refreshes the
 * adapter with the merged rows.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import app.structure.DimenRes;
import app.structure.IdRes;
import app.structure.LayoutRes;
import app.structure.ScheduleThemes;

import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.table.TableAdapter;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.HeaderUtil;
import com.lanmetra.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.net.URL;

import com.lanmetra.util.ImageLoader;
import com.bumptech.glide.RequestManager;

public class InboxRowAdapter extends TableAdapter
{
    /**
     * Kept to read canLoadMore and to start further page loads; the rows and header themselves go
     * to the base class.
     */
    private TableHandler tableHandler;

    public InboxRowAdapter(Context context, View.OnClickListener itemClickListener, RequestManager imageLoader, int rowLayoutId, TableHandler tableHandler)
    {
        super(context, itemClickListener, imageLoader, rowLayoutId, tableHandler.tableRows, tableHandler.header);
        this.tableHandler = tableHandler;
    }

    @Override
    protected void bindItemView(int itemIndex, View rowView, Object rowObject)
    {
        super.bindItemView(itemIndex, rowView, rowObject);
        
        // Row objects that are not a TableRow get only the base binding.
        if (!(rowObject instanceof TableRow)) return;
        TableRow row = (TableRow) rowObject;

        // Image
        final ImageView imageView = (ImageView) rowView.findViewById(IdRes.title_icon);
        if (imageView != null)
        {
            int imageSize = getContext().getResources().getDimensionPixelSize(DimenRes.inbox_icon_size_small);
            // Same "title" lookup as the detail screen, at the small icon size; the view is hidden
            // when no URL is found.
            URL titleImageUrl = row.getOptimalUrl(imageSize, imageSize, "title");
            String imageUrlString = (titleImageUrl != null) ? titleImageUrl.toString() : null;
            if (imageUrlString != null)
            {
                ImageLoader.load(imageUrlString, imageLoader).into(imageView);
            }
            boolean hasImageUrlString = imageUrlString != null;
            ViewUtils.setVisible(imageView, hasImageUrlString);
        }

        TextView mainTextView = (TextView) rowView.findViewById(IdRes.row_name);
        if (mainTextView != null)
        {
            // An undated row counts as time 0, so it is read as soon as any read time has been
            // saved.
            long itemTime = (row.getDate() != null) ? row.getDate().getTime() : 0;
            long readTime = InboxHandler.getLastReadTime();
            // A zero read time means nothing has been read yet; e.g. with a read time of 1500 ms,
            // a row at 1000 ms is read and a row at 2000 ms is unread.
            boolean isRead = (readTime > 0 && readTime >= itemTime);
            TextViewCompat.setTextAppearance(mainTextView, isRead ? ScheduleThemes.InboxRowTitle : ScheduleThemes.InboxRowTitle_Unread);
            // Rows with both a date and alternative text get two title lines; all other rows get
            // three.
            mainTextView.setMaxLines(row.getDate() != null && row.getAlternative() != null ? 2 : 3);
        }

        ViewUtils.setText(rowView, IdRes.row_date, HeaderUtil.formatDate(row.getDate(), true), true);
    }

    @Override
    protected void bindThumbnail(int rowPosition, View parentView, ImageView thumbnailImageView, ImageSet.ImageSpec imageSpec, boolean columnUiEditEnabled)
    {
        super.bindThumbnail(rowPosition, parentView, thumbnailImageView, imageSpec, columnUiEditEnabled);

        View itemIndicator =  parentView.findViewById(IdRes.inbox_item_indicator);
        // Set on every bind, so the indicator shows only when columnUiEditEnabled is true and is
        // hidden otherwise.
        ViewUtils.setVisible(itemIndicator, columnUiEditEnabled);
    }

    @Override
    protected boolean footerViewEnabled() 
    { 
        // The footer appears only for an InboxHandler whose last page returned rows.
        return (tableHandler instanceof InboxHandler) && ((InboxHandler)tableHandler).canLoadMore; 
    }

    @Override
    protected View createFooterView(ViewGroup parent) 
    {
        return LayoutInflater.from(getContext()).inflate(LayoutRes.inbox_list_footer, parent, false);
    }

    @Override
    protected void bindFooterView(View footerView)
    {
        final Button moreButton = (Button) footerView.findViewById(IdRes.show_more_button);
        final ProgressBar loadingBar = (ProgressBar) footerView.findViewById(IdRes.show_more_loading);
        // Each bind starts with the loading bar switched off.
        ViewUtils.setVisibilityState(loadingBar, false, 4, false);
        
        if (tableHandler instanceof InboxHandler)
        {
            // Weak references keep the listener from holding the context and the handler alive
            // beyond their owners.
            final WeakReference<Context> contextRef = new WeakReference<Context>(getContext());
            final WeakReference<InboxHandler> inboxHandlerRef = new WeakReference<InboxHandler>((InboxHandler)tableHandler);
            
            moreButton.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    Context context = contextRef.get();
                    InboxHandler inboxHandler = inboxHandlerRef.get();
                    
                    // loadMore is requested first; the button and bar are swapped only while the
                    // context is still available.
                    if (inboxHandler != null) inboxHandler.loadMore();
                    if (context != null)
                    {
                        ViewUtils.setVisible(moreButton, false, context);
                        ViewUtils.setVisible(loadingBar, true, context);
                    }
                }
            });
        }
    }

    @Override 
    protected int getThumbnailHeight()
    {
        return getDimensionPixels(DimenRes.inbox_row_thumbnail_width);
    }

    @Override
    protected int getThumbnailWidth()
    {
        return getDimensionPixels(DimenRes.inbox_row_thumbnail_width);
    }

    @Override
    protected boolean shouldShowTitleShadow()
    {
        return true;
    }
}
