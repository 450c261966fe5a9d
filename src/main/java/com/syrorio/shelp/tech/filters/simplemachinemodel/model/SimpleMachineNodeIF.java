package com.syrorio.shelp.tech.filters.simplemachinemodel.model;

import valriza.message.Message;

/**
 * Base of every node in the machine model tree. State is a Boolean object, so a node may hold null
 * as well as true or false.
 */
public interface SimpleMachineNodeIF {

  /**
   *
   * @return the message representation of this
   */
  Message toMessage();

  /**
   *
   * @return the state of node
   */
  Boolean getState();

  /**
   * Set the state of a node. Be aware that you can generate inconsistent states
   *
   * @param state
   */
  void setState(Boolean state);

  /**
   * Set the parent group node. You should not call this method externality.
   * Better let {@link AbstractGroupNodeIF#addChild(SimpleMachineNodeIF) } do
   * this.
   *
   * @param node the parent node
   */
  public void setParent(AbstractGroupNodeIF node);

  /**
   *
   * @return the parent node
   */
  public AbstractGroupNodeIF getParent();
}
