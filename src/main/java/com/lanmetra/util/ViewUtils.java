package com.lanmetra.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.databinding.ViewDataBinding;
import androidx.core.widget.CompoundButtonCompat;
import androidx.core.widget.ImageViewCompat;

/**
 * Null-safe helpers for views: inflating, showing and hiding (optionally faded), filling text,
 * colouring from the palettes' hex strings, and dp/pixel sizes.
 */
public class ViewUtils {

    /** Inflates the layout; with a parent the new views are attached to it and the parent is returned. */
    public static View inflate(int layoutId, ViewGroup parent, Context context) {
        // Without a parent the inflated root comes back detached, and its layout_ attributes are
        // dropped because no parent builds its layout params.
        return LayoutInflater.from(context).inflate(layoutId, parent, parent != null);
    }

    /** Shows the view (VISIBLE) or removes it from the layout (GONE). */
    public static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** Like setVisible(View, boolean), fading the view in or out when its visibility changes. */
    public static void setVisible(View view, boolean visible, Context context) {
        // Returning here means no animation when the state already matches. An INVISIBLE view
        // asked to hide stays INVISIBLE rather than becoming GONE.
        if (view == null || (view.getVisibility() == View.VISIBLE) == visible) {
            return;
        }
        view.startAnimation(AnimationUtils.loadAnimation(context,
                visible ? android.R.anim.fade_in : android.R.anim.fade_out));
        setVisible(view, visible);
    }

    /** Shows the view, or hides it with the given visibility (INVISIBLE or GONE), faded when animated. */
    public static void setVisibilityState(View view, boolean visible, int hiddenVisibility, boolean animated) {
        if (view == null) {
            return;
        }
        int visibility = visible ? View.VISIBLE : hiddenVisibility;
        // The test is against the target visibility, so a switch between INVISIBLE and GONE also
        // plays the fade-out.
        if (animated && view.getVisibility() != visibility) {
            view.startAnimation(AnimationUtils.loadAnimation(view.getContext(),
                    visible ? android.R.anim.fade_in : android.R.anim.fade_out));
        }
        view.setVisibility(visibility);
    }

    /** setVisible(View, boolean) run on the activity's UI thread, for callers on other threads. */
    public static void setVisibleOnUiThread(final View view, final boolean visible, Activity activity) {
        if (activity != null) {
            // The view is passed on as it is, so a null view is ignored on the UI thread. Without
            // an activity nothing runs.
            activity.runOnUiThread(() -> setVisible(view, visible));
        }
    }

    public static void setAlpha(View view, float alpha) {
        if (view != null) {
            view.setAlpha(alpha);
        }
    }

    /** Sets the text of the TextView with the id under root; see setTextOrHide. */
    public static void setText(View root, int id, String text, boolean hideIfEmpty) {
        if (root != null) {
            // The view with the id is taken to be a TextView. A missing id gives null, which
            // setTextOrHide ignores.
            setTextOrHide((TextView) root.findViewById(id), text, hideIfEmpty);
        }
    }

    /** Sets the text; with hideIfEmpty an empty or missing text hides the view (GONE) and any other shows it. */
    public static void setTextOrHide(TextView textView, String text, boolean hideIfEmpty) {
        if (textView == null) {
            return;
        }
        // The text is set before hiding, so an empty text also clears what a hidden view held.
        textView.setText(text);
        if (hideIfEmpty) {
            setVisible(textView, StringUtils.isNotEmpty(text));
        }
    }

    /** Sets HTML text (links, bold...) on the TextView with the id under root; see setTextOrHide. */
    public static void setHtmlText(View root, int id, String html, boolean hideIfEmpty) {
        TextView textView = root != null ? (TextView) root.findViewById(id) : null;
        if (textView == null) {
            return;
        }
        // FROM_HTML_MODE_LEGACY puts two newlines between block elements.
        textView.setText(html != null ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : null);
        if (hideIfEmpty) {
            // Visibility follows the raw HTML, so markup that renders to no text still shows the
            // view.
            setVisible(textView, StringUtils.isNotEmpty(html));
        }
    }

    /** Colours the text with a hex colour; a missing or bad colour leaves it as it is. */
    public static void setTextColor(TextView textView, String hexColor) {
        if (textView != null && StringUtils.isNotEmpty(hexColor)) {
            textView.setTextColor(ColorUtils.parseColor(hexColor));
        }
    }

    public static void setTextColor(View root, int id, String hexColor) {
        if (root != null) {
            setTextColor((TextView) root.findViewById(id), hexColor);
        }
    }

    public static void setButtonTextColor(TextView button, int color) {
        if (button != null) {
            button.setTextColor(color);
        }
    }

    /** Sets the text size, in sp, of the TextView with the id under root. */
    public static void setTextSize(View root, int id, float sizeSp) {
        TextView textView = root != null ? (TextView) root.findViewById(id) : null;
        if (textView != null) {
            textView.setTextSize(sizeSp);
        }
    }

    /** A dimension resource in sp, the unit TextView.setTextSize(float) takes. */
    public static float getDimensionSp(Context context, int dimenId) {
        Resources resources = context.getResources();
        // getDimension gives pixels, and scaledDensity includes the user's font scale. For
        // example, 24px at scaledDensity 1.5 gives 16sp.
        return resources.getDimension(dimenId) / resources.getDisplayMetrics().scaledDensity;
    }

    /** Tints an image view's image, or any other view's background. */
    public static void setTint(View view, int color) {
        if (view instanceof ImageView) {
            // An image view takes the tint on its image and its background is left alone.
            ImageViewCompat.setImageTintList((ImageView) view, ColorStateList.valueOf(color));
        } else if (view != null) {
            setBackgroundTint(view, color);
        }
    }

    public static void setBackgroundTint(View view, int color) {
        if (view != null) {
            ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color));
        }
    }

    /** Tints the background with a hex colour; a missing colour leaves it as it is. */
    public static void setBackgroundTint(View view, String hexColor) {
        if (StringUtils.isNotEmpty(hexColor)) {
            setBackgroundTint(view, ColorUtils.parseColor(hexColor));
        }
    }

    public static void setBackgroundColor(View view, String hexColor) {
        if (view != null && StringUtils.isNotEmpty(hexColor)) {
            view.setBackgroundColor(ColorUtils.parseColor(hexColor));
        }
    }

    /** Gives a shape background a 1dp border in the hex colour. */
    public static void setBorderColor(View view, String hexColor) {
        Drawable background = view != null ? view.getBackground() : null;
        // mutate() gives this view its own drawable state, so other views sharing the background
        // resource keep their borders. At density 3 the 1dp stroke is 3px.
        if (background instanceof GradientDrawable && StringUtils.isNotEmpty(hexColor)) {
            ((GradientDrawable) background.mutate()).setStroke(dpToPx(1), ColorUtils.parseColor(hexColor));
        }
    }

    /** Enables or disables the button, so it shows whether it can be pressed. */
    public static void setButtonClickable(View button, boolean clickable) {
        if (button != null) {
            button.setEnabled(clickable);
        }
    }

    /** Tints a check box's or radio button's button drawable. */
    public static void setButtonTint(CompoundButton button, ColorStateList tint) {
        if (button != null) {
            CompoundButtonCompat.setButtonTintList(button, tint);
        }
    }

    /** Colours a progress spinner with a hex colour; a missing colour keeps its default. */
    public static void tintSpinner(View spinner, String hexColor) {
        // The drawable is mutated so the filter does not reach other spinners sharing it. SRC_IN
        // keeps the spinner's shape and replaces its colour.
        if (spinner instanceof ProgressBar && StringUtils.isNotEmpty(hexColor)) {
            ((ProgressBar) spinner).getIndeterminateDrawable().mutate()
                    .setColorFilter(ColorUtils.parseColor(hexColor), PorterDuff.Mode.SRC_IN);
        }
    }

    /** Colours a seek bar's progress and thumb. */
    public static void tintSeekBar(SeekBar seekBar, int color) {
        setProgressColor(seekBar, color);
        setThumbColor(seekBar, color);
    }

    public static void setProgressColor(SeekBar seekBar, int color) {
        if (seekBar != null) {
            seekBar.setProgressTintList(ColorStateList.valueOf(color));
        }
    }

    public static void setThumbColor(SeekBar seekBar, int color) {
        if (seekBar != null) {
            seekBar.setThumbTintList(ColorStateList.valueOf(color));
        }
    }

    /** Density-independent pixels as whole screen pixels, rounded. */
    public static int dpToPx(double dp) {
        // Resources.getSystem() gives the device density, not that of any context's configuration.
        // For example, 1.5dp at density 2.0 is 3px, and 0.3dp at density 1.0 rounds to 0.
        return (int) Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Gives the binding's root side margins of a fraction (a float dimen) of the screen's width.
     */
    public static void applyMarginPercent(ViewDataBinding binding, int percentDimenRes) {
        ViewGroup.LayoutParams params = binding.getRoot().getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            // The float dimen is a fraction, not a percent. For example, 1080px wide with 0.05
            // gives 54px on each side, truncated to whole pixels.
            int margin = (int) (DeviceUtils.getScreenWidth() * AppUtil.getDimensionFloat(percentDimenRes));
            ((ViewGroup.MarginLayoutParams) params).setMarginStart(margin);
            ((ViewGroup.MarginLayoutParams) params).setMarginEnd(margin);
            // Setting the params again makes the new margins take effect with a new layout pass.
            binding.getRoot().setLayoutParams(params);
        }
    }

    public static float pixelsToDp(int px) {
        // This is the inverse of dpToPx without rounding. For example, 3px at density 2 gives
        // 1.5dp.
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    /** Sets the view's width and height in pixels. */
    public static void setSize(View view, int width, int height) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view that was never added to a parent has no params, so plain ViewGroup params are
        // created for it.
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        }
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    /** Centres the child with the id vertically in its parent, as far as the parent's layout allows. */
    public static void centerVertically(View root, int id) {
        View child = root != null ? root.findViewById(id) : null;
        if (child == null) {
            return;
        }
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.CENTER_VERTICAL);
        } else if (params instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) params;
            // UNSPECIFIED_GRAVITY is -1, with all bits set, so OR-ing into it would leave -1. It
            // is cleared to 0 first.
            p.gravity = (p.gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY ? 0 : p.gravity) | android.view.Gravity.CENTER_VERTICAL;
        } else if (params instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) params;
            // LinearLayout's unset gravity is -1 as well, hence the same reset.
            lp.gravity = (lp.gravity == -1 ? 0 : lp.gravity) | android.view.Gravity.CENTER_VERTICAL;
        }
        // Setting the params again makes the new rule or gravity take effect. Params of any other
        // parent type come back unchanged.
        child.setLayoutParams(params);
    }

    /** Makes the view keep clear of the system bars (or not), and asks for the insets again. */
    public static void applyInsets(View view, boolean fitSystemWindows) {
        if (view != null) {
            view.setFitsSystemWindows(fitSystemWindows);
            // Asking for the insets again applies the new setting now, not at the next change of
            // the insets.
            ViewCompat.requestApplyInsets(view);
        }
    }

    /** Applies a text appearance style to a text view. */
    public static void applyTheme(View view, int styleId) {
        if (view instanceof TextView) {
            ((TextView) view).setTextAppearance(styleId);
        }
    }

    /** Lets go of the images a view (and the views inside it) hold, so their memory can be freed. */
    public static void cleanup(View view) {
        // Only ImageView drawables are let go; backgrounds stay. The recursion goes as deep as the
        // view hierarchy.
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                cleanup(group.getChildAt(i));
            }
        }
    }
}
