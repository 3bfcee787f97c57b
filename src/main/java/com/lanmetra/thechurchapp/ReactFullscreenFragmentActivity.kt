package com.lanmetra.thechurchapp

/**
 * The full-screen host of a React Native handler's fragment (ReactNativeHandler.getDefaultActivityClass).
 */
open class ReactFullscreenFragmentActivity : FullscreenFragmentActivity()
