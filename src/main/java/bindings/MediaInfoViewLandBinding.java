package bindings;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout-land/media_info_view.xml, written by hand: holds the player for the views that read it. */
public class MediaInfoViewLandBinding extends MediaPlaybackBinding {

    /**
     * Single root view of the landscape layout. The player arrives through id 9.
     */
    public MediaInfoViewLandBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
