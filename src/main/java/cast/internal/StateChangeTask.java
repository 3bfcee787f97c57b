/*
 * Runnable that applies a connection result code to the owner's client and reports it to every
 * registered listener.
 */
package cast.internal;

public final class StateChangeTask implements Runnable {
  public final ClientCallbackStub owner;
  public final int code;

  public StateChangeTask(ClientCallbackStub owner, int code) {
    this.owner = owner;
    this.code = code;
  }

  public final void run() {
    ClientCallbackStub owner = this.owner;
    int code = this.code;
    // Code 0 sets state 2 and the connected and available flags, calls onSuccess on each listener,
    // and returns here. Any other code, such as 7, sets state 1, passes 7 to each listener's
    // onError, and then resets the client state.
    if (code == 0) {
      CastConnectionClient.setConnectionState(owner.client, 2);
      CastConnectionClient.setConnected(owner.client, true);
      CastConnectionClient.setAvailable(owner.client, true);
      // Listeners are iterated while holding the collection's lock, so code that takes the same
      // lock cannot add or remove one mid-loop.
      synchronized (CastConnectionClient.getListeners(owner.client)) {
        for (CastOperationListener listener : CastConnectionClient.getListeners(owner.client)) {
          listener.onSuccess();
        }
        return;
      }
    }
    CastConnectionClient.setConnectionState(owner.client, 1);
    synchronized (CastConnectionClient.getListeners(owner.client)) {
      for (CastOperationListener listener : CastConnectionClient.getListeners(owner.client)) {
        listener.onError(code);
      }
    }
    CastConnectionClient.resetState(owner.client);
  }
}
