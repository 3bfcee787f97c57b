/*
 * Holds the player set under id 9 for the media layout bindings that extend it. MediaLayoutBinding
 * handles its own id first and passes every other id here.
 */
package bindings;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * The body of the hand-written bindings of the media layouts that hold the player (BR 9,
 * mediaPlayback).
 */
public abstract class MediaPlaybackBinding extends LayoutBinding {

    public com.lanmetra.thechurchapp.media.MediaPlayback mediaPlayback;

    protected MediaPlaybackBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }

    protected MediaPlaybackBinding(DataBindingComponent bindingComponent, View[] views) {
        super(bindingComponent, views);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Any other id returns false without reaching the base class, whose setVariable would also
        // return false.
        if (variableId == 9) {
            mediaPlayback = (com.lanmetra.thechurchapp.media.MediaPlayback) variable;
            notifyPropertyChanged(9);
            requestRebind();
            return true;
        }
        return false;
    }
}
