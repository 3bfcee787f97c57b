/*
 * Unit checks for data objects under Robolectric, each test building its own objects from JSON,
 * XML or setters and asserting what comes back. They cover image selection from width specs and
 * legacy sets, and header slots. They also cover palette defaults and validation, field parsing
 * from XML, the adapter's row layout around its items, and merging of metrics bodies.
 */
package com.lanmetra.thechurchapp.dataObjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.GsonBuilder;
import com.lanmetra.util.ImageSet2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataObjectsTest {

    private static URL url(String path) throws Exception {
        return new URL("https://images.example/" + path);
    }

    /** The narrowest image at least as wide as asked (or the widest), among the specs of the key. */
    @Test
    public void imageSetChoosesSizeAndKey() throws Exception {
        // Only @Expose fields are read. The specs are 1024 wide with a color, 128, 512, 64 keyed
        // "title", and 256 with an assetKey but no url.
        ImageSet images = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(
                "[{\"url\":\"https://images.example/1024\",\"width\":1024,\"color\":\"#102030\"},"
                        + "{\"url\":\"https://images.example/128\",\"width\":128},"
                        + "{\"url\":\"https://images.example/512\",\"width\":512},"
                        + "{\"url\":\"https://images.example/t64\",\"width\":64,\"key\":\"title\"},"
                        + "{\"width\":256,\"assetKey\":\"logo\"}]", ImageSet.class);

        // For 300: 128 is too narrow, and 512 is the narrowest unkeyed spec at least that wide.
        assertEquals(url("512"), images.getOptimalUrl(300, 0, null));
        // A second argument of 300 lifts the choice past 128 to 512, although the first asks only
        // 100.
        assertEquals(url("512"), images.getOptimalUrl(100, 300, null));
        // Nothing reaches 2000, so the widest, 1024, is used.
        assertEquals(url("1024"), images.getOptimalUrl(2000, 0, null));
        // -1 also gives the widest, and the color is read from that spec.
        assertEquals(url("1024"), images.getOptimalUrl(-1, 0, null));
        assertEquals("#102030", images.getOptimalImageSpec(-1, 0, null).color);
        // Key "title" limits the choice to the 64-wide spec, which covers 32.
        assertEquals(url("t64"), images.getOptimalUrl(32, 32, "title"));
        // No spec has this key, so the result is null.
        assertNull(images.getOptimalUrl(32, 32, "icon_circle"));
        // Only the 256 spec has an assetKey, so it is returned even though it is narrower than
        // 300.
        assertEquals("logo", images.getOptimalKey(300, 0, null));

        // Legacy sets have no widths: their one image serves every size.
        ImageSet2 legacy = new ImageSet2();
        legacy.addUrl(ImageSet2.ImageVariant.NONE, ImageSet2.ImageKind.IMAGE, url("legacy"));
        ImageSet fromLegacy = ImageSet.CreateFromLegacyResourceSet(legacy, ImageSet2.ImageKind.IMAGE);
        assertEquals(url("legacy"), fromLegacy.getOptimalUrl(-1, 0, null));
        assertEquals(url("legacy"), fromLegacy.getOptimalUrl(800, 0, null));

        // A header filled from slot 1 keeps slot 0 empty and lists the images it has.
        HeaderItem item = new HeaderItem();
        item.images = images;
        Header header = new Header();
        // Adding at slot 1 leaves slot 0 null; the header lists the single item's widest URL for
        // -1.
        header.addItem(item, 1);
        assertNull(header.getItem(0));
        assertEquals(Arrays.asList(url("1024")), header.getImageUrls(-1));
    }

    /** Palettes the feed leaves out follow the theme (light by default), brandableElements the brand. */
    @Test
    public void palettesFollowThemeAndBrand() {
        DisplayOptions options = new DisplayOptions();
        // Before any parse there are no palettes.
        assertNull(options.getPalette("theme"));
        options.parseJson("{\"showTopBar\":false,\"colorPalettes\":{\"theme\":{\"primary\":\"#112233\"},"
                + "\"brand\":{\"primary\":\"#FF0000\",\"primaryAccent\":\"#FFFFFF\"}}}");
        options.ensureColorPalettes();
        options.validate();

        assertFalse(options.showTopBar);
        // Absent from the JSON, so it keeps its default of true.
        assertTrue(options.showBottomBar);
        ColorPalette theme = options.getPalette("theme");
        // "#112233" becomes opaque ARGB 0xFF112233.
        assertEquals(0xFF112233, theme.getPrimaryColor());
        // Not given, so it is filled with the light default "#000000".
        assertEquals("#000000", theme.primaryAccent);
        // topBar and bottomBar are the theme object itself, so a change to one shows in all three.
        assertSame(theme, options.getPalette("topBar"));
        assertSame(theme, options.getPalette("bottomBar"));
        ColorPalette brand = options.getPalette("brand");
        assertEquals(theme.block, brand.block);
        // brandableElements, not given, uses the brand palette.
        assertTrue(options.isBrandPalette(options.getPalette("brandableElements")));

        // A later parse that has only brandableElements leaves brand with primary #FFFFFF instead
        // of #FF0000, and brandableElements is no longer the brand palette.
        options.parseJson("{\"colorPalettes\":{\"brandableElements\":{\"primary\":\"#00FF00\"}}}");
        options.ensureColorPalettes();
        assertFalse(options.isBrandPalette(options.getPalette("brandableElements")));
        assertEquals("#FFFFFF", options.getPalette("brand").primary);

        ListDisplayOptions list = new ListDisplayOptions();
        list.applyLightTheme();
        list.validate();
        assertEquals("#FFFFFF", list.getPalette("brand").primary);
        // After validate, a list gets an item maxWidth of 600 and a Grid 180, and the two compare
        // unequal.
        assertEquals(600, list.itemOptions.maxWidth);
        ListDisplayOptions grid = new ListDisplayOptions();
        grid.style = DisplayOptions.Style.Grid;
        grid.validate();
        assertEquals(180, grid.itemOptions.maxWidth);
        assertFalse(grid.equals(list));
    }

    /** Every field element, wherever it sits; the android variants of handler and link win. */
    @Test
    public void fieldItemsParserReadsFields() {
        // handlerandroid is chosen over handler, and the subtitle's spaces are trimmed.
        List<FieldItem> items = FieldItemsParser.parse("<location><name>Main</name><fields>"
                + "<field><title>Email</title><subtitle> office@church.example </subtitle>"
                + "<handlerandroid>mail</handlerandroid><handler>email</handler>"
                + "<link>mailto:office@church.example</link></field>"
                + "<field><title>Parking</title></field></fields></location>");

        assertEquals(2, items.size());
        assertEquals("Email", items.get(0).getName());
        assertEquals("office@church.example", items.get(0).subtitle);
        assertEquals("mail", items.get(0).handlerName);
        assertEquals("mailto:office@church.example", items.get(0).uri.toString());
        assertEquals("Parking", items.get(1).getName());
        // With no handler or link both stay null.
        assertNull(items.get(1).handlerName);
        assertNull(items.get(1).uri);

        // A trailing unclosed field adds nothing: only the complete one is returned.
        assertEquals(1, FieldItemsParser.parse("<x><field><title>A</title></field><field>").size());
    }

    /** Header, top margin and footer rows surround the items; items bind with their list index. */
    @Test
    public void adapterRowsSurroundItems() {
        final List<Object> bound = new ArrayList<Object>();
        Header header = new Header();
        header.setStyle(Header.HeaderStyle.ICON);
        BaseArrayAdapter adapter = new BaseArrayAdapter(RuntimeEnvironment.getApplication(), null, 0,
                new ArrayList<Object>(Arrays.asList("a", "b")), header) {
            @Override
            protected boolean topMarginViewEnabled() {
                return true;
            }

            @Override
            protected boolean footerViewEnabled() {
                return true;
            }

            @Override
            public View createItemView(android.view.ViewGroup parent, int viewType) {
                return new View(getContext());
            }

            @Override
            protected void bindItemView(int position, View view, Object item) {
                super.bindItemView(position, view, item);
                bound.add(position + ":" + item + ":" + view.getTag());
            }
        };

        // Five rows: header, top margin, two items, footer.
        assertEquals(5, adapter.getItemCount());
        assertEquals(2, adapter.itemIndexOffset());
        int[] types = new int[5];
        for (int i = 0; i < 5; i++) {
            types[i] = adapter.getItemViewType(i);
        }
        // Header 1, top margin 2, items 0, footer 3.
        assertEquals("[1, 2, 0, 0, 3]", Arrays.toString(types));

        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        for (int i = 2; i < 4; i++) {
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, types[i]);
            adapter.onBindViewHolder(holder, i);
        }
        // bindItemView gets list indexes 0 and 1, not adapter rows 2 and 3, and the view tag holds
        // the item.
        assertEquals(Arrays.asList("0:a:a", "1:b:b"), bound);
        // getPosition answers with the list index too.
        assertEquals(1, adapter.getPosition("b"));

        adapter.removeItem("a");
        header.setStyle(Header.HeaderStyle.NONE);
        // With "a" removed and the header style set to NONE, the count drops to margin, "b" and
        // footer, so the style is read on each call.
        assertEquals(3, adapter.getItemCount());
        assertEquals(0, adapter.getPosition("b"));
    }

    /** A queued metrics body takes more metrics; the session feed gives the session id. */
    @Test
    public void metricsBodiesMergeAndSessionIdReads() {
        MetricData first = new MetricData();
        first.type = "notification_event";
        first.action = "received";
        MetricsRequestData data = new MetricsRequestData();
        data.addMetric(first);
        String body = data.toJson();

        MetricData second = new MetricData();
        second.type = "notification_event";
        second.action = "opened";
        MetricsRequestData merged = new MetricsRequestData();
        // The queued body is parsed back before the second metric is added, so the first metric
        // comes first in the output.
        merged.parseJson(body);
        merged.addMetric(second);
        assertEquals("{\"metrics\":[{\"type\":\"notification_event\",\"action\":\"received\"},"
                + "{\"type\":\"notification_event\",\"action\":\"opened\"}]}", merged.toJson());

        assertEquals("s-42", SessionConstants.fromJson("{\"constants\":{\"session_id\":\"s-42\"}}").getSessionId());
        // Without constants.session_id the id is null.
        assertNull(SessionConstants.fromJson("{}").getSessionId());
    }
}
