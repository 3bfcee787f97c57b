/*
 * Shows a logo loading indicator inside a view that holds the ids logo_loader_container and
 * logo_loader. The public show methods form a chain that fills in defaults: the theme accent
 * color, then a 0.7 scale, then resizing of the container. The chain ends in showLogoLoaderFull,
 * which sizes the container and the square loader and loads the colored image through ImageLoader.
 * setLogoLoaderVisibility later toggles the same views by id.
 */
package com.lanmetra.util;

import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.RequestManager;
import com.lanmetra.thechurchapp.R;

public abstract class LogoLoaderUtil
{
    public static View showDefaultLogoLoader(RequestManager requestManager, View callingView, int width, int height)
    {
        // The color is read from the current theme palette's blockAccent string and parsed on each
        // call.
        return showLogoLoaderWithColor(requestManager, callingView, width, height, ColorUtils.parseColor(ApplicationInstance.getThemePalette().blockAccent));
    }

    public static View showLogoLoaderWithColor(RequestManager requestManager, View callingView, int width, int height, int color)
    {
        return showLogoLoaderWithScale(requestManager, callingView, width, height, color, 0.7f);
    }
    
    public static View showLogoLoaderWithScale(RequestManager requestManager, View callingView, int width, int height, int color, float scale)
    {
        return showLogoLoaderFull(requestManager, callingView, width, height, color, scale, true);
    }

    public static View showLogoLoaderFull(RequestManager requestManager, View callingView, int width, int height, int color, float scale, boolean shouldResizeContainerView)
    {
        View container = null;
        if (callingView != null) {
            container = callingView.findViewById(R.id.logo_loader_container);
        }

        if (shouldResizeContainerView) {
            ViewUtils.setSize(container, width, height);
        }

        // With a null callingView both lookups are skipped and the result is null.
        ImageView loader = callingView != null ? (ImageView) callingView.findViewById(R.id.logo_loader) : null;
        if (loader != null) {
            // For example, 300x200 at scale 0.7 takes min(300,200)=200 and gives a 140x140 loader,
            // and 0x200 takes max 200 and also gives 140.
            int loaderSize = scaledSize(width, height, scale);
            ViewUtils.setSize(loader, loaderSize, loaderSize);
            ImageLoader.loadLoaderImage(requestManager, loader, loaderSize, color, "logo_loader");
        }

        // The container is preferred so a caller can hide the whole block; otherwise the loader is
        // returned, or null when neither was found.
        return container != null ? container : loader;
    }

    // Scales the smaller dimension when both are positive, otherwise the larger one.
    private static int scaledSize(int width, int height, float scale)
    {
        int swidth = width > 0 && height > 0 ? Math.min(width, height) : Math.max(width, height);
        return (int) (swidth * scale);
    }

    public static void setLogoLoaderVisibility(View rootView, int visibility)
    {
        View container = null;
        View loader = null;

        if (rootView != null) {
            container = rootView.findViewById(R.id.logo_loader_container);
            if (container != null) {
                // Only one view is toggled: the container when present, and the loader only as a
                // fallback when there is no container.
                container.setVisibility(visibility);
            } else {
                loader = rootView.findViewById(R.id.logo_loader);
                if (loader != null) {
                    loader.setVisibility(visibility);
                }
            }
        }
    }
}
