package com.syrorio.shelp.tech.notifiers;

public abstract class AbstractNotification {

  /**
   * Defaults: notify on joins but not on leaves, until setSettings overrides them.
   */
  protected  boolean join = true;
  protected  boolean leave = false;

}
