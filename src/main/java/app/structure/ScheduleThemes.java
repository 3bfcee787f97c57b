package app.structure;

import com.lanmetra.thechurchapp.R;

/**
 * Style and theme resource identifiers, each an int handle taken from R. A dot in a style
 * name becomes an underscore here.
 */
public abstract class ScheduleThemes
{
    public static int InboxRowTitle = R.style.InboxRowTitle;
    public static int InboxRowTitle_Unread = R.style.InboxRowTitle_Unread;
    public static int NoteListRowAlt = R.style.NoteListRowAlt;
    public static int NoteListRowDate = R.style.NoteListRowDate;
    public static int NoteListRowTitle = R.style.NoteListRowTitle;
    /**
     * For example, the style ReactNativeActivityTheme.Dark appears here as
     * ReactNativeActivityTheme_Dark.
     */
    public static int ReactNativeActivityTheme_Dark = R.style.ReactNativeActivityTheme_Dark;
    /**
     * AppCompat styles are reached through the app's own R as well, because library resources are
     * merged into it.
     */
    public static int Theme_AppCompat_Light_DarkActionBar = R.style.Theme_AppCompat_Light_DarkActionBar;
    public static int ThemeOverlay_AppCompat_Light = R.style.ThemeOverlay_AppCompat_Light;
    public static int TransparentTheme_NoWindowAnimation = R.style.TransparentTheme_NoWindowAnimation;
}
