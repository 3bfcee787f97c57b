package com.lanmetra.thechurchapp.media;

import com.lanmetra.util.PlayerState;

import contentserver.ContentServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** The stand-in server over stubs/data for the media tests. */
final class ServedMedia {
    static ContentServer start() throws IOException {
        // Serves files under stubs/data, relative to the directory the tests run in.
        ContentServer server = new ContentServer(new File("stubs/data"));
        // Port 0 lets the system pick a free port; callers build URLs from server.base().
        server.start(0);
        return server;
    }

    /**
     * Runs the player until it reaches the state (10 s at most), then leaves ExoPlayer's playback
     * thread paused. Under Robolectric the audio track takes all it is given at once, so a running
     * playback thread would end the item at once; stepped here (its looper paused, run 1 ms of the
     * clock at a time), it stops where the state is reached and the app's own calls still act.
     */
    static boolean runUntil(MediaPlayback playback, PlayerState state) throws InterruptedException {
        List<ShadowLooper> exoLoopers = new ArrayList<>();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only live playback threads count; threads of ended players are skipped.
            if (looper.getThread().getName().equals("ExoPlayer:Playback") && looper.getThread().isAlive()) {
                exoLoopers.add(shadowOf(looper));
                shadowOf(looper).pause();
            }
        }
        // At most 5000 steps, each a 2 ms sleep plus 1 ms of main-looper clock, which gives the 10
        // s limit.
        for (int i = 0; i < 5000 && playback.getPlaybackStateValue() != state; i++) {
            Thread.sleep(2);
            for (ShadowLooper looper : exoLoopers) {
                looper.idle();
            }
            ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        }
        return playback.getPlaybackStateValue() == state;
    }

    /** The playback service as the player binds it (action-less intent: the service's own binder). */
    static ServiceController<MediaPlaybackService> bindableService() {
        Application app = RuntimeEnvironment.getApplication();
        // The binder is taken from the service before create(); the created controller is returned
        // for start commands.
        ServiceController<MediaPlaybackService> controller = Robolectric.buildService(MediaPlaybackService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
                controller.get().onBind(new Intent(app, MediaPlaybackService.class)));
        return controller.create();
    }

    private ServedMedia() {
    }
}
