/*
 * Runnable that, when run, passes one CastError to the owner's client through
 * CastConnectionClient.dispatchError.
 */
package cast.internal;

import client.CastError;

public final class ErrorDispatchTask implements Runnable {
  public final ClientCallbackStub owner;
  public final CastError error;

  public ErrorDispatchTask(ClientCallbackStub owner, CastError error) {
    this.owner = owner;
    this.error = error;
  }

  public final void run() {
    ClientCallbackStub owner = this.owner;
    CastError error = this.error;
    CastConnectionClient.dispatchError(owner.client, error);
  }
}
