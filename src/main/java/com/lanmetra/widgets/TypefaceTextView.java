/*
 * TextView that applies a font loaded from an asset path given in XML, and fades its text out at
 * the right or bottom edge when the text overflows. The font path is read from the attributes and
 * applied once there is text, then cleared. Typefaces are shared across instances through a static
 * cache keyed by path. The fade is built in onLayout as a shader on the text paint.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanmetra.util.ColorUtils;

import app.structure.StyleableRes;

import java.util.Hashtable;

public class TypefaceTextView extends TextView {
    /**
     * The cache is static, so each asset path is loaded once per process and reused by every
     * instance.
     */
    private static Hashtable fontCache = new Hashtable(3);

    private String customFontPath = null;
    private FadingEdge fadingEdge = FadingEdge.NONE;

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // In layout preview, attribute reading is skipped, so no asset font is loaded there.
        if (isInEditMode())
            return;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableRes.TypefaceTextView, defStyle, 0);
            customFontPath = a.getString(StyleableRes.TypefaceTextView_customFont);
            // The font is applied here because text set during the super constructor arrives
            // before customFontPath is read; later text applies a still-pending path through
            // onTextChanged.
            if (getText() != null)
                applyCustomFont();

            String fadingEdgeString = a.getString(StyleableRes.TypefaceTextView_fadingEdge);
            if (fadingEdgeString != null) {
                // Default to FadingEdge.NONE if we run into problems with enum values.
                try {
                    // The attribute is trimmed and upper-cased, so "horizontal" matches
                    // HORIZONTAL.
                    fadingEdge = FadingEdge.valueOf(fadingEdgeString.trim().toUpperCase());
                } catch (Exception e) {}
            }
            a.recycle();
        }
    }

    private void applyCustomFont() {
        // Once the font has been applied the path is null, so later text changes do no further
        // font work.
        if (customFontPath != null) {
            Typeface typeface = (Typeface) fontCache.get(customFontPath);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(getContext().getAssets(), customFontPath);
                fontCache.put(customFontPath, typeface);
            }
            setTypeface(typeface);
            customFontPath = null; // delete the objects reference; we don't need it anymore.
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (fadingEdge != FadingEdge.NONE) {
            // The shader is rebuilt only when the layout bounds change, so calling setFadingEdge
            // alone takes effect at the next such layout.
            if (changed) {
                // Preserve the text color
                int textColor = getCurrentTextColor();

                int w = getMeasuredWidth();
                int h = getMeasuredHeight();

                LinearGradient fadingEdgeGradient = null;
                if (fadingEdge == FadingEdge.HORIZONTAL) {
                    // Make sure the text is cut off
                    float textLineWidth = getLayout().getLineWidth(0);
                    if (textLineWidth > w) {
                        int colors[] = new int[]{textColor, textColor, ColorUtils.withAlpha(textColor, 0)};
                        // The fade covers the last h pixels of the width: with w=300 and h=60, the
                        // solid stop is at 240/300 = 0.8, and the text fades to transparent at the
                        // right edge.
                        float positions[] = new float[]{0, (float) (w - h) / (float) w, 1};
                        fadingEdgeGradient = new LinearGradient(0, 0, w, 0, colors, positions, Shader.TileMode.CLAMP);
                    }
                } else if (fadingEdge == FadingEdge.VERTICAL) {
                    // Integer division counts the whole lines that fit, so 100 pixels of content
                    // with 24-pixel lines fits 4.
                    int maxLines = (h - getPaddingTop() - getPaddingBottom()) / getLineHeight();
                    int numLines = getLineCount();
                    if (numLines > maxLines) {
                        int colors[] = new int[]{textColor, textColor, ColorUtils.withAlpha(textColor, 0)};
                        // The bottom 12 percent of the height fades out.
                        float positions[] = new float[]{0, 0.88f, 1};
                        fadingEdgeGradient = new LinearGradient(0, 0, 0, h, colors, positions, Shader.TileMode.CLAMP);
                    }
                }

                // A null gradient clears any earlier shader once the text no longer overflows.
                getPaint().setShader(fadingEdgeGradient);
            }
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Deletions and emptied text skip this call; any inserted text applies a pending font.
        if (lengthAfter > 0)
            applyCustomFont();
    }

    public void setFadingEdge(FadingEdge edge) {
        fadingEdge = edge;
    }

    public enum FadingEdge {
        NONE,
        HORIZONTAL,
        VERTICAL
    }
}
