/*
 * Builds a row of four checkable format buttons (bold, italic, numbered list, bulleted list) and
 * reports the clicked button's id to a Delegate. Each button is a CheckableFrameLayout whose
 * background selector is wrapped and tinted: the app's tint color while checked, black otherwise.
 * The tint is looked up from the root application instance when the first button is built. It
 * falls back to black when that value is zero or does not contrast with white. setItemChecked uses
 * the same ids to change a button's checked state.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.graphics.drawable.DrawableCompat;

import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;

import app.structure.DimenRes;
import app.structure.DrawableRes;
import app.structure.IdRes;

/**
 * Toolbar for rich textview editing (enable/disable rich text buttons).
 */
public class RichTextToolbar extends LinearLayout implements View.OnClickListener {

    public interface Delegate {
        void onItemClick(int id);
    }

    private Delegate delegate = null;
    /**
     * White marks the tint as not yet looked up; applyCheckedBackground fetches it while the field
     * still holds white.
     */
    private int tintColor = Color.WHITE;

    public RichTextToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.createButtons();
    }

    private void createButtons() {
        // getDimension returns pixels as a float, truncated here. The one LayoutParams instance is
        // shared by all four buttons, so changing it would affect each of them.
        int size = (int) getResources().getDimension(DimenRes.toolbar_item_size);
        int margin = (int) getResources().getDimension(DimenRes.toolbar_item_margin);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.rightMargin = margin;
        layoutParams.leftMargin = margin;

        // bold
        CheckableFrameLayout boldContainer = new CheckableFrameLayout(this.getContext());
        boldContainer.setBackgroundResource(0);
        // This id is what Delegate.onItemClick receives and what setItemChecked looks up.
        boldContainer.setId(IdRes.button_bold);
        // Each button sends its clicks to this toolbar's onClick, which forwards the view id.
        boldContainer.setOnClickListener(this);
        this.applyCheckedBackground(boldContainer, DrawableRes.button_bold_selector);
        this.addView(boldContainer, layoutParams);

        // italic
        CheckableFrameLayout italicContainer = new CheckableFrameLayout(this.getContext());
        italicContainer.setLayoutParams(layoutParams);
        italicContainer.setBackgroundResource(0);
        italicContainer.setId(IdRes.button_italic);
        italicContainer.setOnClickListener(this);
        this.applyCheckedBackground(italicContainer, DrawableRes.button_italic_selector);
        this.addView(italicContainer, layoutParams);


        // numbered list
        CheckableFrameLayout numberedListContainer = new CheckableFrameLayout(this.getContext());
        numberedListContainer.setLayoutParams(layoutParams);
        numberedListContainer.setBackgroundResource(0);
        numberedListContainer.setId(IdRes.button_numberedlist);
        numberedListContainer.setOnClickListener(this);
        this.applyCheckedBackground(numberedListContainer, DrawableRes.button_numberedlist_selector);
        this.addView(numberedListContainer, layoutParams);

        // bulleted list
        CheckableFrameLayout bulletedListContainer = new CheckableFrameLayout(this.getContext());
        bulletedListContainer.setLayoutParams(layoutParams);
        bulletedListContainer.setBackgroundResource(0);
        bulletedListContainer.setId(IdRes.button_bulletedlist);
        bulletedListContainer.setOnClickListener(this);
        this.applyCheckedBackground(bulletedListContainer, DrawableRes.button_bulletedlist_selector);
        this.addView(bulletedListContainer, layoutParams);
    }

    private void applyCheckedBackground(CheckableFrameLayout container, int drawableId) {
        container.setBackgroundResource(drawableId);

        if (this.tintColor == Color.WHITE) {
            this.tintColor = ApplicationInstance.getRootInstance().getTintColor();

            // When the app tint is zero, or ColorUtils reports that it does not contrast with
            // white, black is used instead.
            if (this.tintColor == 0 || !ColorUtils.isContrasting(this.tintColor, Color.WHITE)) {
                // fall back to black
                this.tintColor = Color.BLACK;
            }
        }

        // States are matched in order. state_checked gets the tint, and the negated entry matches
        // every unchecked state with black.
        ColorStateList colors = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{-android.R.attr.state_checked}
                },
                new int[]{
                        this.tintColor,
                        Color.BLACK
                }
        );
        // Wrapping lets DrawableCompat apply the tint list across platform versions; the wrapped
        // drawable is set back as the background so the tint shows.
        Drawable wrappedDrawable = DrawableCompat.wrap(container.getBackground());
        DrawableCompat.setTintList(wrappedDrawable, colors);
        container.setBackground(wrappedDrawable);
    }

    private void setViewChecked(View view, boolean checked) {
        // Ids that match nothing, which makes findViewById return null, or that match a view other
        // than a CheckableFrameLayout, are ignored.
        if (!(view instanceof CheckableFrameLayout)) {
            return;
        }

        ((CheckableFrameLayout) view).setChecked(checked);
    }

    public void setItemChecked(int id, boolean checked) {
        View v = this.findViewById(id);
        this.setViewChecked(v, checked);
    }

    @Override
    public void onClick(View view) {
        if (this.delegate != null) {
            // With no delegate set, clicks are ignored.
            this.delegate.onItemClick(view.getId());
        }
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }
}
