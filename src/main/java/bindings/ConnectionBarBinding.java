package bindings;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of layout/connection_bar.xml, written by hand: holds the connection bar data (BR 2, connectionBarData).
 * The layout binds no view attributes to expressions, so executeBindings has nothing to apply.
 */
public class ConnectionBarBinding extends ViewDataBinding {
    public com.lanmetra.thechurchapp.dataObjects.ConnectionBarData connectionBarData;


    public ConnectionBarBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        root.setTag(null);
        setRootTag(root);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId == 2) {
            connectionBarData = (com.lanmetra.thechurchapp.dataObjects.ConnectionBarData) variable;
            notifyPropertyChanged(2);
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
