/*
 * Shows a table's rows as a full-screen swipeable pager, with a strip of thumbnails underneath
 * that stays centred on the current page. onCreateView records the display size and hooks page
 * changes; initializeContent then builds the pager adapter and the thumbnail strip and shows the
 * chrome. Selecting a page loads that item's content to update the description and refresh its
 * image, and recentres the strip. Tapping a page toggles the description, strip and back button,
 * and dragging hides them.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.ViewUtils;

import app.structure.ColorRes;
import app.structure.DimenRes;
import app.structure.DrawableRes;
import app.structure.IdRes;
import app.structure.LayoutRes;

import java.net.URL;

public class CarouselTableFragment extends HandlerFragment {
    private final static String TAG = "CarouselTableFragment";

    /**
     * Whether the description, thumbnail strip and back button are currently visible; toggleChrome
     * flips it.
     */
    private boolean showChrome = true;

    /**
     * Display size captured in onCreateView; used as the pager item size and as the reference
     * width for centring thumbnails.
     */
    private int largeCarouselWidth;
    private int largeCarouselHeight;

    @SuppressLint("ValidFragment")
    public CarouselTableFragment(CarouselTableHandler handler) {
        super(handler);
    }

    public CarouselTableFragment() {
    }

    /**
     * Thumbnail images are cropped to fill their box, so differing aspect ratios leave no gaps.
     */
    private ImageView createSmallCarouselThumbnail(int thumbWidth, int thumbHeight, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        // Set a layout for the image
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(thumbWidth, thumbHeight);
        layout.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        // Create the image
        ImageView iv = new ImageView(getActivity());
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setLayoutParams(layout);

        return iv;
    }

    /**
     * The container's border drawable shows around the thumbnail, which setupSmallCarousel makes 2
     * pixels smaller and offsets by 1 pixel.
     */
    private ViewGroup createSmallCarouselThumbnailContainer(int thumbWidth, int thumbHeight, int leftMargin, int rightMargin) {
        LinearLayout frameLayout = new LinearLayout(getActivity());
        frameLayout.setBackgroundResource(DrawableRes.small_carousel_image_border);

        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(thumbWidth, thumbHeight);
        layout.setMargins(leftMargin, 0, rightMargin, 0);
        frameLayout.setLayoutParams(layout);

        return frameLayout;
    }

    private ViewPager.OnPageChangeListener getOnPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
                // if a scroll starts, immediately hide the chrome
                if (arg0 == ViewPager.SCROLL_STATE_DRAGGING) {
                    showChrome(false);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            // Each page change both refreshes the description for that item and slides the
            // thumbnail strip to it.
            @Override
            public void onPageSelected(int arg0) {
                updateUIWithPhotoDetail(arg0);
                setCurrentImageInSmallCarousel(arg0);
            }
        };
    }

    private View.OnClickListener getSmallCarouselImageOnClickListener(final ViewPager vp, final int i) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Jumps without animation; when the page actually changes, onPageSelected then
                // updates the description and recentres the strip.
                vp.setCurrentItem(i, false);
            }
        };
    }

    private void repositionSmallCarouselIndicator(int leftMargin) {
        ImageView ivIndicator = (ImageView) findViewById(IdRes.small_carousel_indicator);
        RelativeLayout.LayoutParams indicatorLayoutParams = (RelativeLayout.LayoutParams) ivIndicator.getLayoutParams();
        indicatorLayoutParams.leftMargin = leftMargin;
    }

    /**
     * Scrolls the strip so thumbnail i sits under the middle of the screen, and moves the
     * indicator over it. Thumbnail i's centre is the first thumbnail's left offset, plus i steps
     * of one margin and one width, plus half a width. For example, width 1080, thumbnail 100,
     * margin 10 and i = 2 give 490 + 20 + 200 + 50 = 760, so the strip scrolls to 760 - 540 = 220.
     */
    private void setCurrentImageInSmallCarousel(final int i) {
        HorizontalScrollView svContainer = (HorizontalScrollView) findViewById(IdRes.small_carousel_container);
        View carouselView = findViewById(IdRes.large_carousel);
        int thumbWidth = (int) getResources().getDimension(DimenRes.small_carousel_thumbnail_width);
        int indicatorWidth = (int) getResources().getDimension(DimenRes.small_carousel_indicator_width);
        int thumbHeight = (int) getResources().getDimension(DimenRes.small_carousel_thumbnail_height);

        int marginLeft = (int) getResources().getDimension(DimenRes.small_carousel_thumbnail_left_margin);
        int thumbFinX = largeCarouselWidth / 2 - thumbWidth / 2 + marginLeft * i + i * thumbWidth + thumbWidth / 2;
        // Left edge that centres the indicator on the thumbnail: with the numbers above and an
        // indicator 120 wide, 760 - 50 - 10 = 700.
        int indPosX = thumbFinX - thumbWidth / 2 - (indicatorWidth - thumbWidth) / 2;

        svContainer.smoothScrollTo(thumbFinX - largeCarouselWidth / 2, 0);
        repositionSmallCarouselIndicator(indPosX);
    }

    private void setupLargeCarouselAdapter() {
        // Pages are sized to the full display; tapping any page toggles the chrome instead of
        // navigating.
        CarouselTableAdapter adapter = new CarouselTableAdapter(getActivity(), (CarouselTableHandler) handler, largeCarouselWidth, largeCarouselHeight);
        adapter.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleChrome();
            }
        });
        ViewPager vp = (ViewPager) findViewById(IdRes.large_carousel);
        vp.setAdapter(adapter);
    }

    /**
     * Adds one bordered, clickable thumbnail per table row to the strip, then selects row 0. The
     * first thumbnail's left margin and the last one's right margin are half the display width
     * minus half a thumbnail, so both ends can scroll to the centre. Thumbnails in between get the
     * configured left margin. tableRows must be non-null.
     */
    private void setupSmallCarousel() {
        TableHandler sInfo = (TableHandler) this.handler;
        ViewGroup carouselContainer = (ViewGroup) findViewById(IdRes.small_carousel);
        final ViewPager vp = (ViewPager) findViewById(IdRes.large_carousel);
        final ViewGroup ll = carouselContainer;
        int thumbWidth = (int) getResources().getDimension(DimenRes.small_carousel_thumbnail_width);
        int thumbHeight = (int) getResources().getDimension(DimenRes.small_carousel_thumbnail_height);

        int firstImageOffset = largeCarouselWidth / 2 - thumbWidth / 2;

        int marginLeft = (int) getResources().getDimension(DimenRes.small_carousel_thumbnail_left_margin);
        int defaultMargin = 0;

        int leftMargin = firstImageOffset;

        for (int i = 0; i < sInfo.tableRows.size(); i++) {

            TableRow photo = sInfo.tableRows.get(i);
            ViewGroup flLayout = createSmallCarouselThumbnailContainer(thumbWidth, thumbHeight, leftMargin, i == sInfo.tableRows.size() - 1 ? firstImageOffset : defaultMargin);
            ImageView iv = createSmallCarouselThumbnail(thumbWidth - 2, thumbHeight - 2, 1, 1, 0, 0);

            iv.setOnClickListener(getSmallCarouselImageOnClickListener(vp, i));
            flLayout.addView(iv);
            ll.addView(flLayout);

            // Asks for a URL suited to the thumbnail width with no height or key preference; a row
            // without one leaves the thumbnail without an image.
            URL thumbUrl = photo.getOptimalUrl(thumbWidth, 0, null);
            if (thumbUrl != null) {
                ImageLoader.loadImage(iv, thumbUrl.toString(), true);
            }
            leftMargin = marginLeft;
        }

        // Runs after all thumbnails are added, so the initial scroll and description match page 0,
        // which ViewPager does not report through onPageSelected.
        setCurrentImageInSmallCarousel(0);
        updateUIWithPhotoDetail(0);
    }

    private void showChrome(boolean show) {
        showChrome = show;
        final FragmentActivity activity = getActivity();
        ViewUtils.setVisible(findViewById(IdRes.description), show, activity);
        ViewUtils.setVisible(findViewById(IdRes.small_carousel_container), show, activity);

        // Only a fullscreen host activity has a back control to hide; other hosts are left alone.
        if (activity instanceof FullscreenFragmentActivity) {
            ((FullscreenFragmentActivity) activity).setNavigateBackVisible(show);
        }
    }

    private void toggleChrome() {
        showChrome(!showChrome);
    }

    /**
     * Asks the handler to load item i's content. When the listener fires, the description is set
     * from its body and the pager redraws page i; the redraw is skipped if the pager has no
     * adapter.
     */
    private void updateUIWithPhotoDetail(final int i) {
        final View rootView = this.contentRootView;
        CarouselTableHandler cth = (CarouselTableHandler) handler;
        cth.loadItemContent(i, new ContentHandler.OnContentLoadedListener() {
                    @Override
                    public void onContentLoaded(ContentHandler rawHandler) {
                        CarouselContentHandler handler = (CarouselContentHandler) rawHandler;
                        // update description
                        ViewUtils.setText(rootView, IdRes.description, handler.body, false);

                        ViewPager vp = (ViewPager) rootView.findViewById(IdRes.large_carousel);
                        CarouselTableAdapter adapter = (CarouselTableAdapter) vp.getAdapter();
                        if (adapter != null) {
                            adapter.refreshPrimaryImage(i);
                        }
                    }
                }
        );
    }

    @Override
    public int getBackgroundResourceId() {
        return ColorRes.carousel_background;
    }

    @Override
    public int getLayoutResourceId() {
        return LayoutRes.table_carousel;
    }

    /**
     * Order matters: the adapter must exist before setupSmallCarousel, whose
     * updateUIWithPhotoDetail(0) refreshes page 0 through it. The display size from onCreateView
     * must also already be set for the thumbnail offsets.
     */
    @Override
    public void initializeContent() {
        setupLargeCarouselAdapter();
        setupSmallCarousel();
        showChrome(true);
        showContent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        setBackgroundResource(getBackgroundResourceId());

        // The full display size, not the fragment's size, drives both the page size and the strip
        // centring.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        largeCarouselWidth = size.x;
        largeCarouselHeight = size.y;

        ViewPager vp = (ViewPager) findViewById(IdRes.large_carousel);
        vp.addOnPageChangeListener(getOnPageChangeListener());

        return rootView;
    }

    @Override
    public void onDestroyView() {
        ViewPager vp = (ViewPager) findViewById(IdRes.large_carousel);
        View ll = findViewById(IdRes.small_carousel);
        View ll2 = findViewById(IdRes.small_carousel_container);

        // Views are cleaned before the pager adapter is released, and both happen before the base
        // class tears the view down, while findViewById can still find them.
        ViewUtils.cleanup(vp);
        ViewUtils.cleanup(ll);
        ViewUtils.cleanup(ll2);

        CarouselTableAdapter adapter = (CarouselTableAdapter) vp.getAdapter();
        if (adapter != null) {
            adapter.release();
        }

        super.onDestroyView();
    }
}
