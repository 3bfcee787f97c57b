/*
 * Maps layout resources to the generated data-binding classes for this module. layoutIds turns a
 * layout resource id into a binding index from 1 to 9. getDataBinder then checks the root view's
 * tag, which names the layout and its qualifier variant, to pick the binding class. An unknown
 * layout yields null, a missing tag a RuntimeException and a mismatched tag an
 * IllegalArgumentException. getLayoutId maps a tag back to a layout id, and convertBrIdToString
 * turns a binding-variable id into its name.
 */
package com.lanmetra.thechurchapp;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.structure.LayoutRes;

import bindings.ConnectionBarBinding;
import bindings.MediaAlbumViewBinding;
import bindings.MediaBackgroundViewBinding;
import bindings.MediaBottomControlsBinding;
import bindings.MediaBottomControlsLandBinding;
import bindings.MediaBottomControlsSw720dpBinding;
import bindings.MediaInfoViewBinding;
import bindings.MediaInfoViewLandBinding;
import bindings.MediaLayoutBinding;
import bindings.MediaVideoFrameBinding;
import bindings.SettingsIconHeaderBinding;
import bindings.SplashBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Maps a layout resource id to a binding index. SparseIntArray.get returns 0 for absent keys,
     * and the lookups treat 0 as an unknown layout.
     */
    private static final SparseIntArray layoutIds = new SparseIntArray(9);

    /**
     * Nested holders are initialised on first use, so each table is built only when its lookup is
     * first called.
     */
    private static abstract class BrIdNames {
        /**
         * The key is the binding-variable id and the value is its name. Id 0 is _all, and get
         * returns null for ids outside 0 to 20.
         */
        static final SparseArray brNames = new SparseArray(21);

        static {
            brNames.put(0, "_all");
            brNames.put(1, "captionsEnabled");
            brNames.put(2, "connectionBarData");
            brNames.put(3, "expandable");
            brNames.put(4, "expanded");
            brNames.put(5, "hasSubtitle");
            brNames.put(6, "headerItem");
            brNames.put(7, "isPopupMenuActive");
            brNames.put(8, "isScrubbing");
            brNames.put(9, "mediaPlayback");
            brNames.put(10, "palette");
            brNames.put(11, "pictureInPictureActive");
            brNames.put(12, "requestsVideo");
            brNames.put(13, "sdwRelativeMargin");
            brNames.put(14, "speed");
            brNames.put(15, "state");
            brNames.put(16, "subtitle");
            brNames.put(17, "systemUIInsets");
            brNames.put(18, "text");
            brNames.put(19, "title");
            brNames.put(20, "visible");
        }
    }

    private static abstract class LayoutIdMap {
        /**
         * Maps a tag string to a layout resource id. The three media_bottom_controls tags and both
         * media_info_view tags map to the same layout, because the variants share one resource
         * name.
         */
        static final HashMap layoutTags = new HashMap(12);

        static {
            layoutTags.put("layout/connection_bar_0", LayoutRes.connection_bar);
            layoutTags.put("layout/media_album_view_0", LayoutRes.media_album_view);
            layoutTags.put("layout/media_background_view_0", LayoutRes.media_background_view);
            layoutTags.put("layout-sw720dp/media_bottom_controls_0", LayoutRes.media_bottom_controls);
            layoutTags.put("layout/media_bottom_controls_0", LayoutRes.media_bottom_controls);
            layoutTags.put("layout-land/media_bottom_controls_0", LayoutRes.media_bottom_controls);
            layoutTags.put("layout/media_info_view_0", LayoutRes.media_info_view);
            layoutTags.put("layout-land/media_info_view_0", LayoutRes.media_info_view);
            layoutTags.put("layout/media_layout_0", LayoutRes.media_layout);
            layoutTags.put("layout/media_video_frame_0", LayoutRes.media_video_frame);
            layoutTags.put("layout/settings_icon_header_0", LayoutRes.settings_icon_header);
            layoutTags.put("layout/splash_0", LayoutRes.splash);
        }
    }

    static {
        layoutIds.put(LayoutRes.connection_bar, 1);
        layoutIds.put(LayoutRes.media_album_view, 2);
        layoutIds.put(LayoutRes.media_background_view, 3);
        // Layouts with qualifier variants get a single index here, and the variant is chosen later
        // from the view tag.
        layoutIds.put(LayoutRes.media_bottom_controls, 4);
        layoutIds.put(LayoutRes.media_info_view, 5);
        layoutIds.put(LayoutRes.media_layout, 6);
        layoutIds.put(LayoutRes.media_video_frame, 7);
        layoutIds.put(LayoutRes.settings_icon_header, 8);
        layoutIds.put(LayoutRes.splash, 9);
    }

    @Override
    public List collectDependencies() {
        // The single dependency is the base adapters library's own mapper, so its bindings are
        // found alongside this module's.
        ArrayList arrayList = new ArrayList(1);
        arrayList.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return arrayList;
    }

    @Override
    public String convertBrIdToString(int brId) {
        // Returns null for an id with no entry, such as 21 or -1.
        return (String) BrIdNames.brNames.get(brId);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent dataBindingComponent, View view, int layoutId) {
        // For example, media_info_view gives index 5. A layout not in the table gives 0, and the
        // method returns null before reading the tag.
        int bindingIndex = layoutIds.get(layoutId);
        if (bindingIndex <= 0) {
            return null;
        }
        // The tag is an Object compared with String equals, so a tag that is not a string never
        // matches and throws below.
        Object tag = view.getTag();
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        switch (bindingIndex) {
            case 1:
                if ("layout/connection_bar_0".equals(tag)) {
                    return new ConnectionBarBinding(dataBindingComponent, view);
                }
                // The message names the layout and echoes the received tag, to show which tag
                // actually arrived.
                throw new IllegalArgumentException("The tag for connection_bar is invalid. Received: " + tag);
            case 2:
                if ("layout/media_album_view_0".equals(tag)) {
                    // Bindings that accept several roots are built here by wrapping the single
                    // view in a one-element array.
                    return new MediaAlbumViewBinding(dataBindingComponent, new View[]{view});
                }
                throw new IllegalArgumentException("The tag for media_album_view is invalid. Received: " + tag);
            case 3:
                if ("layout/media_background_view_0".equals(tag)) {
                    return new MediaBackgroundViewBinding(dataBindingComponent, new View[]{view});
                }
                throw new IllegalArgumentException("The tag for media_background_view is invalid. Received: " + tag);
            case 4:
                // The three tags are distinct, so they select the sw720dp, default or landscape
                // binding respectively, whatever the order of the checks.
                if ("layout-sw720dp/media_bottom_controls_0".equals(tag)) {
                    return new MediaBottomControlsSw720dpBinding(dataBindingComponent, view);
                }
                if ("layout/media_bottom_controls_0".equals(tag)) {
                    return new MediaBottomControlsBinding(dataBindingComponent, view);
                }
                if ("layout-land/media_bottom_controls_0".equals(tag)) {
                    return new MediaBottomControlsLandBinding(dataBindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for media_bottom_controls is invalid. Received: " + tag);
            case 5:
                if ("layout/media_info_view_0".equals(tag)) {
                    return new MediaInfoViewBinding(dataBindingComponent, view);
                }
                if ("layout-land/media_info_view_0".equals(tag)) {
                    return new MediaInfoViewLandBinding(dataBindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for media_info_view is invalid. Received: " + tag);
            case 6:
                if ("layout/media_layout_0".equals(tag)) {
                    return new MediaLayoutBinding(dataBindingComponent, new View[]{view});
                }
                throw new IllegalArgumentException("The tag for media_layout is invalid. Received: " + tag);
            case 7:
                if ("layout/media_video_frame_0".equals(tag)) {
                    return new MediaVideoFrameBinding(dataBindingComponent, new View[]{view});
                }
                throw new IllegalArgumentException("The tag for media_video_frame is invalid. Received: " + tag);
            case 8:
                if ("layout/settings_icon_header_0".equals(tag)) {
                    return new SettingsIconHeaderBinding(dataBindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for settings_icon_header is invalid. Received: " + tag);
            case 9:
                if ("layout/splash_0".equals(tag)) {
                    return new SplashBinding(dataBindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for splash is invalid. Received: " + tag);
            // Unreachable for indexes taken from the table, since all of them are 1 to 9.
            default:
                return null;
        }
    }

    @Override
    public int getLayoutId(String str) {
        Integer num;
        // A null or unknown tag gives 0, the same value the binder lookups treat as no layout.
        if (str == null || (num = (Integer) LayoutIdMap.layoutTags.get(str)) == null) {
            return 0;
        }
        return num.intValue();
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent dataBindingComponent, View[] views, int layoutId) {
        int bindingIndex;
        // Returns null for a null or empty array, or for an unknown layout, before any tag is
        // read.
        if (views == null || views.length == 0 || (bindingIndex = layoutIds.get(layoutId)) <= 0) {
            return null;
        }
        // Only the first root's tag is checked, but the whole array is passed to the binding.
        Object tag = views[0].getTag();
        if (tag != null) {
            if (bindingIndex == 2) {
                if ("layout/media_album_view_0".equals(tag)) {
                    return new MediaAlbumViewBinding(dataBindingComponent, views);
                }
                throw new IllegalArgumentException("The tag for media_album_view is invalid. Received: " + tag);
            } else if (bindingIndex == 3) {
                if ("layout/media_background_view_0".equals(tag)) {
                    return new MediaBackgroundViewBinding(dataBindingComponent, views);
                }
                throw new IllegalArgumentException("The tag for media_background_view is invalid. Received: " + tag);
            } else if (bindingIndex == 6) {
                if ("layout/media_layout_0".equals(tag)) {
                    return new MediaLayoutBinding(dataBindingComponent, views);
                }
                throw new IllegalArgumentException("The tag for media_layout is invalid. Received: " + tag);
            } else if (bindingIndex != 7) {
                return null;
            } else {
                if ("layout/media_video_frame_0".equals(tag)) {
                    return new MediaVideoFrameBinding(dataBindingComponent, views);
                }
                throw new IllegalArgumentException("The tag for media_video_frame is invalid. Received: " + tag);
            }
        } else {
            // A missing tag on the first root fails the same way as in the single-view method.
            throw new RuntimeException("view must have a tag");
        }
    }
}
