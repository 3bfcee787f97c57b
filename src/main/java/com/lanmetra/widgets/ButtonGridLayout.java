/*
 * Fills a GridLayout with one themed Button per visible NavigationItem; clicking a button
 * navigates through that item's handler. populateButtons may first shrink the column count to the
 * item count. Each addView call then sizes the new button from the grid width and column count,
 * and gives it top and right spacing based on how many children exist at that moment. The grid
 * width comes from the grid's own layout width. When that width is not positive, it is the display
 * width times a ratio, minus the parent's side margins. So the grid and its parent need
 * MarginLayoutParams before buttons are added.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.gridlayout.widget.GridLayout;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.ViewUtils;

import app.structure.DimenRes;
import app.structure.LayoutRes;

import java.util.List;

public class ButtonGridLayout extends GridLayout {

	/**************************************************************************************************/
	// Constructor(s)
	/**************************************************************************************************/

	public ButtonGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returns the actual number of pixels for the requested dimen resource
	 */
	private int getPixelDimension(int dimenResourceId) {
		return TheChurchApp.getAppContext().getResources().getDimensionPixelSize(dimenResourceId);
	}

	/**
	 * Populates the menu buttons using the list of navigation items
	 */
	public void populateButtons(List<NavigationItem> navigationItems, boolean fitColumns, final Context context) {

		if (navigationItems != null) {

			if (fitColumns) {
				// With fitColumns, fewer items than columns collapse the grid to the item count.
				// For example, 2 items and 3 columns give 2 / 3 = 0 < 1, so the grid gets 2
				// columns; 5 items keep 3. Hidden items are included in this count.
				int numCells = (navigationItems != null) ? navigationItems.size() : 0;
				if (getColumnCount() > 0) {
					if (numCells / getColumnCount() < 1) {
						setColumnCount(numCells);
					}
				}
			}

			for (final NavigationItem item : navigationItems) {

				if (item.hideItem()) {
					continue;
				}

				// create the button
				Button button = (Button) ViewUtils.inflate(LayoutRes.button, null, context);
				ViewUtils.setBackgroundColor(button, ApplicationInstance.getThemePalette().block);
				ViewUtils.setTextColor(button, ApplicationInstance.getThemePalette().primaryAccent);

				// set the item name
				button.setText(item.getName());

				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						NavigationHandler.navigateOrShowError(item.getNavigationHandler(), context);
					}
				});

				// This goes through the overridden addView below, which sets the button's size and
				// margins.
				addView(button);
			}
		}
	}

	@Override
	public void addView(View child) {

		super.addView(child);

		// super.addView has just attached GridLayout params to the child, which this cast relies
		// on.
		GridLayout.LayoutParams buttonParams = (GridLayout.LayoutParams) child.getLayoutParams();
		buttonParams.setGravity(Gravity.CENTER);
		buttonParams.width = getButtonWidth();
		buttonParams.height = getButtonHeight();

		// for wrapping to second line, add margin
		int columnCount = getColumnCount();
		int numButtons = getChildCount();
		// numButtons includes the child just added. With 3 columns, the 4th button gives 4 / 3 > 1
		// and gets a top margin, while buttons 1 to 3 do not.
		if (columnCount > 0 && ((float)numButtons/(float)columnCount > 1f)) {
			buttonParams.topMargin = getButtonMarginTop();
		}

		// add right margin between columns
		if (columnCount > 0 && (numButtons % columnCount != 0)) {
			buttonParams.rightMargin = getGridColumnSpacing();
		}

		child.setLayoutParams(buttonParams);

	}

	protected int getButtonHeight() {
		return getPixelDimension(DimenRes.button_height);
	}

	protected int getButtonMarginTop() {
		return getPixelDimension(DimenRes.button_grid_spacing);
	}

	protected int getButtonWidth() {
		// Splits the grid width among the columns after removing the gaps between them. For
		// example, 1000 px, 3 columns and 20 px spacing give (1000 - 40) / 3 = 320 px per button.
		return (int) ((float) (getGridWidth() - (getGridColumnSpacing() * (getColumnCount() - 1))) / getColumnCount());
	}

	protected int getGridColumnSpacing() {
		return getPixelDimension(DimenRes.button_grid_spacing);
	}

	protected int getGridMarginLeft() {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) ((View) getParent()).getLayoutParams();
		return params.leftMargin;
	}

	protected int getGridMarginRight() {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) ((View) getParent()).getLayoutParams();
		return params.rightMargin;
	}

	protected int getGridWidth() {
		// A width of zero or less, which includes the negative match_parent and wrap_content
		// constants, falls back to the display-based width. For example, 1080 px times a ratio of
		// 0.9 is 972, and parent margins of 16 + 16 bring it to 940.
		if (((ViewGroup.MarginLayoutParams) getLayoutParams()).width <= 0) {
			return (int) (DeviceUtils.getDisplayMetrics().widthPixels * getGridWidthRatio()) - (getGridMarginLeft() + getGridMarginRight());
		} else {
			return ((ViewGroup.MarginLayoutParams) getLayoutParams()).width;
		}
	}

	protected float getGridWidthRatio() {
		return AppUtil.getDimensionFloat(DimenRes.button_grid_width_ratio);
	}

}
