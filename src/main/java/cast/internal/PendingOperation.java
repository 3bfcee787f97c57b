package cast.internal;

/**
 * Empty abstract base type.
 */
public abstract class PendingOperation {
}
