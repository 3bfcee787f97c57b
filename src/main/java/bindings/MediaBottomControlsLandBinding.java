package bindings;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout-land/media_bottom_controls.xml, written by hand: holds the player for the views that read it. */
public class MediaBottomControlsLandBinding extends MediaPlaybackBinding {

    /**
     * Single root view of the landscape layout. The player is set through id 9 in
     * MediaPlaybackBinding.
     */
    public MediaBottomControlsLandBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
