package com.lanmetra.thechurchapp.handlers.detail;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;

/**
 * The full-screen host of a media detail screen (MediaDetailHandler's target), whose poster runs
 * up under the top bar.
 */
public class MediaDetailActivity extends FullscreenFragmentActivity {
}
