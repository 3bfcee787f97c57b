/*
 * Header widget that inflates a data-bound layout for a Header and keeps the first item bound as
 * the header's item list changes. It tints a background circle and loads the first item's icon,
 * showing it as a circular icon and optionally as a blurred background elsewhere in the activity.
 * Instances come from HeaderBuilder, which returns a view only when an activity context, a layout
 * id and a header are all set. Inflation runs binding, list observation, image loading and tinting
 * in that order. The image loader's callback then starts two background tasks that post their
 * bitmaps to views found in the activity by id.
 */
package com.lanmetra.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ObservableList;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.BitmapCompositor;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;

import app.structure.ColorRes;
import app.structure.DimenRes;
import app.structure.IdRes;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

public class HeaderView extends RelativeLayout implements ImageLoader.ImageLoadCallback {
    /**
     * Id of a view in the activity that receives the blurred image; -1 means no blurred background
     * is produced.
     */
    private int targetViewId = -1;

    /**
     * Stays -1 until the builder sets a layout, and build refuses to inflate while it is -1.
     */
    private int layoutId = -1;

    private Activity activity = null;
    /**
     * Passed to ImageLoader.loadBitmaps and read in onImageLoaded, which uses only the first
     * entry; it is cleared before each load.
     */
    private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
    private Header header = null;
    private ViewDataBinding binding = null;
    /**
     * Held in a field so that one callback instance is the one registered on header.items.
     */
    private ObservableList.OnListChangedCallback itemListCallback = null;

    public static class HeaderBuilder {
        HeaderView view = null;

        public HeaderBuilder(Context context) {
            view = new HeaderView(context);

            // The activity is taken only from a context that is itself an Activity; any other
            // context leaves it null, and build then returns null.
            if (view.getContext() instanceof Activity)
                view.activity = (Activity) view.getContext();
        }

        public HeaderView build() {
            // Returns null unless activity, layout id and header are all set; otherwise each call
            // inflates the layout into the same view and returns it.
            return view.activity == null || view.layoutId == -1 || view.header == null ? null : view.inflateLayout();
        }

        public HeaderBuilder setTargetViewId(int targetViewId) {
            view.targetViewId = targetViewId;
            return this;
        }

        public HeaderBuilder setHeader(Header header) {
            view.header = header;
            return this;
        }

        public HeaderBuilder setLayoutId(int id) {
            view.layoutId = id;
            return this;
        }
    }

    public HeaderView(Context context) {
        super(context);
    }

    // iconUrl is optional.
    private String getAverageColorHex() {
        // Asks the first item's image set for the spec best suited to the icon size and returns
        // that spec's color string.
        ImageSet imageSet = getItem(0).images;
        if (imageSet != null) {
            return imageSet.getOptimalImageSpec(this.getIconSize(), 0, null).color;
        }

        return null;
    }

    private int getIconSize() {
        // The cast truncates the pixel dimension, so 55.5 becomes 55.
        int size = (int) getResources().getDimension(DimenRes.settings_header_icon_size);
        return size;
    }

    // IconUrl is optional.
    private URL getIconUrl() {
        int size = getIconSize();
        // getItem returns null when the header has no items, so there is then no URL and no image
        // load.
        URL url = getItem(0) != null ? getItem(0).getImageUrl(size) : null;
        return url;
    }

    private void observeItems() {
        if (header.items != null) {
            // Each change rebinds the affected positions. bindItem acts only on position 0, so
            // only changes that touch the first item update the view. Moves are ignored.
            itemListCallback = new ObservableList.OnListChangedCallback() {
                @Override
                public void onChanged(ObservableList observableList) {
                    for (int i = 0; i < observableList.size(); i++) {
                        bindItem(i);
                    }
                }

                @Override
                public void onItemRangeChanged(ObservableList observableList, int start, int length) {
                    for (int i = start; i < start + length; i++) {
                        bindItem(i);
                    }
                }

                @Override
                public void onItemRangeInserted(ObservableList observableList, int start, int length) {
                    for (int i = start; i < start + length; i++) {
                        bindItem(i);
                    }
                }

                @Override
                public void onItemRangeMoved(ObservableList observableList, int from, int to, int length) {

                }

                @Override
                public void onItemRangeRemoved(ObservableList observableList, int start, int length) {
                    // After a removal, the indices from start onward hold the items that shifted
                    // down, so rebinding them refreshes item 0 when the removal began there.
                    // getItem returns null past the new end.
                    for (int i = start; i < start + length; i++) {
                        bindItem(i);
                    }
                }
            };
            header.items.addOnListChangedCallback(itemListCallback);
        }
    }

    private HeaderItem getItem(int index) {
        // Returns null for a missing header, a missing or empty list, or an index past the end;
        // for example, index 1 on a one-item list gives null.
        return header != null && header.items != null && !header.items.isEmpty() && header.items.size() > index ? header.getItem(index) : null;
    }

    private HeaderView inflateLayout() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is attached to this view, and binding must exist before any bindItem call,
        // including those made by the list callback.
        binding = DataBindingUtil.inflate(inflater, layoutId, this, true);
        observeItems();
        // Binds the first two positions, but bindItem changes the view only for position 0.
        bindItem(0);
        bindItem(1);
        loadImage();
        setupViews();

        return this;
    }

    private void setupViews() {
        updateBackgroundColor();
    }

    private void loadImage() {
        bitmaps.clear();

        URL url = getIconUrl();
        if (url != null)
            ImageLoader.loadBitmaps(bitmaps, url.toString(), true, this);
    }

    private void loadBlurredBackground(Bitmap bitmap, final int backgroundId) {
        final WeakReference<HeaderView> headerView = new WeakReference<HeaderView>(this);

        // Raw AsyncTask: the bitmap passed to executeOnExecutor arrives as objects[0]. The weak
        // reference lets a detached view be collected, and the task stops early if it already has
        // been.
        AsyncTask task = new AsyncTask() {
            @Override
            protected Bitmap doInBackground(Object... objects) {
                if (headerView.get() == null)
                    return null;

                Bitmap bitmap = null;

                if (objects.length > 0) {
                    try {
                        // A blur failure is swallowed and leaves null, and that null is then
                        // applied as the image.
                        bitmap = BitmapCompositor.BitmapDecoder.blur((Bitmap) objects[0]);
                    } catch (Exception ex) {
                    }
                }
                return bitmap;
            }

            protected void applyBlurred(Bitmap bitmap) {
                HeaderView view = headerView.get();
                if (view == null)
                    return;

                Activity activity = view.activity;

                // The target is looked up across the whole activity, not inside this view, so it
                // can sit outside the header.
                View layer = activity.findViewById(backgroundId);

                if (layer instanceof ImageView) {
                    ((ImageView) layer).setImageBitmap(bitmap);
                    layer.setVisibility(View.INVISIBLE);
                    ViewUtils.setVisible(layer, true, view.getContext());
                } else if (layer != null) {
                    // A view that is not an ImageView gets the blurred bitmap as a background
                    // drawable instead.
                    layer.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }
            }

            protected void onPostExecute(Object bitmap) {
                applyBlurred((Bitmap) bitmap);
            }
        };

        // The thread-pool executor lets the blur and icon tasks run in parallel instead of queuing
        // on AsyncTask's serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmap);
    }

    private void loadCircularIcon(Bitmap bitmap, final int iconId) {
        final WeakReference<HeaderView> headerView = new WeakReference<HeaderView>(this);

        AsyncTask task = new AsyncTask() {
            @Override
            protected Bitmap doInBackground(Object... objects) {
                if (headerView.get() == null)
                    return null;

                Bitmap bitmap = null;

                if (objects.length > 0) {
                    try {
                        Bitmap srcBitmap = (Bitmap) objects[0];
                        int imageSize = srcBitmap.getWidth();
                        // Both target sides are the source width and the radius is half of it, so
                        // a 96-pixel-wide bitmap becomes 96x96 with radius 48, a full circle.
                        bitmap = BitmapCompositor.BitmapDecoder.roundCorners(srcBitmap, imageSize, imageSize, (float) imageSize / 2.0f);
                    } catch (Exception ex) {
                    }
                }
                return bitmap;
            }

            protected void applyCircular(Bitmap bitmap) {
                HeaderView view = headerView.get();
                if (view == null)
                    return;

                Activity activity = view.activity;

                // The icon is looked up in the activity; a null result leaves it unchanged.
                ImageView icon = (ImageView) activity.findViewById(iconId);

                if (icon != null) {
                    icon.setImageBitmap(bitmap);
                }
            }

            protected void onPostExecute(Object bitmap) {
                applyCircular((Bitmap) bitmap);
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmap);
    }

    private void bindItem(int position) {
        HeaderItem item = getItem(position);
        // Only position 0 sets binding variable 6 and re-tints the circle; a null item is bound
        // when the list no longer reaches position 0.
        if (position == 0) {
            binding.setVariable(6, item);
            updateBackgroundColor();
        }
    }

    private void updateBackgroundColor() {
        HeaderItem item = getItem(0);
        // An item with a subtitle gets the computed background color. Otherwise, including when
        // the item is null, the default circle color resource is used.
        int color = item != null && item.getHasSubtitle() ? getBackgroundColor() : getResources().getColor(ColorRes.header_icon_view_background_circle_default);
        View view = findViewById(IdRes.background_circle);
        if (view != null)
            ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color));
    }

    @Override
    public void onImageLoaded(ImageView imageView, boolean fromCache) {
        // Both tasks get the same first bitmap, and the blur runs only when a target view id was
        // set.
        if (bitmaps.size() > 0) {
            Bitmap bitmap = bitmaps.get(0);
            if (targetViewId != -1)
                loadBlurredBackground(bitmap, targetViewId);
            loadCircularIcon(bitmap, IdRes.header_icon);
        }
    }

    @Override
    public void onImageLoadFailed(ImageView imageView) {
    }

    public int getBackgroundColor() {
        String hex = getAverageColorHex();

        // The color falls back from the image's color to the header's tint color, then to the root
        // instance's tint color when both are empty.
        if (StringUtils.isEmpty(hex))
            hex = header.tintColorHex;

        if (StringUtils.isNotEmpty(hex))
            return ColorUtils.parseColor(hex);
        else
            return ApplicationInstance.getRootInstance().getTintColor();
    }

    public int getScrimColor() {
        // When there is an icon URL, the image color is parsed directly, skipping the fallbacks of
        // getBackgroundColor.
        return getIconUrl() != null ? ColorUtils.parseColor(getAverageColorHex()) : getBackgroundColor();
    }

}
