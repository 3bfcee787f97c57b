/*
 * Maps drawable names to their R.drawable ids so code can refer to drawables through this holder;
 * each field copies one id when the class is first initialized and holds no other state.
 */
package app.structure;

import com.lanmetra.thechurchapp.R;

/**
 * Drawable resource identifiers, each an int handle taken from R.
 */
public abstract class DrawableRes
{
    /**
     * The fields are static but not final, so they are not compile-time constants: they cannot
     * serve as switch case labels or annotation values, and any code may reassign one, after which
     * every later reader gets the new id.
     */
    public static int button_bold_selector = R.drawable.button_bold_selector;
    public static int button_bulletedlist_selector = R.drawable.button_bulletedlist_selector;
    public static int button_italic_selector = R.drawable.button_italic_selector;
    /**
     * Four notification drawables for the transport buttons: fast forward, pause, play and rewind.
     */
    public static int button_notification_fastforward_15 = R.drawable.button_notification_fastforward_15;
    public static int button_notification_pause = R.drawable.button_notification_pause;
    public static int button_notification_play = R.drawable.button_notification_play;
    public static int button_notification_rewind_15 = R.drawable.button_notification_rewind_15;
    public static int button_numberedlist_selector = R.drawable.button_numberedlist_selector;
    /**
     * Fast forward and rewind come in three sets here (notification, playback custom action and
     * nowplaying), each set with its own ids, so changing one set's art leaves the others alone.
     */
    public static int button_playback_custom_action_fastforward_15 = R.drawable.button_playback_custom_action_fastforward_15;
    public static int button_playback_custom_action_rewind_15 = R.drawable.button_playback_custom_action_rewind_15;
    public static int graphic_lightning = R.drawable.graphic_lightning;
    public static int ic_mr_button_connected_30_dark = R.drawable.ic_mr_button_connected_30_dark;
    /**
     * The icon_actionmenu_ group holds download in three states (download, downloaded,
     * downloading), next to the caption, repeat-one and audio/video switch icons.
     */
    public static int icon_actionmenu_closedcaption = R.drawable.icon_actionmenu_closedcaption;
    public static int icon_actionmenu_download = R.drawable.icon_actionmenu_download;
    public static int icon_actionmenu_downloaded = R.drawable.icon_actionmenu_downloaded;
    public static int icon_actionmenu_downloading = R.drawable.icon_actionmenu_downloading;
    public static int icon_actionmenu_repeatone = R.drawable.icon_actionmenu_repeatone;
    public static int icon_actionmenu_switch_audio = R.drawable.icon_actionmenu_switch_audio;
    public static int icon_actionmenu_switch_video = R.drawable.icon_actionmenu_switch_video;
    public static int icon_bar_chat = R.drawable.icon_bar_chat;
    /**
     * Download state also has button and overlay indicator variants; each state of each variant is
     * its own id.
     */
    public static int icon_button_download = R.drawable.icon_button_download;
    public static int icon_button_downloaded_mediadetail = R.drawable.icon_button_downloaded_mediadetail;
    public static int icon_button_downloading_mediadetail = R.drawable.icon_button_downloading_mediadetail;
    public static int icon_notification = R.drawable.icon_notification;
    public static int indicator_overlay_trackdownloadstate_downloaded = R.drawable.indicator_overlay_trackdownloadstate_downloaded;
    public static int indicator_overlay_trackdownloadstate_downloading = R.drawable.indicator_overlay_trackdownloadstate_downloading;
    public static int item_separator_border = R.drawable.item_separator_border;
    /**
     * The nowplaying_ entries: the action menu's repeat, share and shuffle, then the transport
     * buttons.
     */
    public static int nowplaying_actionmenu_repeat = R.drawable.nowplaying_actionmenu_repeat;
    public static int nowplaying_actionmenu_share = R.drawable.nowplaying_actionmenu_share;
    public static int nowplaying_actionmenu_shuffle = R.drawable.nowplaying_actionmenu_shuffle;
    public static int nowplaying_button_fastforward_15 = R.drawable.nowplaying_button_fastforward_15;
    public static int nowplaying_button_pause = R.drawable.nowplaying_button_pause;
    public static int nowplaying_button_play = R.drawable.nowplaying_button_play;
    public static int nowplaying_button_rewind_15 = R.drawable.nowplaying_button_rewind_15;
    public static int scrubber_control_selector_holo = R.drawable.scrubber_control_selector_holo;
    public static int shadow_drawermenu_left = R.drawable.shadow_drawermenu_left;
    public static int small_carousel_image_border = R.drawable.small_carousel_image_border;
    public static int title_bar_now_playing = R.drawable.title_bar_now_playing;
    public static int white_radius = R.drawable.white_radius;
}
