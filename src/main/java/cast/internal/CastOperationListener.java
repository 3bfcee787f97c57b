/*
 * Abstract callbacks for an operation's error, suspension, progress and success.
 */
package cast.internal;

public abstract class CastOperationListener  {

    public abstract void onError(int errorCode);

    public abstract void onSuspended(int suspendReason);

    public abstract void onProgress(int onProgress);

    public abstract void onSuccess();
}
