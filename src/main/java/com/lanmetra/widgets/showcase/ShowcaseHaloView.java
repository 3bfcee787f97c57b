package com.lanmetra.widgets.showcase;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * The dimmed backdrop of a showcase overlay, with a halo ring around the view the trigger points
 * at (targetViewRect, in window coordinates). It fades in and out with the overlay.
 */
public class ShowcaseHaloView extends View {

	private static final long ANIMATION_DURATION = 300;
	/**
	 * Black at 204 of 255 alpha, about 80%; the fade scales this alpha.
	 */
	private static final int BACKDROP_COLOR = Color.argb(204, 0, 0, 0);

	/**
	 * The target view's rectangle in window coordinates; null draws the backdrop only.
	 */
	public Rect targetViewRect = null;

	private final Paint backdropPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int[] location = new int[2];
	/**
	 * 0 is hidden and 1 is fully shown; onDraw scales the backdrop alpha, the halo alpha and the
	 * halo radius by it.
	 */
	private float progress = 0;

	public ShowcaseHaloView(Context context) {
		this(context, null);
	}

	public ShowcaseHaloView(Context context, AttributeSet attrs) {
		super(context, attrs);
		backdropPaint.setColor(BACKDROP_COLOR);
		haloPaint.setColor(Color.WHITE);
		haloPaint.setStyle(Paint.Style.STROKE);
		// 4 dp expressed in pixels.
		haloPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
	}

	public void animateIn() {
		animateTo(1);
	}

	public void animateOut() {
		animateTo(0);
	}

	private void animateTo(float target) {
		// Starting from the current progress lets a fade reverse part-way through without a jump.
		ValueAnimator animator = ValueAnimator.ofFloat(progress, target);
		animator.setDuration(ANIMATION_DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				progress = (float)animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		backdropPaint.setAlpha((int)(Color.alpha(BACKDROP_COLOR) * progress));
		canvas.drawRect(0, 0, getWidth(), getHeight(), backdropPaint);

		if (targetViewRect != null) {
			// The rectangle is in window coordinates; this view may not start at the window's
			// origin.
			getLocationInWindow(location);
			float cx = targetViewRect.exactCenterX() - location[0];
			float cy = targetViewRect.exactCenterY() - location[1];
			// The radius is half the larger side plus two stroke widths, so the ring clears the
			// target. For example, a 100×40 rect at density 2 (stroke 8) gives 50 + 16 = 66 px.
			float radius = Math.max(targetViewRect.width(), targetViewRect.height()) / 2f + haloPaint.getStrokeWidth() * 2;
			haloPaint.setAlpha((int)(255 * progress));
			canvas.drawCircle(cx, cy, radius * progress, haloPaint);
		}
	}
}
