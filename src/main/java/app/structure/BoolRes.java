/*
 * Holds four public, non-final static int values under fixed names, readable and reassignable from
 * any code.
 */
package app.structure;

public abstract class BoolRes
{
    public static int abc_action_bar_embed_tabs = 2131034112;
    public static int abc_action_bar_embed_tabs_pre_jb = 2131034113;
    public static int action_bar_embed_tabs = 2131034115;
    public static int nowplaying_bottom_gradient_fixed_height_enabled = 2131034121;
}
