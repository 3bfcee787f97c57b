package bindings;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of layout/splash.xml, written by hand: the launch screen has no variables.
 */
public class SplashBinding extends LayoutBinding {

    /**
     * Single root view. The launch screen binds nothing, so there is no setVariable override.
     */
    public SplashBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
