package com.syrorio.shelp.proxy.types;

/**
 * Marks an alert that is built from sub alerts and follows their triggered and reset state.
 */
public interface TrackedAlert {
}
