package com.lanmetra.thechurchapp.handlers.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderHandlerTest {

    /** The selected post goes through the parcel, so the opened copy shows the post pager. */
    @Test
    public void selectedPostReachesThePostPager() {
        ReaderHandler list = new ReaderHandler();
        assertTrue(list.getFragment() instanceof ReaderFragment);
        assertTrue(!(list.getFragment() instanceof ReaderPostFragment));

        list.selectedIndex = 2;
        Parcel parcel = Parcel.obtain();
        list.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ReaderHandler post = new ReaderHandler();
        // readFromParcel starts after the handler name and feed uri, which the caller reads first
        parcel.readString();
        parcel.readString();
        post.readFromParcel(parcel);
        parcel.recycle();

        assertEquals(2, post.selectedIndex);
        assertTrue(post.getFragment() instanceof ReaderPostFragment);
        assertEquals(ReaderPostActivity.class, post.getTargetActivityClass());
    }
}
