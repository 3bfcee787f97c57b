/*
 * Runnable that, when run, passes one CastResult to the owner's client through
 * CastConnectionClient.dispatchResult.
 */
package cast.internal;

import client.CastResult;

public final class ResultDispatchTask implements Runnable {
  public final ClientCallbackStub owner;
  public final CastResult result;

  public ResultDispatchTask(ClientCallbackStub owner, CastResult result) {
    this.owner = owner;
    this.result = result;
  }

  public final void run() {
    ClientCallbackStub owner = this.owner;
    CastResult result = this.result;
    CastConnectionClient.dispatchResult(owner.client, result);
  }
}
