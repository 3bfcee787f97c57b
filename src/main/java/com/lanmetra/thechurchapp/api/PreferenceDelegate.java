package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.dataObjects.MediaSet;

/**
 * Asked by a media set whether its local (downloaded or device) media should be preferred.
 */
public interface PreferenceDelegate {
    /**
     * true makes the set prefer its local media.
     */
    boolean shouldPreferLocal(MediaSet mediaSet);
}
