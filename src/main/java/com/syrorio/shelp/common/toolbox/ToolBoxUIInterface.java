/*
 * Callbacks for a UI to be told when synchronising an item starts and ends.
 */
package com.syrorio.shelp.common.toolbox;

public interface ToolBoxUIInterface
{
  public void startSynchronisation(ToolBoxItem item);
  public void endSynchronisation(ToolBoxItem item);

}
