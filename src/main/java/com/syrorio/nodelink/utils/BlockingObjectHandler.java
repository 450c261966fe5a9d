package com.syrorio.nodelink.utils;

/**
 * Used in input streams that essentially handle particulate objects (MIME
 * objects, serialised objects, byte arrays, ObjectCarriers, whatever).
 * 
 */
public interface BlockingObjectHandler {

    /**
     * Called for each object given to the stream once this handler is set
     * 
     * @param obj
     *            The object to handle
     */
    public void processBlockingObject(Object obj);

}
