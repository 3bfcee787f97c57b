/*
 * Full-screen activity for a single reader post. Whenever the top bar layout changes, it pins the
 * fragment container's top to the parent's top and clears any top-to-bottom constraint.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import app.structure.IdRes;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;

public final class ReaderPostActivity extends FullscreenFragmentActivity
{
	@Override
	public void onTopBarLayoutChanged()
	{
		super.onTopBarLayoutChanged();
		
		// Adjust the constraints of the fragment container.
		View container = this.findViewById(IdRes.fragment_container);
		ViewGroup.LayoutParams params = container.getLayoutParams();
		// Only a ConstraintLayout child has these constraint fields; under any other parent the
		// layout is left unchanged.
		ConstraintLayout.LayoutParams clParams = params instanceof ConstraintLayout.LayoutParams ? (ConstraintLayout.LayoutParams)params : null;
		if (clParams != null)
		{
			clParams.topToTop = ConstraintSet.PARENT_ID;
		}
		if (clParams != null)
		{
			clParams.topToBottom = ConstraintSet.UNSET;
		}
		if (clParams != null)
		{
			// Setting the params again makes the view take up the edited constraints.
			container.setLayoutParams(clParams);
		}
	}
}
