package bindings;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * The body of the hand-written bindings of the media layouts whose only variable is the player
 * (BR 9, mediaPlayback). The layouts bind no view attributes to expressions, so executeBindings has
 * nothing to apply.
 */
public abstract class MediaPlaybackBinding extends ViewDataBinding {

    public com.lanmetra.thechurchapp.media.MediaPlayback mediaPlayback;

    protected MediaPlaybackBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        root.setTag(null);
        setRootTag(root);
    }

    protected MediaPlaybackBinding(DataBindingComponent bindingComponent, View[] views) {
        super(bindingComponent, views[0], 0);
        views[0].setTag(null);
        setRootTag(views);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId == 9) {
            mediaPlayback = (com.lanmetra.thechurchapp.media.MediaPlayback) variable;
            notifyPropertyChanged(9);
            requestRebind();
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }
}
