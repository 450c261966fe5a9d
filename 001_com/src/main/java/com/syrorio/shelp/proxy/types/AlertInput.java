package com.syrorio.shelp.proxy.types;

/**
 * Receives an alert's transitions to triggered or reset.
 */
public interface AlertInput {

    public void alertTriggered(Alert alert);

    public void alertReset(Alert alert);
}
