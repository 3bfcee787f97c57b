package bindings;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of layout/media_album_view.xml, written by hand: holds the layout's variables for the views that read them.
 * The layout binds no view attributes to expressions, so executeBindings has nothing to apply.
 */
public class MediaAlbumViewBinding extends ViewDataBinding {


    public MediaAlbumViewBinding(DataBindingComponent bindingComponent, View[] views) {
        super(bindingComponent, views[0], 0);
        views[0].setTag(null);
        setRootTag(views);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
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
