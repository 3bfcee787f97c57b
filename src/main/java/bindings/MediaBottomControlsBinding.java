package bindings;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/media_bottom_controls.xml, written by hand: holds the player for the views that read it. */
public class MediaBottomControlsBinding extends MediaPlaybackBinding {

    /**
     * Single root view. The player arrives through setVariable with id 9 in MediaPlaybackBinding.
     */
    public MediaBottomControlsBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
