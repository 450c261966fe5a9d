package com.syrorio.shelp.tech.filters.simplemachinemodel.model;

public interface AbstractLeafNodeIF extends SimpleMachineNodeIF {

  public String getLeafID();

  public void setLeafName(String name);

  public String getLeafName();

  /**
   * Numeric kind of leaf; TagNodeIF fixes it at 2.
   */
  public int getType();
}
