/*
 * Maps string names to their R.string ids; each field copies one id when the class is first
 * initialized, and the text is read from it with Context.getString or Resources.getString.
 */
package app.structure;

import com.lanmetra.thechurchapp.R;

/**
 * String resource identifiers, each an int handle taken from R.
 */
public abstract class StringResources
{
    /**
     * The fields are static and non-final: they are not constant expressions, so they cannot be
     * case labels or annotation values, and any code can reassign one for every later reader.
     */
    public static int accessibility_navigate_back = R.string.accessibility_navigate_back;
    public static int audio_service_started = R.string.audio_service_started;
    public static int audioTrackUnableToDownload = R.string.audioTrackUnableToDownload;
    /**
     * auth_login_button_format and the note_title_format_ pair carry "format" in their names;
     * getString(id, args...) fills a format string's arguments, while plain getString(id) returns
     * it with its placeholders unfilled.
     */
    public static int auth_login_button_format = R.string.auth_login_button_format;
    public static int button_accountmenu = R.string.button_accountmenu;
    public static int button_chat = R.string.button_chat;
    public static int button_search = R.string.button_search;
    public static int button_share = R.string.button_share;
    public static int dialog_audio_download_migration_message = R.string.dialog_audio_download_migration_message;
    public static int download_failed = R.string.download_failed;
    public static int email_chooser = R.string.email_chooser;
    public static int email_share_subject = R.string.email_share_subject;
    public static int empty_string = R.string.empty_string;
    /**
     * The error_ group runs from error_auth_text to error_sorry and covers auth, PDF, call,
     * unavailable content, player and generic cases, each with its own id.
     */
    public static int error_auth_text = R.string.error_auth_text;
    public static int error_auth_title = R.string.error_auth_title;
    public static int error_cannot_handle_pdf = R.string.error_cannot_handle_pdf;
    public static int error_cannot_place_call = R.string.error_cannot_place_call;
    public static int error_content_is_unavailable = R.string.error_content_is_unavailable;
    public static int error_default_text = R.string.error_default_text;
    public static int error_default_title = R.string.error_default_title;
    public static int error_generic = R.string.error_generic;
    public static int error_handler_content = R.string.error_handler_content;
    public static int error_player_not_ready = R.string.error_player_not_ready;
    public static int error_something_went_wrong = R.string.error_something_went_wrong;
    public static int error_sorry = R.string.error_sorry;
    public static int facebook = R.string.facebook;
    public static int give = R.string.give;
    public static int media_actionmenu_switchtoaudio = R.string.media_actionmenu_switchtoaudio;
    public static int media_actionmenu_switchtovideo = R.string.media_actionmenu_switchtovideo;
    /**
     * yes and no, like on and off further down, are separate ids rather than one value chosen from
     * a boolean.
     */
    public static int no = R.string.no;
    public static int note_delete_confirm = R.string.note_delete_confirm;
    public static int note_title_format_created = R.string.note_title_format_created;
    public static int note_title_format_edited = R.string.note_title_format_edited;
    /**
     * notes_delete_one and notes_delete_multiple are two string ids rather than one plurals
     * resource, so the caller picks between them by count.
     */
    public static int notes_delete_multiple = R.string.notes_delete_multiple;
    public static int notes_delete_one = R.string.notes_delete_one;
    public static int notes_error_unable_to_create = R.string.notes_error_unable_to_create;
    public static int notes_syncing = R.string.notes_syncing;
    /**
     * The nowplaying_button_ group: a base label, caption, the three download states, repeat with
     * its all and one forms, and shuffle.
     */
    public static int nowplaying_button = R.string.nowplaying_button;
    public static int nowplaying_button_closedcaption = R.string.nowplaying_button_closedcaption;
    public static int nowplaying_button_download = R.string.nowplaying_button_download;
    public static int nowplaying_button_downloaded = R.string.nowplaying_button_downloaded;
    public static int nowplaying_button_downloading = R.string.nowplaying_button_downloading;
    public static int nowplaying_button_repeat = R.string.nowplaying_button_repeat;
    public static int nowplaying_button_repeat_all = R.string.nowplaying_button_repeat_all;
    public static int nowplaying_button_repeat_one = R.string.nowplaying_button_repeat_one;
    public static int nowplaying_button_shuffle = R.string.nowplaying_button_shuffle;
    public static int off = R.string.off;
    public static int on = R.string.on;
    /**
     * Three preferences_ strings: base, playlist items, and without auto backup.
     */
    public static int preferences = R.string.preferences;
    public static int preferences_playlist_items = R.string.preferences_playlist_items;
    public static int preferences_without_auto_backup = R.string.preferences_without_auto_backup;
    public static int rss_history = R.string.rss_history;
    public static int twitter = R.string.twitter;
    public static int utility_copyright = R.string.utility_copyright;
    public static int utility_version = R.string.utility_version;
    public static int view_map = R.string.view_map;
    public static int yes = R.string.yes;
}
