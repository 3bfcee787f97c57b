package cast.internal;

/** Stand-in for the Cast device-controller listener stub that posts the dispatch tasks: the client they act on. */
public class ClientCallbackStub {
    public CastConnectionClient client;

    public ClientCallbackStub(CastConnectionClient client) {
        this.client = client;
    }
}
