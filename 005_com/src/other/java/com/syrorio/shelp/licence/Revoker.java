/*
 * Marker interface with no methods; License obtains its instance from RevokerFactory.
 */
package com.syrorio.shelp.licence;

public interface Revoker {
}
