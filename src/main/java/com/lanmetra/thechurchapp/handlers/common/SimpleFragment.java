/*
 * Shows a single layout chosen through the fragment's arguments. createBundle stores the id under
 * KEY_LAYOUT_ID, and onCreateView inflates it, falling back to the empty layout when there are no
 * arguments or no id.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.structure.LayoutRes;

public class SimpleFragment extends Fragment {
    public static final String KEY_LAYOUT_ID = "layoutId";

    private static final int DEFAULT_LAYOUT_ID = LayoutRes.empty;

    public static Bundle createBundle(int layoutId) {
        Bundle b = new Bundle();
        b.putInt(KEY_LAYOUT_ID, layoutId);
        return b;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId = DEFAULT_LAYOUT_ID;

        // -- get layout id from arguments bundle
        Bundle args = getArguments();
        if (args != null) {
            layoutId = args.getInt(KEY_LAYOUT_ID, layoutId);
        }

        // Inflated with no parent, so the layout's root layout attributes are not resolved against
        // the container.
        return inflater.inflate(layoutId, null);

    } // -- end onCreateView
}
