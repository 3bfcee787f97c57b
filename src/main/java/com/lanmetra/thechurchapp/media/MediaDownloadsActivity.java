package com.lanmetra.thechurchapp.media;

import com.lanmetra.thechurchapp.FragmentHostActivity;

/**
 * Hosts the downloads screen (MediaDownloadsHandler's target activity).
 */
public class MediaDownloadsActivity extends FragmentHostActivity {
}
