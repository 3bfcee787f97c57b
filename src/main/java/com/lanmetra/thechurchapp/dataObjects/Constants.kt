package com.lanmetra.thechurchapp.dataObjects

import com.lanmetra.thechurchapp.R

/**
 * Because ACTIONBAR_TITLE_ID is a plain val, Java reads it as
 * Constants.INSTANCE.getACTIONBAR_TITLE_ID().
 */
object Constants {
    /**
     * View id of the title view in the toolbar; also the action id handed to the navigation
     * handler when the title is tapped.
     */
    val ACTIONBAR_TITLE_ID: Int = R.id.actionbar_title
}
