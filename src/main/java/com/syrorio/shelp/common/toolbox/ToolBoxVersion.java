/*
 * Holds one shared toolbox version number, separate from the item and status message versions.
 */
package com.syrorio.shelp.common.toolbox;

public class ToolBoxVersion 
{
  public static final int VERSION = 2;
}
