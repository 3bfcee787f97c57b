/*
 * Shows one dot per real page of a looping ViewPager and animates the dot for the selected page.
 * setViewPager binds the pager's LoopingPagerAdapter, builds the dots, and registers a page-change
 * listener and a data-set observer; both map pager positions to real positions through the
 * adapter. On a page change, the selected animator runs on the new dot and the unselected animator
 * runs on the old one. The unselected animator is the same animation reversed, unless a reverse
 * resource is given. When dots are rebuilt, zero-duration copies of the animators jump each dot
 * straight to its end state. currentPosition is the real index of the highlighted dot, or -1 for
 * none.
 */
package com.lanmetra.widgets;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.lanmetra.util.ViewUtils;

import app.structure.AnimRes;
import app.structure.DrawableRes;
import app.structure.StyleableRes;

import pager.LoopingPagerAdapter;

public class DotIndicator extends LinearLayout {

    private Animator unselectedAnimator;
    private Animator selectedAnimator;
    private Animator selectedInstantAnimator;
    private Animator unselectedInstantAnimator;

    private LoopingPagerAdapter adapter;
    private ViewPager viewPager;

    /**
     * -1 means unset; initDefaults replaces any negative size with 5 dp.
     */
    private int dotMargin = -1;
    private int dotWidth = -1;
    private int dotHeight = -1;
    private int animatorRes = AnimRes.scale_with_alpha;
    private int reverseAnimatorRes = 0;
    private int unselectedDrawable;
    /**
     * The chained assignment gives both drawables the same default; readAttributes may later
     * override either one.
     */
    private int selectedDrawable = unselectedDrawable = DrawableRes.white_radius;
    private int currentPosition = -1;

    public DotIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // Pager positions of the looping adapter are mapped back to a real dot index before
            // being compared.
            final int realPosition = adapter.getRealPosition(position);
            if (realPosition == currentPosition) {
                return;
            }
            if (viewPager.getAdapter() == null || adapter.getRealCount() <= 0) {
                return;
            }
            // Each animator object is reused for every dot, so a running one is finished before it
            // is retargeted.
            if (unselectedAnimator.isRunning()) {
                unselectedAnimator.end();
                unselectedAnimator.cancel();
            }
            if (selectedAnimator.isRunning()) {
                selectedAnimator.end();
                selectedAnimator.cancel();
            }
            // -1 means no dot is highlighted yet, so only the newly selected dot animates.
            if (currentPosition >= 0) {
                View currentDot = getChildAt(currentPosition);
                currentDot.setBackgroundResource(unselectedDrawable);
                unselectedAnimator.setTarget(currentDot);
                unselectedAnimator.start();
            }
            // This expects a dot to exist at realPosition, which means the dots must have been
            // built for the adapter's current real count.
            View selectedDot = getChildAt(realPosition);
            selectedDot.setBackgroundResource(selectedDrawable);
            selectedAnimator.setTarget(selectedDot);
            selectedAnimator.start();
            currentPosition = realPosition;

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };


    private DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            int newCount = adapter.getRealCount();
            int currentCount = getChildCount();
            // Dots are rebuilt only when the real count changes; new content with the same count
            // leaves them as they are.
            if (newCount == currentCount) {
                return;
            } else if (currentPosition < newCount) {
                // Maps the pager's current item to the real position.
                currentPosition = adapter.getRealPosition(viewPager.getCurrentItem());
            } else {
                // The old highlight index is past the new count, so no dot is treated as current.
                currentPosition = -1;
            }
            createDots();
        }
    };

    private class ReverseInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float value) {
            // Maps progress t to 1 - t, so the selection animation plays backwards. For example,
            // 0.25 becomes 0.75.
            return Math.abs(1.0f - value);
        }
    }

    private void addDot(int dotDrawable, Animator animator) {
        // The instant animators are shared by all dots, so any run in progress is ended before
        // they are retargeted.
        if (animator.isRunning()) {
            animator.end();
            animator.cancel();
        }

        View dot = new View(getContext());
        dot.setBackgroundResource(dotDrawable);
        // addView with a width and height creates LinearLayout params, which are fetched next to
        // set the side margins.
        addView(dot, dotWidth, dotHeight);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dot.getLayoutParams();
        lp.leftMargin = dotMargin;
        lp.rightMargin = dotMargin;
        dot.setLayoutParams(lp);

        // Starting the animator on the new dot puts it in the selected or unselected look. The
        // instant animators passed in by createDots have zero duration, so this happens at once.
        animator.setTarget(dot);
        animator.start();
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Attributes are read before defaults, so initDefaults fills only the values left unset.
        readAttributes(context, attrs);
        initDefaults(context);
    }

    private void initDefaults(Context context) {
        if (dotWidth < 0) {
            dotWidth = ViewUtils.dpToPx(5);
        }
        if (dotHeight < 0) {
            dotHeight = ViewUtils.dpToPx(5);
        }
        if (dotMargin < 0) {
            dotMargin = ViewUtils.dpToPx(5);
        }
        if (animatorRes == 0) {
            animatorRes = AnimRes.scale_with_alpha;
        }
        selectedAnimator = createSelectedAnimator(context);
        // Separate instances are needed because an Animator holds one target at a time. The
        // instant pair drives dot creation, and the timed pair drives page changes.
        selectedInstantAnimator = createSelectedAnimator(context);
        selectedInstantAnimator.setDuration(0);
        unselectedAnimator = createUnselectedAnimator(context);
        unselectedInstantAnimator = createUnselectedAnimator(context);
        unselectedInstantAnimator.setDuration(0);
        if (selectedDrawable == 0) {
            selectedDrawable = DrawableRes.white_radius;
        }
        if (unselectedDrawable == 0) {
            // Without a distinct unselected drawable, both states share one drawable and differ
            // only by animation.
            unselectedDrawable = selectedDrawable;
        }
    }

    private Animator createSelectedAnimator(Context context) {
        return AnimatorInflater.loadAnimator(context, animatorRes);
    }

    private Animator createUnselectedAnimator(Context context) {
        Animator animator;
        if (reverseAnimatorRes == 0) {
            animator = AnimatorInflater.loadAnimator(context, animatorRes);
            // With no reverse resource, the forward animation is reused with the reversing
            // interpolator.
            animator.setInterpolator(new ReverseInterpolator());
        } else {
            animator = AnimatorInflater.loadAnimator(context, reverseAnimatorRes);
        }
        return animator;
    }

    private void createDots() {
        // Dots are rebuilt from scratch; with no real pages, the indicator ends up empty.
        removeAllViews();
        int count = adapter.getRealCount();
        if (count <= 0) {
            return;
        }
        int currentItem = viewPager.getCurrentItem();

        for (int i = 0; i < count; i++) {
            // The dot at the pager's real position is drawn selected. For example, if the current
            // item maps to real position 2 of 4, the third dot is highlighted.
            if (adapter.getRealPosition(currentItem) == i) {
                addDot(selectedDrawable, selectedInstantAnimator);
            } else {
                addDot(unselectedDrawable, unselectedInstantAnimator);
            }
        }
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableRes.DotIndicator);
        dotWidth = typedArray.getDimensionPixelSize(StyleableRes.DotIndicator_ci_width, -1);
        dotHeight = typedArray.getDimensionPixelSize(StyleableRes.DotIndicator_ci_height, -1);
        // The margin defaults to 4 dp here when the attribute is missing. The 5 dp margin in
        // initDefaults therefore applies only when no AttributeSet is given.
        dotMargin = typedArray.getDimensionPixelSize(StyleableRes.DotIndicator_ci_margin, ViewUtils.dpToPx(4));
        animatorRes = typedArray.getResourceId(StyleableRes.DotIndicator_ci_animator, AnimRes.scale_with_alpha);
        reverseAnimatorRes = typedArray.getResourceId(StyleableRes.DotIndicator_ci_animator_reverse, 0);
        selectedDrawable = typedArray.getResourceId(StyleableRes.DotIndicator_ci_drawable, DrawableRes.white_radius);
        unselectedDrawable = typedArray.getResourceId(StyleableRes.DotIndicator_ci_drawable_unselected, selectedDrawable);
        // recycle hands the TypedArray back to the framework, so it must not be read after this
        // call.
        typedArray.recycle();
    }

    public void setViewPager(ViewPager viewPager) {
        // The observer is detached from the previous adapter, so data changes there no longer
        // rebuild these dots.
        if (adapter != null) {
            adapter.unregisterDataSetObserver(dataSetObserver);
            adapter = null;
        }
        this.viewPager = viewPager;
        // The viewPager argument must be non-null, and its adapter must be a LoopingPagerAdapter
        // or null.
        adapter = (LoopingPagerAdapter) viewPager.getAdapter();
        if (this.viewPager == null || adapter == null) {
            return;
        }
        currentPosition = 0;
        createDots();
        // Removing before adding keeps the listener from being registered twice when the same
        // pager is set again.
        this.viewPager.removeOnPageChangeListener(pageChangeListener);
        this.viewPager.addOnPageChangeListener(pageChangeListener);
        // Any previous adapter was unregistered above, so the observer is registered once.
        adapter.registerDataSetObserver(dataSetObserver);
    }
}
