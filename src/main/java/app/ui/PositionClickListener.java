package app.ui;

import android.view.View;

/**
 * A click listener that passes a fixed position along with the clicked view.
 */
public final class PositionClickListener implements View.OnClickListener {

    /**
     * The callback to be invoked.
     */
    final ItemClickCallback listener;

    /**
     * The position passed to the callback.
     */
    final int position;

    /**
     * Initializes this listener with its callback and position.
     */
    public PositionClickListener(ItemClickCallback listener, int position) {
        this.listener = listener;
        this.position = position;
    }

    /**
     * Responds to a view being tapped.
     */
    @Override
    public void onClick(View view) {
        // The listener must be non-null; a null one fails only on the first click.
        listener.onItemClick(position, view);
    }

    /**
     * A callback to be invoked when a view is tapped.
     */
    public interface ItemClickCallback {
        void onItemClick(int position, View view);
    }
}
