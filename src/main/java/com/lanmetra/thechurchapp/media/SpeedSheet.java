/*
 * Bottom sheet with a single row holding a seek bar for playback speed, backed by an adapter whose
 * only item is the MediaPlayback singleton. The bar has 16 steps of 0.1 from 0.5 to 2.0.
 * speedToProgress and progressToSpeed convert between a speed and a step or fraction, and setSpeed
 * keeps the bar, the playback speed, the reset button and the floating value label in step. A user
 * drag or the reset button goes through applySpeed to setSpeed; setting the progress from code
 * does not loop back into the listener.
 */
package com.lanmetra.thechurchapp.media;

import com.lanmetra.thechurchapp.R;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.HeaderUtil;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.BaseBottomSheetDialog;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class SpeedSheet extends BaseBottomSheetDialog {

    private SpeedAdapter adapter;

    public SpeedSheet(Context context) {
        super(context);
        setContentView(R.layout.bottom_sheet);
        ListView lv = findViewById(android.R.id.list);
        if (lv != null) {
            lv.setAdapter(obtainAdapter());
        }
    }

    /**
     * Built once with the singleton as its only item, so the list shows exactly one row.
     */
    private SpeedAdapter obtainAdapter() {
        if (adapter == null) {
            adapter = new SpeedAdapter(getContext(), Arrays.asList(MediaPlayback.getInstance()));
        }
        return adapter;
    }

    /**
     * Only clears the field; the next obtainAdapter call builds a fresh adapter.
     */
    public void resetAdapter() {
        adapter = null;
    }

    private static class SpeedAdapter extends ArrayAdapter<MediaPlayback> {

        private static final int rowLayout = R.layout.media_speed_control;

        public SpeedAdapter(Context context, List<MediaPlayback> objects) {
            super(context, rowLayout, objects);
        }

        /**
         * Maps a speed to a step from 0 to 15. For example, 1.0 gives round(0.5 / 0.1) = 5, and
         * values above 2 or below 0.5 are clamped to 15 or 0.
         */
        private int speedToProgress(float speed) {
            if (speed > 2.f) return 15;
            else if (speed < 0.5f) return 0;
            return Math.round((speed - 0.5f) / 0.1f);
        }

        /**
         * Takes a fraction of the bar, not a step: 0.5 + 1.5 × fraction, capped at 2. For example,
         * step 5 of 15 is 1/3, which gives 1.0.
         */
        private float progressToSpeed(float progress) {
            if (progress < 0.f) return 0.5f;
            return Math.min(2.f, 0.5f + 15.f * progress * 0.1f);
        }

        /**
         * Moves the bar first, then applies the speed, then redraws the label and reset button.
         */
        private void setSpeed(MediaPlayback playback, View view, float speed) {
            if (playback == null) return;
            SeekBar sb = view.findViewById(R.id.seek);
            if (sb != null) {
                sb.setProgress(speedToProgress(speed));
            }
            playback.setPlaybackSpeed(speed);
            updateIndicator(view);
        }

        /**
         * The reset button shows only when the computed speed is not 1. The label is centred over
         * the thumb's position at the bar's left edge plus padding plus the fraction of the inner
         * width, minus half the label width. That placement needs measured widths, so it runs in a
         * one-shot pre-draw listener.
         */
        private void updateIndicator(View view) {
            if (view == null) return;
            SeekBar sb = view.findViewById(R.id.seek);
            if (sb == null) return;
            float progress = (float) sb.getProgress() / (float) sb.getMax();
            float speed = progressToSpeed(progress);
            ViewUtils.setVisible(view.findViewById(R.id.reset), speed != 1.f);
            TextView progressTextView = view.findViewById(R.id.indicator_text);
            if (progressTextView != null) {
                progressTextView.setText(HeaderUtil.formatValue(speed));
                sb.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (sb.getWidth() > 0) {
                            int availableWidth = sb.getWidth() - sb.getPaddingLeft() - sb.getPaddingRight();
                            int offset = (int) (sb.getLeft() + sb.getPaddingLeft() + availableWidth * progress);
                            offset -= (progressTextView.getWidth() / 2);
                            progressTextView.setX(offset);
                            if (sb.getViewTreeObserver().isAlive()) {
                                sb.getViewTreeObserver().removeOnPreDrawListener(this);
                            }
                        }
                        return true;
                    }
                });
            }
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (i >= getCount()) {
                return null;
            }
            // The vertical padding is trimmed only when the row is first inflated, so a recycled
            // view is not trimmed twice.
            if (view == null) {
                view = ViewUtils.inflate(rowLayout, null, getContext());
                Resources r = TheChurchApp.getAppContext().getResources();
                int topPadding = r.getDimensionPixelSize(R.dimen.bottom_sheet_vertical_padding);
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop() - topPadding,
                        view.getPaddingRight(), view.getPaddingBottom() - topPadding);
            }
            MediaPlayback playback = getItem(i);
            View finalView = view;
            Button b = view.findViewById(R.id.reset);
            if (b != null) {
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setSpeed(playback, finalView, 1.f);
                    }
                });
            }
            TextView tv = view.findViewById(R.id.min_value);
            ViewUtils.setTextOrHide(tv, HeaderUtil.formatValue(0.5f), false);
            tv = view.findViewById(R.id.max_value);
            ViewUtils.setTextOrHide(tv, HeaderUtil.formatValue(2.f), false);
            SeekBar sb = view.findViewById(R.id.seek);
            if (sb != null) {
                // 15 steps of 0.1 cover 0.5 to 2.0.
                sb.setMax(15);
                sb.setProgress(speedToProgress(playback.getPlaybackSpeed()));
                updateIndicator(view);
                // The brand palette's primary colour fills the bar. It falls back to a fixed
                // colour when missing, parsed as zero, or not contrasting with white.
                ColorPalette palette = ApplicationInstance.getCurrentInstance().displayOptions.getPalette("brand");
                int fillColor = 0;
                if (palette != null && palette.primary != null) {
                    fillColor = ColorUtils.parseColor(palette.primary);
                }
                if (fillColor == 0 || !ColorUtils.isContrasting(fillColor, Color.WHITE)) {
                    fillColor = ColorUtils.parseColor("#323233");
                }
                ViewUtils.setProgressColor(sb, fillColor);
                ViewUtils.setThumbColor(sb, fillColor);
                View finalView1 = view;
                WeakReference<SpeedAdapter> adapterRef = new WeakReference<>(this);
                sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        SpeedAdapter adapter = adapterRef.get();
                        if (adapter == null) return;
                        // Only user drags change the speed; setProgress calls from setSpeed report
                        // b as false, which avoids feedback.
                        if (b) {
                            float speed = convertProgress(SpeedAdapter.this, (float) i / (float) seekBar.getMax());
                            SpeedAdapter.applySpeed(adapter, playback, finalView1, speed);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
            }
            return view;
        }

        private static float convertProgress(SpeedAdapter adapter, float progress) {
            return adapter.progressToSpeed(progress);
        }

        private static void applySpeed(SpeedAdapter adapter, MediaPlayback playback, View finalView1, float speed) {
            adapter.setSpeed(playback, finalView1, speed);
        }
    }
}
