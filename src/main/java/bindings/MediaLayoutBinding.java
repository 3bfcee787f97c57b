package bindings;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of layout/media_layout.xml, written by hand: holds the player and the
 * system UI insets (BR 17, systemUIInsets) for the views that read them.
 */
public class MediaLayoutBinding extends MediaPlaybackBinding {

    public android.graphics.Rect systemUIInsets;

    public MediaLayoutBinding(DataBindingComponent bindingComponent, View[] views) {
        super(bindingComponent, views);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Id 17 is held here. Any other id goes to MediaPlaybackBinding, which takes 9
        // (mediaPlayback) and refuses the rest.
        if (variableId == 17) {
            systemUIInsets = (android.graphics.Rect) variable;
            notifyPropertyChanged(17);
            requestRebind();
            return true;
        }
        return super.setVariable(variableId, variable);
    }
}
