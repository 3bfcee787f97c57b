/*
 * Runnable that, when run, hands the stored channel number to the channel listener of the owner's
 * client.
 */
package cast.internal;

public final class ChannelNotifyTask implements Runnable {
  public final ClientCallbackStub owner;
  public final int channel;

  public ChannelNotifyTask(ClientCallbackStub owner, int channel) {
    this.owner = owner;
    this.channel = channel;
  }

  public final void run() {
    CastConnectionClient.getChannelListener(owner.client).onChannel(channel);
  }
}
