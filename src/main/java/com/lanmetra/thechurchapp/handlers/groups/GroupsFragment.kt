/*
 * Hosts the React Native "Groups" component with the main toolbar hidden. Unlike the fragments
 * that use palettes, its top bar clears the palette key and sets a fixed white primary color and a
 * black accent.
 */
package com.lanmetra.thechurchapp.handlers.groups

import android.annotation.SuppressLint
import android.graphics.Color
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.util.TopBarColorizer

/**
 * Fragment hosting the React Native groups screen.
 */
class GroupsFragment : ReactNativeHandlerFragment {
    private var groupsHandler: GroupsHandler? = null

    @SuppressLint("ValidFragment")
    constructor(handler: NavigationHandler) : super(handler) {
        // The cast throws if the base class holds a handler that is not a GroupsHandler. The
        // no-argument constructor leaves groupsHandler null.
        groupsHandler = this.handler as GroupsHandler
    }

    constructor()
    override fun getReactMainComponentName(): String? {
        return "Groups"
    }

    override fun getThemeBuilderForTopBar(): TopBarColorizer.Builder? {
        return super.getThemeBuilderForTopBar()
                .setPaletteKey(null)
                .setPrimaryColor(Color.WHITE)
                .setPrimaryAccentColor(Color.BLACK)
    }

    override fun suppressMainToolbar(): Boolean {
        return true
    }
}
