/*
 * Empty final implementation of CastApis.ApiInterface that adds no members.
 */
package cast.internal;

public final class CastConnectionCallbacks implements CastApis.ApiInterface {
}
