package com.lanmetra.thechurchapp.handlers.settings;

import com.lanmetra.thechurchapp.FragmentHostActivity;

/**
 * The host of the settings screen (SettingsHandler's target).
 */
public class SettingsActivity extends FragmentHostActivity {
}
