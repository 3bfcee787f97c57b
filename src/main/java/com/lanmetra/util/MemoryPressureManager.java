/*
 * Tracks whether the app is in a low-memory safe mode and shrinks requested image sizes while it
 * is. onOutOfMemory clears the image memory cache, switches to SAFE_MODE and sets Glide to a LOW
 * memory category. resetMemoryMode returns to DEFAULT, sets NORMAL and zeroes the count.
 * clampPoint reads the mode that these calls share through the lazily created singleton.
 */
package com.lanmetra.util;

import android.graphics.Point;

import com.lanmetra.thechurchapp.TheChurchApp;

public class MemoryPressureManager
{
    // MARK: Memory Mode
    public enum MemoryMode
    {
        DEFAULT,
        SAFE_MODE
    }

    private static MemoryPressureManager instance;
    private final int defaultMaxDimension = 0;
    private final int safeModeMaxDimension = 200;
    /**
     * Starts as null, which clampPoint treats like DEFAULT until one of the mode methods runs.
     */
    private MemoryMode memoryMode;
    private int outOfMemoryCount = 0;

    public MemoryPressureManager() {}

    public static MemoryPressureManager getInstance()
    {
        if (MemoryPressureManager.instance == null)
        {
            MemoryPressureManager.instance = new MemoryPressureManager();
        }

        return MemoryPressureManager.instance;
    }

    public void onOutOfMemory(OutOfMemoryError error)
    {
        //Free up all our freak'n memory
        ImageLoader.clearMemory();

        outOfMemoryCount += 1;
        if (outOfMemoryCount > 0) // a single out-of-memory error switches to safe mode
        {
            memoryMode = MemoryMode.SAFE_MODE;
            com.bumptech.glide.Glide.get(TheChurchApp.getAppContext()).setMemoryCategory(com.bumptech.glide.MemoryCategory.LOW);
        }
    }

    public void resetMemoryMode()
    {
        memoryMode = MemoryMode.DEFAULT;
        outOfMemoryCount = 0;
        com.bumptech.glide.Glide.get(TheChurchApp.getAppContext()).setMemoryCategory(com.bumptech.glide.MemoryCategory.NORMAL);
    }

    public Point clampPoint(Point point)
    {
        // In safe mode, shrink sizes above the max dimension, keeping the aspect ratio.
        if (memoryMode == MemoryMode.SAFE_MODE && (point.x > safeModeMaxDimension || point.y > safeModeMaxDimension) && point.y > 0)
        {
            // For example, 800x400 gives a scale of 200/800=0.25 and becomes 200x100. The passed
            // Point is changed in place and also returned.
            float scale = (float) safeModeMaxDimension / (float) Math.max(point.x, point.y);
            point.x = (int) (point.x * scale);
            point.y = (int) (point.y * scale);
        }

        return point;
    }
}
