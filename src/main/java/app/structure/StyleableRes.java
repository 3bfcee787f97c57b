/*
 * Maps the styleable sets of three custom views to their R.styleable arrays and attribute indices,
 * copied when the class is first initialized, for reading those views' XML attributes.
 */
package app.structure;

import com.lanmetra.thechurchapp.R;

/**
 * Styleable resource identifiers taken from R: each attribute set is an int[] of attr ids, and each
 * Name_attr field is that attribute's index in its set.
 */
public abstract class StyleableRes
{
    /**
     * The array field refers to the same int[] as R, not a copy, so writing an element here
     * changes R's array too. Pass it to obtainStyledAttributes(attrs, DotIndicator) and read the
     * TypedArray at an index field, for example getDimensionPixelSize(DotIndicator_ci_width,
     * fallback).
     */
    public static int[] DotIndicator = R.styleable.DotIndicator;
    /**
     * Index fields are positions within their own set's array only; using one with another set's
     * TypedArray reads a different attribute.
     */
    public static int DotIndicator_ci_animator = R.styleable.DotIndicator_ci_animator;
    public static int DotIndicator_ci_animator_reverse = R.styleable.DotIndicator_ci_animator_reverse;
    public static int DotIndicator_ci_drawable = R.styleable.DotIndicator_ci_drawable;
    public static int DotIndicator_ci_drawable_unselected = R.styleable.DotIndicator_ci_drawable_unselected;
    public static int DotIndicator_ci_height = R.styleable.DotIndicator_ci_height;
    public static int DotIndicator_ci_margin = R.styleable.DotIndicator_ci_margin;
    public static int DotIndicator_ci_width = R.styleable.DotIndicator_ci_width;
    public static int[] TypefaceTextView = R.styleable.TypefaceTextView;
    public static int TypefaceTextView_customFont = R.styleable.TypefaceTextView_customFont;
    public static int TypefaceTextView_fadingEdge = R.styleable.TypefaceTextView_fadingEdge;
    /**
     * WindowInsetFitterView has two groups, fit and padChild, each with one index per side: eight
     * indices in all.
     */
    public static int[] WindowInsetFitterView = R.styleable.WindowInsetFitterView;
    public static int WindowInsetFitterView_fitBottom = R.styleable.WindowInsetFitterView_fitBottom;
    public static int WindowInsetFitterView_fitLeft = R.styleable.WindowInsetFitterView_fitLeft;
    public static int WindowInsetFitterView_fitRight = R.styleable.WindowInsetFitterView_fitRight;
    public static int WindowInsetFitterView_fitTop = R.styleable.WindowInsetFitterView_fitTop;
    public static int WindowInsetFitterView_padChildBottom = R.styleable.WindowInsetFitterView_padChildBottom;
    public static int WindowInsetFitterView_padChildLeft = R.styleable.WindowInsetFitterView_padChildLeft;
    public static int WindowInsetFitterView_padChildRight = R.styleable.WindowInsetFitterView_padChildRight;
    public static int WindowInsetFitterView_padChildTop = R.styleable.WindowInsetFitterView_padChildTop;
}
