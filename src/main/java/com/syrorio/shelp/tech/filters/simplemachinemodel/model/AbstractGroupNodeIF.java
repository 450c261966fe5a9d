package com.syrorio.shelp.tech.filters.simplemachinemodel.model;

import valriza.message.Message;

/**
 * A group node in the machine model; it holds child groups and machine leaves, and addChild is
 * where a child's parent is meant to be set.
 */
public interface AbstractGroupNodeIF extends SimpleMachineNodeIF {

  public void removeChild(SimpleMachineNodeIF smni);

  public void addChild(SimpleMachineNodeIF smni);

  @Override
  public Message toMessage();

  public AbstractGroupNodeIF getChildGroupByName(String name);

  public Iterable<AbstractGroupNodeIF> getGroups();

  public Iterable<AbstractLeafNodeIF> getMachines();

  /**
   * This method allows you set the state for a group node. Be carefull you may
   * generate inconsistent model states.
   *
   * @param state
   */
  @Override
  public void setState(Boolean state);

  public String[] getPath();

  public String getGroupName();
}
