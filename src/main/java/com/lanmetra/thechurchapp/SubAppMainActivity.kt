package com.lanmetra.thechurchapp

/**
 * MainActivity for a sub app (MainActivity.start picks it when the instance is a sub app), so the
 * sub app runs in its own activity above the root app's.
 */
class SubAppMainActivity : MainActivity()
