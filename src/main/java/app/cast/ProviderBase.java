/*
 * Abstract type with no members; RegistryAdapter's constructor takes one and ignores it.
 */
package app.cast;

public abstract class ProviderBase {}
