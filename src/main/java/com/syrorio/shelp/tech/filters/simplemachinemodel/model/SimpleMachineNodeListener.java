package com.syrorio.shelp.tech.filters.simplemachinemodel.model;

/**
 * Observer of the machine model; a state change carries both the old and the new value.
 */
public interface SimpleMachineNodeListener {

  public void nodeAdded(SimpleMachineNodeIF newNode);

  /**
   * The state of the node has changed
   *
   * @param node
   * @param oldstate
   * @param newstate
   */
  public void stateChanged(SimpleMachineNodeIF node, Boolean oldstate, Boolean newstate);

  public void nodeRemoved(SimpleMachineNodeIF node);

}
