package com.syrorio.shelp.tech.notifiers;

import java.util.ResourceBundle;
import java.util.TreeSet;

public abstract class AbstractNotification {

  /**
   * Defaults: notify on joins but not on leaves, until setSettings overrides them.
   */
  protected  boolean join = true;
  protected  boolean leave = false;

  /** The texts the notices are worded in. */
  protected final ResourceBundle lang;

  public AbstractNotification(ResourceBundle lang) {
    this.lang = lang;
  }

  public abstract void enable();

  public abstract void disable();

  /**
   * Tells the technician of the customers that joined or left the queue, now customerCount long.
   */
  public abstract void sendNotification(int customerCount, TreeSet joined, TreeSet left);

}
