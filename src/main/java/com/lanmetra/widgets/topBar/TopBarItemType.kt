package com.lanmetra.widgets.topBar

/**
 * The kinds of top bar actions; each fixes the view, menu id and title of a TopBarItem.
 */
enum class TopBarItemType {
    /**
     * Declaration order fixes ordinal() and the order of values().
     */
    Unknown,
    AccountMenu,
    Chat,
    NowPlaying,
    RightEdgeSpacer,
    MediaSearch
}
