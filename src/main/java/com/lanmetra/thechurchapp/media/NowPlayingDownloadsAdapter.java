/*
 * Shows the downloaded playlist items from PlaylistLibrary as rows in a RecyclerView, binding each
 * row's artwork, text, download and listen progress, selection highlight and now-playing marker. A
 * long press toggles a per-item flag in checkedStates, which is indexed by library order and not
 * by adapter position; the first flag set starts a support action mode offering delete and share
 * for the whole selection. Outside that mode, each row's menu button opens an ActionMenu for one
 * item (held in selectedItem). Inside it, the same button becomes a gripper that starts an
 * ItemTouchHelper drag, and each move reorders the library and checkedStates together.
 * onBindViewHolder must store its holder before the base binds the row, because bindItemView
 * receives only the view.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.grid.GridAdapter;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.util.AnalyticsTracker;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.HeaderUtil;
import com.lanmetra.util.LogoLoaderUtil;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.UrlUtil;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.ActionMenu;
import com.lanmetra.widgets.ActionMenuItem;
import com.lanmetra.widgets.FadingTextView;

import com.lanmetra.util.ImageLoader;
import com.bumptech.glide.RequestManager;
import jp.wasabeef.glide.transformations.BlurTransformation;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The adapter is its own listener for the per-item ActionMenu, for row long presses (selection)
 * and for row touches (the touchDown flag).
 */
public class NowPlayingDownloadsAdapter extends GridAdapter implements ActionMenu.OnMenuItemClickListener, View.OnLongClickListener, View.OnTouchListener
{
    /**
     * Created on first use by showItemMenu and then reused; each reuse dismisses and resets it
     * first.
     */
    private ActionMenu actionMenu;
    /**
     * Set on ACTION_DOWN over a row and cleared on ACTION_UP, on a long press and in
     * clearSelection; while it is set, refreshItems does nothing.
     */
    private boolean touchDown = false;
    /**
     * The single item whose menu button was tapped outside action mode; onMenuItemClick acts on
     * it. This is separate from the multi-item selection in checkedStates.
     */
    private PlaylistItem selectedItem = null;
    /**
     * Drags never start on a long press (the callback disables that); they start only from the
     * gripper's touch handler in setupMenuButton.
     */
    private ItemTouchHelper itemTouchHelper = null;

    /**
     * Java runs the dragCallback field initializer after super() returns and before the rest of
     * this body, so dragCallback is already set when the helper is built here.
     */
    public NowPlayingDownloadsAdapter(Context context, RecyclerView recyclerView, View.OnClickListener itemClickListener, ListDisplayOptions displayOptions, RequestManager requestManager, List items)
    {
        super(context, recyclerView, itemClickListener, displayOptions, requestManager, items, null);

        // Sizes checkedStates to one flag per item, all unselected, before any row is bound.
        initSelection(items.size());

        itemTouchHelper = new ItemTouchHelper(dragCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Sets the allowed drag directions from the current column count.
        updateDragFlags();
    }

    @Override
    protected int getItemHeight()
    {
        // Row height in pixels; getThumbnailHeight derives the artwork size from it.
        return getDimensionPixels(R.dimen.nowplaying_downloads_rows_cell_height);
    }

    @Override
    protected int getCellLayoutId()
    {
        return R.layout.media_downloads_item;
    }

    @Override
    protected View createCellView()
    {
        // The base builds the cell; both artwork views, the sharp one and the blurred backdrop,
        // are then resized to the same thumbnail box.
        View newView = super.createCellView();

        // Change album art image size
        int thumbSize = getThumbnailHeight();
        int thumbnailWidth = getThumbnailWidth();
        setChildSize(newView, R.id.item_albumart, thumbnailWidth, thumbSize);
        setChildSize(newView, R.id.item_albumart_background, thumbnailWidth, thumbSize);

        return newView;
    }

    @Override
    protected int getThumbnailHeight()
    {
        // The thumbnail fills the row minus the content margin above and below; for example, a 72
        // px row with an 8 px margin gives a 56 px thumbnail.
        return getItemHeight() - (getDimensionPixels(R.dimen.nowplaying_downloads_rows_cell_content_margin) * 2);
    }

    @Override
    public void updateGridLayout(ListDisplayOptions displayOptions, RecyclerView recyclerView)
    {
        super.updateGridLayout(displayOptions, recyclerView);

        // Called after the base update, so the drag directions follow the column count as it
        // stands once the new options apply.
        updateDragFlags();
    }

    // The holder being bound, for the row code that needs it (menu button, drag start); the base
    // hands bindItemView only the holder's view.
    private RecyclerView.ViewHolder bindingHolder;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // Stored before super is called, because the base calls bindItemView during that call and
        // bindItemView reads this field.
        bindingHolder = holder;
        super.onBindViewHolder(holder, position);
    }

    @Override
    protected void bindItemView(int position, View view, Object item)
    {
        // A null item passes through the cast unchanged; bindRow handles the empty-row case.
        bindRow(position, bindingHolder, (PlaylistItem) item);
    }

    /**
     * For a null item the row container is hidden and the long-click and touch handlers are
     * removed, so an empty row can neither toggle selection nor set touchDown. For a real item the
     * item is stored as the view tag, which toggleSelection and the click listener read back, and
     * each part of the row is then bound in turn.
     */
    protected void bindRow(int position, RecyclerView.ViewHolder holder, PlaylistItem playlistItem)
    {
        View itemView = holder.itemView;
        boolean itemLoading = true;

        ViewUtils.setVisible(itemView.findViewById(R.id.row_container), playlistItem != null);

        if (playlistItem != null)
        {
            itemView.setTag(playlistItem);

            itemView.setOnClickListener(getOnItemClickListener());
            // Any state other than DOWNLOAD_COMPLETE counts as loading: the title is dimmed, the
            // loaded-bytes bar is shown and the logo loader stays visible.
            itemLoading = playlistItem.downloadState != PlaylistItem.DownloadState.DOWNLOAD_COMPLETE;
            itemView.setOnLongClickListener(this);
            itemView.setOnTouchListener(this);
            itemView.setContentDescription(playlistItem.title);

            setupMenuButton(holder, playlistItem);
            bindArtwork(itemView, playlistItem, itemLoading);
            bindProgress(itemView, playlistItem, itemLoading);
            bindText(itemView, playlistItem);
            bindSelectionBackground(itemView, playlistItem);
            bindPlayingIndicator(itemView, playlistItem);
        }
        else
        {
            itemView.setOnLongClickListener(null);
            itemView.setOnTouchListener(null);
        }
    }

    /**
     * Fills title, subtitle and alternative from the front of the item's text list, removing each
     * string as it is used; missing entries become null. For example, with two strings, title and
     * subtitle are set and alternative gets null.
     */
    private void bindText(View itemView, PlaylistItem playlistItem)
    {
        boolean loading = playlistItem.downloadState != PlaylistItem.DownloadState.DOWNLOAD_COMPLETE;
        ArrayList<String> textFields = playlistItem.getTextArrayForCurrentState();
        int[] textItemIds =  new int[]{R.id.item_title, R.id.item_subtitle, R.id.item_alternative};

        for (int i = 0; i < textItemIds.length; i++)
        {
            ViewUtils.setText(itemView, textItemIds[i], textFields.size() > 0 ? textFields.remove(0) : null, true);
        }

        // Duration text
        String durationText = playlistItem.getDurationTextForCurrentState();
        ViewUtils.setText(itemView, R.id.item_duration, durationText, true);

        // Text color
        int textColor = R.color.media_downloads_item_title;

        // Unfinished downloads use the subtitle colour for the title, so they read as dimmed.
        if (loading)
        {
            textColor = R.color.media_downloads_item_subtitle;
        }

        TextView titleTextView = (TextView) itemView.findViewById(R.id.item_title);
        titleTextView.setTextColor(ContextCompat.getColor(getContext(), textColor));
    }

    /**
     * Selection is looked up by the item's index in PlaylistLibrary.getItems(), so it survives
     * header rows and reordering. An item that is not found (index -1) or lies past the end of
     * checkedStates is drawn unselected, and the background is then set to 0, a fully transparent
     * colour.
     */
    private void bindSelectionBackground(View cellView, PlaylistItem playlistItem)
    {
        View backgroundView = cellView.findViewById(R.id.row_container);
        int itemIndex = PlaylistLibrary.getItems().indexOf(playlistItem);
        boolean selected = false;

        if (itemIndex >= 0 && itemIndex < checkedStates.size())
        {
            selected = checkedStates.get(itemIndex);
        }

        if (backgroundView != null)
        {
            backgroundView.setBackgroundColor(selected ? getSelectionColor() : 0);
        }
    }

    /**
     * Uses the brand palette's primary colour, lightened by 0.2, when it parses to a non-zero
     * value that contrasts with white. Otherwise, including when displayOptions is null, it uses
     * the fixed fallback colour.
     */
    @Override
    protected int getSelectionColor()
    {
        int color;
        String brand = displayOptions != null ? displayOptions.getPalette("brand").primary : null;
        color = ColorUtils.parseColor(brand);

        if (color != 0 && ColorUtils.isContrasting(color, Color.WHITE))
        {
            color = ColorUtils.lighten(color, 0.2F);
        }
        else
        {
            color = ColorUtils.parseColor("#EDEEF0");
        }

        return color;
    }

    private void bindProgress(View itemView, PlaylistItem playlistItem, boolean loading)
    {
        ProgressBar listenProgress = (ProgressBar) itemView.findViewById(R.id.item_listen_progress);
        ProgressBar loadedProgress = (ProgressBar) itemView.findViewById(R.id.item_loaded_progress);

        // The listen bar appears only once playback has a positive position; the loaded bar
        // appears only while the download is unfinished.
        ViewUtils.setVisible(listenProgress, playlistItem.lastPlayedPosition > 0);
        ViewUtils.setVisible(loadedProgress, loading);

        // The active media item's duration is scaled by 1000 to match the unit of
        // lastPlayedPosition; for example, 90.5 gives a maximum of 90500. With no active item the
        // maximum is 0.
        int duration = playlistItem.getActiveMediaItem() != null ? (int) (playlistItem.getActiveMediaItem().duration * 1000.0) : 0;

        // Both values are clamped at 0, so a negative duration or position cannot reach the
        // ProgressBar.
        listenProgress.setMax(Math.max(duration, 0));
        listenProgress.setProgress(Math.max(playlistItem.lastPlayedPosition, 0));

        // The byte counts are longs and are narrowed to int for the ProgressBar range.
        loadedProgress.setMax((int) playlistItem.downloadTotalBytes);
        loadedProgress.setProgress((int) playlistItem.downloadBytesComplete);
    }

    private void bindPlayingIndicator(View itemView, PlaylistItem item)
    {
        View playingIndicator = itemView.findViewById(R.id.item_playing_indicator);
        // The marker is tinted on every bind and shown only for the item MediaPlayback reports as
        // loaded; other rows take no space (GONE).
        int tint = ColorUtils.parseColor("#7E7F82");
        ViewUtils.setTint(playingIndicator, tint);

        boolean isCurrentItem = MediaPlayback.getInstance().isLoadedItem(item);
        playingIndicator.setVisibility(isCurrentItem ? View.VISIBLE : View.GONE);
    }

    /**
     * For the blurred backdrop: on success the view's background resource is cleared, and on
     * failure a solid indicator colour fills the box. Returning false in both cases lets Glide go
     * on to update the target as usual.
     */
    private RequestListener<Drawable> createBackgroundListener()
    {
        return new RequestListener<Drawable>()
        {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
            {
                if (target instanceof ImageViewTarget)
                {
                    ImageView imageView = ((ImageViewTarget<?>) target).getView();
                    imageView.setBackgroundResource(0);
                }

                return false;
            }

            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
            {
                if (target instanceof ImageViewTarget)
                {
                    ImageView imageView = ((ImageViewTarget<?>) target).getView();
                    imageView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.media_downloads_item_indicator_background));
                }

                return false;
            }
        };
    }

    /**
     * For the sharp artwork: on success the image is shown and the parent's logo loader is hidden.
     * On failure the image becomes INVISIBLE, which keeps its layout space, and the loader is
     * shown instead. Both return false so Glide still handles the target.
     */
    private RequestListener<Drawable> createImageListener()
    {
        return new RequestListener<Drawable>()
        {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
            {
                if (target instanceof ImageViewTarget)
                {
                    ImageView imageView = ((ImageViewTarget<?>) target).getView();
                    imageView.setVisibility(View.VISIBLE);
                    View parent = (View) imageView.getParent();
                    LogoLoaderUtil.setLogoLoaderVisibility(parent, View.GONE);
                }

                return false;
            }

            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
            {
                if (target instanceof ImageViewTarget)
                {
                    ImageView imageView = ((ImageViewTarget<?>) target).getView();
                    imageView.setVisibility(View.INVISIBLE);
                    View parent = (View) imageView.getParent();
                    LogoLoaderUtil.setLogoLoaderVisibility(parent, View.VISIBLE);
                }

                return false;
            }
        };
    }

    private void bindArtwork(View itemView, PlaylistItem playlistItem, boolean loading)
    {
        // Uses super's thumbnail sizes, which bypasses this class's getThumbnailHeight override.
        LogoLoaderUtil.showDefaultLogoLoader(imageLoader, itemView, super.getThumbnailWidth(), super.getThumbnailHeight());

        if (loading)
        {
            // While downloading, the loader is forced visible; a later successful image load hides
            // it again through the image listener.
            LogoLoaderUtil.setLogoLoaderVisibility(itemView, View.VISIBLE);
        }

        String encodedUrl = NetUtil.encodeUrl(playlistItem.getAlbumArtUrl(), null);

        // If the encoded remote URL is unusable, it falls back to the album art source, which
        // loadArt may resolve to a local file.
        if (!UrlUtil.isUsable(encodedUrl))
        {
            encodedUrl = playlistItem.getAlbumArtSource();
        }

        // The same source feeds both views: the backdrop is blurred, and the front view loads it
        // unchanged.
        loadArt(R.id.item_albumart_background, itemView, encodedUrl, createBackgroundListener(), true);
        loadArt(R.id.item_albumart, itemView, encodedUrl, createImageListener(), false);

        View newItemIndicator = itemView.findViewById(R.id.item_newitem_indicator);
        ViewUtils.setVisible(newItemIndicator, playlistItem.isNew());
    }

    /**
     * Does nothing if the row lacks the view. A non-null name is loaded as a File when such a file
     * exists on disk, and otherwise as the string itself. A null name cancels any pending load for
     * the view and leaves it visible.
     */
    private void loadArt(int viewId, View parent, String filename, RequestListener<Drawable> listener, boolean background)
    {
        ImageView imageView = ((ImageView) parent.findViewById(viewId));

        if (imageView == null)
        {
            return;
        }

        if (filename != null)
        {
            Object source = filename;
            File file = new File(filename);

            if (file.exists())
            {
                source = file;
            }

            RequestOptions options = new RequestOptions();

            if (background)
            {
                // The blur uses the library's (radius, sampling) constructor and is applied on top
                // of ImageLoader's shared options; non-background loads use plain new options.
                BlurTransformation blur = new BlurTransformation(8, 15);
                options = ImageLoader.getOptions().transform(blur);
            }

            ImageLoader.load(source, imageLoader, options, null).listener(listener).into(imageView);
        }
        else
        {
            imageLoader.clear(imageView);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onLongClick(View view)
    {
        // Clears touchDown so a refresh is no longer held back by this press. Returning true
        // consumes the long press, so no click follows it.
        touchDown = false;

        toggleSelection(view);
        return true;
    }

    /**
     * Flips the flag at the item's library index and redraws that row's background. When the first
     * flag is set, the action mode is started, but only if the context is a FragmentHostActivity.
     * Later changes invalidate the mode so onPrepareActionMode recounts the selection and rechecks
     * share. When the last flag is cleared, clearSelection runs.
     */
    public void toggleSelection(View view)
    {
        if (view != null && view.getTag() != null)
        {
            PlaylistItem playlistItem = (PlaylistItem) view.getTag();
            List<PlaylistItem> items = PlaylistLibrary.getItems();
            int itemIndex = items.indexOf(playlistItem);

            if (itemIndex >= 0 && itemIndex < checkedStates.size())
            {
                checkedStates.set(itemIndex, !checkedStates.get(itemIndex));
                bindSelectionBackground(view, playlistItem);
                if (getSelectedCount() > 0)
                {
                    if (actionMode == null && getContext() instanceof FragmentHostActivity)
                    {
                        // Now start the action mode, if it isn't running
                        AnalyticsTracker.INSTANCE.trackEvent("media_download_edit_mode_started", null);
                        actionMode = ((FragmentHostActivity) getContext()).startSupportActionMode(new ActionModeCallback(this));
                        // A full rebind switches every row's menu button to the gripper icon,
                        // since isActionModeActive() now reads differently.
                        notifyDataSetChanged();
                    }
                    else if (actionMode != null)
                    {
                        actionMode.invalidate();
                    }
                }
                else
                {
                    clearSelection();
                }
            }
        }
    }

    @Override
    public void clearSelection()
    {
        // Reset here as well, so an in-progress press cannot keep refreshItems blocked after
        // selection ends.
        touchDown = false;

        super.clearSelection();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        // Only down and up are tracked; returning false leaves the event for the row's click and
        // long-click handling.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            touchDown = true;
        }
        else if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP)
        {
            touchDown = false;
        }

        return false;
    }

    /**
     * Walks the library in order against checkedStates, so checkedStates must hold a flag for
     * every library item. Removals are announced, the playing item is stopped if it is being
     * deleted, the items are deleted, and the library is notified and saved once at the end.
     */
    public void deleteSelectedItems()
    {
        List<PlaylistItem> deleteItems = new ArrayList<>();
        List<PlaylistItem> playlistItems = PlaylistLibrary.getItems();
        PlaylistItem lastItem = null;
        int selectedItemCount = 0;

        // Example of the shifted positions: with flags at indices 1 and 3 and no header rows,
        // removals are announced at 1 and then at 3 - 1 = 2.
        for (int i = 0; i < playlistItems.size(); i++)
        {
            if (checkedStates.get(i))
            {
                // This is a selected item
                lastItem = playlistItems.get(i);
                deleteItems.add(lastItem);
                selectedItemCount++;
                // Removal is announced before any item is deleted; each adapter position is
                // shifted for earlier removals in the same pass and for the leading header rows.
                notifyItemRemoved(i - (selectedItemCount - 1) + itemIndexOffset());
            }
        }

        // For each item we want to delete, stop the player if it is currently playing
        for (PlaylistItem item : deleteItems)
        {
            // If a deleted item matches the player's current item by identifier, playback is
            // stopped and cleared before the item is removed.
            MediaPlayback player = MediaPlayback.getInstance();

            if (player.getCurrentItem() != null)
            {
                String currentItemIdentifier = player.getCurrentItem().getIdentifier();

                if (HeaderUtil.matches(item.getIdentifier(), currentItemIdentifier))
                {
                    player.stopAndClear();
                }
            }

            PlaylistLibrary.deleteItem(item, true);
        }

        // Notification and saving happen once, after every selected item has been deleted.
        PlaylistLibrary.notifyLibraryChanged();
        PlaylistLibrary.saveState();

        // The list may have changed, so validate the playlist
        MediaPlayback.restorePlaylistIndex();

        Resources res = getContext().getResources();
        String message = null;

        // One item names its title in the toast; several give the count. With nothing selected
        // there is no toast and clearSelection is not called here.
        if (selectedItemCount == 1)
        {
            message = String.format(res.getString(R.string.nowplaying_downloads_delete_one), lastItem.title);
        }
        else if (selectedItemCount > 1)
        {
            message = String.format(res.getString(R.string.nowplaying_downloads_delete_multiple), selectedItemCount);
        }

        if (message != null)
        {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();

            // Make sure nothing is selected
            clearSelection();
        }
    }

    /**
     * Skipped entirely while a row is pressed. If the flag count no longer equals the item count,
     * the flags are rebuilt and cleared, because an index-based selection would otherwise point at
     * the wrong items.
     */
    public void refreshItems()
    {
        // Don't refresh while a row is being touched
        if (touchDown)
        {
            return;
        }

        if (checkedStates.size() != getItemCount())
        {
            initSelection(getItemCount());

            clearSelection();
        }

        notifyDataSetChanged();
    }

    /**
     * Acts on selectedItem from the per-row menu. Cancel and delete both call
     * PlaylistLibrary.deleteItem with false; share opens a chooser when the item's saved sharing
     * data allows it. It always returns false.
     */
    @Override
    public boolean onMenuItemClick(ActionMenu menu, ActionMenuItem menuItem)
    {
        if (selectedItem == null)
        {
            return false;
        }

        if (menuItem.getItemId() == R.id.menuitem_cancel)
        {
            PlaylistLibrary.deleteItem(selectedItem, false);
        }
        else if (menuItem.getItemId() == R.id.menuitem_delete)
        {
            PlaylistLibrary.deleteItem(selectedItem, false);
        }
        else if (menuItem.getItemId() == R.id.menuitem_share)
        {
            SharingData sharingData = PlaylistLibrary.getSavedSharingData(PlaylistLibrary.getSharingDataKey(selectedItem));

            if (sharingData != null && sharingData.canShare())
            {
                Intent intent = Intent.createChooser(sharingData.getIntent(), "Share via");
                getContext().startActivity(intent);
            }
        }

        return false;
    }

    /**
     * Returns the library item at the lowest index whose flag is set. Both callers reach it with a
     * selection: onPrepareActionMode calls it only when the count is 1, and shareItem runs from
     * the share action, which that method shows only then.
     */
    private PlaylistItem findFirstSelectedItem()
    {
        int firstSelectedIndex = -1;

        for (int i = 0; i < checkedStates.size(); i++)
        {
            if (checkedStates.get(i))
            {
                firstSelectedIndex = i;
                break;
            }
        }

        return PlaylistLibrary.getItems().get(firstSelectedIndex);
    }

    /**
     * Shares the first selected item through a system chooser, using its saved sharing data;
     * nothing happens if that data is absent or cannot be shared.
     */
    private void shareItem()
    {
        PlaylistItem playlistItem = findFirstSelectedItem();

        if (playlistItem == null)
        {
            return;
        }

        SharingData sharingData = PlaylistLibrary.getSavedSharingData(PlaylistLibrary.getSharingDataKey(playlistItem));

        if (sharingData != null && sharingData.canShare())
        {
            Intent intent = Intent.createChooser(sharingData.getIntent(), "Share via");
            getContext().startActivity(intent);
        }
    }

    /**
     * Sets the row button to a gripper while action mode is active and to a menu icon otherwise.
     * The click and touch listeners reach the adapter only through a weak reference and do nothing
     * once it has been collected.
     */
    private void setupMenuButton(RecyclerView.ViewHolder holder, final PlaylistItem playlistItem)
    {
        final View itemView = holder != null ? holder.itemView : null;

        if (itemView != null && playlistItem != null)
        {
            ImageButton button = itemView.findViewById(R.id.item_action_menu_button);

            if (button == null)
            {
                return;
            }

            int iconId = isActionModeActive() ? R.drawable.button_gripper : R.drawable.button_actionmenu;
            int padding = ViewUtils.dpToPx(0f);

            // Manually set the button padding
            button.setPadding(padding, 0, padding, 0);

            // Set the button icon
            button.setImageDrawable(AppCompatResources.getDrawable(getContext(), iconId));

            final WeakReference<NowPlayingDownloadsAdapter> adapterRef = new WeakReference<>(this);

            // Register click handler to show the item menu
            button.setOnClickListener(new View.OnClickListener()
            {
                // Taps are ignored in action mode, where the button acts as a drag handle.
                // Otherwise it records the row's item, rebuilds the menu for it and shows the
                // menu.
                @Override
                public void onClick(View view)
                {
                    NowPlayingDownloadsAdapter adapter = adapterRef.get();

                    if (adapter != null)
                    {
                        if (!adapter.isActionModeActive())
                        {
                            adapter.selectedItem = playlistItem;
                            adapter.showItemMenu();

                            if (adapter.actionMenu != null)
                            {
                                adapter.actionMenu.show();
                            }
                        }
                    }
                }
            });

            button.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    NowPlayingDownloadsAdapter adapter = adapterRef.get();

                    // In action mode any touch on the gripper starts dragging this row's holder.
                    // Returning false lets the button still receive the event.
                    if (adapter != null && adapter.isActionModeActive() && holder != null)
                    {
                        AnalyticsTracker.INSTANCE.trackEvent("media_download_drag_drop_started", null);
                        adapter.itemTouchHelper.startDrag(holder);
                    }

                    return false;
                }
            });
        }
    }

    /**
     * An existing menu is dismissed and emptied before reuse. If selectedItem is null, the menu is
     * left empty. An unfinished download offers cancel only; a finished one offers delete, plus
     * share when its saved sharing data allows it.
     */
    private void showItemMenu()
    {
        if (actionMenu != null)
        {
            actionMenu.dismiss();
            actionMenu.reset();
        }
        else
        {
            actionMenu = new ActionMenu(getContext());
            actionMenu.setOnMenuItemClickListener(this);
        }

        PlaylistItem playlistItem = selectedItem;

        if (playlistItem == null)
        {
            return;
        }

        if (playlistItem.downloadState != PlaylistItem.DownloadState.DOWNLOAD_COMPLETE)
        {
            actionMenu.addItem(new ActionMenuItem(R.id.menuitem_cancel,
                    R.string.nowplaying_download_cancel,
                    R.drawable.icon_actionmenu_cancel,
                    true));

        }
        else
        {
            // Download complete, options are: delete, share
            actionMenu.addItem(new ActionMenuItem(R.id.menuitem_delete,
                    R.string.button_delete,
                    R.drawable.icon_actionmenu_delete,
                    true));

            SharingData sharingData = PlaylistLibrary.getSavedSharingData(PlaylistLibrary.getSharingDataKey(selectedItem));

            if (sharingData != null && sharingData.canShare())
            {
                actionMenu.addItem(new ActionMenuItem(R.id.menuitem_share,
                        R.string.button_share,
                        R.drawable.icon_actionmenu_share,
                        true));
            }
        }
    }

    /**
     * Drives the multi-select action bar for the adapter passed in: a custom title view, a menu
     * that depends on the selection, and clearing the selection when the mode ends.
     */
    private class ActionModeCallback implements ActionMode.Callback
    {
        private NowPlayingDownloadsAdapter adapter;

        public ActionModeCallback(NowPlayingDownloadsAdapter adapter)
        {
            this.adapter = adapter;
        }

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            // A fading title view replaces the default title; its text is set in
            // onPrepareActionMode.
            FadingTextView title = (FadingTextView) ViewUtils.inflate(R.layout.actionbar_fading_title, null, getContext());
            mode.setCustomView(title);

            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.nowplaying_downloads_editmode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // Runs again after each invalidate from toggleSelection. Share is shown only for
            // exactly one selected item with shareable data, and the title shows the count; for
            // example, three selected gives "3 Selected" with share hidden.
            MenuItem shareMenuItem = menu.findItem(R.id.menuitem_share);
            int selectedCount = adapter.getSelectedCount();
            boolean showShareMenuItem = false;

            if (selectedCount == 1)
            {
                PlaylistItem playlistItem = adapter.findFirstSelectedItem();

                if (playlistItem != null)
                {
                    SharingData sharingData = PlaylistLibrary.getSavedSharingData(PlaylistLibrary.getSharingDataKey(playlistItem));

                    if (sharingData != null && sharingData.canShare())
                    {
                        showShareMenuItem = true;
                    }
                }
            }

            shareMenuItem.setVisible(showShareMenuItem);

            if (mode.getCustomView() instanceof FadingTextView)
            {
                String title = String.format("%d Selected", selectedCount);
                ((FadingTextView) mode.getCustomView()).setText(title);
            }

            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item)
        {
            // Returns true only for the two handled actions, delete and share; any other menu item
            // returns false.
            int itemId = item.getItemId();
            if (itemId == R.id.menuitem_delete)
            {
                adapter.deleteSelectedItems();
                return true;
            }
            else if (itemId == R.id.menuitem_share)
            {
                adapter.shareItem();
                return true;
            }
            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Ending the mode in any way, such as the back button or the done control, clears
            // every selection flag.
            adapter.clearSelection();
        }
    }

    /**
     * Starts with vertical drag only and no swipe directions (0); updateDragFlags widens the drag
     * directions for grids.
     */
    ItemTouchHelper.SimpleCallback dragCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0)
    {
        @Override
        public boolean isLongPressDragEnabled()
        {
            return false;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
        {
            // Adapter positions include leading header rows. Any move that touches a position
            // below itemIndexOffset() is refused.
            int sourcePosition = viewHolder.getAdapterPosition();
            int destPosition = target.getAdapterPosition();

            int offset = itemIndexOffset();

            if (sourcePosition < offset || destPosition < offset)
            {
                return false;
            }

            // Example: with one header row, dragging from position 3 to position 2 moves library
            // index 2 to index 1.
            int sourceIndex = sourcePosition - offset;
            int destIndex = destPosition - offset;

            PlaylistLibrary.moveItem(sourceIndex, destIndex);

            // In case the index has changed, make sure it is validated
            MediaPlayback.restorePlaylistIndex();

            // The int argument selects List.remove(int index), so the flag travels with its item
            // and the selection stays attached to the same entry after the move.
            Boolean selected = checkedStates.remove(sourceIndex);
            checkedStates.add(destIndex, selected);

            recyclerView.getAdapter().notifyItemMoved(sourcePosition, destPosition);
            return true;
        }

        // Swipe directions are 0, so ItemTouchHelper never starts a swipe and this is never
        // needed.
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i)
        {

        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
        {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

            // Lifts the row's first child by 16 dp while it is being dragged. This assumes the row
            // view is a ViewGroup.
            if (isCurrentlyActive)
            {
                View itemView = ((ViewGroup) viewHolder.itemView).getChildAt(0);
                ViewCompat.setElevation(itemView, (float) ViewUtils.dpToPx(16));
            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
        {
            super.clearView(recyclerView, viewHolder);

            // Drops the elevation back to 0 when the drag or its settle animation ends.
            View itemView = ((ViewGroup) viewHolder.itemView).getChildAt(0);
            ViewCompat.setElevation(itemView, 0);
        }
    };

    /**
     * The null check covers calls made before field initializers run, such as from the superclass
     * constructor if it calls updateGridLayout. For example, three columns allow up, down, start
     * and end, while one column allows only up and down.
     */
    private void updateDragFlags()
    {
        if (dragCallback != null)
        {
            // Vertical dragging always; horizontal dragging only in a multi-column grid
            int flags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;

            if (columns > 1)
            {
                flags |= ItemTouchHelper.START | ItemTouchHelper.END;
            }

            dragCallback.setDefaultDragDirs(flags);
        }
    }
}
