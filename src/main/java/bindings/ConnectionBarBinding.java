/*
 * Keeps the connection bar data that arrives through setVariable under id 2. The base class
 * applies no expressions, so a set only stores the value, notifies and requests a rebind, and it
 * answers false for any other id.
 */
package bindings;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of layout/connection_bar.xml, written by hand: holds the connection bar data (BR 2, connectionBarData).
 */
public class ConnectionBarBinding extends LayoutBinding {
    public com.lanmetra.thechurchapp.dataObjects.ConnectionBarData connectionBarData;

    public ConnectionBarBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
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
}
