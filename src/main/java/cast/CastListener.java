/*
 * Passes Cast session events to a CastStateListener and keeps at most one remote media client
 * registered for status callbacks. A started or resumed session re-registers on that session's
 * client, then reports casting only if the current item supports Cast. An ended or suspended
 * session unregisters and reports the loss unless playback is already local. Status updates are
 * passed on only while not playing locally, and an error idle reason is reported on its own.
 */
package cast;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/**
 * Follows the cast session and its remote media client for a CastStateListener: a started or
 * resumed session moves a castable item onto the device, an ended or suspended one brings cast
 * playback back, and the device's status updates are passed on while casting.
 */
public class CastListener extends RemoteMediaClient.Callback implements SessionManagerListener<CastSession> {
    private final CastStateListener listener;
    private RemoteMediaClient client = null;

    public CastListener(CastStateListener listener) {
        this.listener = listener;
    }

    void attach(CastSession session) {
        // Detaching first unregisters this callback from any earlier client, so a repeated attach
        // never leaves two registrations.
        detach();
        client = session != null && session.isConnected() ? session.getRemoteMediaClient() : null;
        if (client != null) {
            client.registerCallback(this);
        }
    }

    void detach() {
        if (client != null) {
            client.unregisterCallback(this);
            client = null;
        }
    }

    private void onConnected(CastSession session) {
        attach(session);
        if (listener.supportsCast()) {
            listener.onCastStateChanged(true);
        }
    }

    private void onDisconnected() {
        detach();
        if (!listener.isLocalPlayback()) {
            listener.onCastStateChanged(false);
        }
    }

    @Override
    public void onStatusUpdated() {
        MediaStatus status = client != null ? client.getMediaStatus() : null;
        if (status == null || listener.isLocalPlayback()) {
            return;
        }
        if (status.getIdleReason() == MediaStatus.IDLE_REASON_ERROR) {
            listener.onCastError();
            return;
        }
        // isFinished is true for any idle reason other than none, such as a finished, cancelled or
        // interrupted item; an error idle reason never reaches this call.
        listener.onCastPlayerStateChanged(status.getPlayerState(), status.getIdleReason() != MediaStatus.IDLE_REASON_NONE);
    }

    @Override
    public void onSessionStarted(CastSession session, String sessionId) {
        onConnected(session);
    }

    @Override
    public void onSessionResumed(CastSession session, boolean wasSuspended) {
        onConnected(session);
    }

    @Override
    public void onSessionEnded(CastSession session, int error) {
        onDisconnected();
    }

    @Override
    public void onSessionSuspended(CastSession session, int reason) {
        onDisconnected();
    }

    /**
     * The remaining session callbacks are required by the interface but change nothing here.
     */
    @Override
    public void onSessionStarting(CastSession session) {
    }

    @Override
    public void onSessionStartFailed(CastSession session, int error) {
    }

    @Override
    public void onSessionEnding(CastSession session) {
    }

    @Override
    public void onSessionResuming(CastSession session, String sessionId) {
    }

    @Override
    public void onSessionResumeFailed(CastSession session, int error) {
    }
}
