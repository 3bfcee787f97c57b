/*
 * Compares the id constants in ColorRes, DimenRes and AppResources with the app resources that
 * Robolectric loads. Each id must name the expected entry or equal the generated R id. Each must
 * also give the expected value or value type. The XML one must open as a parser.
 */
package app.structure;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import android.util.TypedValue;

import com.lanmetra.thechurchapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.resources.AppResources;

@RunWith(RobolectricTestRunner.class)
public class ResourceTablesTest {

    /**
     * The literal ids of the first commit's tables name the same resources as R, and the ratio
     * dimens read as floats.
     */
    @Test
    public void literalIdsResolveToTheirResources() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();

        assertEquals("white", res.getResourceEntryName(ColorRes.white));
        // A plain color resource needs no theme, hence the null; 0xFFFFFFFF is opaque white in
        // ARGB.
        assertEquals(0xFFFFFFFF, res.getColor(ColorRes.white, null));
        // The constant must equal the generated R id, so an id that R follows but the table does
        // not fails here.
        assertEquals(R.dimen.table_row_thumbnail_width, DimenRes.table_row_thumbnail_width);

        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value, whose type must be a
        // float rather than a dimension.
        res.getValue(DimenRes.more_width_ratio_banner, value, true);
        assertEquals(TypedValue.TYPE_FLOAT, value.type);

        assertEquals("allowed_media_browser_callers", res.getResourceEntryName(AppResources.allowed_media_browser_callers));
        // getXml throws if the id is not an XML resource; close releases the parser it opened.
        res.getXml(AppResources.allowed_media_browser_callers).close();
    }
}
