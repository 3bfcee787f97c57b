/*
 * Holds five public, non-final static int values under fixed names that any code may read or
 * reassign.
 */
package app.structure;

public abstract class AnimRes
{
    public static int list_item_enter = 2130772007;
    public static int recyclerview_list_layout = 2130772017;
    public static int scale_with_alpha = 2130772041;
    public static int showcase_content_enter = 2130772042;
    public static int showcase_content_exit = 2130772043;
}
