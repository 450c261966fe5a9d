package com.syrorio.shelp.tech.filters.simplemachinemodel.model;

import com.syrorio.shelp.tech.access.model.subgroups.IconnedInterface;

import java.awt.Color;

public interface TagNodeIF extends IconnedInterface, AbstractLeafNodeIF {

  /**
   * All tags share one fixed type code, so callers can tell them from other leaves through getType
   * alone.
   */
  @Override
  public default int getType() {
    return 2;
  }

  /**
   *
   * @return the color of a tag
   */
  public Color getColor();

  public void setColor(Color c);
}
