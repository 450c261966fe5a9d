package com.syrorio.sdesktop.server.controller;

import com.syrorio.utils.LogicalArray;
import com.syrorio.utils.NonNativeLogicalArray;
import com.syrorio.utils.ScreenUtil;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;

/**
 * Call order for each grab: immediatelyBeforeGrab(), then processEntireScreen(). If that returns
 * true, the grab is done. If it returns false, beginProcessingPixels() is called, then
 * processPixels() once or more with last true on the final part, then endProcessingPixels(). The
 * same GrabSpec is passed to all three. ox and oy give the offset of the non-native part within
 * the native grab. notifySlowCapture() may arrive separately from any grab.
 */
public interface ScreenChunkProcessor {

    /**
     * Called immediately before every grab operation.
     *
     * @throws IOException if the processing fails
     */
    public void immediatelyBeforeGrab() throws IOException;

    /**
     * Specific method for processing the whole screen, allowing specialist classes
     * to perform certain optimisations.
     *
     * @param screen an array containing the computer's entire desktop
     *
     * @param screenUtil the ScreenUtil object used to effect the screen capture
     *
     * @param screenBounds a rectangle of the virtual screen space indicating the bounds
     *                     of what was returned
     *
     * @param maxScreenGrabSize a dimension object hinting at the maximum screen grab
     *                          which can be expected for one grab
     *
     * @return true if the data was processed; false if the process should be performed
     *         from one or more calls to processPixels()
     *
     * @throws IOException if the processing fails
     */
    public boolean processEntireScreen(NonNativeLogicalArray screen,
                                       ScreenUtil screenUtil,
                                       Rectangle  screenBounds,
                                       Dimension  maxScreenGrabSize) throws IOException;

    /**
     * Signals the beginning of a processing session involving calls to
     * processPixels().
     *
     * @throws IOException if the processing fails
     */
    public void beginProcessingPixels(GrabSpec grabSpec) throws IOException;

    /**
     * Processes the pixels
     * @param grabSpec the specification of the grab
     * @param nonNativeArray the grabbed pixels in an array (or parts of an array) which are NOT native
     *         logical arrays
     * @param nativeArray the grabbed pixels in a native logical array
     * @param ox the x-offset of nonNativeArray into the last grab of nativeArray
     * @param oy the y-offset of nonNativeArray into the last grab of nativeArray
     * @param last true if this is the last set of pixels in the set resulting from the specified grab
     * @param userActivity true if there has been user activity; false otherwise
     *
     * @throws IOException if the processing fails
     */
    public void processPixels(GrabSpec grabSpec, NonNativeLogicalArray nonNativeArray, LogicalArray nativeArray, int ox, int oy, boolean last, boolean userActivity) throws IOException;

    /**
     * Closes the processing session.
     *
     * @throws IOException if the processing fails
     */
    public void endProcessingPixels(GrabSpec grabSpec) throws IOException;

    /**
     * Used to inform the recipient that the communications link is currently
     * too slow.
     */
    public void notifySlowCapture();
}
