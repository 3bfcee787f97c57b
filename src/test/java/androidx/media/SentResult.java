package androidx.media;

/** A browser-service Result that keeps what the service sent (the framework's client gets it over Binder). */
public class SentResult<T> extends MediaBrowserServiceCompat.Result<T> {
    public T sent;
    public boolean wasSent;

    public SentResult() {
        super("test");
    }

    /**
     * Package-private in Result; overriding it is possible only because this class sits in
     * androidx.media.
     */
    @Override
    void onResultSent(T result) {
        sent = result;
        wasSent = true;
    }
}
