package app.cast;

/**
 * Stand-in for the Cast framework's session provider as the copies call it (the real SessionProvider
 * names these createSession, getCategory, isSessionRecoverable and returns a Session).
 */
public abstract class SessionRegistry {
    public abstract CastSession createSession(String sessionKey);
    public abstract String getSessionId();
    public abstract boolean isAvailable();
}
