/*
 * Keeps a checked flag and adds state_checked to the view's drawable state while it is set;
 * setChecked and toggle ask for a drawable-state refresh, which rebuilds the state through
 * onCreateDrawableState.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

/**
 * A FrameLayout with a checked state that its background's state_checked selector follows
 * (RichTextToolbar's buttons).
 */
public class CheckableFrameLayout extends FrameLayout implements Checkable {

	private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

	private boolean checked = false;

	public CheckableFrameLayout(Context context) {
		super(context);
	}

	public CheckableFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		// Only a real change triggers the refresh, so repeated calls with the same value cost
		// nothing.
		if (this.checked != checked) {
			this.checked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved, so the loop below always finds a zero entry to hold
		// state_checked.
		int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (checked) {
			// the first free slot takes the checked state
			for (int i = 0; i < drawableState.length; i++) {
				if (drawableState[i] == 0) {
					drawableState[i] = CHECKED_STATE_SET[0];
					break;
				}
			}
		}
		return drawableState;
	}
}
