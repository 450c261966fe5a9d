/*
 * Implements ScreenChunkProcessor with no effects: every begin, end, before-grab and pixel
 * callback returns at once without touching its arguments, notifySlowCapture is ignored, and
 * processEntireScreen always returns false. None of its methods keep state or throw, so calls may
 * arrive in any order.
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.utils.LogicalArray;
import com.syrorio.utils.NonNativeLogicalArray;
import com.syrorio.utils.ScreenUtil;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;

public class EmptyChunkProcessor
  implements ScreenChunkProcessor
{
  public void beginProcessingPixels( GrabSpec spec ) throws IOException
  {
  }

  public void endProcessingPixels( GrabSpec spec ) throws IOException
  {
  }

  public void immediatelyBeforeGrab() throws IOException
  {
  }

  public boolean processEntireScreen( NonNativeLogicalArray filter, ScreenUtil util, Rectangle valid, Dimension screenSize ) throws IOException
  {
    return false;
  }

  public void processPixels( GrabSpec spec, NonNativeLogicalArray deviceChunkArray, LogicalArray screenChunkArray, int absX, int absY, boolean immediateSend, boolean sendFromScratch ) throws IOException
  {
  }

  public void notifySlowCapture()
  {
  }
}
