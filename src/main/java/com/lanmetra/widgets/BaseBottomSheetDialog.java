/*
 * Bottom-sheet dialog base that keeps media cast controls shown while it is on screen, limits its
 * window width to a configured maximum, and opens the sheet fully expanded. The constructor
 * registers the dialog as its own show listener, so onShow runs on every show. Attaching to the
 * window turns cast-control visibility on, and detaching turns it off.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.media.MediaPlayback;
import com.lanmetra.util.DeviceUtils;

import com.google.android.material.R;
import app.structure.DimenRes;

public abstract class BaseBottomSheetDialog extends BottomSheetDialog implements DialogInterface.OnShowListener {


    /**
     * Because the dialog registers itself here, a subclass that calls setOnShowListener replaces
     * this listener and loses the auto-expand.
     */
    public BaseBottomSheetDialog(Context context) {
        super(context);
        setOnShowListener(this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        MediaPlayback.getInstance().setCastControlsVisible(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Window window = getWindow();

        if (window != null) {
            // Set window size to max width.
            final Resources resources =
                    TheChurchApp.getAppContext().getResources();
            // Width is the smaller of the dimension resource and the screen width: a 600-pixel
            // maximum on a 1080-pixel screen gives 600, while a 400-pixel screen gives 400. Height
            // fills the parent.
            final float dialogWidth = Math.min(
                    resources.getDimension(DimenRes.bottom_sheet_max_width),
                    DeviceUtils.getScreenWidth());
            window.setLayout((int)dialogWidth, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MediaPlayback.getInstance().setCastControlsVisible(false);
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        MediaPlayback.getInstance().setCastControlsVisible(true);
        // The Material library's sheet container is looked up by its id so its behavior can be
        // forced to STATE_EXPANDED instead of the default collapsed state.
        View containerView = findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(containerView);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }
}
