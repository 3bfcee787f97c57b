/*
 * Runnable that reacts to a progress code for the owner's client. It clears the session, sets the
 * connection state to 1, and reports the code to each listener's onProgress. It then resets the
 * client state and reconnects with the client's stored connection options.
 */
package cast.internal;

public final class ListenerDispatchTask implements Runnable {
  public final ClientCallbackStub owner;
  public final int progress;

  public ListenerDispatchTask(ClientCallbackStub owner, int progress) {
    this.owner = owner;
    this.progress = progress;
  }

  public final void run() {
    ClientCallbackStub owner = this.owner;
    CastConnectionClient.resetSession(owner.client);
    CastConnectionClient.setConnectionState(owner.client, 1);
    int progress = this.progress;
    // The listeners' lock is held only for the loop; the reset and the reconnect run after it is
    // released.
    synchronized (CastConnectionClient.getListeners(owner.client)) {
      for (CastOperationListener listener : CastConnectionClient.getListeners(owner.client)) {
        listener.onProgress(progress);
      }
    }
    CastConnectionClient.resetState(owner.client);
    CastConnectionClient client = owner.client;
    CastConnectionClient.reconnect(client, client.connectionOptions);
  }
}
