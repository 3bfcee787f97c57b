package bindings;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of layout/settings_icon_header.xml, written by hand: holds the header item (BR 6, headerItem) that HeaderView sets.
 * The layout binds no view attributes to expressions, so executeBindings has nothing to apply.
 */
public class SettingsIconHeaderBinding extends ViewDataBinding {
    public com.lanmetra.thechurchapp.dataObjects.HeaderItem headerItem;


    public SettingsIconHeaderBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        root.setTag(null);
        setRootTag(root);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId == 6) {
            headerItem = (com.lanmetra.thechurchapp.dataObjects.HeaderItem) variable;
            notifyPropertyChanged(6);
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
