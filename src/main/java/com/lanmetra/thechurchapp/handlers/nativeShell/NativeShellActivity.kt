package com.lanmetra.thechurchapp.handlers.nativeShell

import com.lanmetra.thechurchapp.ReactFullscreenFragmentActivity

/**
 * The full-screen host of the native shell's React Native fragment (NativeShellHandler).
 */
class NativeShellActivity : ReactFullscreenFragmentActivity()
