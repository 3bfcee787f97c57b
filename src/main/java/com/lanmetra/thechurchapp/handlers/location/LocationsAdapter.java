/*
 * Binds Location rows for a list and marks the single row whose position matches selectedPosition
 * as checked. The same binding is exposed as bindLocationView, so a caller in this package can
 * fill any view built from the row layout, not only a list row.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.content.Context;
import android.view.View;

import com.lanmetra.thechurchapp.dataObjects.BaseArrayAdapter;
import com.lanmetra.util.LocationUtil;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.CheckableFrameLayout;

import app.structure.IdRes;

import java.util.List;

public class LocationsAdapter extends BaseArrayAdapter {

    /**
     * -1 means nothing is selected, because no row position is negative.
     */
    public int selectedPosition = -1;

    public LocationsAdapter(Context context, View.OnClickListener clickListener, int rowLayoutResourceId, List items) {
        super(context, clickListener, rowLayoutResourceId, items, null);
    }

    @Override
    protected void bindItemView(int position, View v, Object item) {
        bindLocationView(position, v, (Location) item);
    }

    protected void bindLocationView(int position, View v, Location location) {
        boolean isSelected = selectedPosition == position;

        // The base binding runs first, and the location-specific text is written on top of it.
        super.bindItemView(position, v, location);

        if (v instanceof CheckableFrameLayout) {
            ((CheckableFrameLayout) v).setChecked(isSelected);
        }

        float distanceFromDevice = LocationUtil.getInstance().distanceFromFeedLocation(location);
        // A negative distance from LocationUtil means no distance text is shown; otherwise it is
        // formatted.
        String distanceText = distanceFromDevice >= 0 ? LocationUtil.formatDistance(distanceFromDevice) : null;

        v.setContentDescription(location.title);

        ViewUtils.setText(v, IdRes.title, location.title, false);
        ViewUtils.setText(v, IdRes.address, location.getDisplayAddress(), false);
        ViewUtils.setText(v, IdRes.distance, distanceText, true);

    }
}
