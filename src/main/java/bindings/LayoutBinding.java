package bindings;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * The body of the hand-written bindings: their layouts bind no view attributes to expressions, so
 * executeBindings has nothing to apply, and a binding with variables overrides setVariable to hold them.
 */
public abstract class LayoutBinding extends ViewDataBinding {

    protected LayoutBinding(DataBindingComponent bindingComponent, View root) {
        // No observable fields are tracked (count 0), so onFieldChange never has a local field to
        // report.
        super(bindingComponent, root, 0);
        // Clears the root's plain tag before setRootTag links the root view to this binding.
        root.setTag(null);
        setRootTag(root);
    }

    protected LayoutBinding(DataBindingComponent bindingComponent, View[] views) {
        // With several root views, the first one becomes the binding's root.
        super(bindingComponent, views[0], 0);
        views[0].setTag(null);
        setRootTag(views);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // A binding without variables accepts none, and false tells the caller the id isn't held.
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
        // Only schedules a rebind. executeBindings has nothing to apply, so hasPendingBindings
        // stays false.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }
}
