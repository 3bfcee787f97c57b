// Written by hand in place of the androidx.databinding.DataBindingComponent interface that the data binding compiler
// generates for the app (one getter per class holding instance binding adapters). The app has no
// instance binding adapters, so it has no members.
package androidx.databinding;

/**
 * This stays empty until an instance binding adapter is added, which would need its own getter
 * here.
 */
public interface DataBindingComponent {
}
