/*
 * Adapts a SessionRegistry to RegistryBase. getSessionHandle asks the registry to create a session
 * for the key and returns that session's proxy wrapper, or null when the registry returns no
 * session. getSessionId and isAvailable forward unchanged.
 */
package app.cast;

import com.google.android.gms.dynamic.IObjectWrapper;

final class RegistryAdapter extends RegistryBase {
    final SessionRegistry registry;

    RegistryAdapter(SessionRegistry registry, ProviderBase unused) {
        this.registry = registry;
    }

    @Override
    public final IObjectWrapper getSessionHandle(String sessionKey) {
        CastSession session = this.registry.createSession(sessionKey);
        if (session == null) {
            return null;
        }
        return session.getProxyWrapper();
    }

    @Override
    public final String getSessionId() {
        return this.registry.getSessionId();
    }

    @Override
    public final boolean isAvailable() {
        return this.registry.isAvailable();
    }
}
