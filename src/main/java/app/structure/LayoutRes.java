/*
 * Maps layout names to their R.layout ids for inflation through this holder; every field copies
 * one id when the class is first initialized.
 */
package app.structure;

import com.lanmetra.thechurchapp.R;

/**
 * Layout resource identifiers, each an int handle taken from R.
 */
public abstract class LayoutRes
{
    /**
     * Values are int handles, not views: pass one to LayoutInflater.inflate or setContentView to
     * build the layout. As non-final static fields they are not constant expressions, so a switch
     * over layout ids cannot use them as case labels, and a reassignment by any code changes the
     * id that every later caller sees.
     */
    public static int actionbar_fading_title = R.layout.actionbar_fading_title;
    /**
     * Activity-level layouts: coordinator and plain activity here, and the full-screen fragment
     * host below.
     */
    public static int activity_coordinator_layout = R.layout.activity_coordinator_layout;
    public static int activity_layout = R.layout.activity_layout;
    public static int auth_login = R.layout.auth_login;
    public static int bottom_sheet = R.layout.bottom_sheet;
    public static int browser = R.layout.browser;
    public static int button = R.layout.button;
    /**
     * Two listen-button layouts, one with and one without a download control, each with its own
     * id.
     */
    public static int button_listen_no_download = R.layout.button_listen_no_download;
    public static int button_listen_with_download = R.layout.button_listen_with_download;
    public static int connection_bar = R.layout.connection_bar;
    public static int detail = R.layout.detail;
    public static int detail_item = R.layout.detail_item;
    /**
     * empty, error and loading are separate ids, so each of these layouts can be inflated on its
     * own.
     */
    public static int empty = R.layout.empty;
    public static int error = R.layout.error;
    public static int fadingtextview_widget = R.layout.fadingtextview_widget;
    public static int featured_item = R.layout.featured_item;
    public static int featured_view = R.layout.featured_view;
    public static int fragment_subtabs = R.layout.fragment_subtabs;
    public static int fullscreen_fragment_host_activity = R.layout.fullscreen_fragment_host_activity;
    public static int grid_item = R.layout.grid_item;
    public static int grid_item_container = R.layout.grid_item_container;
    /**
     * Inbox layouts: list, detail, the two error cases (disabled, empty), list footer and row.
     */
    public static int inbox = R.layout.inbox;
    public static int inbox_detail = R.layout.inbox_detail;
    public static int inbox_error_disabled = R.layout.inbox_error_disabled;
    public static int inbox_error_empty = R.layout.inbox_error_empty;
    public static int inbox_list_footer = R.layout.inbox_list_footer;
    public static int inbox_row = R.layout.inbox_row;
    public static int list_rows_cell = R.layout.list_rows_cell;
    public static int loading = R.layout.loading;
    /**
     * Location layouts: detail, item, map and nearby.
     */
    public static int location_detail = R.layout.location_detail;
    public static int location_item = R.layout.location_item;
    public static int locations_map = R.layout.locations_map;
    public static int locations_nearby = R.layout.locations_nearby;
    /**
     * Media layouts, from the activity through album, background, bottom controls and info to the
     * main layout and the video frame.
     */
    public static int media_activity = R.layout.media_activity;
    public static int media_album_view = R.layout.media_album_view;
    public static int media_background_view = R.layout.media_background_view;
    public static int media_bottom_controls = R.layout.media_bottom_controls;
    public static int media_info_view = R.layout.media_info_view;
    public static int media_layout = R.layout.media_layout;
    public static int media_video_frame = R.layout.media_video_frame;
    public static int more = R.layout.more;
    public static int note = R.layout.note;
    public static int notes = R.layout.notes;
    public static int notes_row = R.layout.notes_row;
    public static int now_playing_downloads_grid = R.layout.now_playing_downloads_grid;
    public static int pdf = R.layout.pdf;
    public static int popuplist_item = R.layout.popuplist_item;
    public static int prompt = R.layout.prompt;
    public static int reader_table = R.layout.reader_table;
    public static int rss_row = R.layout.rss_row;
    /**
     * Settings layouts: screen, icon header, row, row header, text input and toggle row.
     */
    public static int settings = R.layout.settings;
    public static int settings_icon_header = R.layout.settings_icon_header;
    public static int settings_row = R.layout.settings_row;
    public static int settings_row_header = R.layout.settings_row_header;
    public static int settings_text_input = R.layout.settings_text_input;
    public static int settings_toggle_row = R.layout.settings_toggle_row;
    public static int showcase = R.layout.showcase;
    public static int splash = R.layout.splash;
    /**
     * The table_ layouts: carousel and its item, drawer, grid, plain and plain row.
     */
    public static int table_carousel = R.layout.table_carousel;
    public static int table_carousel_item = R.layout.table_carousel_item;
    public static int table_drawer = R.layout.table_drawer;
    public static int table_grid = R.layout.table_grid;
    public static int table_plain = R.layout.table_plain;
    public static int table_row_plain = R.layout.table_row_plain;
    public static int utility = R.layout.utility;
}
