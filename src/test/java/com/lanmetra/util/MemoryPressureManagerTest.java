package com.lanmetra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Point;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Running out of memory for a bitmap lowers the image cache and caps image sizes until the mode is reset. */
@RunWith(RobolectricTestRunner.class)
public class MemoryPressureManagerTest
{
    @Test
    public void outOfMemoryLowersImageCacheUntilReset()
    {
        MemoryPressureManager manager = MemoryPressureManager.getInstance();
        // a bitmap the app can't allocate (BitmapDecoder.tryCreate, where its bitmaps are made)
        assertNull(BitmapCompositor.BitmapDecoder.tryCreate(() -> { throw new OutOfMemoryError(); }));
        // In that mode 800 by 400 is cut to a quarter on each side: 200 by 100.
        Point clamped = manager.clampPoint(new Point(800, 400));
        assertEquals(200, clamped.x);
        assertEquals(100, clamped.y);
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // setMemoryCategory answers the category in force before
        assertEquals(MemoryCategory.LOW, glide.setMemoryCategory(MemoryCategory.LOW));

        manager.resetMemoryMode();
        // It answers NORMAL, so the reset had already restored the normal category.
        assertEquals(MemoryCategory.NORMAL, glide.setMemoryCategory(MemoryCategory.NORMAL));
        // After the reset, sizes are no longer cut.
        assertEquals(800, manager.clampPoint(new Point(800, 400)).x);
    }
}
