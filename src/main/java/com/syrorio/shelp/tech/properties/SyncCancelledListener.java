package com.syrorio.shelp.tech.properties;

/**
 * Tells whether a sync has been cancelled.
 *
 */
public interface SyncCancelledListener {

    /**
     * Returns true once the sync has been cancelled.
     */
    boolean isCancelled();


}
