package bindings;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of layout-land/media_bottom_controls.xml, written by hand: holds the layout's variables for the views that read them.
 * The layout binds no view attributes to expressions, so executeBindings has nothing to apply.
 */
public class MediaBottomControlsLandBinding extends ViewDataBinding {

    public com.lanmetra.thechurchapp.media.MediaPlayback mediaPlayback;

    public MediaBottomControlsLandBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        root.setTag(null);
        setRootTag(root);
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
