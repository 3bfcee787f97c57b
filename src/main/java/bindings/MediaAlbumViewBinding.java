package bindings;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of layout/media_album_view.xml, written by hand: the layout has no variables.
 */
public class MediaAlbumViewBinding extends LayoutBinding {

    /**
     * Takes the layout's root views. The first becomes the binding's root in LayoutBinding.
     */
    public MediaAlbumViewBinding(DataBindingComponent bindingComponent, View[] views) {
        super(bindingComponent, views);
    }
}
