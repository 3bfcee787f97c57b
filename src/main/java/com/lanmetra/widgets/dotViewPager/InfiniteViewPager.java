package com.lanmetra.widgets.dotViewPager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import pager.InfinitePagerAdapter;

/**
 * Custom ViewPager subclass that offsets by a large number so you can page in either direction.
 */
public class InfiniteViewPager extends ViewPager {
    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * With an InfinitePagerAdapter the base position is 100 full cycles in, e.g. 5 real pages give
     * 500, so there is room to page backward; any other adapter gets no offset.
     */
    private int getOffsetAmount() {
        if (getAdapter().getCount()==0) return 0;

        if (getAdapter() instanceof InfinitePagerAdapter) {
            InfinitePagerAdapter infAdapter = (InfinitePagerAdapter) getAdapter();
            return infAdapter.getRealCount() * 100;
        } else {
            return 0;
        }
    }

    /**
     * Used to program the CurrentItem in the ViewPager and account for the offset
     * @param item the position of the item to display, should be in range [0, getCount() - 1)]
     */
    @Override
    public void setCurrentItem(int item, boolean doIt) {
        // An empty adapter would make the modulo below divide by zero, so the position is passed
        // through unchanged.
        if (getAdapter().getCount()==0) {
            super.setCurrentItem(item, doIt);
            return;
        }

        int offsetAmount = getOffsetAmount();
        int counter = getAdapter().getCount();
        // The modulo uses the adapter's full count, not the real count, and the offset is added
        // even on every later call, so item 2 with 5 real pages lands on 502.
        int offsetInsideLoop = (item % counter);

        int offsetItem = offsetAmount + offsetInsideLoop;
        super.setCurrentItem(offsetItem, doIt);
    }

    /**
     * @return the offset corrected position in the ViewPager
     */
    @Override
    public int getCurrentItem() {
        if (getAdapter().getCount()==0) return super.getCurrentItem();

        int currentPosition = super.getCurrentItem();
        if (getAdapter() instanceof InfinitePagerAdapter) {
            InfinitePagerAdapter infAdapter = (InfinitePagerAdapter) getAdapter();
            // Maps the offset position back to the real range, e.g. 503 with 5 real pages reads as
            // 3.
            return currentPosition % infAdapter.getRealCount();
        } else {
            return currentPosition;
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // Starts each new non-null adapter at logical item 0, which the override shifts to the
        // offset base.
        if (adapter!=null)
            setCurrentItem(0);
    }

    /**
     * Sets the current item without smooth scrolling
     * @param item the position of the item to display
     */
    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, false);
    }
}
