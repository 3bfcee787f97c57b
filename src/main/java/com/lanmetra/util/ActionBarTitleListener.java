package com.lanmetra.util;

/**
 * An activity whose action bar title can be set by the pages it hosts.
 */
public interface ActionBarTitleListener {
    /**
     * A hosted page calls this to replace the bar's title with its own.
     */
    void setActionBarTitle(String title);
}
