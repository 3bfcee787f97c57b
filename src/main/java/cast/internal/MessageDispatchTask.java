/*
 * Runnable that delivers one received message to the callback registered for its namespace on the
 * owner's client, or logs and drops the message.
 */
package cast.internal;

public final class MessageDispatchTask implements Runnable {
  public final ClientCallbackStub owner;
  public final String namespace;
  public final String message;

  public MessageDispatchTask(ClientCallbackStub owner, String namespace, String message) {
    this.owner = owner;
    this.namespace = namespace;
    this.message = message;
  }

  public final void run() {
    ClientCallbackStub owner = this.owner;
    CastApis.MessageCallback listener;
    // The map is read under its own lock, and the callback is invoked only after that lock is
    // released, so the callback's code never runs while the lock is held.
    synchronized (owner.client.messageCallbacks) {
      listener = owner.client.messageCallbacks.get(namespace);
    }
    if (listener != null) {
      listener.onMessageReceived(CastConnectionClient.getDevice(owner.client), namespace, message);
    } else {
      CastConnectionClient.getLogger().log("Discarded message for unknown namespace '%s'", namespace);
    }
  }
}
