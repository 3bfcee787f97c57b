package bindings;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of layout/media_background_view.xml, written by hand: the layout has no variables.
 */
public class MediaBackgroundViewBinding extends LayoutBinding {

    /**
     * Takes the layout's root views. The first becomes the binding's root in LayoutBinding.
     */
    public MediaBackgroundViewBinding(DataBindingComponent bindingComponent, View[] views) {
        super(bindingComponent, views);
    }
}
