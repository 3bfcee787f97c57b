package bindings;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of layout/settings_icon_header.xml, written by hand: holds the header item (BR 6, headerItem) that HeaderView sets.
 */
public class SettingsIconHeaderBinding extends LayoutBinding {
    public com.lanmetra.thechurchapp.dataObjects.HeaderItem headerItem;

    public SettingsIconHeaderBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Only id 6 (headerItem) is held, and other ids return false. A value that is not a
        // HeaderItem throws ClassCastException here.
        if (variableId == 6) {
            headerItem = (com.lanmetra.thechurchapp.dataObjects.HeaderItem) variable;
            notifyPropertyChanged(6);
            requestRebind();
            return true;
        }
        return false;
    }
}
