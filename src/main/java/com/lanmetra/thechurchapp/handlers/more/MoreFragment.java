/*
 * Builds the screen for a "more" page from a MoreHandler: a banner slideshow, a description, and
 * two grids of buttons (group 0 before the content, group 1 after it). initializeContent looks up
 * the views, decides whether a horizontal content row should collapse to one column, and then runs
 * the banner, container, description and button setup steps in that order. The single-column flag
 * set there is the shared state that the later layout steps read. The size values used come from
 * static fields computed once, when the class is first loaded.
 */
package com.lanmetra.thechurchapp.handlers.more;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.LogoLoaderUtil;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.ButtonGridLayout;
import com.lanmetra.widgets.SlideShowImageView;

import app.structure.DimenRes;
import app.structure.IdRes;
import app.structure.LayoutRes;

import java.net.URL;
import java.util.List;

import com.bumptech.glide.Glide;

public class MoreFragment extends HandlerFragment {

	private static final String TAG = "MoreFragment";

    private MoreHandler morePage;

	/**
	 * Read once from resources at class load time; all instances share the value.
	 */
	private static int contentMarginHorizontal = TheChurchApp.getAppContext().getResources().getDimensionPixelSize(DimenRes.more_content_margin_horizontal);
	
	/**
	 * Width used for the single-column layout, taken as a fraction of the screen width. It is
	 * computed once at class load, so it keeps the screen width from that moment.
	 */
	private static int horizontalContentLayoutSingleColumnWidth = (int) (DeviceUtils.getScreenWidth() * AppUtil.getDimensionFloat(DimenRes.more_width_ratio_content_container));
	
	/**
	 * Bottom gap put under the pre-button grid in a vertical layout when there is no description
	 * text.
	 */
	private static int preButtonMarginBottomForNoDescription = TheChurchApp.getAppContext().getResources().getDimensionPixelSize(DimenRes.button_grid_spacing);
	
	private LinearLayout contentContainer = null;
	
	private ButtonGridLayout preButtons = null;
	private ButtonGridLayout postButtons = null;
	
	/**
	 * True when the content row is horizontal but only one of description and buttons is present;
	 * set in initializeContent before any setup step reads it.
	 */
	private boolean isHorizontalContentLayoutSingleColumn = false;
	
	/**
	 * Changes only the width of the grid's existing LinearLayout params, so the grid must already
	 * sit inside a LinearLayout. A null grid is ignored.
	 */
	private void setButtonGridLayoutWidth(ButtonGridLayout buttonGridLayout, int width) {
		if (buttonGridLayout != null) {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) buttonGridLayout.getLayoutParams();
			layoutParams.width = width;
			buttonGridLayout.setLayoutParams(layoutParams);
		}
	}
	
	private void setupBanner() {		
		// find the banner background and set its color
		View bannerBackground = findViewById(IdRes.banner_background);
		if (bannerBackground != null) {
			bannerBackground.setBackgroundColor(ColorUtils.parseColor(ApplicationInstance.getThemePalette().block));
		}

		// size the banner properly
		View bannerContainer = findViewById(IdRes.banner_container);
		ViewGroup.LayoutParams bannerLayoutParams = bannerContainer.getLayoutParams();
		// fixed width/height ratio of the banner
		bannerLayoutParams.width = (int)(DeviceUtils.getScreenWidth() * AppUtil.getDimensionFloat(DimenRes.more_width_ratio_banner));
		// Height follows the width by a fixed factor, so for example a banner 960 px wide gets
		// (int)(960 * 0.3645833...) = 350 px.
		bannerLayoutParams.height = (int)(bannerLayoutParams.width * 0.3645833333333333);
		bannerContainer.setLayoutParams(bannerLayoutParams);

		// set the background color of the banner
		bannerContainer.setBackgroundColor(ColorUtils.parseColor(ApplicationInstance.getThemePalette().block));
		
		// show a loader while the banner is loading
		final View loader = findViewById(IdRes.banner_container);
		// The loader is sized to the banner so it covers the area until the first image arrives.
		LogoLoaderUtil.showDefaultLogoLoader(Glide.with(this), loader, bannerLayoutParams.width, bannerLayoutParams.height);
		
		// find the banner slide show that will show the banner images
		SlideShowImageView slideShowImageView = (SlideShowImageView) findViewById(IdRes.more_banner);

		// hide the loader once an image has loaded
		ImageLoader.ImageLoadCallback callback = new ImageLoader.ImageLoadCallback() {
			@Override
			public void onImageLoaded(ImageView view, boolean isFirstPass) {
				LogoLoaderUtil.setLogoLoaderVisibility(loader, View.GONE);
			}

			@Override
			public void onImageLoadFailed(ImageView view) {
				// do nothing
			}
		};

		List<URL> images = morePage.getBannerUrls();

		// only load if there are banner urls
		if (images != null) {
			// queue up all of the images in the image collection by making repeated calls to the image loader
			for (URL image : images) {
				// Each URL is queued into the slideshow's shared bitmap collection, so the images
				// appear in list order.
				ImageLoader.loadBitmaps(slideShowImageView.getBitmapCollection(), image.toString(), true, callback);
			}
		}
	}
	
	private void setupContentContainer() {
		if (contentContainer != null) {
			LinearLayout.LayoutParams containerLayoutParams = (LinearLayout.LayoutParams) contentContainer.getLayoutParams();
			// In single-column mode the container takes the fixed column width, and the horizontal
			// margins are cleared on the container and on each child so the column is not narrowed
			// any further.
			if (isHorizontalContentLayoutSingleColumn) {
				containerLayoutParams.width = horizontalContentLayoutSingleColumnWidth;
				containerLayoutParams.leftMargin = 0;
				containerLayoutParams.rightMargin = 0;
				contentContainer.setLayoutParams(containerLayoutParams);
				
				final int childCount = contentContainer.getChildCount();
				for (int child = 0; child < childCount; child++) {
					final View childView = contentContainer.getChildAt(child);
					LinearLayout.LayoutParams childLayoutParams = (LinearLayout.LayoutParams) childView.getLayoutParams(); 
					childLayoutParams.leftMargin = 0;
					childLayoutParams.rightMargin = 0;
					childView.setLayoutParams(childLayoutParams);
				}				
			} else if (DeviceUtils.isTablet()) {
				containerLayoutParams.width = DeviceUtils.getScreenWidth();
				contentContainer.setLayoutParams(containerLayoutParams);
			}
		}
	}

	private void setupDescription() {
		TextView descriptionView = (TextView) findViewById(IdRes.more_description);
		// When there is no description the view is hidden rather than left empty, so it takes no
		// space.
		if (morePage.hasDescription()) {	
			descriptionView.setText(morePage.description);			
		} else {
			descriptionView.setVisibility(View.GONE);
		}
		ViewUtils.setTextColor(descriptionView, ApplicationInstance.getThemePalette().secondaryAccent);
	}

	private void setupPrePostButtons() {
		// Each grid's visibility follows its own group: index 0 for the pre buttons and index 1
		// for the post buttons.
		ViewUtils.setVisible(preButtons, morePage.hasButtons(0));
		ViewUtils.setVisible(postButtons, morePage.hasButtons(1));

		if (morePage.hasButtons()) {
			// vertical layout
			if (contentContainer != null && contentContainer.getOrientation() == LinearLayout.VERTICAL) {
				// With no description between them, the pre-button grid would sit right against
				// what follows, so the grid spacing is added as its bottom margin.
				if (!morePage.hasDescription()) {
					LinearLayout.LayoutParams preButtonsLayoutParams = (LinearLayout.LayoutParams) preButtons.getLayoutParams();
					preButtonsLayoutParams.bottomMargin = preButtonMarginBottomForNoDescription;
					preButtons.setLayoutParams(preButtonsLayoutParams);
				}
			}
			
			// Only grids that actually have buttons are given the column width.
			if (isHorizontalContentLayoutSingleColumn) {
				if (morePage.hasButtons(0)) {
					setButtonGridLayoutWidth(preButtons, horizontalContentLayoutSingleColumnWidth);
				}
				if (morePage.hasButtons(1)) {
					setButtonGridLayoutWidth(postButtons, horizontalContentLayoutSingleColumnWidth);
				}				
			}

			// set the pre/post buttons if there are any
			if (preButtons != null) {
				// Old button views are cleared first so that running setup again does not add a
				// second set.
				preButtons.removeAllViews();
				preButtons.populateButtons(morePage.getButtons(0), true, getActivity());
			}
			if (postButtons != null) {
				postButtons.removeAllViews();
				postButtons.populateButtons(morePage.getButtons(1), true, getActivity());
			}
		}
	}

	public MoreFragment() {
		super();
	}

	/**
	 * This constructor takes the handler that every setup step reads from; the no-argument
	 * constructor leaves it unset.
	 */
	@SuppressLint("ValidFragment")
	public MoreFragment(MoreHandler morePage) {
		super(morePage);
		this.morePage = morePage;
	}

	@Override
	public int getLayoutResourceId() {
		return LayoutRes.more;
	}

	@Override
	public void initializeContent() { 
		contentContainer = (LinearLayout) findViewById(IdRes.content_container);
		preButtons = (ButtonGridLayout) getView().findViewById(IdRes.more_pre_buttons);
		postButtons = (ButtonGridLayout) getView().findViewById(IdRes.more_post_buttons);

		// Example: a horizontal row with a description but no buttons gives true, so the
		// description fills one fixed-width column. A vertical row always gives false.
		isHorizontalContentLayoutSingleColumn = contentContainer.getOrientation() == LinearLayout.HORIZONTAL && (!morePage.hasDescription() || !morePage.hasButtons());
		
		// The setup steps run after the views and the flag are set, because the container and
		// button steps read both.
		setupBanner();
		setupContentContainer();
		setupDescription();
		setupPrePostButtons();

		setTitle(morePage.title);

		// Content is shown only after every section has been set up and the title set.
		showContent();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		setBackgroundColor(ColorUtils.parseColor(ApplicationInstance.getThemePalette().primary));
		return view;
	}

	@Override
	protected void updateLoadingView(DisplayOptions displayOptions) {		
		// The options passed in are ignored, and the theming instance's display options are used
		// instead.
		displayOptions = ApplicationInstance.getInstanceForTheming().displayOptions;
		super.updateLoadingView(displayOptions);
	}
}
