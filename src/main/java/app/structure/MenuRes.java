package app.structure;

import com.lanmetra.thechurchapp.R;

/**
 * Menu resource identifiers, each an int handle taken from R.
 */
public abstract class MenuRes
{
    /**
     * These are non-final copies of R values and cannot be used as switch case labels.
     */
    public static int auth_activity = R.menu.auth_activity;
    public static int note_actions_overflow = R.menu.note_actions_overflow;
    public static int note_list_editmode = R.menu.note_list_editmode;
    public static int tca_share_action_provider = R.menu.tca_share_action_provider;
}
