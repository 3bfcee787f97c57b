/*
 * Tests the table-based screens. Some tests parse without any UI: a list feed, a carousel item's
 * content and a grid column count. Others open list, grid, carousel and RSS screens in Robolectric
 * activities against a local ContentServer serving stubs/data. Each test gets a fresh server from
 * @Before and has it stopped in @After; other test classes also use the static serve, open and
 * settle helpers and stop the server themselves. open builds the handler's own launch intent and
 * starts its FragmentHostActivity. settle then idles the main looper until the handler's dataState
 * has left NOT_LOADED and DOWNLOADING, so assertions run only after the feed has loaded or failed
 * and the views have a size.
 */
package com.lanmetra.thechurchapp.handlers.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.api.AsyncDataUploaderTest;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler2;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.grid.GridAdapter;
import com.lanmetra.thechurchapp.handlers.grid.GridFragment;
import com.lanmetra.thechurchapp.media.MediaPlaybackService;

import contentserver.ContentServer;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TableContentTest {

    /**
     * One list feed with a banner header and two rows. The first row carries every field,
     * including a second image in the d: namespace; the second has only a name, which gives the
     * null-thumbnail and null-handler cases.
     */
    static final String FEED = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<data xmlns:d=\"http://dashboard.thechurchapp.org/platform/feeds/schemas/double/\">"
            + "<header><title>Home</title><banner><title>Welcome</title>"
            + "<handler>browser</handler><link>http://localhost/pages/visit.html</link></banner></header>"
            + "<table><row><name>Sunday Service</name><alternative>Living Water</alternative>"
            + "<date>2025-06-01T09:00:00Z</date><image>http://localhost/a.png</image><d:image>http://localhost/a2.png</d:image>"
            + "<handler>browser</handler><link>http://localhost/pages/visit.html</link></row>"
            + "<row><name>Events</name></row></table></data>";

    /**
     * Parses FEED straight into a new handler, with no network or UI involved.
     */
    private static TableHandler parse() throws Exception {
        TableHandler handler = new TableHandler();
        new TableParser().parse(FEED, handler);
        return handler;
    }

    private ContentServer server;

    @org.junit.Before
    public void startServer() throws Exception {
        server = serve();
    }

    /**
     * Starts the stand-in server on stubs/data for screens opened with {@link #open}; the media
     * service they would bind is declared unbindable.
     */
    public static ContentServer serve() throws Exception {
        // Port 0 lets the server pick a free port, and base() then gives the real url; this is why
        // tests build urls with url(path) instead of fixing them.
        ContentServer server = new ContentServer(new File("stubs/data"));
        server.start(0);
        // Declaring the media service unbindable makes bind attempts fail under Robolectric
        // instead of starting the service, so screens that bind it can still open.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), MediaPlaybackService.class));
        return server;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Opens the handler made for a link (name, feed on the stand-in server) with the intent
     * NavigationHandler starts it by, and runs the main looper until its feed has loaded or failed and the screen is laid out.
     */
    public static ActivityController<? extends FragmentHostActivity> open(NavigationHandler handler) throws Exception {
        // The intent is the one the handler itself would start, so the activity receives the
        // handler the same way it does in the app.
        Intent intent = handler.getIntent(RuntimeEnvironment.getApplication());
        ActivityController<? extends FragmentHostActivity> controller = Robolectric.buildActivity(
                handler.getTargetActivityClass().asSubclass(FragmentHostActivity.class), intent).setup();
        settle(controller.get(), handler);
        return controller;
    }

    /** Runs the main looper until the handler's feed has loaded or failed, then lays the window out. */
    public static void settle(FragmentHostActivity activity, ContentHandler2 handler) throws Exception {
        // Polls at most 200 times with 20 ms sleeps, about 4 s, and ends early once dataState is
        // neither NOT_LOADED nor DOWNLOADING. If the feed never settles, the method still returns
        // and the caller's assertions fail.
        for (int i = 0; i < 200 && (handler.dataState == ContentHandler2.DataState2.NOT_LOADED
                || handler.dataState == ContentHandler2.DataState2.DOWNLOADING); i++) {
            // The sleep gives the loader's background thread time; idling the main looper then
            // delivers whatever that thread posted back.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // A last idle runs the UI work posted by the final state change.
        ShadowLooper.idleMainLooper();
        View decor = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at a fixed 480 by 2000 pixels so RecyclerView
        // creates its child views; without this layout, findViewByPosition and findViewWithTag
        // would find nothing.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 2000);
        ShadowLooper.idleMainLooper();
    }

    private String url(String path) {
        return server.base() + path;
    }

    /** Rows, header and the rows' handlers (none without a link). */
    @Test
    public void tableFeedParsesIntoRowsAndHandlers() throws Exception {
        TableHandler handler = parse();
        assertEquals("Home", handler.getHeaderTitle());
        // A header holding a banner element gets the BANNER style, and its item takes a handler
        // from the banner's handler name and link.
        assertEquals(Header.HeaderStyle.BANNER, handler.header.getStyle());
        assertNotNull(handler.header.getItem(0).getNavigationHandler());
        assertEquals(2, handler.tableRows.size());
        TableRow first = handler.tableRows.get(0);
        assertEquals("Sunday Service", first.getName());
        assertEquals("Living Water", first.getAlternative());
        // Only that a date was parsed is checked, not its value.
        assertNotNull(first.getDate());
        // The thumbnail comes from the plain image element, not the d:image one.
        assertEquals("http://localhost/a.png", first.getThumbnailUrl().toString());
        assertNull(handler.tableRows.get(1).getThumbnailUrl());
        ContentHandler2 rowHandler = first.getHandler();
        assertTrue(rowHandler instanceof NavigationHandler);
        assertEquals("http://localhost/pages/visit.html", rowHandler.getFeedUri().toString());
        // A row with no handler and no link gets no handler.
        assertNull(handler.tableRows.get(1).getHandler());
    }

    @Test
    public void gridColumnsFollowTheItemMaxWidth() {
        // A bare FragmentActivity is enough, since only the adapter's span computation is tested.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ListDisplayOptions options = new ListDisplayOptions();
        options.style = DisplayOptions.Style.Grid;
        options.contentWidthRatio = 1f;
        options.itemOptions.maxWidth = 100;
        // The row list is empty and the listeners are null; only updateGridLayout's column count
        // is under test.
        GridAdapter adapter = new GridAdapter(activity, recyclerView, null, options, Glide.with(activity), new ArrayList(), null);
        adapter.updateGridLayout(options, recyclerView);

        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // The expected span count is the screen width in dp divided by the 100 dp item maximum
        // width, rounded up, with the full width used because contentWidthRatio is 1; for example,
        // 320 dp gives ceil(3.2) = 4 columns.
        int expected = (int) Math.ceil(width / (100 * activity.getResources().getDisplayMetrics().density));
        assertEquals(expected, ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
    }

    @Test
    public void carouselItemContentParsesBodyAndImages() throws Exception {
        CarouselContentHandler handler = new CarouselContentHandler();
        new CarouselContentParser().parse("<data xmlns:d=\"http://dashboard.thechurchapp.org/platform/feeds/schemas/double/\">"
                + "<content><image>http://localhost/p.png</image><d:image>http://localhost/p2.png</d:image>"
                + "<description>Choir at Easter</description></content></data>", handler);
        assertEquals("Choir at Easter", handler.body);
        // A non-null optimal url shows that at least one image was parsed; which of the two is
        // chosen is not checked.
        assertNotNull(handler.images.getOptimalUrl(100, 100, null));
    }

    /**
     * The Home (list) and Gallery (grid) tabs show their rows and the header their feed has;
     * tapping a row opens its handler.
     */
    @Test
    public void listsShowRowsAndHeaderAndARowOpensItsHandler() throws Exception {
        // The "list" name maps to TableHandler, and home.xml on the local server supplies a header
        // and three rows.
        TableHandler home = (TableHandler) NavigationHandler.CreateHandler("list", url("/feeds/home.xml"));
        FragmentHostActivity activity = open(home).get();
        HandlerFragment fragment = home.getFragment();
        assertTrue(fragment instanceof TableFragment);
        assertEquals(HandlerFragment.VIEW_STATE_CONTENT, fragment.getViewState());
        RecyclerView list = fragment.getView().findViewById(R.id.recycler_view);
        // The header takes adapter position 0, ahead of the rows.
        assertEquals(3 + 1, list.getAdapter().getItemCount()); // the header and three rows
        View header = list.getLayoutManager().findViewByPosition(0);
        assertEquals(View.VISIBLE, header.getVisibility());
        // the banner's image, served as it is
        ImageView banner = header.findViewById(R.id.table_banner);
        // Glide loads the banner asynchronously, so the test polls until the ImageView has a
        // drawable.
        AsyncDataUploaderTest.waitFor(() -> banner.getDrawable() != null);
        assertNotNull(banner.getDrawable());
        TableRow sunday = home.tableRows.get(0);
        View row = list.findViewWithTag(sunday);
        assertEquals("Sunday Service", ((TextView) row.findViewById(R.id.row_name)).getText().toString());
        // The row shows its alternative text after a "This week's message: " prefix.
        assertEquals("This week's message: Living Water", ((TextView) row.findViewById(R.id.row_alt)).getText().toString());
        // a dated row without image shows its date; a row whose image doesn't load, the logo placeholder
        assertEquals("JUN", ((TextView) row.findViewById(R.id.row_month)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.row_dayOfMonth)).getText().toString());
        View news = list.findViewWithTag(home.tableRows.get(2));
        // The third row's image does not load, so its logo placeholder container stays visible.
        assertEquals(View.VISIBLE, news.findViewById(R.id.logo_loader_container).getVisibility());

        row.performClick();
        // The click starts a new activity rather than changing this one, and the started intent
        // carries the opened handler as a parcel.
        Intent next = shadowOf(activity).getNextStartedActivity();
        NavigationHandler opened = next.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
        assertTrue(opened instanceof BrowserHandler);
        // Only the path is compared, so the check holds whatever host the feed's link names.
        assertEquals("/pages/visit.html", Uri.parse(opened.getFeedSource()).getPath());

        TableHandler gallery = (TableHandler) NavigationHandler.CreateHandler("grid", url("/feeds/gallery.xml"));
        open(gallery);
        assertTrue(gallery.getFragment() instanceof GridFragment);
        RecyclerView grid = gallery.getFragment().getView().findViewById(R.id.recycler_view);
        // Grid cells are tagged with their row too; gallery.xml's fourth row is the Choir one.
        View choir = grid.findViewWithTag(gallery.tableRows.get(3));
        assertEquals("Choir", ((TextView) choir.findViewById(R.id.row_name)).getText().toString());
    }

    /** The Choir photos page through, each with its description, and a tap on a photo toggles the chrome. */
    @Test
    public void carouselPagesThroughPhotosAndTogglesItsChrome() throws Exception {
        // The "carousel" name maps to CarouselTableHandler; photos.xml gives two photos, each
        // shown as a page in the large pager and as a thumbnail in the small strip.
        CarouselTableHandler photos = (CarouselTableHandler) NavigationHandler.CreateHandler("carousel", url("/feeds/photos.xml"));
        open(photos);
        HandlerFragment fragment = photos.getFragment();
        assertTrue(fragment instanceof CarouselTableFragment);
        ViewPager pager = fragment.getView().findViewById(R.id.large_carousel);
        assertEquals(2, pager.getAdapter().getCount());
        ViewGroup thumbnails = fragment.getView().findViewById(R.id.small_carousel);
        assertEquals(2, thumbnails.getChildCount());
        TextView description = fragment.getView().findViewById(R.id.description);
        // The description is filled in after the page's content arrives, so the test waits for it
        // instead of reading it at once.
        waitForText(description, "The choir sings at the Easter sunrise service.");

        // a tap on the second thumbnail pages to its photo
        ((ViewGroup) thumbnails.getChildAt(1)).getChildAt(0).performClick();
        // Clicking the thumbnail's inner child, not its wrapper, moves the pager to index 1
        // immediately.
        assertEquals(1, pager.getCurrentItem());
        waitForText(description, "Carols by candlelight at the Christmas concert.");

        // A click on any photo toggles the chrome; the pager's first child view is the one used
        // here.
        View photo = pager.getChildAt(0).findViewById(R.id.carousel_image_large);
        photo.performClick();
        // One tap hides both the description and the thumbnail strip, and the second tap shows
        // them again.
        assertEquals(View.GONE, description.getVisibility());
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.small_carousel_container).getVisibility());
        photo.performClick();
        assertEquals(View.VISIBLE, description.getVisibility());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.small_carousel_container).getVisibility());
    }

    /**
     * An empty list feed shows the list with no rows; a malformed one shows the error view. The
     * RSS list shows the error view for both.
     */
    @Test
    public void emptyOrMalformedFeedGivesItsState() throws Exception {
        // An empty feed counts as content, not as an error: the view state is CONTENT with zero
        // rows, and the adapter counts nothing, not even a header position.
        TableHandler empty = (TableHandler) NavigationHandler.CreateHandler("list", url("/feeds/list-empty.xml"));
        open(empty);
        assertEquals(HandlerFragment.VIEW_STATE_CONTENT, empty.getFragment().getViewState());
        RecyclerView list = empty.getFragment().getView().findViewById(R.id.recycler_view);
        assertEquals(0, empty.tableRows.size());
        assertEquals(0, list.getAdapter().getItemCount());

        // Each pair is a handler name and a feed path; the malformed list and the RSS feeds,
        // whether empty or malformed, must all end in VIEW_STATE_ERROR.
        String[][] failing = {{"list", "/feeds/list-malformed.xml"}, {"rss", "/feeds/news-empty.rss"}, {"rss", "/feeds/news-malformed.rss"}};
        for (String[] link : failing) {
            NavigationHandler handler = NavigationHandler.CreateHandler(link[0], url(link[1]));
            open(handler);
            // The path is used as the assertion message, so a failure names the feed that failed.
            assertEquals(link[1], HandlerFragment.VIEW_STATE_ERROR, handler.getFragment().getViewState());
        }
    }

    /**
     * Polls like settle, up to 200 times 20 ms, for the expected text, then asserts, so a timeout
     * reports the last text seen.
     */
    private static void waitForText(TextView view, String text) throws InterruptedException {
        for (int i = 0; i < 200 && !text.equals(view.getText().toString()); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(text, view.getText().toString());
    }
}
