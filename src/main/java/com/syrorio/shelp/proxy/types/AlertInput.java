package com.syrorio.shelp.proxy.types;

import java.util.ArrayList;

import utils.osstats.Stats;
import utils.osstats.av.SecurityProduct;

/**
 * Receives an alert's transitions to triggered or reset.
 */
public interface AlertInput {

    public void alertTriggered(Alert alert);

    public void alertReset(Alert alert);

    /** Called every few seconds, so timed checks can run. */
    public void timePassed();

    public void machineStats(Stats stats);

    public void securityStats(ArrayList<SecurityProduct> stats);
}
