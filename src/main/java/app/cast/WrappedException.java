/*
 * Checked exception with another Exception as its cause; its message is the cause's toString, or
 * null when the cause is null.
 */
package app.cast;

public final class WrappedException extends Exception {
    public WrappedException(Exception e) {
        super(e);
    }
}
