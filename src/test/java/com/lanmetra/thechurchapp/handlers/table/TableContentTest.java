package com.lanmetra.thechurchapp.handlers.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.lanmetra.thechurchapp.R;
import app.structure.AnimRes;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler2;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.grid.GridAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TableContentTest {

    static final String FEED = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<data xmlns:d=\"http://dashboard.thechurchapp.org/platform/feeds/schemas/double/\">"
            + "<header><title>Home</title><banner><title>Welcome</title>"
            + "<handler>browser</handler><link>http://localhost/pages/visit.html</link></banner></header>"
            + "<table><row><name>Sunday Service</name><alternative>Living Water</alternative>"
            + "<date>2025-06-01T09:00:00Z</date><image>http://localhost/a.png</image><d:image>http://localhost/a2.png</d:image>"
            + "<handler>browser</handler><link>http://localhost/pages/visit.html</link></row>"
            + "<row><name>Events</name></row></table></data>";

    private static TableHandler parse() throws Exception {
        TableHandler handler = new TableHandler();
        new TableParser().parse(FEED, handler);
        return handler;
    }

    @org.junit.Before
    public void pointListAnimationAtBuiltResource() {
        // AnimRes keeps literal ids that aapt v1 can't give to anim resources (README): the list
        // screens' layout animation is pointed at the built one.
        AnimRes.recyclerview_list_layout = R.anim.recyclerview_list_layout;
    }

    @Test
    public void tableFeedParsesIntoRowsAndTheFragmentShowsThem() throws Exception {
        TableHandler handler = parse();
        assertEquals("Home", handler.getHeaderTitle());
        assertEquals(Header.HeaderStyle.BANNER, handler.header.getStyle());
        assertEquals(2, handler.tableRows.size());
        TableRow first = handler.tableRows.get(0);
        assertEquals("Sunday Service", first.getName());
        assertEquals("Living Water", first.getAlternative());
        assertNotNull(first.getDate());
        assertEquals("http://localhost/a.png", first.getThumbnailUrl().toString());
        assertNull(handler.tableRows.get(1).getThumbnailUrl());

        handler.dataState = ContentHandler2.DataState2.DOWNLOAD_COMPLETE;
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TableFragment fragment = new TableFragment(handler);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.initializeContent();
        ShadowLooper.idleMainLooper();

        RecyclerView list = fragment.getView().findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        assertTrue(list.getAdapter().getItemCount() >= 2);
        TextView name = list.findViewWithTag(first).findViewById(R.id.row_name);
        assertEquals("Sunday Service", name.getText().toString());
    }

    @Test
    public void aRowOpensItsHandler() throws Exception {
        TableHandler handler = parse();
        ContentHandler2 rowHandler = handler.tableRows.get(0).getHandler();
        assertTrue(rowHandler instanceof NavigationHandler);
        assertEquals("http://localhost/pages/visit.html", rowHandler.getFeedUri().toString());
        assertNull(handler.tableRows.get(1).getHandler());
        assertNotNull(handler.header.getItem(0).getNavigationHandler());
    }

    @Test
    public void gridColumnsFollowTheItemMaxWidth() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ListDisplayOptions options = new ListDisplayOptions();
        options.style = DisplayOptions.Style.Grid;
        options.contentWidthRatio = 1f;
        options.itemOptions.maxWidth = 100;
        GridAdapter adapter = new GridAdapter(activity, recyclerView, null, options, Glide.with(activity), new ArrayList(), null);
        adapter.updateGridLayout(options, recyclerView);

        int width = activity.getResources().getDisplayMetrics().widthPixels;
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
        assertNotNull(handler.images.getOptimalUrl(100, 100, null));
    }
}
