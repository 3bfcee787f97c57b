package bindings;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout-sw720dp/media_bottom_controls.xml, written by hand: holds the player for the views that read it. */
public class MediaBottomControlsSw720dpBinding extends MediaPlaybackBinding {

    /**
     * Single root view of the sw720dp layout. The player is set through id 9 in
     * MediaPlaybackBinding.
     */
    public MediaBottomControlsSw720dpBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
