/*
 * Renders a media item's detail screen from a MediaDetailHandler. The screen has a 16:9 poster
 * with artwork and an optional video play overlay, a share menu, themed text fields, and two
 * button grids, the first of which can start with a listen/download control. initializeContent has
 * the handler initialize its playlist and then runs the setup steps in a fixed order. A play tap
 * hands a playlist to the shared MediaPlayback and opens its player screen. While its view exists,
 * the fragment is registered as a PlaylistLibrary listener, and it refreshes the download icon on
 * library changes, item updates, resume and tab activation.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.ActionMenuView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.gridlayout.widget.GridLayout;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistUtil;
import com.lanmetra.thechurchapp.media.MediaPlayback;
import com.lanmetra.util.AnalyticsTracker;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.LogoLoaderUtil;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.TCAShareActionProvider;

import app.structure.DimenRes;
import app.structure.DrawableRes;
import app.structure.IdRes;
import app.structure.LayoutRes;
import app.structure.StringResources;

import app.structure.ScheduleThemes;

import java.net.URL;
import java.util.List;

import com.bumptech.glide.Glide;
import com.lanmetra.util.ImageLoader;

/**
 * Implementing PlaylistLibrary.Listener lets library and item changes reach the download icon
 * while the view exists.
 */
public class MediaDetailFragment extends HandlerFragment implements PlaylistLibrary.Listener
{
    private static final String TAG                  = "MediaDetailFragment";
    
    private static final int ID_POSTER_CONTAINER   = IdRes.detail_poster_container;
    private static final int ID_ARTWORK            = IdRes.detail_artwork;
    private static final int ID_TITLE              = IdRes.detail_title;
    private static final int ID_SUBTITLE           = IdRes.detail_subtitle;
    private static final int ID_ALT1               = IdRes.detail_alt1;
    private static final int ID_ALT2               = IdRes.detail_alt2;
    private static final int ID_ALT3               = IdRes.detail_alt3;
    private static final int ID_DESCRIPTION        = IdRes.detail_description;
    private static final int ID_PREBUTTONS         = IdRes.detail_pre_buttons;
    private static final int ID_POSTBUTTONS        = IdRes.detail_post_buttons;
    
    /**
     * Layouts inflated for navigation buttons and for the listen control, one variant with a
     * download cap and one without.
     */
    private static final int LAYOUT_BUTTON            = LayoutRes.button;
    private static final int LAYOUT_LISTEN_BUTTON_WITH_DOWNLOAD = LayoutRes.button_listen_with_download;
    private static final int LAYOUT_LISTEN_BUTTON_NO_DOWNLOAD = LayoutRes.button_listen_no_download;
    
    /**
     * Source of all content. The setup methods and click handlers dereference it, so
     * initializeContent needs the handler-taking constructor to have run.
     */
    private MediaDetailHandler mediaDetail = null;
    private PlaylistItem item = null;
    
    /**
     * The platform uses this no-argument constructor when it recreates fragments; it leaves
     * mediaDetail null.
     */
    public MediaDetailFragment()
    {
        this.mediaDetail = null;
    }
    
    /**
     * Suppresses the lint check against fragment constructors with arguments; the handler also
     * goes to HandlerFragment.
     */
    @SuppressLint("ValidFragment")
    public MediaDetailFragment(MediaDetailHandler item)
    {
        super(item);
        
        this.mediaDetail = item;
    }
    
    /**
     * Adds v, then picks its gravity from the grid's child count after insertion: an odd count
     * means LEFT and an even count means RIGHT. For example, the audio control added first gives
     * count 1 and LEFT, the next button gives 2 and RIGHT, and a third gives 3 and LEFT. Width,
     * height and top margin then override whatever params the child had.
     */
    private void addViewToGrid(View v, GridLayout grid, int width, int height, int topMargin)
    {
        grid.addView(v);
        // The cast relies on addView having given the child GridLayout params, since the children
        // here are inflated without a parent.
        GridLayout.LayoutParams params = (GridLayout.LayoutParams)v.getLayoutParams();
        int colCount = grid.getChildCount();
        
        if (1 == colCount % 2)
        {
            params.setGravity(Gravity.LEFT);
        }
        else
        {
            params.setGravity(Gravity.RIGHT);
        }
        
        // custom button properties
        params.width = width;
        params.height = height;
        params.topMargin = topMargin;
        v.setLayoutParams(params);
    }
    
    private void downloadAudio()
    {
        // Re-reads the item from the library so the switch sees its current download state.
        PlaylistItem item = PlaylistLibrary.getItem(this.mediaDetail.getPlaylistItem());
        
        switch (item.downloadState)
        {
            // Items that are queued, downloading or already downloaded open the downloads screen
            // instead of starting another download.
            case DOWNLOAD_IN_PROGRESS:
            case DOWNLOAD_PENDING:
            case DOWNLOAD_COMPLETE:
                // open download manager
                NavigationHandler.navigate("mediaDownloads", (String)null, this.getContext());
                break;
            case ONLINE_FILE:
            case UNKNOWN:
                // The analytics event is recorded only when downloadItem returns true.
                if (PlaylistLibrary.downloadItem(item))
                {
                    AnalyticsTracker.INSTANCE.trackEvent("download_started_from_media_detail", null);
                }
                break;
        }
    }
    
    /**
     * Returns null when there is no audio, which makes setupButtonGrid add no audio control.
     * Otherwise it inflates the listen layout, with a download cap only when downloadable, wires
     * the play and download clicks, and tints both from the theme palette.
     */
    private ViewGroup getAudioButtonView(boolean hasAudio, boolean downloadable)
    {
        ViewGroup vg = null;
        
        // add icon and listen button if "listen" is present
        if (hasAudio)
        {
            // get theme palette
            ColorPalette palette = ApplicationInstance.getThemePalette();
            
            // inflate the view
            if (downloadable)
            {
                // Inflated without a parent; GridLayout params are assigned later, when
                // addViewToGrid adds it to the grid.
                vg = (ViewGroup)ViewUtils.inflate(LAYOUT_LISTEN_BUTTON_WITH_DOWNLOAD, null,
                        getActivity());
                
                // download button
                View downloadIcon = vg.findViewById(IdRes.detail_play_audio_button_action_cap);
                ViewUtils.setBackgroundTint(downloadIcon, palette.block);
                downloadIcon.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        downloadAudio();
                    }
                });
            }
            else
            {
                vg = (ViewGroup)ViewUtils.inflate(LAYOUT_LISTEN_BUTTON_NO_DOWNLOAD, null,
                        getActivity());
            }
            
            // set button onclick handler
            View v = vg.findViewById(IdRes.detail_play_audio_button_action_main);
            v.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    playAudio();
                }
            });
            
            // set colors on audio button
            ViewUtils.setBackgroundTint(v, palette.block);
            ViewUtils.setBackgroundTint(vg.findViewById(IdRes.button_listen_imageview), palette.primaryAccent);
            ViewUtils.setTextColor(vg, IdRes.button_listen_textview, palette.primaryAccent);
        }
        
        return vg;
    }
    
    /**
     * Returns -1 unless the grid has exactly two columns. Otherwise the width is (screen width ×
     * ratio − spacing after pixelsToDp) / 2. For example, widthPixels 1080 and a ratio of 0.9 give
     * 972.0; if pixelsToDp turns the spacing into 16, the width is (972 − 16) / 2 = 478.
     */
    private int getButtonWidthForGridLayout(GridLayout grid) {
        // Used as a layout width, -1 equals ViewGroup.LayoutParams.MATCH_PARENT, which is what
        // grids without two columns pass to their children.
        int gridWidth = -1;
        if (null != grid && 2 == grid.getColumnCount()) {
            int width = DeviceUtils.getDisplayMetrics().widthPixels;
            int spacing = getActivity().getResources().getDimensionPixelSize(DimenRes.button_column_spacing);
            float gridWidthPx = AppUtil.getDimensionFloat(DimenRes.detail_button_grid_width_ratio) * width;
            gridWidth = (int)((gridWidthPx - ViewUtils.pixelsToDp(spacing)) / 2.0f);
            Log.d(TAG, "2 column grid --> gridWidth(px)=" + gridWidthPx + " buttonWidth (px)=" + gridWidth);
        }

        return gridWidth;
    }
    
    /**
     * May return null; hasPlayer is the check made before any playback call.
     */
    private MediaPlayback getPlayer()
    {
        return MediaPlayback.getInstance();
    }
    
    private boolean hasPlayer()
    {
        return null != getPlayer();
    }
    
    @Override
    public int getLayoutResourceId()
    {
        return LayoutRes.detail;
    }
    
    @Override
    public void initializeContent()
    {
        // On phones the activity's orientation is set from getSupportedOrientations; tablets keep
        // their current setting.
        if (!DeviceUtils.isTablet())
        {
            // make sure activity is rotatable
            getActivity().setRequestedOrientation(getSupportedOrientations());
        }

        // prepare the playlist
        this.mediaDetail.initializePlaylist();

        // These steps follow initializePlaylist. setupButtons dereferences the handler's playlist
        // item, so the item must be non-null by then.
        setupPosterContainer();
        setupVideoLayout();
        setupSharingView();
        setupTextViews();
        setupDivider();
        setupButtons();
        
        // set title
        this.setTitle(this.mediaDetail.getHeaderTitle());
        
        // Recomputes hasMedia from the current audio and video flags before the options menu is
        // refreshed; the field is written only when the value changed.
        boolean hasMedia = this.mediaDetail.hasMedia;
        boolean newHasMedia = this.mediaDetail.hasAudio() || this.mediaDetail.hasVideo();
        
        if (hasMedia != newHasMedia)
        {
            this.mediaDetail.hasMedia = newHasMedia;
        }
        
        this.refreshOptionsMenu();
        
        showContent();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state)
    {
        // Sets an opaque theme background, then registers with PlaylistLibrary. onDestroyView
        // removes the registration, so the two calls must stay paired, because the callbacks look
        // up views of this fragment.
        View v = super.onCreateView(inflater, container, state);
    	setBackgroundColor(ColorUtils.withoutAlpha(ApplicationInstance.getThemePalette().primary));
        
        // add listener to playlistlibrary
        PlaylistLibrary.addListener(this);
        
        return v;
    }
    
    /**
     * Unregisters before the view is torn down, mirroring the registration in onCreateView.
     */
    @Override
    public void onDestroyView()
    {
        // remove listener from playlist library
        PlaylistLibrary.removeListener(this);
        
        super.onDestroyView();
    }
    
    /**
     * Updates for items other than the handler's playlist item are ignored.
     */
    @Override
    public void onItemUpdated(PlaylistItem updatedItem)
    {
        // only update if this item is what we are looking at
        if (updatedItem.matches(this.mediaDetail.getPlaylistItem()))
        {
            setDownloadIcon(updatedItem);
        }
    }
    
    @Override
    public void onLibraryChanged()
    {
        // Both null checks guard callbacks that arrive while no handler or playlist item is set.
        if (null != this.mediaDetail && null != this.mediaDetail.getPlaylistItem())
        {
            // update download icon if added to library
            PlaylistItem updatedItem = PlaylistLibrary.getItem(this.mediaDetail.getPlaylistItem());
            setDownloadIcon(updatedItem);
        }
    }
    
    /**
     * The icon is refreshed here and on tab activation because the library's download state can
     * change while the screen is not shown.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        
        // refresh download icon
        setupDownloadIcon();
    }
    
    @Override
    public void onTabActive(boolean isActive)
    {
    	super.onTabActive(isActive);
    	
    	// refresh download icon
    	if (isActive)
    	{
    		setupDownloadIcon();    		
    	}
    }
    
    /**
     * When no player exists, a toast is shown and nothing is queued. Otherwise the player's live
     * playlist, or its saved one if that is empty, is compared with the handler's playlist.
     * Queuing starts at index 0, and then the player screen is opened.
     */
    private void playAudio()
    {
        // make sure we have the player an error will be produced otherwise
        if (hasPlayer())
        {
            // retrieve playlist from player
            List<PlaylistItem> currentPlaylist = getPlayer().getPlaylist();
            
            // playlist from player shouldn't be null or empty nonetheless use the saved list
            if (!StringUtils.isNotEmpty(currentPlaylist))
            {
                // A null or empty live playlist falls back to the saved playlist for the
                // comparison.
                currentPlaylist = getPlayer().getSavedPlaylist();
            }
            
            // turn handler playlist to playlist items
            List<PlaylistItem> newPlaylist = this.mediaDetail.getPlaylist();
            
            getPlayer().playWhenReady = true;
            
            // When comparePlaylist finds the lists equal, the player's own list is queued again;
            // otherwise the handler's list replaces it. The third setQueue argument is false here,
            // while the video overlay passes true.
            if (PlaylistUtil.comparePlaylist(newPlaylist, currentPlaylist))
            {
                // -> set player's playlist & play desired track
                getPlayer().setQueue(currentPlaylist, 0, false);
            }
            else
            {
                // -> set player's playlist & play desired track
                getPlayer().setQueue(newPlaylist, 0, false);
            }
            
            // open player
            getPlayer().navigateToPlaylist(getActivity());
        }
        else
        {
            // show error
            AppUtil.showToast(getActivity(), getString(StringResources.error_player_not_ready));
        }
    }
    
    /**
     * Public toggle for the video play overlay; setupVideoLayout calls it with the handler's video
     * flag.
     */
    public void showIntermediaryPlayButton(boolean show)
    {
        int up = IdRes.video_play_button_overlay;
        View v = findViewById(up);
        ViewUtils.setVisibilityState(v, show, View.INVISIBLE, false);
    }
    
    /**
     * Pending and in-progress downloads share the downloading icon, a complete download gets the
     * downloaded icon, and every other state, such as ONLINE_FILE or UNKNOWN, gets the plain
     * download icon.
     */
    private void setDownloadIcon(PlaylistItem actualItem)
	{
		// determine download icon drawable
		int drawable;
		switch (actualItem.downloadState)
		{
			case DOWNLOAD_PENDING:
			case DOWNLOAD_IN_PROGRESS:
				drawable = DrawableRes.icon_button_downloading_mediadetail;
				break;
			case DOWNLOAD_COMPLETE:
                drawable = DrawableRes.icon_button_downloaded_mediadetail;
				break;
            default:
                drawable = DrawableRes.icon_button_download;
                break;
		}
		
		// set download icon
		ImageView downloadIcon = (ImageView)findViewById(IdRes.detail_play_audio_icon_download);
        // The icon view may be absent from the current layout, in which case the update is
        // skipped.
        if (null != downloadIcon)
        {
    		downloadIcon.setBackgroundResource(drawable);
            ViewUtils.setBackgroundTint(downloadIcon, ApplicationInstance.getThemePalette().primaryAccent);
        }
	}
    
    /**
     * Clears the grid first so repeated setup does not duplicate children. It then adds the audio
     * control, if there is one, followed by each visible navigation button, all sized by
     * addViewToGrid.
     */
    private void setupButtonGrid(GridLayout grid, List<NavigationItem> buttons, int height, int topMargin, ViewGroup audioButtonsView)
    {
        if (null != grid)
        {
            // remove all views from grid
            grid.removeAllViews();
            
            // Computed once per grid and shared by every child, so all buttons in a two-column
            // grid get the same width.
            int width = getButtonWidthForGridLayout(grid);
            
            // add audio control if present
            if (null != audioButtonsView)
            {
                // Added before the navigation buttons, so the audio control is child 1 and lands
                // in the left column.
                addViewToGrid(audioButtonsView, grid, width, height, topMargin);
            }
            
            // add buttons as defined
            if (null != buttons)
            {
                for (final NavigationItem navItem : buttons)
                {
                    // Hidden items are skipped before they are added, so they do not shift the
                    // left/right alternation.
                    if (navItem.hideItem())
                    {
                        continue;
                    }
                    
                    // create and init text view which acts as button
                    Button btn = (Button)ViewUtils.inflate(LAYOUT_BUTTON, null, this.getActivity());
                    ViewUtils.setBackgroundTint(btn, ApplicationInstance.getThemePalette().block);
                    ViewUtils.setBorderColor(btn, ApplicationInstance.getThemePalette().primaryAccent);
                    btn.setText(navItem.getName());
                    btn.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Passes the item's navigation handler and the activity current at tap
                            // time to navigateOrShowError.
                            NavigationHandler.navigateOrShowError(navItem.getNavigationHandler(),
                                    getActivity());
                        }
                    });
                    
                    // add view into grid layout
                    addViewToGrid(btn, grid, width, height, topMargin);
                }
            }
        }
    }
    
    /**
     * Group 0 fills the grid with ID_PREBUTTONS and gets the audio control first; group 1 fills
     * ID_POSTBUTTONS without it. The playlist item is dereferenced even when there is no audio.
     * The download icon is refreshed last, after the listen layout has been added.
     */
    private void setupButtons()
    {
        // determine audio button (play + download)
        ViewGroup audioButton = getAudioButtonView(this.mediaDetail.hasAudio(), this.mediaDetail
                        .getPlaylistItem().isDownloadable());
        
        // fetch views
        GridLayout buttonsBefore = (GridLayout)getView().findViewById(ID_PREBUTTONS);
        GridLayout buttonsAfter = (GridLayout)getView().findViewById(ID_POSTBUTTONS);

        // Pixel sizes from dimension resources, shared by both grids.
        int buttonHeight = getActivity().getResources().getDimensionPixelSize(DimenRes.button_height);
        int buttonTopMargin = getActivity().getResources().getDimensionPixelSize(DimenRes.button_top_margin);
        
        setupButtonGrid(buttonsBefore, this.mediaDetail.getButtons(0), buttonHeight, buttonTopMargin, audioButton);
        setupButtonGrid(buttonsAfter, this.mediaDetail.getButtons(1), buttonHeight, buttonTopMargin, null);
        
        // init downloadicon if any
        setupDownloadIcon();
    }
    
    /**
     * Tints the divider, then may hide the button container in favour of the divider. On a tablet
     * in portrait this also requires group 1 to be empty; on phones and in landscape only the
     * shared conditions apply. When the conditions fail, neither view's visibility is changed
     * here.
     */
    private void setupDivider()
    {
        // fetch and init divider
        View divider = findViewById(IdRes.detail_divider);
        if (null != divider)
        {
            divider.setBackgroundColor(ColorUtils.withoutAlpha(ApplicationInstance.getThemePalette().block));
        }
        
        // get view containing the buttons and the divider
        ViewGroup buttonAndDividerContainer = (ViewGroup)findViewById(IdRes.button_container);
        
        // the divider replaces the buttons view when both views exist, sharing data and a description
        // are present and there is neither audio nor a leading button
        if (null != divider && null != buttonAndDividerContainer && mediaDetail.hasActionSheetData()
                && null != this.mediaDetail.description && !this.mediaDetail.hasAudio()
                && !this.mediaDetail.hasButtons(0))
        {
            // portrait && tab
            if (DeviceUtils.isTablet() && getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                // check for bottom buttons
                if (!this.mediaDetail.hasButtons(1))
                {
                    // hide the buttons view and display the divider
                    buttonAndDividerContainer.setVisibility(View.GONE);
                    divider.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // hide the buttons view and display the divider
                buttonAndDividerContainer.setVisibility(View.GONE);
                divider.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /** Sets the download icon for audio to the correct state */
    private void setupDownloadIcon()
	{
		// Runs only when the download icon view exists, and then reads the library's copy of the
		// item for its current state.
		if (findViewById(IdRes.detail_play_audio_icon_download) != null)
		{
			// init download icon
			PlaylistItem actualItem = PlaylistLibrary.getItem(this.mediaDetail.getPlaylistItem());
			setDownloadIcon(actualItem);
		}
	}

    /**
     * Sizes the poster to screen width × the poster width ratio, with a height of 0.5625 of that
     * width. For example, 1080 px with a ratio of 1.0 gives 1080 wide, and 1080 × 0.5625 = 607.5
     * truncates to 607 high.
     */
    private void setupPosterContainer()
    {
        // fetch container
        ViewGroup poster = (ViewGroup)findViewById(ID_POSTER_CONTAINER);
        
        // dimension of poster container are calculated based on actual width --> 0.5625 = 16:9
        if (null != poster)
        {
            ViewGroup.LayoutParams params = poster.getLayoutParams();
            params.width = (int)(DeviceUtils.getDisplayMetrics().widthPixels * AppUtil.getDimensionFloat(DimenRes.detail_poster_width_ratio));
            params.height = (int)(params.width * 0.5625f);
            poster.setLayoutParams(params);

            poster.setBackgroundColor(ColorUtils.withoutAlpha(ApplicationInstance.getThemePalette().block));
            
            ViewGroup actionBarSpacer = (ViewGroup) findViewById(IdRes.action_bar_spacer);
            // Outside FullscreenFragmentActivity the action bar spacer's margins are zeroed; the
            // cast requires the spacer's params to be LinearLayout params.
            if (actionBarSpacer != null && !(getActivity() instanceof FullscreenFragmentActivity))
            {
                LinearLayout.LayoutParams actionBarParams = (LinearLayout.LayoutParams) actionBarSpacer.getLayoutParams();
                actionBarParams.setMargins(0, 0, 0, 0);
                actionBarSpacer.setLayoutParams(actionBarParams);
            }
        }
        
        // Called after the sizing above, because setupPosterImage reads the container's width and
        // height.
        setupPosterImage();
    }

    /**
     * Takes the image size from the poster container's params, or uses a square of full screen
     * width when the container is missing. It shows the default logo loader at that size, then
     * loads the artwork.
     */
    private void setupPosterImage()
    {
        // fetch poster image
        ViewGroup posterContainer = (ViewGroup)findViewById(ID_POSTER_CONTAINER);
        int imageWidth;
        int imageHeight;
        
        if (posterContainer != null)
        {
            // prepare the poster image. we set the width and height to avoid loading more pixels into memory than required 
            ViewGroup.LayoutParams posterContainerParams = posterContainer.getLayoutParams();
            imageWidth = posterContainerParams.width;
            imageHeight = posterContainerParams.height;
        }
        else
        {
            // without the posterContainer there is no ratio available --> taking full width
            imageWidth = DeviceUtils.getScreenWidth();
            // Square fallback: the height equals the screen width.
            imageHeight = imageWidth;
        }

        LogoLoaderUtil.showDefaultLogoLoader(Glide.with(this), contentRootView, imageWidth, imageHeight);
        
        // adjust and bind image to poster image view
        ImageView artworkImageView = (ImageView)findViewById(ID_ARTWORK);
        if (null != artworkImageView)
        {
            URL imageUrl = this.mediaDetail.getImageUrl(false, imageWidth);
            // No artwork is loaded when the handler returns no URL for this width.
            if (null != imageUrl)
            {
                // override limits decoding to the poster size, so Glide does not hold more pixels
                // than are displayed.
                ImageLoader.load(imageUrl.toString(), Glide.with(this))
                    .override(imageWidth, imageHeight)
                    .into(artworkImageView);
            }
        }
    }
    
    /**
     * Sets the menu's popup theme, fills the share menu from the handler's sharing data, tints its
     * share icon with the secondary accent, and then shows the menu only when that data can be
     * shared.
     */
    private void setupSharingView()
    {
        // fetch share options view if present
        ActionMenuView actionMenuView = (ActionMenuView)findViewById(IdRes.detail_share_action_menu_view);
        
        // set action sheet data content
        SharingData shareData = this.mediaDetail != null ? this.mediaDetail.sharingData : null;
        
        // just set it up if available
        if (null != actionMenuView)
        {
            actionMenuView.setPopupTheme(ScheduleThemes.ThemeOverlay_AppCompat_Light);
            
            TCAShareActionProvider.setup(getActivity(), actionMenuView.getMenu(), shareData, null);
            
            // color icon
            MenuItem shareMenuItem = actionMenuView.getMenu().findItem(IdRes.menuitem_share);
            if (null != shareMenuItem)
            {
                // Wrapping and mutating gives this item its own drawable state, so the tint does
                // not spread to other users of the same icon resource.
                Drawable drawable = DrawableCompat.wrap(shareMenuItem.getIcon()).mutate();
                DrawableCompat.setTint(drawable, ColorUtils.withoutAlpha(ApplicationInstance.getThemePalette().secondaryAccent));
                shareMenuItem.setIcon(drawable);
            }
        }
        
        boolean sharable = null != shareData && shareData.canShare();
        
        // show the share view only when there is something to share
        ViewUtils.setVisible(actionMenuView, sharable);
    }
    
    /**
     * The title uses the primary accent and every other field the secondary accent. The three
     * extra subtitle slots take indexes 0 to 2, and the description goes through setHtmlText
     * instead of setText.
     */
    private void setupTextViews()
    {
        // get theme palette
        ColorPalette palette = ApplicationInstance.getThemePalette();
        
        // set titles and descriptions
        ViewUtils.setText(getView(), ID_TITLE, this.mediaDetail.title, true);
        ViewUtils.setTextColor(getView(), ID_TITLE, palette.primaryAccent);
        
        // get media detail's information
        ViewUtils.setText(getView(), ID_SUBTITLE, this.mediaDetail.subtitle, true);
        ViewUtils.setTextColor(getView(), ID_SUBTITLE, palette.secondaryAccent);
        
        ViewUtils.setText(getView(), ID_ALT1, this.mediaDetail.getExtraSubtitle(0), true);
        ViewUtils.setTextColor(getView(), ID_ALT1, palette.secondaryAccent);
        
        ViewUtils.setText(getView(), ID_ALT2, this.mediaDetail.getExtraSubtitle(1), true);
        ViewUtils.setTextColor(getView(), ID_ALT2, palette.secondaryAccent);
        
        ViewUtils.setText(getView(), ID_ALT3, this.mediaDetail.getExtraSubtitle(2), true);
        ViewUtils.setTextColor(getView(), ID_ALT3, palette.secondaryAccent);
        
        ViewUtils.setHtmlText(getView(), ID_DESCRIPTION, this.mediaDetail.description, false);
        ViewUtils.setTextColor(getView(), ID_DESCRIPTION, palette.secondaryAccent);
    }
    
    /** 
	 * Adds a touch listener to the poster when video present.
	 * Also adds a video icon to mask the poster picture.
	 */
	private void setupVideoLayout()
	{
	    // The overlay is shown and gets a click listener only when there is video; without video
	    // its listener is cleared.
	    boolean hasVideo = this.mediaDetail.hasVideo();
	    
	    // show/hide play button overlay
        this.showIntermediaryPlayButton(hasVideo);
	    
		// The cast requires the overlay id to refer to an ImageButton in this layout.
		View v = (ImageButton)findViewById(IdRes.video_play_button_overlay);
		if (null != v)
		{
		    if (hasVideo)
		    {
    		    // Uses the same playlist selection as playAudio but passes true as setQueue's
    		    // third argument. When no player exists, the tap does nothing and shows no toast.
    		    v.setOnClickListener(new View.OnClickListener()
    			{
    				@Override
    				public void onClick(View v)
    		        {
    				    // make sure we have the player
    				    if (hasPlayer())
    				    {
    				        // retrieve playlist from player
    	                    List<PlaylistItem> currentPlaylist = getPlayer().getPlaylist();
    	                    
    	                    // playlist from player shouldn't be null or empty nonetheless use the saved list
    	                    if (!StringUtils.isNotEmpty(currentPlaylist))
    	                    {
    	                        currentPlaylist = getPlayer().getSavedPlaylist();
    	                    }
    	                    
    	                    // turn handler playlist to playlist items
    	                    List<PlaylistItem> newPlaylist = mediaDetail.getPlaylist();
    	                    
    	                    getPlayer().playWhenReady = true;
    	                    
    	                    if (PlaylistUtil.comparePlaylist(newPlaylist, currentPlaylist))
    	                    {
    	                        // -> set player's playlist & play desired track
    	                        getPlayer().setQueue(currentPlaylist, 0, true);
    	                    }
    	                    else
    	                    {
    	                        // -> set player's playlist & play desired track
    	                        getPlayer().setQueue(newPlaylist, 0, true);
    	                    }
    	                    
    	                    // open player
    	                    getPlayer().navigateToPlaylist(getActivity());
    				    }
    			    }
    			});
		    }
		    else
		    {
		        v.setOnClickListener(null);
		    }
		}
	}
    
    /**
     * Ignores the passed options and always uses the theming instance's display options for the
     * loading view.
     */
    @Override
    protected void updateLoadingView(DisplayOptions displayOptions)
    {
        super.updateLoadingView(ApplicationInstance.getInstanceForTheming().displayOptions);
    }
}
