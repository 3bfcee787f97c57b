package cast;

/**
 * The player's side of Cast (MediaPlayback): told when a session starts or ends, when the cast
 * device's player state changes, and when casting fails.
 */
public interface CastStateListener {
    /** Cast player state (1 idle, 2 playing, 3 paused, 4 buffering); finished when idle for a reason. */
    void onCastPlayerStateChanged(int playerState, boolean isFinished);

    /**
     * True when a session starts or resumes with a castable item. False when it ends or is
     * suspended during cast playback.
     */
    void onCastStateChanged(boolean castActive);

    void onCastError();

    boolean isLocalPlayback();

    /** Whether the current item can be cast. */
    boolean supportsCast();
}
