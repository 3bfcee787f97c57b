/*
 * Shows the default error screen. onCreateView inflates the error layout and fills it through
 * populateErrorView with the lightning image and the default title and text. It passes no retry
 * listener, so the retry button is hidden. populateErrorView takes any view group holding the
 * error view ids, so it does not depend on this fragment.
 */
package com.lanmetra.thechurchapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.structure.DrawableRes;
import app.structure.LayoutRes;
import app.structure.StringResources;

/**
 * A screen that only tells that something went wrong (the error layout).
 */
public class ErrorFragment extends Fragment {

    /**
     * Fills an error layout: image (0 hides it), title and text, and the retry button, which is
     * hidden when there is no listener.
     */
    public static void populateErrorView(ViewGroup errorView, int imageRes, int titleRes, int textRes, View.OnClickListener retryListener) {
        ImageView image = errorView.findViewById(R.id.error_image);
        // Each lookup is null-checked, so a layout lacking one of the views is filled only where
        // the views exist.
        if (image != null) {
            if (imageRes != 0) {
                image.setImageResource(imageRes);
            }
            image.setVisibility(imageRes != 0 ? View.VISIBLE : View.GONE);
        }

        TextView title = errorView.findViewById(R.id.error_title);
        // A zero title or text id leaves whatever text the layout already holds.
        if (title != null && titleRes != 0) {
            title.setText(titleRes);
        }

        TextView text = errorView.findViewById(R.id.error_text);
        if (text != null && textRes != 0) {
            text.setText(textRes);
        }

        View button = errorView.findViewById(R.id.error_button);
        if (button != null) {
            // Passing null also clears any earlier click listener before the button is hidden.
            button.setOnClickListener(retryListener);
            button.setVisibility(retryListener != null ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(LayoutRes.error, container, false);
        populateErrorView(view, DrawableRes.graphic_lightning, StringResources.error_default_title, StringResources.error_default_text, null);
        return view;
    }
}
