package bindings;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/media_video_frame.xml, written by hand: holds the player for the views that read it. */
public class MediaVideoFrameBinding extends MediaPlaybackBinding {

    /**
     * Takes the layout's root views. The first is the root, and the player arrives through id 9.
     */
    public MediaVideoFrameBinding(DataBindingComponent bindingComponent, View[] views) {
        super(bindingComponent, views);
    }
}
