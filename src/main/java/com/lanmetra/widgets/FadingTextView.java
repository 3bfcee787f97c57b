/*
 * Wraps an inflated layout holding a Button and a TextView. It fades the text's right edge when
 * the text is wider than this view. The text and size setters update both inner views. Text, color
 * and size can also come from the standard android XML attributes read in initView. Clicks and
 * clickability are forwarded to the inner button. Each dispatchDraw measures the text against this
 * view's measured width, then installs or clears a horizontal gradient shader on the TextView's
 * paint before the children draw.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ViewUtils;

import app.structure.DimenRes;
import app.structure.IdRes;
import app.structure.LayoutRes;

import java.util.Arrays;

/**
 * Text view that draws a fade out when overflow occurs
 */
public class FadingTextView extends RelativeLayout {
    private Button button = null;
    private TextView textView = null;
    private boolean clickable = false;

    public FadingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView(context, attrs, 0);
    }

    private void initView(Context context, AttributeSet attributeSet, int defStyle) {
        // The layout is inflated with no parent and attached by addView at the end of this method.
        View view = View.inflate(this.getContext(), LayoutRes.fadingtextview_widget, null);
        this.button = (Button) view.findViewById(IdRes.button);
        this.textView = (TextView) view.findViewById(IdRes.text);

        if (attributeSet != null) {
            int[] TextViewAttributes = new int[]{
                    android.R.attr.text,
                    android.R.attr.textColor,
                    android.R.attr.textSize,
            };

            // obtainStyledAttributes needs the attribute ids in ascending order. Index i of the
            // result refers to TextViewAttributes[i], which the switch relies on.
            Arrays.sort(TextViewAttributes);

            TypedArray a =
                    this.getContext().obtainStyledAttributes(attributeSet, TextViewAttributes, 0, defStyle);

            // getIndexCount and getIndex visit only the attributes actually set, so unset ones
            // keep the inner views' defaults.
            for (int i = 0; i < a.getIndexCount(); i++) {
                int attr = a.getIndex(i);

                switch (TextViewAttributes[attr]) {
                    case android.R.attr.text:
                        this.setText(a.getString(attr));
                        break;
                    case android.R.attr.textColor:
                        this.textView.setTextColor(a.getColor(attr, Color.TRANSPARENT));
                        break;
                    case android.R.attr.textSize:
                        // The pixel size is applied with COMPLEX_UNIT_PX, so the dimension,
                        // already converted to pixels, is not scaled again.
                        this.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(attr, 0));
                        break;
                }
            }

            a.recycle();

            // Pushes the stored clickable state, false at this point, to the inner button.
            this.setClickable(this.clickable);
        }

        this.addView(view);
    }

    public void setTextSizeWithUnit(int unit, float size) {
        this.button.setTextSize(unit, size);
        this.textView.setTextSize(unit, size);
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (this.textView != null) {
            String text = this.textView.getText().toString();
            // The text width is compared against this layout's measured width, not the TextView's.
            final int textWidth = this.getMeasuredWidth();

            if (this.textView.getPaint().measureText(text) > textWidth) {
                final int fadeWidth = getResources().getDimensionPixelSize(
                        DimenRes.action_bar_title_fadingedge_width);

                final int color = this.textView.getCurrentTextColor();
                // The text stays fully opaque until fadeWidth pixels before the right edge, then
                // fades to transparent. For example, textWidth 300 and fadeWidth 60 start the fade
                // at 240 / 300 = 0.8.
                Shader shader = new LinearGradient(0.f, 0.f, textWidth, 0.f, new int[]{
                        color, color, ColorUtils.withAlpha(color, 0)
                }, new float[]{
                        0, (float) (textWidth - fadeWidth) / (float) textWidth, 1
                }, Shader.TileMode.CLAMP);

                this.textView.getPaint().setShader(shader);
            } else {
                // Clearing the shader restores plain drawing once the text fits again; otherwise
                // the paint would keep the gradient from an earlier draw.
                this.textView.getPaint().setShader(null);
            }
        }

        // The shader is set before this call so the children draw with it.
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean isClickable() {
        // Reports the stored flag that was pushed to the inner button, not this layout's own
        // clickable state.
        return this.clickable;
    }

    @Override
    public void setClickable(boolean enabled) {
        this.clickable = enabled;
        ViewUtils.setButtonClickable(this.button, this.clickable);
        this.button.setClickable(this.clickable);
    }

    public void setForegroundColor(int color) {
        this.textView.setTextColor(color);
        ViewUtils.setButtonTextColor(this.button, color);
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        // The listener goes on the inner button, which receives the touches, not on this layout.
        this.button.setOnClickListener(onClickListener);
    }

    public void setText(String text) {
        this.button.setText(text);
        this.textView.setText(text);
    }

    public void setTextSize(float size) {
        // The unit-less TextView setTextSize uses scaled pixels.
        this.button.setTextSize(size);
        this.textView.setTextSize(size);
    }
}
