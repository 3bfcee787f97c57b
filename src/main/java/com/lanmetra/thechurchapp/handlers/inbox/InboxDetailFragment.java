/*
 * Shows one inbox message in full, reading every value from the InboxDetailHandler that the base
 * class holds. The screen has a poster sized to the screen width, an optional title icon, the
 * title, an HTML description, the channel, a formatted date and at most one action button.
 * initializeContent does the work once the content root view exists. It first stamps the current
 * time as the inbox read time, so list rows dated up to now count as read, then fills each view
 * and reveals the content. The no-argument constructor leaves the handler field null.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import app.structure.ColorRes;
import app.structure.DimenRes;
import app.structure.IdRes;
import app.structure.LayoutRes;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.HeaderUtil;
import com.lanmetra.util.LogoLoaderUtil;
import com.lanmetra.util.ViewUtils;

import java.net.URL;
import java.util.List;

import com.lanmetra.util.ImageLoader;
import com.bumptech.glide.Glide;

public class InboxDetailFragment extends HandlerFragment
{
    private InboxDetailHandler inboxDetailHandler = null;

    public InboxDetailFragment()
    {
    }

    public InboxDetailFragment(NavigationHandler navigationHandler)
    {
        super(navigationHandler);
        // The handler stored by the base constructor must be an InboxDetailHandler, otherwise this
        // cast throws ClassCastException.
        inboxDetailHandler = (InboxDetailHandler) this.handler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setBackgroundResource(getBackgroundResourceId());
        return view;
    }

    @Override
    public int getLayoutResourceId()
    {
        return LayoutRes.inbox_detail;
    }

    @Override
    public int getBackgroundResourceId()
    {
        return ColorRes.white;
    }

    @Override
    public void initializeContent()
    {
        // Returns before the view exists, so nothing is marked read until the detail is actually
        // laid out.
        if (contentRootView == null)
            return;
        
        // Marks everything up to now as read; InboxRowAdapter compares each row's date against
        // this stamp to choose the read or unread title style.
        InboxHandler.saveReadTime();

        setupPosterImage();
        setupTitleImage();

        ViewUtils.setText(contentRootView, IdRes.inbox_detail_text, inboxDetailHandler.title, true);
        setupDetailButton();
        ViewUtils.setHtmlText(contentRootView, IdRes.inbox_detail_more_information, inboxDetailHandler.description, true);
        ViewUtils.setText(contentRootView, IdRes.inbox_detail_channel, inboxDetailHandler.subtitle, true);
        ViewUtils.setText(contentRootView, IdRes.inbox_detail_date, HeaderUtil.formatDate(inboxDetailHandler.date, true), true);
        showContent();
    }

    private void setupDetailButton()
    {
        // Only the first button of group 0 is used; a null or empty list hides the button.
        List<NavigationItem> buttons = inboxDetailHandler.getButtons(0);
        NavigationItem buttonItem = (buttons != null && !buttons.isEmpty()) ? buttons.get(0) : null;
        Button button = (Button) findViewById(IdRes.inbox_detail_button);
        if (buttonItem != null)
        {
            button.setText(buttonItem.getName());
            // A final copy lets the anonymous listener refer to the item when it is clicked.
            final NavigationItem finalButtonItem = buttonItem;
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    NavigationHandler.navigateOrShowError(finalButtonItem.getNavigationHandler(), getActivity());
                }
            });
        }
        else
        {
            button.setVisibility(View.GONE);
        }
    }

    private void setupPosterImage()
    {
        if (inboxDetailHandler.images == null) return;

        // The margin dimension is doubled to cover both the left and the right side, e.g. a 16 px
        // margin gives 32 px.
        int imageMarginHorizontal = (int) (getResources().getDimension(DimenRes.inbox_detail_poster_margin_horizontal) * 2.0f);

        // The poster spans the screen width minus the margins, with a 16:9 height.
        int maxPosterWidth = DeviceUtils.getDisplayMetrics().widthPixels - imageMarginHorizontal;
        // Example: a 1080 px wide screen minus 32 px of margins gives a width of 1048 and a height
        // of 589.5, truncated to 589.
        int maxPosterHeight = (int) (maxPosterWidth * 0.5625f);

        // When no spec fits the poster width, the method returns and the poster containers keep
        // their layout sizes with nothing loaded.
        ImageSet.ImageSpec imageSpec = inboxDetailHandler.images.getOptimalImageSpec(maxPosterWidth, 0, null);
        if (imageSpec == null)
            return;

        ViewGroup posterContainerView = (ViewGroup) findViewById(IdRes.inbox_detail_poster_container);
        ViewGroup.LayoutParams posterContainerParams = posterContainerView.getLayoutParams();
        // The outer container gets the computed height and the inner content gets the width, so
        // the image area has its final size before any image arrives.
        posterContainerParams.height = maxPosterHeight;
        posterContainerView.setLayoutParams(posterContainerParams);

        ViewGroup posterContentView = (ViewGroup) findViewById(IdRes.inbox_detail_poster_content);
        ViewGroup.LayoutParams posterContentParams = posterContentView.getLayoutParams();
        posterContentParams.width = maxPosterWidth;
        posterContentView.setLayoutParams(posterContentParams);

        LogoLoaderUtil.showDefaultLogoLoader(Glide.with(this), contentRootView, maxPosterWidth, maxPosterHeight);

        // URL and color are handled independently, so a spec with only a color still tints the
        // container, and a spec with both does both.
        if (imageSpec.url != null)
        {
            ImageView posterImageView = (ImageView) findViewById(IdRes.poster_image);
            ImageLoader.load(imageSpec.url.toString(), Glide.with(this)).into(posterImageView);
        }

        if (imageSpec.color != null)
        {
            posterContainerView.setBackgroundColor(ColorUtils.parseColor(imageSpec.color));
        }
    }

    private void setupTitleImage()
    {
        final ImageView titleImageView = (ImageView) findViewById(IdRes.title_icon);
        // The title icon view is optional in the layout; without it this step is skipped.
        if (titleImageView != null)
        {
            final int iconSizeSmall = TheChurchApp.getAppContext().getResources().getDimensionPixelSize(DimenRes.inbox_icon_size_small);
            // Asks for the "title" image at the small inbox icon size in both dimensions; the icon
            // view is hidden when there are no images or no URL comes back.
            final URL titleImageUrl = inboxDetailHandler.images != null ? inboxDetailHandler.images.getOptimalUrl(iconSizeSmall, iconSizeSmall, "title") : null;
            final String titleImageUrlString = (titleImageUrl != null) ? titleImageUrl.toString() : null;
            if (titleImageUrlString != null)
            {
                ImageLoader.load(titleImageUrlString, Glide.with(this)).into(titleImageView);
            }
            boolean hasTitleImageUrlString = titleImageUrlString != null;
            ViewUtils.setVisible(titleImageView, hasTitleImageUrlString);
        }
    }
}
