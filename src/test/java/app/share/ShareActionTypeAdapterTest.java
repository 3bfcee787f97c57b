package app.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanmetra.util.SharingData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareActionTypeAdapterTest {

    /**
     * An action sheet read from a feed shares its body and url as one text, keeps its HTML body,
     * and survives the storage round trip; an empty sheet has nothing to share.
     */
    @Test
    public void readsActionSheetIntoShareIntent() {
        // Only a Gson with this factory reads the feed's action sheets. SharingData.parse reads
        // the stored form on its own.
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(ShareActionTypeAdapter.FACTORY).create();
        SharingData data = gson.fromJson("{\"items\":["
                + "{\"actions\":[{\"handler\":\"defaultShare\",\"body\":\"Hear this\",\"url\":\"https://example.org/s\"}]},"
                + "{\"actions\":[{\"handler\":\"htmlShare\",\"body\":\"<b>Hear</b> this\"}]}]}", SharingData.class);

        assertTrue(data.canShare());
        // The intent is built after serialize and parse, so this checks what survives storage.
        Intent intent = SharingData.parse(SharingData.serialize(data)).getIntent();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // Body and url are joined by a newline into one text.
        assertEquals("Hear this\nhttps://example.org/s", intent.getStringExtra(Intent.EXTRA_TEXT));
        // The HTML body comes from the htmlShare action.
        assertEquals("<b>Hear</b> this", intent.getStringExtra(Intent.EXTRA_HTML_TEXT));

        // With no items there is nothing to share.
        assertFalse(gson.fromJson("{\"items\":[]}", SharingData.class).canShare());
    }
}
